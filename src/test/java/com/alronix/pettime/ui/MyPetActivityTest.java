/*
 * Tests the pet's detail screen and the flows it starts. These are editing the pet, using the
 * breed and photo links before the pet has loaded, deleting it, and a two-step photo pipeline.
 * That pipeline turns, decorates and uploads a picture, then offers it for sharing. Each test
 * builds Home through PetSupport and creates a pet on the server. It moves between screens by
 * pausing and stopping the current controller, taking the started screen from
 * AppSupport.nextScreen and passing results back with returnResult before restarting. Native
 * graphics mode gives bitmaps real pixels, which isBlue and count read to prove what was drawn
 * into the uploaded file.
 */
package com.alronix.pettime.ui;

import static com.alronix.pettime.AppSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.PetSupport;
import com.alronix.pettime.R;
import com.alronix.pettime.draglib.view.CaptureView;
import com.alronix.pettime.draglib.view.ColorPickerView;
import com.alronix.pettime.model.PetPhotoResult;
import com.alronix.pettime.model.PetResult;
import com.alronix.pettime.ui.image.HorizCaptureActivity_forMyPetStep2;
import com.alronix.pettime.ui.image.HorizCropImageActivity_forMyPetStep1;
import com.alronix.pettime.view.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.time.Period;
import java.util.List;
import java.util.function.IntPredicate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyPetActivityTest {

    /**
     * True for a strongly blue pixel, such as one from the pure blue album picture that nothing
     * has been drawn over.
     */
    private static boolean isBlue(int pixel) {
        return Color.blue(pixel) > 200 && Color.red(pixel) < 60 && Color.green(pixel) < 60;
    }

    /**
     * Visits every pixel and counts those the predicate accepts; a 300x200 bitmap means 60,000
     * tests.
     */
    private static int count(Bitmap bitmap, IntPredicate colour) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (colour.test(bitmap.getPixel(x, y))) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void showsThePetAndSavesAnEditKeepingItsGender() throws Exception {
        ActivityController<MainActivity> home = PetSupport.home("Amy");
        PetResult.PetData rex = PetSupport.newPet(home.get(), "Rex", "male");
        PetSupport.addPhotoOnServer(home.get(), rex.id, Color.RED);
        PetSupport.addPhotoOnServer(home.get(), rex.id, Color.GREEN);
        ActivityController<MyPetActivity> screen = PetSupport.openPet(home.get(), rex);
        MyPetActivity pet = screen.get();

        // Computed from the current date at run time, so the expected age text moves with the
        // calendar instead of being fixed.
        Period age = Period.between(LocalDate.of(2020, 3, 4), LocalDate.now());
        assertEquals("Amy", text(pet, R.id.username));
        assertEquals(age.getYears() + " " + pet.getString(R.string.year) + " " + age.getMonths() + " "
                + pet.getString(R.string.month), text(pet, R.id.birth));
        assertEquals(pet.getString(R.string.male), text(pet, R.id.sex));
        assertEquals("Shiba Inu", text(pet, R.id.petcate));
        HorizontalListView strip = pet.findViewById(R.id.horizontallistview1);
        // The strip fills asynchronously; once it holds both server photos, the label must read 2
        // followed by the localized suffix.
        AppSupport.waitUntil(() -> strip.getAdapter() != null && strip.getAdapter().getCount() == 2);
        assertEquals("2" + pet.getString(R.string.photo_numbers), text(pet, R.id.photonum));

        // The pet's form, filled from the pet; a new name and weight, the gender left as it is.
        pet.findViewById(R.id.pet_info_linearlayout).performClick();
        // Pausing and stopping the pet screen stands for the form covering it, so its later
        // restart runs the resume path.
        screen.pause().stop();
        // The form is built from the intent the pet screen started, and each field must already
        // show the pet's stored value.
        EditPetInfoActivity form = AppSupport.nextScreen(pet, EditPetInfoActivity.class).get();
        assertEquals("Rex", text(form, R.id.petname));
        assertEquals("2020-03-04", text(form, R.id.txt_pet_birth));
        assertEquals(form.getString(R.string.male), text(form, R.id.txt_pet_gender));
        assertEquals("Shiba Inu", text(form, R.id.txt_pet_type));
        assertEquals("9.5", text(form, R.id.petweight));
        ((EditText) form.findViewById(R.id.petname)).setText("Rexy");
        ((EditText) form.findViewById(R.id.petweight)).setText("10.2");
        form.findViewById(R.id.btn_save).performClick();
        // The form finishing marks the save as done, so the server is read only after it.
        AppSupport.waitUntil(form::isFinishing);

        // The new name and weight are stored, the untouched gender stays male, and the birthday
        // comes back as a full timestamp at midnight UTC.
        PetResult.PetData saved = PetSupport.petOnServer(pet, rex.id);
        assertEquals("Rexy", saved.name);
        assertEquals("10.2", saved.weight);
        assertEquals("male", saved.sex);
        assertEquals("2020-03-04T00:00:00.000Z", saved.birthday);
        // Resuming the pet screen must reload the pet and show the new name.
        screen.restart().resume();
        AppSupport.waitUntil(() -> text(pet, R.id.petname).equals("Rexy"));
    }

    @Test
    public void whileThePetHasNotLoadedItsBreedAndFormStayShutButItsPhotosOpen() throws Exception {
        ActivityController<MainActivity> home = PetSupport.home("Amy");
        PetResult.PetData rex = PetSupport.newPet(home.get(), "Rex", "male");
        AppSupport.serverFails("drop /api/Pet"); // the pet's request gets no answer
        Intent open = new Intent(home.get(), MyPetActivity.class).putExtra("petID", rex.id).putExtra("username", "Amy");
        MyPetActivity pet = Robolectric.buildActivity(MyPetActivity.class, open).setup().get();
        // Waits for the dialog the unanswered request ends in, before the links are tried.
        AppSupport.dialogMessage();

        // The breed and form links need the loaded pet and must start nothing. The photo link
        // needs only the id from the intent. The queue must therefore hold exactly the one photo
        // screen.
        pet.findViewById(R.id.pet_breed_linearlayout).performClick();
        pet.findViewById(R.id.pet_info_linearlayout).performClick();
        pet.findViewById(R.id.pet_all_pics_relativelayout).performClick();
        Intent photos = shadowOf(pet).getNextStartedActivity();
        assertEquals(GridPhotoActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(rex.id, photos.getStringExtra("petID"));
        assertNull(shadowOf(pet).getNextStartedActivity());
    }

    @Test
    public void deletingThePetRemovesItOnTheServerAndFromHome() throws Exception {
        ActivityController<MainActivity> home = PetSupport.home("Amy");
        PetResult.PetData rex = PetSupport.newPet(home.get(), "Rex", "male");
        // Restarting makes Home reload and list the pet created after it opened.
        home.pause().stop();
        home.restart().resume();
        ListView pets = home.get().findViewById(R.id.mListView);
        AppSupport.waitUntil(() -> pets.getAdapter() != null && pets.getAdapter().getCount() == 1);
        // The pet is opened from Home's row, so the pet screen is the one Home started and Home
        // can resume after the delete.
        shadowOf(pets).performItemClick(0);
        home.pause().stop();
        MyPetActivity pet = AppSupport.nextScreen(home.get(), MyPetActivity.class).get();
        AppSupport.waitUntil(() -> text(pet, R.id.petname).equals("Rex"));

        // The settings button opens a popup with a delete choice, and that choice raises a
        // confirmation dialog whose sure button does the delete.
        pet.findViewById(R.id.my_pet_settings).performClick();
        PetSupport.popup(pet).findViewById(R.id.choose_del).performClick();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        sure.getWindow().findViewById(R.id.pop_sure).performClick();
        // The pet screen finishing marks the delete as done.
        AppSupport.waitUntil(pet::isFinishing);

        // The server no longer returns the pet, and Home reloads an empty list when it resumes.
        assertNull(PetSupport.petOnServer(pet, rex.id));
        home.restart().resume();
        AppSupport.waitUntil(() -> pets.getAdapter().getCount() == 0);
    }

    @Test
    public void aPhotoFromTheAlbumIsTurnedDecoratedUploadedAndOfferedToFacebook() throws Exception {
        ActivityController<MainActivity> home = PetSupport.home("Amy");
        PetResult.PetData rex = PetSupport.newPet(home.get(), "Rex", "male");
        // The returned part name picks the sticker category button in step 2.
        String part = PetSupport.digASticker(home.get(), rex.id);
        PetSupport.allowPhotos();
        ActivityController<MyPetActivity> screen = PetSupport.openPet(home.get(), rex);
        MyPetActivity pet = screen.get();

        pet.findViewById(R.id.pet_camera_linearlayout).performClick();
        PetSupport.popup(pet).findViewById(R.id.choose_album).performClick();
        // The album pick hands a 300x200 blue picture to the stopped pet screen, which starts the
        // turning step once it resumes.
        screen.pause().stop();
        PetSupport.pickFromAlbum(pet, PetSupport.image(pet, 300, 200, Color.BLUE));
        screen.restart().resume();

        // Step 1: a quarter turn to the right.
        HorizCropImageActivity_forMyPetStep1 turn = AppSupport.nextScreen(pet, HorizCropImageActivity_forMyPetStep1.class).get();
        // The crop view loads its picture asynchronously, and rotating needs a drawable to be
        // present.
        AppSupport.waitUntil(() -> ((ImageView) turn.findViewById(R.id.capture_view)).getDrawable() != null);
        turn.findViewById(R.id.rotateRight).performClick();
        turn.findViewById(R.id.okBtn).performClick();
        screen.pause().stop();
        // Feeds step 1's result intent back into the pet screen, which then starts step 2.
        AppSupport.returnResult(pet, turn);
        screen.restart().resume();
        // The file named by CropPATH holds the turned picture: 300 wide by 200 high becomes 200
        // wide by 300 high.
        Bitmap turned = BitmapFactory.decodeFile(shadowOf(turn).getResultIntent().getStringExtra("CropPATH"));
        assertEquals(200, turned.getWidth());
        assertEquals(300, turned.getHeight());

        // Step 2: the sticker from the bag, a black text, and another quarter turn.
        HorizCaptureActivity_forMyPetStep2 decorate = AppSupport.nextScreen(pet, HorizCaptureActivity_forMyPetStep2.class).get();
        // Maps the part to its category button. Any part other than head, neck or body falls
        // through to the four-leg button.
        int partButton = part.equals("head") ? R.id.btn_head : part.equals("neck") ? R.id.btn_neck
                : part.equals("body") ? R.id.btn_body : R.id.btn_four_leg;
        HorizontalListView stickers = decorate.findViewById(R.id.horizontallistview1);
        // The category click is repeated on every poll until the list holds the single sticker.
        AppSupport.waitUntil(() -> {
            decorate.findViewById(partButton).performClick();
            return stickers.getAdapter() != null && stickers.getAdapter().getCount() == 1;
        });
        PetSupport.tap(stickers, 0);
        // The content bitmap is the turned 200x300 picture, so (100, 150) below is its exact
        // centre.
        CaptureView photo = decorate.findViewById(R.id.capture_view);
        AppSupport.waitForImages(() -> !isBlue(photo.getContentBitmap().getPixel(100, 150))); // the sticker's middle
        decorate.findViewById(R.id.add_text).performClick();
        // The text dialog's content view holds the text field as child 0 and the colour bar as
        // child 1.
        AlertDialog textForm = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(textForm).getView();
        ((EditText) fields.getChildAt(0)).setText("REX");
        ColorPickerView colours = (ColorPickerView) fields.getChildAt(1);
        // The touch position depends on the bar's size, so the test waits for layout to give it a
        // width.
        AppSupport.waitUntil(() -> colours.getWidth() > 0);
        // A single ACTION_DOWN at x = width - 1, half way down, picks the colour; no move or up
        // event is sent.
        long now = SystemClock.uptimeMillis();
        colours.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, colours.getWidth() - 1,
                colours.getHeight() / 2f, 0)); // the black end of the bar
        textForm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppSupport.waitUntil(() -> !textForm.isShowing());
        // These two clicks finish step 2 with the extra quarter turn, which brings the picture
        // back to 300x200 for the upload checked below.
        decorate.findViewById(R.id.tv_xuan).performClick();
        decorate.findViewById(R.id.tv_right).performClick();
        screen.pause().stop();
        // Returning step 2's result to the pet screen starts the upload.
        AppSupport.returnResult(pet, decorate);
        screen.restart().resume();

        // Uploaded, attached to the pet and shown in its strip; then offered for sharing.
        assertEquals(pet.getString(R.string.my_pet_if_share_facebook), AppSupport.dialogMessage());
        List<PetPhotoResult.PetPhotoData> photos = PetSupport.photosOnServer(pet, rex.id);
        assertEquals(1, photos.size());
        // The upload must be 300x200 again after the two quarter turns.
        Bitmap uploaded = PetSupport.download(photos.get(0).pet_photo);
        assertEquals(300, uploaded.getWidth());
        assertEquals(200, uploaded.getHeight());
        // More than 100 light warm pixels stand for the sticker and more than 100 near-black ones
        // for the text. The pure blue background passes neither test.
        assertTrue("the sticker", count(uploaded, c -> Color.red(c) > 180 && Color.green(c) > 150 && Color.blue(c) < 150) > 100);
        assertTrue("the text", count(uploaded, c -> Color.red(c) < 60 && Color.green(c) < 60 && Color.blue(c) < 60) > 100);
        HorizontalListView strip = pet.findViewById(R.id.horizontallistview1);
        AppSupport.waitUntil(() -> strip.getAdapter() != null && strip.getAdapter().getCount() == 1);
        // The strip's single item carries the same photo URL as the server's record.
        assertEquals(photos.get(0).pet_photo, ((PetPhotoResult.PetPhotoData) strip.getAdapter().getItem(0)).pet_photo);
        assertEquals("1" + pet.getString(R.string.photo_numbers), text(pet, R.id.photonum));

        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the offer must start Facebook's activity, with the photo URL as a link= entry
        // in the string form of the extras.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppSupport.waitUntil(() -> !offer.isShowing());
        Intent share = shadowOf(pet).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", share.getComponent().getClassName());
        assertTrue(String.valueOf(share.getExtras()).contains("link=" + photos.get(0).pet_photo));
    }
}
