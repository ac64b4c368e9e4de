package com.alronix.pettime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alronix.pettime.ui.LoginActivity;
import com.alronix.pettime.ui.MainActivity;
import com.alronix.pettime.ui.QidongActivity;
import com.alronix.pettime.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import stubserver.StubServer;

/**
 * Starts the app as a phone would, under Robolectric (its host here), against the stand-in server,
 * and prints what each screen shows as it goes: the splash, then the screen it routes to.
 * <p>
 * {@code mvn -q test -Dtest=StartApp} starts the stand-in server in this JVM; with
 * {@code -Dstart.port=N} it uses one already running on 127.0.0.1:N. With {@code -Dstart.email}
 * and {@code -Dstart.password} it signs in on the login screen as a user would, then starts the
 * app once more, now with the stored login.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static StubServer server;

    /** The port of the stand-in server: the one named by start.port, or one started here. */
    public static int serverPort() throws Exception {
        String port = System.getProperty("start.port", "");
        if (!port.isEmpty()) {
            return Integer.parseInt(port);
        }
        if (server == null) {
            server = StubServer.start(0);
        }
        return server.port();
    }

    /** Points the app at the stand-in server by its own setting, puppyconfig.json. */
    public static void pointAppAtServer(Application app) throws Exception {
        File config = new File(FileUtils.getFileDownloadDir(app), "puppyconfig.json");
        try (FileWriter out = new FileWriter(config)) {
            out.write("{\"isDebug\":true,\"altUri\":\"127.0.0.1:" + serverPort() + "\"}");
        }
    }

    /** Runs the main looper's work, clock included, and gives the network a moment. */
    public static void settle(Duration duration) throws InterruptedException {
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Builds and shows the next screen the app started, or returns null when it started none. */
    public static Activity nextScreen(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        return show(intent);
    }

    /** Builds and shows the screen an intent names, as the system would. */
    public static Activity show(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts a user sees on the screen and in its dialog, one per line. */
    public static String describe(Activity activity) {
        StringBuilder text = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        describe(activity.getWindow().getDecorView(), text);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("  [dialog] ").append(shadowOf(dialog).getMessage()).append('\n');
        }
        return text.toString();
    }

    private static void describe(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText().length() > 0) {
                text.append("  ").append(textView.getText()).append('\n');
            } else if (view instanceof EditText && textView.getHint() != null) {
                text.append("  [").append(textView.getHint()).append("]\n");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Follows the app from screen to screen until it stays on one for five seconds. */
    private static Activity follow(Activity screen) throws InterruptedException {
        System.out.print(describe(screen));
        for (int quiet = 0; quiet < 50; quiet++) {
            settle(Duration.ofMillis(100));
            Activity next = nextScreen(screen);
            if (next != null) {
                screen = next;
                settle(Duration.ofSeconds(2));
                System.out.print(describe(screen));
                quiet = 0;
            }
        }
        return screen;
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        pointAppAtServer(app);
        Activity screen = follow(Robolectric.buildActivity(QidongActivity.class).setup().get());

        String email = System.getProperty("start.email", "");
        if (screen instanceof LoginActivity && !email.isEmpty()) {
            ((EditText) screen.findViewById(R.id.useredt)).setText(email);
            ((EditText) screen.findViewById(R.id.passedt)).setText(System.getProperty("start.password", ""));
            System.out.println("-- signing in as " + email);
            screen.findViewById(R.id.btn_login).performClick();
            follow(screen);
            if (MainActivity.instance != null) {
                System.out.println("-- starting the app again");
                follow(Robolectric.buildActivity(QidongActivity.class).setup().get());
            }
        }
    }
}
