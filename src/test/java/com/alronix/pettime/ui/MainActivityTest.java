/*
 * Tests the Home screen against the test server. Each test sets up an account and its data through
 * PetSupport and the API. It then takes the activity through pause, stop, restart and resume so
 * Home reloads. It waits on AppSupport helpers for the asynchronous adapter and image loads before
 * asserting. Started activities and services are read from Robolectric's shadows, which hand them
 * out one at a time in start order.
 */
package com.alronix.pettime.ui;

import static com.alronix.pettime.AppSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.FakeCollar;
import com.alronix.pettime.PetSupport;
import com.alronix.pettime.R;
import com.alronix.pettime.application.OnClearFromRecentService;
import com.alronix.pettime.model.PetResult;
import com.alronix.pettime.utils.UI_Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives decoded bitmaps real pixels, which shows() samples.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /** Whether the image view shows a loaded picture whose middle has the colour. */
    static boolean shows(ImageView view, int colour) {
        // No drawable, or any drawable that is not a BitmapDrawable, counts as not showing the
        // colour, so a wait on this keeps polling.
        Drawable shown = view.getDrawable();
        if (!(shown instanceof BitmapDrawable)) {
            return false;
        }
        android.graphics.Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
        // Samples only the centre pixel and accepts each channel within 39 of the target. For
        // example, a sampled (230, 20, 240) matches MAGENTA (255, 0, 255), since the differences
        // are 25, 20 and 15.
        int middle = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Math.abs(Color.red(middle) - Color.red(colour)) < 40 && Math.abs(Color.green(middle) - Color.green(colour)) < 40
                && Math.abs(Color.blue(middle) - Color.blue(colour)) < 40;
    }

    @Test
    public void homeShowsTheUsersProfileAndPetsAndARowOpensThePet() throws Exception {
        ActivityController<MainActivity> screen = PetSupport.home("Amy");
        MainActivity home = screen.get();
        // Uploads an 80x80 magenta picture and saves the returned path as the user's avatar; the
        // other profile arguments are empty strings.
        String avatar = PetSupport.upload(home, PetSupport.image(home, 80, 80, Color.MAGENTA));
        AppSupport.api(home).updateUserData("Amy", "", "us", "", "", "", avatar, AppSupport.token(home)).execute();
        PetResult.PetData rex = PetSupport.newPet(home, "Rex", "male");
        PetResult.PetData kit = PetSupport.newPet(home, "Kit", "female");
        // Only Kit gets a collar, which the bound-pets check below relies on.
        FakeCollar.bind(home, kit.id, FakeCollar.newCollarId());
        // Stopping and restarting makes Home load again, so it shows the avatar and pets created
        // after it first opened.
        screen.pause().stop();
        screen.restart().resume();

        ListView pets = home.findViewById(R.id.mListView);
        AppSupport.waitUntil(() -> pets.getAdapter() != null && pets.getAdapter().getCount() == 2);
        assertEquals("Amy", text(home, R.id.my_nname));
        AppSupport.waitForImages(() -> shows(home.findViewById(R.id.my_avator), Color.MAGENTA));
        // Rows are expected in creation order, Rex at 0 and Kit at 1, and one row must carry the
        // breed text.
        assertEquals(0, shadowOf(pets).findIndexOfItemContainingText("Rex"));
        assertEquals(1, shadowOf(pets).findIndexOfItemContainingText("Kit"));
        assertNotNull(shadowOf(pets).findItemContainingText("Shiba Inu"));
        // Only the pet with a collar is among the bound pets the collar screens offer.
        assertEquals(1, UI_Utils.petBoundDataList.size());
        assertEquals(kit.id, UI_Utils.petBoundDataList.get(0).id);

        // Clicking Kit's row starts MyPetActivity with the pet id and the user's name as extras.
        shadowOf(pets).performItemClick(1);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MyPetActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(kit.id, open.getStringExtra("petID"));
        assertEquals("Amy", open.getStringExtra("username"));
    }

    @Test
    public void aFailedReloadKeepsTheShownPetsOpenable() throws Exception {
        ActivityController<MainActivity> screen = PetSupport.home("Amy");
        MainActivity home = screen.get();
        PetResult.PetData rex = PetSupport.newPet(home, "Rex", "male");
        screen.pause().stop();
        screen.restart().resume();
        ListView pets = home.findViewById(R.id.mListView);
        AppSupport.waitUntil(() -> pets.getAdapter() != null && pets.getAdapter().getCount() == 1);

        // From here on the pet list request answers 500, so the next reload fails.
        AppSupport.serverFails("500 /api/Pet");
        screen.pause().stop();
        screen.restart().resume();
        AppSupport.dialogMessage(); // the pets failed to reload
        // The click below waits for the waiting dialog to close first.
        AppSupport.waitUntil(() -> !AppSupport.waitingShows());
        // The list still holds the pet loaded before the failure, so row 0 still opens Rex.
        shadowOf(pets).performItemClick(0);
        assertEquals(rex.id, shadowOf(home).getNextStartedActivity().getStringExtra("petID"));
    }

    /**
     * Returns the class name of whatever the click started; if nothing started,
     * getNextStartedActivity gives null and this throws.
     */
    private static String opens(MainActivity home, int button) {
        home.findViewById(button).performClick();
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void homesButtonsOpenTheirScreens() throws Exception {
        MainActivity home = PetSupport.home("Amy").get();

        assertEquals(EditPetInfoActivity.class.getName(), opens(home, R.id.btn_add_pet));
        assertEquals(EditUserInfoActivity.class.getName(), opens(home, R.id.my_avator));
        assertEquals(AnnouncementActivity.class.getName(), opens(home, R.id.announce));
        assertEquals(SettingsActivity.class.getName(), opens(home, R.id.settings));
    }

    @Test
    public void homeStartsTheServiceThatSignsOutWhenTheAppIsClearedFromRecentTasks() throws Exception {
        MainActivity home = PetSupport.home("Amy").get();

        // Home starts the service during setup. getServiceInfo also proves the service is declared
        // in the manifest, because it throws NameNotFoundException otherwise.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ComponentName service = new ComponentName(home, OnClearFromRecentService.class);
        assertEquals(service, started.getComponent());
        assertNotNull(home.getPackageManager().getServiceInfo(service, 0));

        assertFalse(AppSupport.token(home).isEmpty());
        // Builds the service from the exact intent Home sent and runs create and startCommand. It
        // then simulates removal from recent tasks, after which the token must be empty.
        Robolectric.buildService(OnClearFromRecentService.class, started).create().startCommand(0, 1).get()
                .onTaskRemoved(new Intent(home, MainActivity.class));
        assertTrue(AppSupport.token(home).isEmpty());
    }
}
