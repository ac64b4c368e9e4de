/*
 * Robolectric tests of the prize bag screen, opened as a player opens it. The @Before method signs
 * in an account with nation code "TW", binds a new collar to a new pet and turns Bluetooth on.
 * Each test then has TreasureSupport dig prize ids on the server and calls openBag, which starts
 * the dig map and taps its chest button. The normal and rare tabs show a grid, and the epic tab
 * shows a list of voucher groups with an inner list each. Helpers lay views out by hand (rows),
 * read the nested lists (epic, voucherRow) and send a real touch sequence (longPress), while
 * PageWebView gives WebView a title.
 */
package com.alronix.pettime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.FakeCollar;
import com.alronix.pettime.PetSupport;
import com.alronix.pettime.R;
import com.alronix.pettime.model.UserBag;
import com.alronix.pettime.ui.image.PicInfoActivity;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.web.RealPrizeWebviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The prize bag, opened from the dig map: its tabs, the viewer, deleting, and redeeming a voucher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GridPrizeActivityTest.PageWebView.class)
public class GridPrizeActivityTest {

    /**
     * The WebView, which has no web engine here: it shows the page a test gives it, and its title
     * is the page's title, as a browser's is.
     */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * getTitle looks only at the last page loaded with loadDataWithBaseURL: it takes the text
         * of the first <title> element with a lazy match, so "<title>Done</title><title>X</title>"
         * gives "Done". It falls back to the parent shadow when no such page was loaded or the
         * page has no title; the pattern has no DOTALL flag, so a title broken across lines is not
         * found.
         */
        @Implementation
        @Override
        protected String getTitle() {
            LoadDataWithBaseURL page = getLastLoadDataWithBaseURL();
            Matcher title = page == null ? null : Pattern.compile("<title>(.*?)</title>").matcher(page.data);
            return title != null && title.find() ? title.group(1) : super.getTitle();
        }
    }

    private Activity splash;
    private String collar;

    @Before
    public void aBagWithAHatACoatAndAVoucher() throws Exception {
        splash = AppSupport.startSignedIn("Mei", "TW");
        collar = FakeCollar.newCollarId();
        FakeCollar.bind(splash, PetSupport.newPet(splash, "Rex", "male").id, collar);
        FakeCollar.turnOnBluetooth();
    }

    /** Opens the bag as a player does, from the dig map's chest button. */
    private GridPrizeActivity openBag() {
        // The map screen reads collarID and petID from its intent; an empty petID is enough to
        // open the bag.
        Intent intent = new Intent(splash, BasicMapActivity.class).putExtra("collarID", collar).putExtra("petID", "");
        BasicMapActivity map = Robolectric.buildActivity(BasicMapActivity.class, intent).setup().get();
        map.findViewById(R.id.btn_chest).performClick();
        GridPrizeActivity bag = (GridPrizeActivity) AppSupport.nextScreen(map);
        // The bag's adapter is set after the bag fetches its contents, so the tabs and rows are
        // read only after the adapter exists.
        AppSupport.waitUntil(() -> ((AdapterView<?>) bag.findViewById(R.id.mGridView)).getAdapter() != null);
        return bag;
    }

    /** The rows an adapter view shows, laid out. */
    private static List<View> rows(View adapterView) {
        // Idling the main looper first runs any posted adapter updates, so the rows read below
        // reflect the latest data.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = (ViewGroup) adapterView;
        // Laying the view out by hand at 1080 px wide and at most 4000 px tall makes the adapter
        // view build its row views; rows that would fall below 4000 px are not created and are not
        // returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Reads the text of the TextView with the given id inside a row; a missing id or a view of
     * another type throws.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The epic tab's vouchers: the group's title, then its vouchers' names. */
    private static List<String> epic(GridPrizeActivity bag) {
        // The result flattens both levels of the epic list: each group's name in brackets, then
        // that group's voucher names, for example ["[convertible]", "Pet shop voucher",
        // "[converted]"] when the only voucher is still open.
        List<String> shown = new ArrayList<>();
        for (View group : rows(bag.findViewById(R.id.mListView))) {
            shown.add("[" + text(group, R.id.name) + "]");
            // Each group row holds its own inner list with the same id, so rows is applied again
            // to lay out that inner list.
            for (View voucher : rows(group.findViewById(R.id.mListView))) {
                shown.add(text(voucher, R.id.friendname));
            }
        }
        return shown;
    }

    /** The user holds a finger on the view past the long-press time, then lifts it. */
    private static void longPress(View view) {
        // Both events share the same down time, as in one real gesture, and their coordinates fall
        // inside the view.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Holding for one second passes the long-press timeout before the finger lifts, unlike
        // performLongClick, which goes through no touch handling.
        AppSupport.advance(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // Idling after the lift runs what the long press posted, such as showing the delete
        // buttons.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View voucherRow(GridPrizeActivity bag, int group) {
        // Returns the first voucher row of the given group index; in these tests group 0 holds
        // open vouchers and group 1 used ones, and an empty group throws.
        return rows(rows(bag.findViewById(R.id.mListView)).get(group).findViewById(R.id.mListView)).get(0);
    }

    @Test
    public void theTabsShowTheBagByKindAndATapOpensThePrizeInTheViewer() throws Exception {
        // Three prizes are dug: two for the normal grid and one voucher for the epic tab.
        TreasureSupport.digOnServer(splash, collar, "1", "3", "5");
        GridPrizeActivity bag = openBag();

        List<View> normal = rows(bag.findViewById(R.id.mGridView));
        assertEquals(2, normal.size());
        bag.findViewById(R.id.btn_rare).performClick();
        // The rare tab clears the grid, because none of the dug prizes is rare.
        assertEquals(0, rows(bag.findViewById(R.id.mGridView)).size());
        bag.findViewById(R.id.btn_epic).performClick();
        // The epic tab swaps the grid for the grouped list rather than refilling the grid.
        assertEquals(View.GONE, bag.findViewById(R.id.mGridView).getVisibility());
        assertEquals(View.VISIBLE, bag.findViewById(R.id.mListView).getVisibility());
        // Both group headers show even when a group is empty, as the converted group is here.
        assertEquals(List.of("[" + bag.getString(R.string.real_prize_adapter_voucher_convertible) + "]", "Pet shop voucher",
                "[" + bag.getString(R.string.real_prize_adapter_voucher_converted) + "]"), epic(bag));

        bag.findViewById(R.id.btn_normal).performClick();
        // The tap goes to the image inside the row, where the click listener is attached, and not
        // to the row itself.
        rows(bag.findViewById(R.id.mGridView)).get(1).findViewById(R.id.titleimg).performClick();
        Intent viewer = shadowOf(bag).getNextStartedActivity();
        assertEquals(PicInfoActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("position", -1));
        List<String> pictures = new ArrayList<>();
        for (UserBag item : TreasureSupport.bag(splash)) {
            // Only prizes whose virtual_part is not "real" appear in the grid, so the expected
            // list is built from those alone.
            if (!"real".equals(item.prizeData.virtual_part)) {
                pictures.add(item.prizeData.avatarPath);
            }
        }
        // The grid lists body, fourleg, head, neck: the coat, then the hat.
        assertEquals(List.of(pictures.get(1), pictures.get(0)), UI_Utils.ImageList);
    }

    @Test
    public void aLongPressThenARowsDeleteRemovesThePrizeFromTheBag() throws Exception {
        // Two normal prizes are dug; after deleting row 0, only prize "1" is expected to remain,
        // so row 0 shows prize "3".
        TreasureSupport.digOnServer(splash, collar, "1", "3");
        GridPrizeActivity bag = openBag();

        List<View> normal = rows(bag.findViewById(R.id.mGridView));
        // Clearing earlier starts means the assertNull below sees only what the long press itself
        // might have started.
        shadowOf(bag).clearNextStartedActivities();
        longPress(normal.get(0).findViewById(R.id.titleimg));
        assertEquals(View.VISIBLE, bag.findViewById(R.id.btn_delete).getVisibility());
        // The lift that ends the long press must not also count as a tap that opens the viewer.
        assertNull(shadowOf(bag).getNextStartedActivity());
        // The grid is laid out again so the rows read now show delete mode.
        normal = rows(bag.findViewById(R.id.mGridView));
        assertEquals(View.VISIBLE, normal.get(1).findViewById(R.id.btn_delete).getVisibility());
        normal.get(0).findViewById(R.id.btn_delete).performClick();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        // In the confirmation dialog, pressing the view with id pop_close leads to the prize's
        // deletion, and the dialog is expected to close.
        sure.findViewById(R.id.pop_close).performClick();

        // rows is called inside the poll so each check lays out the grid again after the server's
        // answer.
        AppSupport.waitUntil(() -> rows(bag.findViewById(R.id.mGridView)).size() == 1);
        assertFalse(sure.isShowing());
        List<UserBag> left = TreasureSupport.bag(splash);
        assertEquals(1, left.size());
        assertEquals("1", left.get(0).prize_id);
        // Leaving delete mode sets the screen's delete button INVISIBLE, not GONE as in the photo
        // grid.
        assertEquals(View.INVISIBLE, bag.findViewById(R.id.btn_delete).getVisibility());
    }

    @Test
    public void aVoucherIsRedeemedOnItsPageThenTheBagShowsItConverted() throws Exception {
        TreasureSupport.digOnServer(splash, collar, "5");
        GridPrizeActivity bag = openBag();
        bag.findViewById(R.id.btn_epic).performClick();

        // Tapping an open voucher shows a dialog with the prize's detail text and a link button.
        voucherRow(bag, 0).findViewById(R.id.titleimg).performClick();
        AlertDialog voucher = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(TreasureSupport.bag(splash).get(0).prizeData.detail, text(voucher.getWindow().getDecorView(), R.id.detail));
        voucher.findViewById(R.id.connecturl).performClick();

        // The link starts the voucher page for a result, so the bag can refresh once the page
        // finishes.
        Intent pageIntent = TreasureSupport.startedForResult(bag, RealPrizeWebviewActivity.class.getName());
        assertNotNull(pageIntent);
        RealPrizeWebviewActivity page = Robolectric.buildActivity(RealPrizeWebviewActivity.class, pageIntent).setup().get();
        WebView web = page.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page loads the prize's detail_link with a query string added, so only the part
        // before "?" is compared.
        assertTrue(url, url.startsWith(TreasureSupport.bag(splash).get(0).prizeData.detail_link + "?"));

        // The user presses the page's button: its form is posted, and the page that answers is shown.
        OkHttpClient browser = new OkHttpClient();
        // The test fetches the page itself with OkHttp because the WebView here runs no network or
        // script.
        String form = browser.newCall(new Request.Builder().url(url).build()).execute().body().string();
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\">").matcher(form);
        assertTrue(form, action.find());
        FormBody.Builder fields = new FormBody.Builder();
        Matcher input = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(form);
        while (input.find()) {
            // &amp; is decoded last so that an encoded entity such as "&amp;lt;" becomes the text
            // "&lt;" and is not decoded twice into "<".
            fields.add(input.group(1), input.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        }
        // The form's action may be relative, so it is resolved against the page's URL the way a
        // browser would.
        okhttp3.HttpUrl taken = okhttp3.HttpUrl.get(url).resolve(action.group(1));
        String answer = browser.newCall(new Request.Builder().url(taken).post(fields.build()).build()).execute().body().string();
        // This fires the WebView client's page-load callbacks, as a real load of the form page
        // would.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // The server's answer is loaded under the URL it came from, so PageWebView's getTitle
        // reads the title from this page.
        web.loadDataWithBaseURL(taken.toString(), answer, "text/html", "utf-8", null);
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the top button finishes the page, and the test then delivers its result to the
        // bag.
        page.findViewById(R.id.topButton).performClick();

        assertTrue(page.isFinishing());
        AppSupport.returnResult(bag, page);
        // After the result the bag reloads, and the voucher moves under the converted header, so
        // it is the third and last entry.
        AppSupport.waitUntil(() -> epic(bag).size() == 3 && epic(bag).get(2).equals("Pet shop voucher"));
        // The server now marks the voucher as "used".
        assertEquals("used", TreasureSupport.bag(splash).get(0).isActive);
    }

    @Test
    public void anOpenVoucherIsConvertibleAndATakenOneConvertedAndClosed() throws Exception {
        // Two copies of voucher "5" are dug; the first is then taken on the server with a direct
        // POST to its detail_link plus "/take", carrying the account token.
        TreasureSupport.digOnServer(splash, collar, "5", "5");
        String token = AppSupport.token(splash);
        new OkHttpClient().newCall(new Request.Builder()
                .url(TreasureSupport.bag(splash).get(0).prizeData.detail_link + "/take")
                .post(new FormBody.Builder().add("userToken", token).add("prize_id", "5").build()).build()).execute().close();
        GridPrizeActivity bag = openBag();
        bag.findViewById(R.id.btn_epic).performClick();

        View open = voucherRow(bag, 0);
        View taken = voucherRow(bag, 1);
        // An open voucher hides the prize_no view and shows its image at full alpha; a taken one
        // shows prize_no and dims its image to 0.3.
        assertEquals(View.GONE, open.findViewById(R.id.prize_no).getVisibility());
        assertEquals(1f, open.findViewById(R.id.titleimg).getAlpha(), 0);
        assertEquals(View.VISIBLE, taken.findViewById(R.id.prize_no).getVisibility());
        assertEquals(0.3f, taken.findViewById(R.id.titleimg).getAlpha(), 0.001);

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        taken.findViewById(R.id.titleimg).performClick();
        // Tapping a taken voucher shows no new dialog, so the latest dialog is still the same
        // object as before.
        assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
        assertNull(TreasureSupport.startedForResult(bag, RealPrizeWebviewActivity.class.getName()));
        open.findViewById(R.id.titleimg).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.connecturl));

        // The taken voucher's row, recycled for the open one, shows it open.
        ListView openList = rows(bag.findViewById(R.id.mListView)).get(0).findViewById(R.id.mListView);
        // Passing the taken row as convertView returns that same view, so the checks below prove
        // the adapter resets the prize_no visibility and the alpha when it reuses a row.
        assertTrue(taken == openList.getAdapter().getView(0, taken, openList));
        assertEquals(View.GONE, taken.findViewById(R.id.prize_no).getVisibility());
        assertEquals(1f, taken.findViewById(R.id.titleimg).getAlpha(), 0);
    }
}
