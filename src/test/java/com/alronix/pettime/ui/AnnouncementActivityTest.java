/*
 * Checks Home's handling of a new announcement for a newly signed-in user. On first setup Home
 * starts the announcement screen by itself and marks its announce view as new. That screen's web
 * view loads the server's announcement page for the user's token and language. After a pause and
 * resume, the mark turns to no-new and nothing is started again.
 */
package com.alronix.pettime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.R;
import com.alronix.pettime.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementActivityTest {

    /**
     * Compares the drawable resource the announce background was inflated from, so the new and
     * no-new marks are told apart by resource id rather than by pixels.
     */
    private static int indicator(Activity home) {
        View announce = home.findViewById(R.id.announce);
        return shadowOf(announce.getBackground()).getCreatedFromResId();
    }

    @Test
    public void homeOpensANewAnnouncementOnceAndTheScreenShowsTheServersPage() throws Exception {
        // No announcement read time is stored in preferences here, unlike PetSupport.home, so Home
        // is free to open the announcement itself.
        AppSupport.startSignedIn("Amy", "US");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();

        Activity announcement = AppSupport.nextScreen(home);
        assertEquals(AnnouncementActivity.class, announcement.getClass());
        AppSupport.waitUntil(() -> indicator(home) == R.drawable.ic_notification_new_message);

        String token = AppSupport.token(home);
        // The expected address is built from StartApp.serverPort and the user's token rather than
        // written out whole.
        String page = shadowOf((WebView) announcement.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("https://127.0.0.1:" + StartApp.serverPort() + "/view/announcement?lang=en&userToken=" + token, page);
        // Fetching the page shows that the server answers that address with the announcement text,
        // not only that the URL was formed.
        assertTrue(AppSupport.fetchPage(page).contains("New treasure chests have been hidden around town."));

        // back on Home, the announcement has been read: no new mark, and it does not open again
        controller.pause().resume();
        AppSupport.waitUntil(() -> indicator(home) == R.drawable.ic_notification_no_new_message);
        // The announcement screen's intent was already taken by nextScreen, so any intent queued
        // now would mean the resume opened it again.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
