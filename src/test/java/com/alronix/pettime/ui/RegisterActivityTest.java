/*
 * Tests the sign-up screen. The cases are opening it from Login, picking a nation on a wheel in a
 * dialog fragment, the form's checks and their messages, the server's duplicate e-mail answer,
 * failed nation loads, and keeping the picked nation across a stop and restart. Form input goes
 * through register(), which fills the four fields, clicks the button and returns the next dialog's
 * message. The nation label is the shared signal that the server's nation list has arrived.
 */
package com.alronix.pettime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.PetSupport;
import com.alronix.pettime.R;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.wheelview1.WheelView1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /** Opens Register from Login's link and waits for the server's nations. */
    private static RegisterActivity openRegister() throws Exception {
        AppSupport.startApp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.txt_register).performClick();
        // The cast checks that Login's link started Register.
        RegisterActivity register = (RegisterActivity) AppSupport.nextScreen(login);
        TextView nation = register.findViewById(R.id.txt_nation);
        // The label stays empty until the nation list arrives, so any text in it means the load
        // finished.
        AppSupport.waitUntil(() -> nation.length() > 0);
        return register;
    }

    /**
     * The nickname goes into phone_edt. The returned text is the message of whichever dialog the
     * click raises.
     */
    private static String register(RegisterActivity register, String nickname, String email, String password,
                                   String again) {
        ((EditText) register.findViewById(R.id.phone_edt)).setText(nickname);
        ((EditText) register.findViewById(R.id.email_edt)).setText(email);
        ((EditText) register.findViewById(R.id.newpass_edt)).setText(password);
        ((EditText) register.findViewById(R.id.repass_edt)).setText(again);
        register.findViewById(R.id.btn_register).performClick();
        return AppSupport.dialogMessage();
    }

    @Test
    public void aGoodFormMakesTheAccountWithTheNationPickedOnTheWheel() throws Exception {
        RegisterActivity register = openRegister();
        TextView nation = register.findViewById(R.id.txt_nation);
        // Once loaded, the default nation shown is US-United States.
        assertEquals("US-United States", nation.getText().toString());

        nation.performClick();
        // Idling the main looper runs the fragment transaction, so the chooser can be found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment chooser = (DialogFragment) register.getFragmentManager().findFragmentByTag("dialog");
        assertTrue(chooser.getDialog().isShowing());
        WheelView1 wheel = chooser.getView().findViewById(R.id.nation_wheel_view);
        assertEquals("US-United States", wheel.getTextItem(wheel.getCurrentItem()));
        // the finger drags the wheel up by one row: the next nation comes to the middle
        float x = 10, y = 200, row = 2 * wheel.TEXT_SIZE;
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y - row, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y - row, 0));
        // Confirming writes the centred nation to the label and removes the fragment.
        chooser.getView().findViewById(R.id.choose_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("UY-Uruguay", nation.getText().toString());
        assertFalse(chooser.isAdded());

        // nanoTime gives each run a fresh e-mail, so the server never answers that it is already
        // registered.
        String email = "new." + System.nanoTime() + "@example.com";
        assertEquals("Sent.\nPlease check your mailbox.", register(register, "Amy", email, "secret1", "secret1"));
        AppSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Accepting the success dialog closes Register.
        assertTrue(register.isFinishing());

        // the server made the account with that password and nation
        AppSupport.signIn(register, email);
        // The nation the server stored for the account must be the code picked on the wheel.
        assertEquals("UY", UI_Utils.getUserInfoInPreferencesByName("user_nation_id", register));
    }

    @Test
    public void theFormChecksShowTheirMessagesInOrder() throws Exception {
        RegisterActivity register = openRegister();
        // Each case breaks one rule and keeps the earlier ones valid. The messages thus show the
        // check order: nickname, e-mail present, e-mail format, password present, length (five
        // characters is too short), then the two passwords matching.
        assertEquals("Please enter a nickname.", register(register, "", "amy@example.com", "secret1", "secret1"));
        assertEquals("Please enter your e-mail.", register(register, "Amy", "", "secret1", "secret1"));
        assertEquals("The e-mail address is not valid.", register(register, "Amy", "amy@example", "secret1", "secret1"));
        assertEquals("Please enter a password.", register(register, "Amy", "amy@example.com", "", ""));
        assertEquals("The password must be 6 to 20 characters, without spaces.",
                register(register, "Amy", "amy@example.com", "short", "short"));
        assertEquals("The two passwords are not the same.",
                register(register, "Amy", "amy@example.com", "secret1", "secret2"));
    }

    @Test
    public void anEmailAlreadyRegisteredShowsTheServersError5004Text() throws Exception {
        RegisterActivity register = openRegister();
        // Creating the account first makes its e-mail already taken.
        String email = AppSupport.newAccount(register, "Amy", "US");
        assertEquals("This e-mail is already registered.", register(register, "Amy", email, "secret1", "secret1"));
    }

    @Test
    public void aFailedNationLoadSaysSoAndClosesTheWaitingDialog() throws Exception {
        AppSupport.startApp();
        AppSupport.serverFails("500 /api/Nation");
        ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
        // A 500 from the nation request shows the localized internal-error text with the status
        // appended, and the waiting dialog must already be closed.
        assertEquals(screen.get().getString(R.string.ServerInternalException) + "500", AppSupport.dialogMessage());
        assertFalse(AppSupport.waitingShows());
        AppSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);

        // A dropped request gives the generic failure text; pausing and resuming is enough to make
        // the screen request nations again.
        AppSupport.serverFails("drop /api/Nation");
        screen.pause().resume();
        assertEquals("The request failed. Please try again.", AppSupport.dialogMessage());
        assertFalse(AppSupport.waitingShows());
    }

    @Test
    public void theNationPickedStaysWhenTheUserComesBack() throws Exception {
        AppSupport.startApp();
        ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
        RegisterActivity register = screen.get();
        TextView nation = register.findViewById(R.id.txt_nation);
        AppSupport.waitUntil(() -> nation.length() > 0);
        // Picks the wheel's first entry, which differs from the default, so a reset to the default
        // would show.
        PetSupport.choose(register, R.id.txt_nation, R.id.nation_wheel_view, 0);
        assertEquals("AD-Andorra", nation.getText().toString());

        screen.pause().stop();
        screen.restart().resume();
        // After the restart the test waits for the waiting dialog to close, so the label is
        // checked only after any load on resume.
        AppSupport.waitUntil(() -> !AppSupport.waitingShows());
        assertEquals("AD-Andorra", nation.getText().toString());
    }
}
