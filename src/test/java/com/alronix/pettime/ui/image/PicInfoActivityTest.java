/*
 * Tests PicInfoActivity, the full-screen photo viewer. openSecondPhoto() builds the home screen
 * and a pet with two server photos, red then green. It opens the pet's screen, waits for both
 * photos in its strip, allows photos and taps the second one. The first test checks the counter,
 * the pager position, the saved JPEG, its colour and the media-scan broadcast. The second removes
 * external storage and expects the error message.
 */
package com.alronix.pettime.ui.image;

import static com.alronix.pettime.AppSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import androidx.viewpager.widget.ViewPager;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.PetSupport;
import com.alronix.pettime.R;
import com.alronix.pettime.model.PetResult;
import com.alronix.pettime.ui.MainActivity;
import com.alronix.pettime.ui.MyPetActivity;
import com.alronix.pettime.utils.FileUtils;
import com.alronix.pettime.view.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicInfoActivityTest {

    private static PicInfoActivity openSecondPhoto() throws Exception {
        ActivityController<MainActivity> home = PetSupport.home("Amy");
        PetResult.PetData rex = PetSupport.newPet(home.get(), "Rex", "male");
        PetSupport.addPhotoOnServer(home.get(), rex.id, Color.RED);
        PetSupport.addPhotoOnServer(home.get(), rex.id, Color.GREEN);
        MyPetActivity pet = PetSupport.openPet(home.get(), rex).get();
        HorizontalListView strip = pet.findViewById(R.id.horizontallistview1);
        // Tapping index 1 needs both photos in the adapter; tapping earlier could hit a shorter
        // list.
        AppSupport.waitUntil(() -> strip.getAdapter() != null && strip.getAdapter().getCount() == 2);
        PetSupport.allowPhotos();
        PetSupport.tap(strip, 1);
        return AppSupport.nextScreen(pet, PicInfoActivity.class).get();
    }

    @Test
    public void theViewerStartsAtTheTappedPhotoAndSavesItIntoThePhotoFolder() throws Exception {
        PicInfoActivity viewer = openSecondPhoto();
        // The counter is 1-based, while the pager index below is 0-based: the second photo is "2 /
        // 2" and item 1.
        assertEquals("2 / 2", text(viewer, R.id.txt_photo_seq));
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());

        // The folder is read before saving, so listing it afterwards finds the new file.
        File folder = new File(FileUtils.getImageDownloadDir(viewer));
        viewer.findViewById(R.id.btn_save_photo).performClick();
        // Saving ends with a dialog; the test waits until it exists before reading its message.
        AppSupport.waitForImages(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(viewer.getString(R.string.save_image_ok), AppSupport.dialogMessage());
        // Names of eight digits, an underscore, six digits and .jpg; exactly one means a single
        // file was written.
        File[] files = folder.listFiles((dir, name) -> name.matches("\\d{8}_\\d{6}\\.jpg"));
        assertEquals(1, files.length);
        Bitmap photo = BitmapFactory.decodeFile(files[0].getPath());
        int centre = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        // A green centre with little red shows the second photo was saved, not the first.
        assertTrue(Color.green(centre) > 200 && Color.red(centre) < 60);
        // The media scanner is told of the new file, so the gallery shows it.
        List<Intent> sent = shadowOf(viewer.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked, so the scan request must be the last one the save
        // sends.
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(files[0]), scan.getData());
    }

    @Test
    public void savingWithoutStorageSaysSo() throws Exception {
        PicInfoActivity viewer = openSecondPhoto();
        // Storage is removed after the viewer opens, so only the save meets it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        viewer.findViewById(R.id.btn_save_photo).performClick();
        assertTrue(AppSupport.dialogMessage().contains(viewer.getString(R.string.storage_card_not_existed)));
    }
}
