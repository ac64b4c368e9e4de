/*
 * Robolectric tests of the login screen: email sign-in, the form's checks, a server error, the
 * version check and Facebook sign-in. Each test starts the app through AppSupport and builds a
 * fresh LoginActivity with openLogin; signIn fills both fields and presses login. The
 * version-check test waits for the screen's background thread before it looks for a dialog. The
 * Facebook test shadows GraphRequest so the "me" request is answered locally, then replays the
 * result Facebook's login screen would return.
 */
package com.alronix.pettime.ui;

import static com.alronix.pettime.AppSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.TextView;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.R;
import com.alronix.pettime.utils.UI_Utils;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static LoginActivity openLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void signIn(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.useredt)).setText(account);
        ((EditText) login.findViewById(R.id.passedt)).setText(password);
        // The button runs the form checks first and sends a request only when they pass; the
        // result shows as a dialog or as the next screen.
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void emailLoginStoresTheTokenAndOpensHome() throws Exception {
        Activity splash = AppSupport.startApp();
        String email = AppSupport.newAccount(splash, "Amy", "US");
        LoginActivity login = openLogin();
        signIn(login, email, AppSupport.PASSWORD);

        Activity home = AppSupport.nextScreen(login);
        assertEquals(MainActivity.class, home.getClass());
        // A non-empty stored token is the sign that the login succeeded on the server.
        assertFalse(AppSupport.token(login).isEmpty());

        // the next visit fills the fields from the stored login
        LoginActivity again = openLogin();
        assertEquals(email, text(again, R.id.useredt));
        // The prefill includes the password as typed, not only the address.
        assertEquals(AppSupport.PASSWORD, text(again, R.id.passedt));
    }

    @Test
    public void theFormChecksShowTheirMessages() throws Exception {
        AppSupport.startApp();
        LoginActivity login = openLogin();
        // The checks run in a fixed order: empty e-mail, empty password, address format, then
        // password length, so each call breaks only one rule.
        signIn(login, "", "secret1");
        assertEquals("Please enter your e-mail.", AppSupport.dialogMessage());
        signIn(login, "amy@example.com", "");
        assertEquals("Please enter your password.", AppSupport.dialogMessage());
        signIn(login, "amy@example", "secret1");
        assertEquals("The e-mail address is not valid.", AppSupport.dialogMessage());
        // "short" has five characters, one below the six-character minimum.
        signIn(login, "amy@example.com", "short");
        assertEquals("The password must be 6 to 20 characters, without spaces.", AppSupport.dialogMessage());
    }

    @Test
    public void aWrongPasswordShowsTheServersError3007Text() throws Exception {
        Activity splash = AppSupport.startApp();
        String email = AppSupport.newAccount(splash, "Amy", "US");
        LoginActivity login = openLogin();
        // "wrong12" has seven characters, so it passes the length check and reaches the server.
        signIn(login, email, "wrong12");
        assertEquals("The account does not exist or the password is wrong.", AppSupport.dialogMessage());
        // A failed login stores no token, and token reads back as the empty string.
        assertEquals("", AppSupport.token(login));
    }

    /** Opens Login and waits until its version check (a thread of its own) has had the server's answer. */
    private static LoginActivity openLoginAndWaitForVersionCheck() throws InterruptedException {
        // Taking a snapshot of the live threads first lets the loop find the threads that
        // openLogin started.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        LoginActivity login = openLogin();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only new threads with the default "Thread-N" name are joined, each for up to ten
            // seconds, so threads started by the libraries under other names are not waited on.
            if (!before.contains(t) && t.getName().matches("Thread-\\d+")) {
                t.join(10000);
            }
        }
        // Idling the main looper afterwards runs what the thread posted back, such as showing the
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    @Test
    public void theUpgradeDialogShowsOnlyWhenTheServerHasANewerVersion() throws Exception {
        AppSupport.startApp();
        openLoginAndWaitForVersionCheck();  // the server's version is the app's own, 1.0.0
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Setting this property makes the server report 1.0.1, newer than the app's 1.0.0, so the
        // dialog must appear.
        System.setProperty("stub.appVersion", "1.0.1");
        try {
            LoginActivity login = openLoginAndWaitForVersionCheck();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("New version", shadowOf(dialog).getTitle().toString());
            assertEquals("A new version is out. Please update the app to go on.", shadowOf(dialog).getMessage().toString());
            // (its Cancel calls UI_Utils.exitApp, which ends the JVM)
            AppSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
            // The positive button opens the app's store page through a market: URI.
            assertEquals("market://details?id=com.alronix.pettime", shadowOf(login).getNextStartedActivity().getDataString());
        } finally {
            // The property is cleared in finally so it does not leak into other tests in the same
            // JVM, even when an assertion fails.
            System.clearProperty("stub.appVersion");
        }
    }

    /** Facebook's Graph API as the test's stand-in: the "me" request is answered with the user below. */
    @Implements(GraphRequest.class)
    public static class ShadowGraphRequest {
        /**
         * Set by the test before the login is started, since the shadow is static and has no other
         * way to receive the user.
         */
        static JSONObject me;

        @RealObject
        private GraphRequest request;

        @Implementation
        protected GraphRequestAsyncTask executeAsync() {
            // Only the "me" path gets an answer; any other Graph request gets no callback, and
            // executeAsync returns null instead of a task.
            if ("me".equals(request.getGraphPath())) {
                GraphResponse answer = new GraphResponse(request, null, me.toString(), me);
                // The callback is posted to the main looper rather than called at once, so it runs
                // after executeAsync returns, as an asynchronous call would.
                new Handler(Looper.getMainLooper()).post(() -> request.getCallback().onCompleted(answer));
            }
            return null;
        }
    }

    @Test
    @Config(instrumentedPackages = "com.facebook", shadows = ShadowGraphRequest.class)
    public void facebookLoginSignsInOnTheServerAndOpensHome() throws Exception {
        AppSupport.startApp();
        // nanoTime makes the Facebook id, name and e-mail unique for each run, so the server
        // creates a new account each time.
        long n = System.nanoTime();
        ShadowGraphRequest.me = new JSONObject()
                .put("id", "fb" + n).put("name", "Fay " + n).put("email", "fay." + n + "@example.com");
        LoginActivity login = openLogin();
        login.findViewById(R.id.image_facebook).performClick();

        // LoginManager opened Facebook's login screen; it answers with the user's access token
        Intent facebook = shadowOf(login).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        // The request LoginManager sent travels in the intent's bundle, and the result must be
        // built from that same request object.
        Parcelable request = facebook.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("token" + n, FacebookSdk.getApplicationId(), "fb" + n,
                Arrays.asList("user_photos", "email", "public_profile"), null, null, AccessTokenSource.WEB_VIEW,
                null, new Date(), null);
        // LoginClient.Result's createTokenResult factory is not public, so it is reached by
        // reflection and made accessible before invoke.
        Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
        Method tokenResult = result.getDeclaredMethod("createTokenResult",
                Class.forName("com.facebook.login.LoginClient$Request"), AccessToken.class);
        tokenResult.setAccessible(true);
        // receiveResult replays what Facebook's screen would send back: RESULT_OK with the token
        // result under the key that the login fragment reads.
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token)));

        // Graph's answer -> Firebase sign-in (stand-in) -> third_sign_in on the server -> Home
        Activity home = AppSupport.nextScreen(login);
        assertEquals(MainActivity.class, home.getClass());
        // The stored preferences record that this is a Facebook account and keep the e-mail from
        // the Graph answer.
        assertEquals("true", UI_Utils.getUserInfoInPreferencesByName("isfacebook", login));
        assertEquals("fay." + n + "@example.com", UI_Utils.getUserInfoInPreferencesByName("user_email", login));
        // Home shows the account the server made from the Facebook user
        TextView name = home.findViewById(R.id.my_nname);
        // The name shows only after Home loads the profile, so the test waits for it rather than
        // reading it at once.
        AppSupport.waitUntil(() -> name.getText().toString().equals("Fay " + n));
    }
}
