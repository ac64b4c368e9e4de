/*
 * Tests the collar data screen end to end under Robolectric: a signed-in account with one pet,
 * Rex, bound to a FakeCollar, opens the screen from the pet screen, the collar's step counts
 * arrive over the simulated Bluetooth link, and the test checks what is uploaded, what is written
 * back to the collar and how the day is drawn. setUp builds that shared state before each test,
 * and openCollarData is called after it. A day is 96 quarter-hour slots; upload and dayOnServer
 * write and read such days on the server directly, while bars and sleepColour read the chart and
 * sleep strip the screen builds. Other tests cover dropped links, retries, day navigation,
 * switching pets and server answers.
 */
package com.alronix.pettime.ui;

import static com.alronix.pettime.AppSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.FakeCollar;
import com.alronix.pettime.PetSupport;
import com.alronix.pettime.R;
import com.alronix.pettime.model.CollarResult;
import com.alronix.pettime.model.PetResult;
import com.alronix.pettime.utils.BluetoothLeService;
import com.alronix.pettime.wheelview1.WheelView1;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CollarDataActivityTest {

    /**
     * ARGB background colours that sleepColour results are compared against, for deep sleep, light
     * sleep and awake columns.
     */
    private static final int DEEP = 0xFFF6DB14, LIGHT = 0xFFF49A31, AWAKE = 0xFFFFFFFF;

    /**
     * Set afresh by setUp for each test: the signed-in start activity, also used as the Context
     * for direct server calls.
     */
    private Activity splash;
    private FakeCollar collar;
    private PetResult.PetData rex;

    @Before
    public void setUp() throws Exception {
        splash = AppSupport.startSignedIn("Amy", "US");
        // Bluetooth and location permission are prepared before the collar is created and bound,
        // ahead of any screen opening.
        FakeCollar.turnOnBluetooth();
        FakeCollar.allowLocation();
        collar = new FakeCollar(FakeCollar.newAddress(), "alronix PT01", 87);
        rex = PetSupport.newPet(splash, "Rex", "male");
        collar.bindTo(splash, rex.id);
    }

    /** Opens the pet as Home does, taps its collar, and lets the data screen open and start its sync. */
    private ActivityController<CollarDataActivity> openCollarData() throws Exception {
        // openPet gives a controller; get() is the pet screen, whose collar button starts the data
        // screen.
        MyPetActivity myPet = PetSupport.openPet(splash, rex).get();
        myPet.findViewById(R.id.collar).performClick();
        ActivityController<CollarDataActivity> screen = AppSupport.nextScreen(myPet, CollarDataActivity.class);
        AppSupport.advance(Duration.ofSeconds(1)); // the sync starts by itself after 500 ms
        return screen;
    }

    /**
     * Returns the plotted series of the chart in showlay; the child-count assertion makes sure
     * exactly one chart is there, and the dataset field of GraphicalView is read by reflection so
     * the test compares plotted numbers.
     */
    private static XYSeries bars(Activity screen) throws Exception {
        LinearLayout showlay = screen.findViewById(R.id.showlay);
        assertEquals(1, showlay.getChildCount());
        Field dataset = GraphicalView.class.getDeclaredField("dataset");
        dataset.setAccessible(true);
        return ((XYMultipleSeriesDataset) dataset.get(showlay.getChildAt(0))).getSeriesAt(0);
    }

    /**
     * Colour of one quarter-hour column of the sleep strip, slot 0 being the first; the cast fails
     * if the column's background is not a ColorDrawable.
     */
    private static int sleepColour(Activity screen, int slot) {
        View column = ((LinearLayout) screen.findViewById(R.id.sleep)).getChildAt(slot);
        return ((ColorDrawable) column.getBackground()).getColor();
    }

    @Test
    public void syncUploadsTheCollarsDayClearsTheCollarAndShowsTheDay() throws Exception {
        // 96 slots of 15 minutes cover 24 hours; only slots 32 to 52 carry steps, all others stay
        // zero.
        int[] counts = new int[96];
        for (int slot = 32; slot < 53; slot++) {
            counts[slot] = slot < 40 ? 10 : slot < 48 ? 50 : 150; // 2 h light sleep, 2 h walking, 1:15 h running
        }
        // Slots 32, 39 and 40 sit on the class limits: 1 and 29 must still be light sleep, 30
        // already awake.
        counts[32] = 1;
        counts[39] = 29;
        counts[40] = 30;
        CollarDataActivity screen = openCollarData().get();
        collar.sendCounts(counts);
        // The total is the plain sum: slots 32–39 give 1 + 6×10 + 29 = 90, slots 40–47 give 30 +
        // 7×50 = 380, slots 48–52 give 5×150 = 750, so 1220.
        AppSupport.waitUntil(() -> text(screen, R.id.totalbushu).equals("1220"));

        // After the upload the last bytes written to the collar are the clear command alone.
        assertArrayEquals(new byte[]{BluetoothLeService.CMD_CLEAR}, collar.lastWritten());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hastongbulay).getVisibility());
        XYSeries bars = bars(screen);
        assertEquals(96, bars.getItemCount());
        for (int slot = 0; slot < 96; slot++) {
            // The chart's x values run 1 to 96 while the array index runs 0 to 95.
            assertEquals(slot + 1, bars.getX(slot), 0);
            assertEquals(counts[slot], bars.getY(slot), 0);
        }
        assertEquals(96, ((LinearLayout) screen.findViewById(R.id.sleep)).getChildCount());
        // The sleep classes: no steps is deep sleep, 1 to 29 light sleep, 30 or more awake.
        assertEquals(DEEP, sleepColour(screen, 0));
        assertEquals(LIGHT, sleepColour(screen, 32));
        assertEquals(LIGHT, sleepColour(screen, 39));
        assertEquals(AWAKE, sleepColour(screen, 40));
        assertEquals(DEEP, sleepColour(screen, 95));
        // Each pair is hours and minutes of 15-minute slots: the 5 running slots make 1 h 15,
        // slots 40–47 and 32–39 make 2 h each, the 75 zero slots make 18 h 45, and zero plus light
        // slots make 20 h 45.
        assertEquals("1 15", text(screen, R.id.ju_hour) + " " + text(screen, R.id.ju_fen));
        assertEquals("2 0", text(screen, R.id.pu_hour) + " " + text(screen, R.id.pu_fen));
        assertEquals("18 45", text(screen, R.id.shendusleeph) + " " + text(screen, R.id.shendusleepf));
        assertEquals("2 0", text(screen, R.id.qiandusleeph) + " " + text(screen, R.id.qiandusleepf));
        assertEquals("20 45", text(screen, R.id.sleephourtxt) + " " + text(screen, R.id.sleepfentxt));
        assertEquals("61", text(screen, R.id.activityConsumptiontxt));
        assertEquals("76", text(screen, R.id.moodscoretxt));
        assertEquals("Happy", text(screen, R.id.moodsummarytxt));
    }

    @Test
    public void aCollarWithNothingNewShowsItsMessageAndTheServersDay() throws Exception {
        // The server already holds 40 steps for today and the collar sends no counts, so the
        // server's day is all the screen can show.
        upload(LocalDate.now(), 40);
        CollarDataActivity screen = openCollarData().get();
        collar.sendCounts();

        assertEquals(screen.getString(R.string.collar_data_no_new_data_then_sync_data_later), AppSupport.dialogMessage());
        AppSupport.waitUntil(() -> text(screen, R.id.totalbushu).equals("40"));
        // The last write is the descriptor write that turns notifications on; no clear command
        // follows when nothing new was received.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, collar.lastWritten()); // not cleared
    }

    @Test
    public void aCollarThatDropsShowsItsMessage() throws Exception {
        CollarDataActivity screen = openCollarData().get();
        // The link drops once the screen is waiting for notifications, so it fails during the
        // sync.
        collar.waitForNotifications();
        collar.drop();

        assertEquals(screen.getString(R.string.collar_data_bluetooth_disconnected_retry_connect), AppSupport.dialogMessage());
    }

    @Test
    public void aCollarAnswering133IsRetriedTwiceCyclingBluetoothFirstThenGivenUp() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Three connection attempts are each answered with 133.
        collar.answers.addAll(List.of(133, 133, 133));
        CollarDataActivity screen = openCollarData().get();
        // The first 133 leaves the adapter off; 1.5 s later it is on again with one connection
        // made so far.
        assertFalse(adapter.isEnabled());
        AppSupport.advance(Duration.ofMillis(1500));
        assertTrue(adapter.isEnabled());
        assertEquals(1, shadowOf(collar.device).getBluetoothGatts().size());
        AppSupport.advance(Duration.ofSeconds(4));

        // Four seconds on, the two retries bring the count to three connections, after which the
        // screen gives up and shows the disconnect message.
        assertEquals(3, shadowOf(collar.device).getBluetoothGatts().size());
        assertEquals(screen.getString(R.string.collar_data_bluetooth_disconnected_retry_connect), AppSupport.dialogMessage());
    }

    @Test
    public void theDayChangesByArrowsSwipeAndDateDialogButNeverPastToday() throws Exception {
        LocalDate today = LocalDate.now();
        // Days with different totals, 10 today, 20 yesterday and 30 three days back, so the total
        // shows which day is loaded; two days back stays empty.
        upload(today, 10);
        upload(today.minusDays(1), 20);
        upload(today.minusDays(3), 30);
        CollarDataActivity screen = openCollarData().get();
        collar.sendCounts();
        AppSupport.waitUntil(() -> text(screen, R.id.totalbushu).equals("10"));

        // The right arrow on today keeps today: the day never moves past it.
        screen.findViewById(R.id.txt_right).performClick();
        assertEquals(today.toString(), text(screen, R.id.txt_select_date));
        screen.findViewById(R.id.txt_left).performClick();
        assertEquals(today.minusDays(1).toString(), text(screen, R.id.txt_select_date));
        AppSupport.waitUntil(() -> text(screen, R.id.totalbushu).equals("20"));

        // A leftward swipe moves one day forward, from yesterday back to today.
        swipeLeft(screen.findViewById(R.id.scroll_view));
        assertEquals(today.toString(), text(screen, R.id.txt_select_date));
        AppSupport.waitUntil(() -> text(screen, R.id.totalbushu).equals("10"));

        screen.findViewById(R.id.txt_select_date).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // DatePicker months count from 0, hence getMonthValue() - 1 in the next call.
        LocalDate picked = today.minusDays(3);
        ((DatePicker) dialog.findViewById(R.id.datepicker)).updateDate(picked.getYear(), picked.getMonthValue() - 1,
                picked.getDayOfMonth());
        // The positive button applies the picked date; the date text and the total follow
        // asynchronously, hence the waits.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppSupport.waitUntil(() -> text(screen, R.id.txt_select_date).equals(picked.toString()));
        AppSupport.waitUntil(() -> text(screen, R.id.totalbushu).equals("30"));
    }

    @Test
    public void thePetNameSwitchesToAnotherBoundPetAndSyncsItsCollar() throws Exception {
        // A second pet, Bella, is bound to her own collar so the pet chooser has two entries.
        FakeCollar bellasCollar = new FakeCollar(FakeCollar.newAddress(), "alronix PT01", 60);
        bellasCollar.bindTo(splash, PetSupport.newPet(splash, "Bella", "male").id);
        // Starting the app again makes Home load both pets from the server.
        Activity signedIn = AppSupport.startApp();
        AppSupport.advance(Duration.ofSeconds(3)); // the splash opens Home, which lists the pets
        MainActivity home = (MainActivity) AppSupport.nextScreen(signedIn);
        ListView pets = home.findViewById(R.id.mListView);
        TextView userName = home.findViewById(R.id.my_nname);
        // Both the two-entry pet list and the user name must be filled before tapping, so the tap
        // lands on a loaded list.
        AppSupport.waitUntil(() -> pets.getAdapter() != null && pets.getAdapter().getCount() == 2
                && userName.getText().length() > 0);
        // Item 0 is Rex, confirmed by waiting for his name on the pet screen.
        shadowOf(pets).performItemClick(0);
        MyPetActivity rexScreen = (MyPetActivity) AppSupport.nextScreen(home);
        TextView petName = rexScreen.findViewById(R.id.petname);
        AppSupport.waitUntil(() -> "Rex".contentEquals(petName.getText()));
        rexScreen.findViewById(R.id.collar).performClick();
        CollarDataActivity screen = (CollarDataActivity) AppSupport.nextScreen(rexScreen);
        AppSupport.advance(Duration.ofSeconds(1));
        collar.sendCounts();
        AppSupport.waitUntil(() -> screen.findViewById(R.id.hastongbulay).getVisibility() == View.VISIBLE);
        assertEquals("Rex", text(screen, R.id.title_pet_name));

        // Tapping the pet name opens a wheel chooser; item 1 is Bella, and OK switches the title
        // to her.
        screen.findViewById(R.id.title_pet_name).performClick();
        View chooser = PetSupport.popup(screen);
        ((WheelView1) chooser.findViewById(R.id.pet_list_wheel_view)).setCurrentItem(1);
        chooser.findViewById(R.id.choose_ok).performClick();
        assertEquals("Bella", text(screen, R.id.title_pet_name));
        // After 200 ms Bella's collar sends 7 and 5; their total 12 and the clear command on her
        // collar show the sync moved to the new collar.
        AppSupport.advance(Duration.ofMillis(200));
        bellasCollar.sendCounts(7, 5);

        AppSupport.waitUntil(() -> text(screen, R.id.totalbushu).equals("12"));
        assertArrayEquals(new byte[]{BluetoothLeService.CMD_CLEAR}, bellasCollar.lastWritten());
    }

    @Test
    public void afterCollarSettingsTheScreenStillGetsTheCollarsEvents() throws Exception {
        ActivityController<CollarDataActivity> data = openCollarData();
        CollarDataActivity screen = data.get();
        collar.sendCounts();
        AppSupport.waitUntil(() -> screen.findViewById(R.id.hastongbulay).getVisibility() == View.VISIBLE);
        // The settings screen opens over the data screen and the user comes back.
        screen.findViewById(R.id.img_collar_settings).performClick();
        // The controller drives the data screen's lifecycle by hand: paused and stopped while the
        // settings screen covers it, restarted after back.
        data.pause().stop();
        Activity settings = AppSupport.nextScreen(screen);
        settings.findViewById(R.id.btn_back).performClick();
        data.restart().start().resume();

        // A manual refresh starts a new sync; its 25 steps reaching the total show the restarted
        // screen still receives the collar's events.
        screen.findViewById(R.id.img_refresh_data).performClick();
        AppSupport.advance(Duration.ofMillis(200));
        collar.sendCounts(25);
        AppSupport.waitUntil(() -> text(screen, R.id.totalbushu).equals("25"));
    }

    @Test
    public void anUploadAnsweredWithNoContentEndsTheWaiting() throws Exception {
        openCollarData();
        // The mood upload is made to answer 204 with no body; the waiting indicator must still go
        // away.
        AppSupport.serverFails("204 /api/Pet_mood");
        collar.sendCounts(25);

        AppSupport.waitUntil(() -> !AppSupport.waitingShows());
    }

    @Test
    public void aCollarWithoutTheDataServiceShowsItsMessageAndTheServersDay() throws Exception {
        upload(LocalDate.now(), 40);
        // Set so the collar lacks the data service; the screen then shows the exception message
        // and falls back to the server's 40 steps.
        collar.servicesOffered = 3;
        CollarDataActivity screen = openCollarData().get();

        assertEquals(screen.getString(R.string.collar_data_bluetooth_exception_reopen_retry), AppSupport.dialogMessage());
        AppSupport.waitUntil(() -> text(screen, R.id.totalbushu).equals("40"));
    }

    @Test
    public void aDayWithoutDataShowsNoSleepOfTheDayBefore() throws Exception {
        // Today has 10 steps in slot 0 only, so slot 0 is light sleep and slot 1 deep.
        upload(LocalDate.now(), 10);
        CollarDataActivity screen = openCollarData().get();
        collar.sendCounts();
        AppSupport.waitUntil(() -> text(screen, R.id.totalbushu).equals("10"));
        assertEquals(LIGHT, sleepColour(screen, 0));
        assertEquals(DEEP, sleepColour(screen, 1));

        screen.findViewById(R.id.txt_left).performClick(); // yesterday: nothing synced
        // Yesterday has no data: the total is blank and all 96 columns are awake-coloured, not the
        // deep colour of a zero count and nothing kept from today.
        AppSupport.waitUntil(() -> text(screen, R.id.totalbushu).isEmpty());
        assertEquals(96, ((LinearLayout) screen.findViewById(R.id.sleep)).getChildCount());
        for (int slot = 0; slot < 96; slot++) {
            assertEquals(AWAKE, sleepColour(screen, slot));
        }
    }

    @Test
    public void cancellingTheDateDialogKeepsTheDay() throws Exception {
        LocalDate today = LocalDate.now();
        CollarDataActivity screen = openCollarData().get();
        collar.sendCounts();

        screen.findViewById(R.id.txt_select_date).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LocalDate scrolled = today.minusDays(5);
        ((DatePicker) dialog.findViewById(R.id.datepicker)).updateDate(scrolled.getYear(), scrolled.getMonthValue() - 1,
                scrolled.getDayOfMonth());
        // Cancel discards the date scrolled to in the picker.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(today.toString(), text(screen, R.id.txt_select_date));
        // The left arrow still steps from today to yesterday, so the cancelled date changed
        // nothing.
        screen.findViewById(R.id.txt_left).performClick();
        assertEquals(today.minusDays(1).toString(), text(screen, R.id.txt_select_date));
    }

    @Test
    public void aSyncWhileViewingAPastDayFilesTheCollarsCountsUnderToday() throws Exception {
        LocalDate today = LocalDate.now();
        CollarDataActivity screen = openCollarData().get();
        collar.sendCounts();
        // The user moves to yesterday before syncing again.
        screen.findViewById(R.id.txt_left).performClick();
        AppSupport.waitUntil(() -> text(screen, R.id.txt_select_date).equals(today.minusDays(1).toString()));

        screen.findViewById(R.id.img_refresh_data).performClick();
        AppSupport.advance(Duration.ofMillis(200));
        collar.sendCounts(25);
        // The clear command marks the end of the sync; only then are the server's days read.
        AppSupport.waitUntil(() -> Arrays.equals(new byte[]{BluetoothLeService.CMD_CLEAR}, collar.lastWritten()));
        // The 25 counts are filed under today although yesterday was on screen, and yesterday
        // stays empty.
        assertEquals("25", dayOnServer(today).get(0).walk);
        assertTrue(dayOnServer(today.minusDays(1)).isEmpty());
    }

    /** Rex's records of that day on the server. */
    private List<CollarResult.CollarData> dayOnServer(LocalDate day) throws Exception {
        // A synchronous read signed with the account's token; data is the list of records for that
        // day.
        return AppSupport.api(splash).getCollarData(rex.id, day.toString(), AppSupport.token(splash)).execute().body().data;
    }

    /** A day on the server for Rex: count steps in the first quarter hour. */
    private void upload(LocalDate day, int count) throws Exception {
        // The first value is count and 95 zeros follow, 96 comma-separated slots: 40 gives
        // "40,0,0" and so on.
        String data = count + ",0".repeat(95);
        AppSupport.api(splash).setCollarData(rex.id, day.toString(), data, AppSupport.token(splash)).execute();
    }

    /** A quick drag of 400 px to the left. */
    private static void swipeLeft(View view) {
        // All three events share one down time; move and up follow 50 and 100 ms later, x going
        // 600, 400, 200 while y drifts only 4 px.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 400, 302, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 304, 0));
    }
}
