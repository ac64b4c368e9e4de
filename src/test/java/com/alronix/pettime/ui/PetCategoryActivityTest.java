/*
 * Creates a pet on the server, opens it through PetSupport and follows its breed link to
 * PetCategoryActivity. Every field there must show the breed facts the server returns.
 */
package com.alronix.pettime.ui;

import static com.alronix.pettime.AppSupport.text;
import static org.junit.Assert.assertEquals;


import com.alronix.pettime.AppSupport;
import com.alronix.pettime.PetSupport;
import com.alronix.pettime.R;
import com.alronix.pettime.model.PetResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PetCategoryActivityTest {

    @Test
    public void thePetsBreedFactsComeFromTheServer() throws Exception {
        ActivityController<MainActivity> home = PetSupport.home("Amy");
        PetResult.PetData rex = PetSupport.newPet(home.get(), "Rex", "male");
        MyPetActivity pet = PetSupport.openPet(home.get(), rex).get();

        pet.findViewById(R.id.pet_breed_linearlayout).performClick();
        PetCategoryActivity facts = AppSupport.nextScreen(pet, PetCategoryActivity.class).get();
        // Only the breed name is polled. The other fields are read straight after, so they must be
        // filled by the same load.
        AppSupport.waitUntil(() -> text(facts, R.id.pet_breed_name).equals("Shiba Inu"));
        assertEquals("Japan", text(facts, R.id.pet_live_nation));
        assertEquals("Hunting, companion", text(facts, R.id.pet_remark));
        assertEquals("12-15 years", text(facts, R.id.pet_avg_age));
        assertEquals("8-11 kg", text(facts, R.id.pet_avg_weight));
        assertEquals("35-43 cm", text(facts, R.id.pet_avg_height));
        assertEquals("Alert and independent; sheds heavily twice a year.", text(facts, R.id.pet_description));
    }
}
