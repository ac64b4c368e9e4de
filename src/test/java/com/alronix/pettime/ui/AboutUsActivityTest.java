/*
 * Checks that the about screen, reached by tapping its row in settings, starts a view intent for
 * each of its two buttons: the website in the user's language and the app's store listing.
 */
package com.alronix.pettime.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    @Test
    public void itsButtonsOpenTheWebsiteAndTheStorePage() throws Exception {
        AppSupport.startSignedIn("Amy", "US");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.about_us_relativelayout).performClick();
        // The cast fails the test if the screen settings started next is not the about screen.
        AboutUsActivity about = (AboutUsActivity) AppSupport.nextScreen(settings);

        about.findViewById(R.id.btn_go_alronix).performClick();
        // getNextStartedActivity removes the oldest queued intent, so reading it right after each
        // click ties each intent to its button.
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.petbrand.example/us/", web.getDataString());  // the language here is English

        about.findViewById(R.id.btn_give_rating).performClick();
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.alronix.pettime", store.getDataString());
    }
}
