/*
 * Checks the settings screen in Robolectric with a signed-in user. Each test builds
 * SettingsActivity through setup(), so its views exist, then clicks rows through open(). The first
 * test reads the version text and checks which screen each row starts. The FAQ test checks the
 * browser intent's exact URL, then fetches that URL to confirm it serves the questions page.
 */
package com.alronix.pettime.ui;

import static com.alronix.pettime.AppSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.R;
import com.alronix.pettime.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Clicks a row and takes the next intent from Robolectric's queue of started activities. That
     * call removes the intent, so each call in a row sees only the intent its own click started.
     * If a click starts nothing, the result is null and the caller's getComponent() throws.
     */
    private static Intent open(SettingsActivity settings, int row) {
        settings.findViewById(row).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void showsTheVersionAndEachRowOpensItsScreen() throws Exception {
        AppSupport.startSignedIn("Amy", "US");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("1.0.0 (1)", text(settings, R.id.versiontxt));
        assertEquals(AboutUsActivity.class.getName(), open(settings, R.id.about_us_relativelayout).getComponent().getClassName());
        assertEquals(ChangePasswordActivity.class.getName(),
                open(settings, R.id.change_password_relativelayout).getComponent().getClassName());
        assertEquals(ContactUsActivity.class.getName(), open(settings, R.id.contact_us_relativelayout).getComponent().getClassName());
        assertEquals(EditUserInfoActivity.class.getName(),
                open(settings, R.id.edit_my_profile_relativelayout).getComponent().getClassName());
    }

    @Test
    public void faqOpensTheServersQuestionPageInTheBrowser() throws Exception {
        AppSupport.startSignedIn("Amy", "US");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Intent browser = open(settings, R.id.faq_relativelayout);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String token = AppSupport.token(settings);
        // An exact string match, so the port, the lang value, the parameter order and the token
        // must all agree with what the screen builds.
        assertEquals("https://127.0.0.1:" + StartApp.serverPort() + "/view/question?lang=en&userToken=" + token,
                browser.getDataString());
        // Fetching the page proves the URL is served, not only well formed.
        assertTrue(AppSupport.fetchPage(browser.getDataString()).contains("<title>Questions</title>"));
    }
}
