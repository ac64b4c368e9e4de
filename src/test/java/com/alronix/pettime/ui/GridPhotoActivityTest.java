/*
 * Robolectric test of the grid that lists a pet's photos, reached from the pet screen's all-photos
 * entry. It uploads three photos for a new pet through PetSupport, opens the grid and waits until
 * the adapter and all three rows exist. It then checks three steps in order: a tap opens the
 * viewer, a long press reveals the delete buttons, and a confirmed delete removes the photo both
 * on the server and from the grid.
 */
package com.alronix.pettime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.PetSupport;
import com.alronix.pettime.R;
import com.alronix.pettime.model.PetPhotoResult;
import com.alronix.pettime.model.PetResult;
import com.alronix.pettime.ui.image.PicInfoActivity;
import com.alronix.pettime.utils.UI_Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GridPhotoActivityTest {

    @Test
    public void theGridShowsThePetsPhotosOpensOneAndDeletesOne() throws Exception {
        // home returns an ActivityController, and get() hands the signed-in MainActivity to each
        // helper as its context.
        ActivityController<MainActivity> home = PetSupport.home("Amy");
        PetResult.PetData rex = PetSupport.newPet(home.get(), "Rex", "male");
        // Each call uploads a photo of one plain colour and returns its path, which is later
        // compared with the grid's items and the viewer's list.
        String red = PetSupport.addPhotoOnServer(home.get(), rex.id, Color.RED);
        String green = PetSupport.addPhotoOnServer(home.get(), rex.id, Color.GREEN);
        String blue = PetSupport.addPhotoOnServer(home.get(), rex.id, Color.BLUE);
        MyPetActivity pet = PetSupport.openPet(home.get(), rex).get();

        pet.findViewById(R.id.pet_all_pics_relativelayout).performClick();
        GridPhotoActivity all = AppSupport.nextScreen(pet, GridPhotoActivity.class).get();
        GridView grid = all.findViewById(R.id.mGridView);
        // getChildCount counts only the row views the grid has built, so waiting for 3 means all
        // three photos are on screen and getChildAt is valid for indexes 0 to 2.
        AppSupport.waitUntil(() -> grid.getAdapter() != null && grid.getChildCount() == 3);

        // A tap opens the viewer on that photo.
        grid.getChildAt(1).findViewById(R.id.titleimg).performClick();
        Intent viewer = shadowOf(all).getNextStartedActivity();
        assertEquals(PicInfoActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the tapped row's index, 1 here, as its start position.
        assertEquals(1, viewer.getIntExtra("position", -1));
        // The grid fills the static UI_Utils.ImageList with every photo's path in server order, so
        // the viewer can page through all of them and not only the tapped one.
        assertEquals(Arrays.asList(red, green, blue), UI_Utils.ImageList);

        // A long press shows the delete buttons; deleting asks first, then the photo is gone.
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.btn_delete).getVisibility());
        // Long-pressing row 0 enters delete mode for the whole grid, which is why the check below
        // is made on row 1.
        grid.getChildAt(0).findViewById(R.id.titleimg).performLongClick();
        AppSupport.waitUntil(() -> grid.getChildAt(1).findViewById(R.id.btn_delete).getVisibility() == View.VISIBLE);
        // Delete mode also shows the screen's own delete button beside the per-row ones.
        assertEquals(View.VISIBLE, all.findViewById(R.id.btn_delete).getVisibility());
        grid.getChildAt(1).findViewById(R.id.btn_delete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The row's delete asks for confirmation first; the message must match the app's string
        // resource.
        assertEquals(all.getString(R.string.pet_photo_image_adapter_delete_photo), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Waiting on the adapter's count rather than the child views lets the check pass once the
        // data has changed, even before the grid is laid out again.
        AppSupport.waitUntil(() -> grid.getAdapter().getCount() == 2);
        List<PetPhotoResult.PetPhotoData> left = PetSupport.photosOnServer(all, rex.id);
        assertEquals(2, left.size());
        // Row 1 was the green photo, so it is the one that must be gone from the server.
        assertFalse(left.stream().anyMatch(photo -> photo.pet_photo.equals(green)));
        // The two photos that remain keep their order: red first, then blue.
        assertEquals(red, ((PetPhotoResult.PetPhotoData) grid.getAdapter().getItem(0)).pet_photo);
        assertEquals(blue, ((PetPhotoResult.PetPhotoData) grid.getAdapter().getItem(1)).pet_photo);
        // After the delete finishes, the grid leaves delete mode and hides the screen's delete
        // button again.
        assertEquals(View.GONE, all.findViewById(R.id.btn_delete).getVisibility());
    }
}
