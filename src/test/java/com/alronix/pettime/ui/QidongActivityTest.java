/*
 * Checks where the splash screen leads after a three-second delay. With nothing stored it opens
 * Login, and with a saved user and token it opens Home.
 */
package com.alronix.pettime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.utils.UI_Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class QidongActivityTest {

    private String routeAfterSplash() {
        Activity splash = Robolectric.buildActivity(QidongActivity.class).setup().get();
        // Nothing may start at 2.9 seconds, and the next screen must start within the following
        // 0.1 seconds, which pins the delay to that window.
        AppSupport.advance(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        AppSupport.advance(Duration.ofMillis(100));
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void withoutStoredLoginTheSplashOpensLoginAfterThreeSeconds() {
        assertEquals(LoginActivity.class.getName(), routeAfterSplash());
    }

    @Test
    public void withStoredUserAndTokenTheSplashOpensHome() {
        // Saves a user with a non-empty token through the app's own preference saver before the
        // splash reads them.
        UI_Utils.saveUserInfoInPreferences("amy@example.com", "secret1", "7", null, "token-7", "false",
                null, null, null, RuntimeEnvironment.getApplication());
        assertEquals(MainActivity.class.getName(), routeAfterSplash());
    }
}
