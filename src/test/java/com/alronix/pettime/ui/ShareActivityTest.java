/*
 * Tests ShareActivity, the screen that puts a won prize on a photo of the pet. The @Before method
 * signs in, makes a collar and a pet, and binds them. It fills splash, collar and petId, which
 * every helper reads. won() digs a chest on the server that draws a given prize and reads that
 * prize back. takePhoto() drives the camera, the turn screen and the decorating screen in that
 * order, each through runForResult. The tests then check what the server holds: the pet's photos,
 * their platform, and the uploaded bytes.
 */
package com.alronix.pettime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.FakeCollar;
import com.alronix.pettime.PetSupport;
import com.alronix.pettime.R;
import com.alronix.pettime.draglib.view.CaptureView;
import com.alronix.pettime.model.PetPhotoResult;
import com.alronix.pettime.model.PrizeData;
import com.alronix.pettime.ui.image.CaptureActivity_forShare;
import com.alronix.pettime.ui.image.HorizCropImageActivity_forMyPetStep1;
import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Sharing a prize: a photo of the pet with the prize on it, added to the pet's photos, or shared on Facebook. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest {

    /**
     * The fill of the fake camera photo; pixels near it are the photo, and pixels far from it are
     * the prize drawn over it.
     */
    private static final int PHOTO_COLOUR = Color.rgb(40, 160, 60);

    /**
     * These three are set afresh before each test and shared by the helpers below.
     */
    private Activity splash;
    private String collar;
    private String petId;

    @Before
    public void aPetAndAPhoneWithACamera() throws Exception {
        splash = AppSupport.startSignedIn("Mei", "TW");
        collar = FakeCollar.newCollarId();
        petId = PetSupport.newPet(splash, "Rex", "male").id;
        FakeCollar.bind(splash, petId, collar);
        // Internet is granted when the app is installed; the camera and storage, when asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        PetSupport.allowPhotos();
    }

    /** The photo's colour, give or take what JPEG makes of it. */
    private static boolean photoColour(int pixel) {
        // Sums the per-channel distances and needs under 40. For example, (45,155,62) gives
        // 5+5+2=12 and counts as the photo, while white gives 215+95+195 and does not.
        return Math.abs(Color.red(pixel) - Color.red(PHOTO_COLOUR)) + Math.abs(Color.green(pixel) - Color.green(PHOTO_COLOUR))
                + Math.abs(Color.blue(pixel) - Color.blue(PHOTO_COLOUR)) < 40;
    }

    /** The share screen as the map opens it after a dig that won the prize. */
    private ShareActivity shareScreen(PrizeData prize) {
        // setup() runs the screen through create, start and resume, so its views can be clicked at
        // once.
        Intent intent = new Intent(splash, ShareActivity.class).putExtra("baowudata", prize).putExtra("petID", petId);
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    /** A prize the user won, as the server describes it. */
    private PrizeData won(String prizeId) throws Exception {
        // With one id, digOnServer digs only the farthest chest near HERE, drawing that prize. The
        // lookup then takes the first entry of the reply; a null body or an empty list fails the
        // test with an exception.
        TreasureSupport.digOnServer(splash, collar, prizeId);
        return AppSupport.api(splash).getPrizeByID_UserID(prizeId, "", AppSupport.token(splash))
                .execute().body().data.get(0);
    }

    private List<PetPhotoResult.PetPhotoData> photos() throws Exception {
        return PetSupport.photosOnServer(splash, petId);
    }

    /** Runs the screen the intent starts: the user does their part, it finishes, its result goes back. */
    private static <T extends Activity> void runForResult(Activity caller, Intent intent, Class<T> type, Consumer<T> user) {
        // The order matters: the user's clicks run on the live screen first, and only then is its
        // result handed back to the caller.
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        user.accept(screen);
        AppSupport.returnResult(caller, screen);
    }

    /**
     * Takes the photo: the camera (answered as the system would, with its photo in the file asked
     * for), a turn, then the prize put on the photo; the share screen shows it.
     */
    private void takePhoto(ShareActivity share, PrizeData prize) throws Exception {
        share.findViewById(R.id.image_share_image).performClick();
        // The photo is 640x480, landscape, so that after the quarter turn the saved photo can be
        // checked for being taller than wide.
        PetSupport.takeWithCamera(share, PetSupport.image(share, 640, 480, PHOTO_COLOUR));

        // startedForResult drains the queue of for-result intents and skips the others, so the
        // turn screen must already have been started by the camera step; null fails here.
        Intent turn = TreasureSupport.startedForResult(share, HorizCropImageActivity_forMyPetStep1.class.getName());
        assertNotNull(turn);
        runForResult(share, turn, HorizCropImageActivity_forMyPetStep1.class, step -> {
            // Waits until the photo is in the view before turning it, so the turn acts on the
            // loaded photo.
            AppSupport.waitUntil(() -> ((ImageView) step.findViewById(R.id.capture_view)).getDrawable() != null);
            step.findViewById(R.id.rotateRight).performClick();
            step.findViewById(R.id.okBtn).performClick();
        });

        Intent decorate = TreasureSupport.startedForResult(share, CaptureActivity_forShare.class.getName());
        assertNotNull(decorate);
        // The decorating screen gets the prize's avatar path as the picture it lays on the photo.
        assertEquals(prize.avatarPath, decorate.getStringExtra("imageUrl"));
        runForResult(share, decorate, CaptureActivity_forShare.class, step -> {
            CaptureView view = step.findViewById(R.id.capture_view);
            // The prize shows in the middle of the photo once its picture has loaded.
            AppSupport.waitForImages(() -> {
                Bitmap content = view.getContentBitmap();
                // The centre no longer matching the photo colour means the prize picture now
                // covers the middle.
                return content != null && !photoColour(content.getPixel(content.getWidth() / 2, content.getHeight() / 2));
            });
            step.findViewById(R.id.tv_right).performClick();
        });
        // Waits for the share screen to show the decorated photo before the caller presses OK.
        AppSupport.waitUntil(() -> ((ImageView) share.findViewById(R.id.image_share_image)).getDrawable() != null);
    }

    @Test
    public void aPhotoWithThePrizeOnItIsAddedToThePetsPhotos() throws Exception {
        PrizeData prize = won("2");
        ShareActivity share = shareScreen(prize);

        takePhoto(share, prize);
        share.findViewById(R.id.btn_sure).performClick();

        // The upload runs asynchronously; the server's photos are read only after the screen has
        // finished.
        AppSupport.waitUntil(share::isFinishing);
        List<PetPhotoResult.PetPhotoData> photos = photos();
        assertEquals(1, photos.size());
        assertEquals("app", photos.get(0).platform);
        // Downloads the stored photo to check the pixels the server kept, not only the record.
        byte[] uploaded = new OkHttpClient().newCall(new Request.Builder().url(photos.get(0).pet_photo).build())
                .execute().body().bytes();
        Bitmap saved = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // Turned a quarter: now taller than wide.
        assertTrue(saved.getWidth() + "x" + saved.getHeight(), saved.getHeight() > saved.getWidth());
        // At a quarter of the width and height the photo still shows, while the centre holds the
        // prize.
        assertTrue(photoColour(saved.getPixel(saved.getWidth() / 4, saved.getHeight() / 4)));
        assertTrue(!photoColour(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)));
    }

    @Test
    public void withFacebookOnThePhotoIsSharedThroughFacebooksDialogThenAddedToThePet() throws Exception {
        PrizeData prize = won("3");
        ShareActivity share = shareScreen(prize);
        // Turns Facebook sharing on; the icon's resource shows the new state.
        share.findViewById(R.id.is_share_facebook_linearlayout).performClick();
        assertEquals(R.drawable.share_facebook_yes, shadowOf(share.findViewById(R.id.facebookimg).getBackground()).getCreatedFromResId());

        takePhoto(share, prize);
        share.findViewById(R.id.btn_sure).performClick();

        Intent[] feed = new Intent[1];
        // A one-element array lets the lambda keep the intent it found. The test polls because the
        // dialog starts only after the upload ends.
        AppSupport.waitUntil(() -> (feed[0] = TreasureSupport.startedForResult(share, FacebookActivity.class.getName())) != null);
        // The link travels in the Facebook native protocol's method arguments, under params.
        String link = feed[0].getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS).getBundle("params").getString("link");
        try (okhttp3.Response uploaded = new OkHttpClient().newCall(new Request.Builder().url(link).build()).execute()) {
            assertEquals(link, "image/jpeg", uploaded.header("Content-Type"));
        }
        // The photo is already uploaded, but it is not yet among the pet's photos; that waits for
        // Facebook's answer.
        assertTrue(photos().isEmpty());
        // Facebook's dialog reports the post, as it does once the user has shared.
        Bundle posted = new Bundle();
        posted.putString("post_id", "1000_2000");
        // Sends RESULT_OK with a protocol result carrying a post id, as the dialog would after a
        // successful share.
        shadowOf(share).receiveResult(feed[0], Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(feed[0], posted, null));

        AppSupport.waitUntil(share::isFinishing);
        List<PetPhotoResult.PetPhotoData> photos = photos();
        assertEquals(1, photos.size());
        // The pet's photo points at the same link that was shared to Facebook.
        assertEquals(link, photos.get(0).pet_photo);
        assertEquals("facebook", photos.get(0).platform);
    }

    @Test
    public void withoutAPhotoARealPrizeAsksForOneAndAVirtualPrizeClosesTheScreen() throws Exception {
        // Won prize ids 5 and 1 give the two cases. For the first, back is hidden and OK without a
        // photo only shows the take-photo message, leaving the screen open.
        ShareActivity voucher = shareScreen(won("5"));
        assertEquals(View.INVISIBLE, voucher.findViewById(R.id.btn_back).getVisibility());
        voucher.findViewById(R.id.btn_sure).performClick();
        assertEquals(voucher.getString(R.string.take_photo_first), AppSupport.dialogMessage());
        assertFalse(voucher.isFinishing());

        // For the second, back is shown and OK closes the screen at once without adding any photo.
        ShareActivity hat = shareScreen(won("1"));
        assertEquals(View.VISIBLE, hat.findViewById(R.id.btn_back).getVisibility());
        hat.findViewById(R.id.btn_sure).performClick();
        assertTrue(hat.isFinishing());
        assertTrue(photos().isEmpty());
    }
}
