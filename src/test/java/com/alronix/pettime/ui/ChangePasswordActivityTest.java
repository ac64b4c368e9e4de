/*
 * Drives the Change password screen under Robolectric for a signed-in account, typing into its
 * three fields and reading back the dialog each press of the change button raises. open reaches
 * the screen through Settings, change fills the fields and returns the dialog text, and
 * serverSignIn asks the server directly whether a password works. The first test walks the input
 * checks in order on one screen. The second makes a valid change and confirms it in the stored
 * preferences and by signing in with the new and the old password.
 */
package com.alronix.pettime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.R;
import com.alronix.pettime.model.TokenResult;
import com.alronix.pettime.utils.UI_Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    /** Signs in a new account and opens Change password from Settings. */
    private static ChangePasswordActivity open() throws Exception {
        AppSupport.startSignedIn("Amy", "US");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Clicking the Settings row starts the screen; nextScreen hands back the started activity,
        // cast because this row must lead to ChangePasswordActivity.
        settings.findViewById(R.id.change_password_relativelayout).performClick();
        return (ChangePasswordActivity) AppSupport.nextScreen(settings);
    }

    private static String change(ChangePasswordActivity change, String old, String newPassword, String again) {
        ((EditText) change.findViewById(R.id.password_old)).setText(old);
        ((EditText) change.findViewById(R.id.password_new)).setText(newPassword);
        ((EditText) change.findViewById(R.id.repassword_new)).setText(again);
        change.findViewById(R.id.btn_change).performClick();
        // Every outcome, error or success, is read from the dialog the click leaves, so one call
        // both acts and observes.
        return AppSupport.dialogMessage();
    }

    /** The server's answer to an e-mail sign-in with that password: "success" or its error code. */
    private static String serverSignIn(Activity activity, String email, String password) throws Exception {
        // execute() runs the call synchronously on the test thread, so the answer is ready when
        // this method returns.
        TokenResult answer = AppSupport.api(activity).common_sign_in(
                UI_Utils.getLoginData(email, password, "none", null, null, null, null, activity)).execute().body();
        return answer.result.message;
    }

    @Test
    public void theChecksShowTheirMessages() throws Exception {
        ChangePasswordActivity change = open();
        // The same screen is reused for each call; each line leaves one field wrong, so the
        // expected message shows which check fires.
        assertEquals("Please enter your current password.", change(change, "", "secret2", "secret2"));
        assertEquals("The current password is wrong.", change(change, "wrong12", "secret2", "secret2"));
        assertEquals("Please enter a new password.", change(change, AppSupport.PASSWORD, "", ""));
        // "short" has 5 characters, one under the minimum of 6 named in the message.
        assertEquals("The password must be 6 to 20 characters, without spaces.",
                change(change, AppSupport.PASSWORD, "short", "short"));
        assertEquals("The two passwords are not the same.", change(change, AppSupport.PASSWORD, "secret2", "secret3"));
    }

    @Test
    public void aGoodChangeIsStoredOnTheServerAndInTheStoredLogin() throws Exception {
        ChangePasswordActivity change = open();
        // Read before the change, because the later server sign-ins need the account's e-mail.
        String email = UI_Utils.getUserInfoInPreferencesByName("user_email", change);
        assertEquals("Your password has been changed.", change(change, AppSupport.PASSWORD, "new+pw1", "new+pw1"));
        AppSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(change.isFinishing());

        // "new+pw1" has 7 characters and no spaces, so it passes the length rule checked in the
        // other test.
        assertEquals("new+pw1", UI_Utils.getUserInfoInPreferencesByName("password", change));
        assertEquals("success", serverSignIn(change, email, "new+pw1"));
        // After the change the old password is refused; the test expects error code 3007 for it.
        assertEquals("3007", serverSignIn(change, email, AppSupport.PASSWORD));
    }
}
