package com.alronix.pettime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alronix.pettime.ui.QidongActivity;
import com.alronix.pettime.utils.APIClient;
import com.alronix.pettime.utils.UI_Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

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
 * in as the login screen does, the app's requests with the stored token, waiting for the server's
 * answers, and moving from screen to screen.
 */
public final class AppSupport {

    public static final String PASSWORD = "secret1";
    private static final AtomicInteger users = new AtomicInteger();

    private AppSupport() {
    }

    /** Starts the app (the splash reads puppyconfig.json, which points it at the stand-in server). */
    public static Activity startApp() throws Exception {
        serverFails(null);
        StartApp.pointAppAtServer(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(QidongActivity.class).setup().get();
    }

    /**
     * From now on the server's API calls fail as a real server or network can (its stub.fail):
     * "500" (an HTTP status) or "drop" (no answer), optionally followed by a space and a path part
     * that limits it to those calls; null: they work again.
     */
    public static void serverFails(String how) {
        if (how == null) {
            System.clearProperty("stub.fail");
        } else {
            System.setProperty("stub.fail", how);
        }
    }

    /** Whether a waiting dialog (the progress HUD, or a loading dialog) is on screen. */
    public static boolean waitingShows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.getClass() == Dialog.class && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Registers a new account on the server, with the app's own request; returns its e-mail. */
    public static String newAccount(Activity activity, String name, String nation) throws Exception {
        return newAccount(activity, "user" + users.incrementAndGet() + "." + System.nanoTime() + "@example.com",
                name, nation);
    }

    /** Registers the account of that e-mail on the server, as newAccount does; returns the e-mail. */
    public static String newAccount(Activity activity, String email, String name, String nation) throws Exception {
        api(activity).registerUserData(UI_Utils.getRegisterData(email, PASSWORD, nation, name, activity)).execute();
        return email;
    }

    /** Signs in as the login screen does, which stores the user id and token. */
    public static void signIn(Activity activity, String email) {
        UI_Utils.doGetNewTokenTask(activity,
                UI_Utils.getLoginData(email, PASSWORD, "none", null, null, null, null, activity), null);
        waitUntil(() -> !token(activity).isEmpty());
    }

    /** The app's own requests to the server. */
    public static APIClient.APIService api(Context context) {
        return APIClient.getServiceInstance(context);
    }

    /** The token stored at sign-in ("" when signed out). */
    public static String token(Context context) {
        return UI_Utils.getUserInfoInPreferencesByName("token", context);
    }

    /** Starts the app with a new signed-in account; returns the splash. */
    public static Activity startSignedIn(String name, String nation) throws Exception {
        Activity splash = startApp();
        signIn(splash, newAccount(splash, name, nation));
        return splash;
    }

    /** Runs the main looper, giving the server time to answer, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    /**
     * As waitUntil, letting the clock run too: Picasso hands its images over in batches, a moment
     * (on the clock) after they have loaded.
     */
    public static void waitForImages(BooleanSupplier condition) {
        waitUntil(condition, () -> advance(Duration.ofMillis(100)));
    }

    private static void waitUntil(BooleanSupplier condition, Runnable runLooper) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            runLooper.run();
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

    /** Waits until the screen starts another one (for a result or not), and shows it. */
    public static Activity nextScreen(Activity from) {
        return StartApp.show(nextStarted(from));
    }

    /** Waits until the screen starts another one, which must be of that type, and builds it. */
    public static <T extends Activity> ActivityController<T> nextScreen(Activity from, Class<T> type) {
        Intent next = nextStarted(from);
        if (!type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getName() + " but " + next.getComponent().getClassName() + " was started");
        }
        return Robolectric.buildActivity(type, next).setup();
    }

    /** The next screen the activity starts, once it does (an intent that names no screen is passed over). */
    private static Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    /** Hands the caller the result of the screen it started for a result, once that has finished. */
    public static void returnResult(Activity caller, Activity screen) {
        waitUntil(screen::isFinishing);
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The text the screen's view of that id shows. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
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
