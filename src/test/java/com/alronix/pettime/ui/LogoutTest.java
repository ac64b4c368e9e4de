/*
 * Drives the logout paths through screens built with Robolectric against the app's test server.
 * Each test signs a user in, builds a screen and triggers logout, either with Settings' button or
 * through Home's account check. assertLoggedOut then checks two things: the token stored on the
 * device and the server's answer for the old token. The helpers keep no state of their own. They
 * act on the app state AppSupport sets up. waitForLogin consumes the queued started-activity
 * intents, so no later check can read them again.
 */
package com.alronix.pettime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.PetSupport;
import com.alronix.pettime.R;
import com.alronix.pettime.StartApp;
import com.alronix.pettime.utils.UI_Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

/** Logging out: from Settings, and by Home's account check. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /** The server's answer to a call made with that token: "success" or its error code. */
    private static String serverAnswerWith(Activity activity, String token) throws Exception {
        // Runs the call synchronously with execute() and reads result.message from the body. A
        // response without a body would throw here instead of returning a code.
        return AppSupport.api(activity).getUserData(token).execute().body().result.message;
    }

    /** Waits until the screen opens Login (passing over any other screen it opens first). */
    private static void waitForLogin(Activity from) {
        AppSupport.waitUntil(() -> {
            // Each poll takes one intent off the queue. Screens started before Login are skipped
            // rather than failing the wait.
            Intent next = shadowOf(from).getNextStartedActivity();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    /** Checks the user is logged out: the server dropped the token and the stored one is cleared. */
    private static void assertLoggedOut(Activity activity, String token) throws Exception {
        // The device side is checked before the server side, so a failure shows which side still
        // holds the token.
        assertEquals("", AppSupport.token(activity));
        assertEquals("3001", serverAnswerWith(activity, token));
    }

    @Test
    public void settingsLogoutDropsTheTokenAndOpensLogin() throws Exception {
        AppSupport.startSignedIn("Amy", "US");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String token = AppSupport.token(settings);
        // Proves the token works before logout, so the later 3001 answer can only come from the
        // logout itself.
        assertEquals("success", serverAnswerWith(settings, token));

        settings.findViewById(R.id.btn_logout).performClick();
        assertEquals("Sign out?", AppSupport.dialogMessage());
        // The positive button confirms the sign-out question.
        AppSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Settings must both open Login and finish itself, so it does not stay behind Login as a
        // signed-in screen.
        assertEquals(LoginActivity.class, AppSupport.nextScreen(settings).getClass());
        assertTrue(settings.isFinishing());
        assertLoggedOut(settings, token);
    }

    @Test
    public void settingsLogoutStillSignsOutWhenTheServerAnswersAnError() throws Exception {
        AppSupport.startSignedIn("Amy", "US");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The server's logout call fails before the click; the device-side sign-out is still
        // expected to go ahead.
        AppSupport.serverFails("500 /api/xfile/logout");

        settings.findViewById(R.id.btn_logout).performClick();
        AppSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class, AppSupport.nextScreen(settings).getClass());
        // Only the stored token is checked, since the server never handled the logout.
        assertEquals("", AppSupport.token(settings));
    }

    /** Sets the server's account of that e-mail inactive, as the backend's staff would (the stand-in has no call for it). */
    @SuppressWarnings("unchecked")
    private static void deactivateOnServer(String email) throws Exception {
        // Walks by reflection from a static field of StartApp to its store and then to the users
        // map. A renamed field makes getDeclaredField throw NoSuchFieldException and fails the
        // test.
        Field server = StartApp.class.getDeclaredField("server");
        server.setAccessible(true);
        Object stubServer = server.get(null);
        Field store = stubServer.getClass().getDeclaredField("store");
        store.setAccessible(true);
        Object theStore = store.get(stubServer);
        Field users = theStore.getClass().getDeclaredField("users");
        users.setAccessible(true);
        // Every user with a matching e-mail is changed, not just the first. With no match nothing
        // changes, and the test fails on its later assertions.
        for (Object user : ((Map<String, Object>) users.get(theStore)).values()) {
            Field userEmail = user.getClass().getDeclaredField("email");
            userEmail.setAccessible(true);
            if (email.equals(userEmail.get(user))) {
                Field isActive = user.getClass().getDeclaredField("isActive");
                isActive.setAccessible(true);
                // isActive holds a string, and "stop" is the value this test writes to mark the
                // account inactive.
                isActive.set(user, "stop");
            }
        }
    }

    @Test
    public void homeLogsOutAnAccountTheServerNoLongerHasActive() throws Exception {
        Activity splash = AppSupport.startSignedIn("Amy", "US");
        String token = AppSupport.token(splash);
        // The e-mail comes from the preferences the sign-in filled, so it names the account the
        // server holds.
        deactivateOnServer(UI_Utils.getUserInfoInPreferencesByName("user_email", splash));

        // Home is built only after the deactivation, so the check it makes during setup already
        // sees the inactive account.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("This account is not active.", AppSupport.dialogMessage());
        waitForLogin(home);
        assertLoggedOut(home, token);
    }

    @Test
    public void homeLogsOutWhenAPetIsOpenedWithoutTheUsersName() throws Exception {
        // Signs in with an empty user name; here the logout is expected only after a pet row is
        // clicked.
        Activity splash = AppSupport.startSignedIn("", "US");
        String token = AppSupport.token(splash);
        PetSupport.newPet(splash, "Rex", "male");

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView pets = home.findViewById(R.id.mListView);
        // The adapter is filled asynchronously, so the click waits until it holds the one pet.
        AppSupport.waitUntil(() -> pets.getAdapter() != null && pets.getAdapter().getCount() == 1);
        // getView(0, null, pets) builds a fresh row view for the click, so no laid-out row is
        // needed.
        pets.performItemClick(pets.getAdapter().getView(0, null, pets), 0, 0);
        assertEquals("Your account needs you to sign in again.", AppSupport.dialogMessage());
        waitForLogin(home);
        assertLoggedOut(home, token);
    }
}
