/*
 * Robolectric tests that follow an account from the pet screen's dig entry to the treasure-hunt
 * entry screen and on to the map. Each test signs in with a nation code, creates a pet through
 * PetSupport, and may bind a collar and switch Bluetooth on through FakeCollar before the pet
 * screen opens. tapDig waits for the dig entry to turn visible before it clicks, and the tests
 * then check the started intents or the dialog that the tap produced.
 */
package com.alronix.pettime.ui;

import static com.alronix.pettime.AppSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.FakeCollar;
import com.alronix.pettime.PetSupport;
import com.alronix.pettime.R;
import com.alronix.pettime.model.PetResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The way into the treasure hunt: the pet screen's dig entry, then the entry screen. */
@RunWith(RobolectricTestRunner.class)
public class FindPrizeActivityTest {

    /** Opens the pet's screen and taps its dig entry once it shows. */
    private static MyPetActivity tapDig(Activity splash, PetResult.PetData pet) throws Exception {
        MyPetActivity screen = PetSupport.openPet(splash, pet).get();
        View dig = screen.findViewById(R.id.pet_dig_linearlayout);
        // Clicking a view that is still hidden would test nothing, so waitUntil polls until the
        // pet screen has made the entry VISIBLE.
        AppSupport.waitUntil(() -> dig.getVisibility() == View.VISIBLE);
        dig.performClick();
        return screen;
    }

    @Test
    public void digOnAPetWithACollarOpensTheMapWithItsCollarAndPet() throws Exception {
        // The nation code "TW" is the one for which the entry shows; the second test uses "US" to
        // check the opposite case.
        Activity splash = AppSupport.startSignedIn("Mei", "TW");
        String collar = FakeCollar.newCollarId();
        PetResult.PetData rex = PetSupport.newPet(splash, "Rex", "male");
        // The collar id bound here is the value the map intent must later carry as collarID.
        FakeCollar.bind(splash, rex.id, collar);
        FakeCollar.turnOnBluetooth();

        MyPetActivity pet = tapDig(splash, rex);

        Activity entry = AppSupport.nextScreen(pet);
        assertEquals(FindPrizeActivity.class, entry.getClass());
        // The entry screen puts the pet's name in its title.
        assertEquals("Rex", text(entry, R.id.txt_title));
        entry.findViewById(R.id.btn_start_dig).performClick();
        // getNextStartedActivity returns the intent that the start button fired without running
        // the map screen, so its extras can be read directly.
        Intent map = shadowOf(entry).getNextStartedActivity();
        assertEquals(BasicMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(collar, map.getStringExtra("collarID"));
        assertEquals(rex.id, map.getStringExtra("petID"));
    }

    @Test
    public void theDigEntryIsShownOnlyToAccountsInTaiwan() throws Exception {
        Activity splash = AppSupport.startSignedIn("Amy", "US");
        PetResult.PetData rex = PetSupport.newPet(splash, "Rex", "male");
        FakeCollar.bind(splash, rex.id, FakeCollar.newCollarId());

        MyPetActivity pet = PetSupport.openPet(splash, rex).get();
        // The wait ends once the stored user_nation_id preference is non-empty, so GONE is read
        // only after the screen has had the account's nation, not before it acted on it.
        AppSupport.waitUntil(() -> !com.alronix.pettime.utils.UI_Utils.getUserInfoInPreferencesByName("user_nation_id", pet).isEmpty());
        assertEquals(View.GONE, pet.findViewById(R.id.pet_dig_linearlayout).getVisibility());
    }

    @Test
    public void aPetWithoutACollarCannotPlay() throws Exception {
        Activity splash = AppSupport.startSignedIn("Mei", "TW");
        PetResult.PetData rex = PetSupport.newPet(splash, "Rex", "male");
        FakeCollar.turnOnBluetooth();

        MyPetActivity pet = tapDig(splash, rex);

        // With no collar bound, the tap shows this message instead of opening the entry screen,
        // and no activity is started.
        assertEquals(pet.getString(R.string.find_prize_pet_not_with_collar_cannot_play), AppSupport.dialogMessage());
        assertEquals(null, shadowOf(pet).getNextStartedActivity());
    }
}
