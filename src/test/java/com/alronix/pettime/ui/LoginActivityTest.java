package com.alronix.pettime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.R;
import com.alronix.pettime.utils.UI_Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void emailLoginStoresTheTokenAndOpensHome() throws Exception {
        Activity splash = AppSupport.startApp();
        String email = AppSupport.newAccount(splash, "Amy", "US");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.useredt)).setText(email);
        ((EditText) login.findViewById(R.id.passedt)).setText(AppSupport.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();

        Activity home = AppSupport.nextScreen(login);
        assertEquals(MainActivity.class, home.getClass());
        assertFalse(UI_Utils.getUserInfoInPreferencesByName("token", login).isEmpty());
    }
}
