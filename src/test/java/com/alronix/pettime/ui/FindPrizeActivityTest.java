package com.alronix.pettime.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The way into the treasure hunt: the pet screen's dig entry, then the entry screen. */
@RunWith(RobolectricTestRunner.class)
public class FindPrizeActivityTest {

    private MyPetActivity petScreen(Activity splash, String petId) {
        Intent intent = new Intent(splash, MyPetActivity.class).putExtra("petID", petId).putExtra("username", "Mei");
        return Robolectric.buildActivity(MyPetActivity.class, intent).setup().get();
    }

    @Test
    public void digOnAPetWithACollarOpensTheMapWithItsCollarAndPet() throws Exception {
        Activity splash = AppSupport.startSignedIn("Mei", "TW");
        String collar = TreasureSupport.newCollar();
        String petId = TreasureSupport.petWithCollar(splash, "Rex", collar);
        TreasureSupport.phoneCanPlay();

        MyPetActivity pet = petScreen(splash, petId);
        View dig = pet.findViewById(R.id.pet_dig_linearlayout);
        AppSupport.waitUntil(() -> dig.getVisibility() == View.VISIBLE
                && "Rex".contentEquals(((TextView) pet.findViewById(R.id.petname)).getText()));
        dig.performClick();

        Activity entry = AppSupport.nextScreen(pet);
        assertEquals(FindPrizeActivity.class, entry.getClass());
        assertEquals("Rex", ((TextView) entry.findViewById(R.id.txt_title)).getText().toString());
        entry.findViewById(R.id.btn_start_dig).performClick();
        Intent map = shadowOf(entry).getNextStartedActivity();
        assertEquals(BasicMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(collar, map.getStringExtra("collarID"));
        assertEquals(petId, map.getStringExtra("petID"));
    }

    @Test
    public void theDigEntryIsShownOnlyToAccountsInTaiwan() throws Exception {
        Activity splash = AppSupport.startSignedIn("Amy", "US");
        String petId = TreasureSupport.petWithCollar(splash, "Rex", TreasureSupport.newCollar());

        MyPetActivity pet = petScreen(splash, petId);
        AppSupport.waitUntil(() -> "Rex".contentEquals(((TextView) pet.findViewById(R.id.petname)).getText()));
        AppSupport.waitUntil(() -> !com.alronix.pettime.utils.UI_Utils.getUserInfoInPreferencesByName("user_nation_id", pet).isEmpty());
        assertEquals(View.GONE, pet.findViewById(R.id.pet_dig_linearlayout).getVisibility());
    }

    @Test
    public void aPetWithoutACollarCannotPlay() throws Exception {
        Activity splash = AppSupport.startSignedIn("Mei", "TW");
        String petId = TreasureSupport.petWithCollar(splash, "Rex", "");
        TreasureSupport.phoneCanPlay();

        MyPetActivity pet = petScreen(splash, petId);
        View dig = pet.findViewById(R.id.pet_dig_linearlayout);
        AppSupport.waitUntil(() -> dig.getVisibility() == View.VISIBLE
                && "Rex".contentEquals(((TextView) pet.findViewById(R.id.petname)).getText()));
        dig.performClick();

        assertEquals(pet.getString(R.string.find_prize_pet_not_with_collar_cannot_play), AppSupport.dialogMessage());
        assertEquals(null, shadowOf(pet).getNextStartedActivity());
    }
}
