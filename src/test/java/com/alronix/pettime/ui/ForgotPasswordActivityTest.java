/*
 * Robolectric tests of the password-reset form that is reached from the login screen's
 * forgot-password link. openForgot opens the login screen and follows the link; submit types an
 * address into the form, presses submit and returns the text of the dialog that follows. Each test
 * presses the dialog's positive button before its next step.
 */
package com.alronix.pettime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    private static ForgotPasswordActivity openForgot() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Following the link is how the form is reached, so the form's intent is the one the login
        // screen builds.
        login.findViewById(R.id.txt_forget_password).performClick();
        return (ForgotPasswordActivity) AppSupport.nextScreen(login);
    }

    private static String submit(ForgotPasswordActivity forgot, String email) {
        ((EditText) forgot.findViewById(R.id.phoneEdt)).setText(email);
        forgot.findViewById(R.id.btn_submit).performClick();
        // The returned message is whatever dialog is showing after the click: a form-check error
        // or the server's answer.
        return AppSupport.dialogMessage();
    }

    @Test
    public void aRegisteredEmailWithAPlusInItGetsTheSentMessage() throws Exception {
        Activity splash = AppSupport.startApp();
        // the form field reaches the server with its "+" (not as a space), so the server knows the account
        String email = AppSupport.newAccount(splash, "a+" + System.nanoTime() % 100000000 + "@example.com", "Amy", "US");
        ForgotPasswordActivity forgot = openForgot();
        assertEquals("Sent.", submit(forgot, email));
        AppSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Pressing the positive button on the success dialog also finishes the form.
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void aBadOrUnknownEmailShowsItsMessage() throws Exception {
        AppSupport.startApp();
        ForgotPasswordActivity forgot = openForgot();
        // A domain with no dot fails the app's own address check before any request is made.
        assertEquals("The e-mail address is not valid.", submit(forgot, "amy@example"));
        AppSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // This longer address with a multi-part domain is also rejected by the same check, with
        // the same message.
        assertEquals("The e-mail address is not valid.", submit(forgot, "a.rather.long.name@example.com.tw"));
        // Each dialog is dismissed before the next submit, so dialogMessage reads the new dialog
        // rather than the old one.
        AppSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // A well-formed but unregistered address passes the form check and gets the server's
        // unknown-account message.
        assertEquals("The account does not exist or the password is wrong.",
                submit(forgot, "nobody." + System.nanoTime() % 100000 + "@example.com"));
    }
}
