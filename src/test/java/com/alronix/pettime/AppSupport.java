package com.alronix.pettime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.alronix.pettime.ui.QidongActivity;
import com.alronix.pettime.utils.APIClient;
import com.alronix.pettime.utils.UI_Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * What the jobs' tests share: the app started against the stand-in server, new accounts, signing
 * in as the login screen does, and waiting for the server's answers.
 */
public final class AppSupport {

    public static final String PASSWORD = "secret1";
    private static final AtomicInteger users = new AtomicInteger();

    private AppSupport() {
    }

    /** Starts the app (the splash reads puppyconfig.json, which points it at the stand-in server). */
    public static Activity startApp() throws Exception {
        StartApp.pointAppAtServer(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(QidongActivity.class).setup().get();
    }

    /** Registers a new account on the server, with the app's own request; returns its e-mail. */
    public static String newAccount(Activity activity, String name, String nation) throws Exception {
        return newAccount(activity, "user" + users.incrementAndGet() + "." + System.nanoTime() + "@example.com",
                name, nation);
    }

    /** Registers the account of that e-mail on the server, as newAccount does; returns the e-mail. */
    public static String newAccount(Activity activity, String email, String name, String nation) throws Exception {
        APIClient.getServiceInstance(activity)
                .registerUserData(UI_Utils.getRegisterData(email, PASSWORD, nation, name, activity)).execute();
        return email;
    }

    /** Signs in as the login screen does, which stores the user id and token. */
    public static void signIn(Activity activity, String email) {
        UI_Utils.doGetNewTokenTask(activity,
                UI_Utils.getLoginData(email, PASSWORD, "none", null, null, null, null, activity), null);
        waitUntil(() -> !UI_Utils.getUserInfoInPreferencesByName("token", activity).isEmpty());
    }

    /** Starts the app with a new signed-in account; returns the splash. */
    public static Activity startSignedIn(String name, String nation) throws Exception {
        Activity splash = startApp();
        signIn(splash, newAccount(splash, name, nation));
        return splash;
    }

    /** Runs the main looper, giving the server time to answer, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out waiting");
    }

    /** Waits for the screen's latest message dialog and returns its message. */
    public static String dialogMessage() {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Presses a button of the latest dialog (e.g. AlertDialog.BUTTON_POSITIVE), as the user would. */
    public static void pressDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the screen starts another one, and shows it. */
    public static Activity nextScreen(Activity from) {
        Activity[] next = new Activity[1];
        waitUntil(() -> (next[0] = StartApp.nextScreen(from)) != null);
        return next[0];
    }

    /** Fetches a page the app opens (e.g. a WebView's or the browser's URL) from the server; returns its text. */
    public static String fetchPage(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            assertEquals(200, connection.getResponseCode());
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** Lets the looper's clock run on, e.g. past a screen's delayed step. */
    public static void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
