/*
 * Tests the Contact us screen, reached from Settings. open signs in and follows the Settings row,
 * and send fills the name, phone and message, taps send and returns the dialog's text. One test
 * checks the prefilled email, the success dialog closing the screen and what the server kept of
 * the message. The other checks that a message of only spaces is refused.
 */
package com.alronix.pettime.ui;

import static com.alronix.pettime.AppSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.R;
import com.alronix.pettime.model.ContactusResult;
import com.alronix.pettime.utils.UI_Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactUsActivityTest {

    /** Signs in a new account and opens Contact us from Settings. */
    private static ContactUsActivity open() throws Exception {
        AppSupport.startSignedIn("Amy", "US");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.contact_us_relativelayout).performClick();
        // nextScreen gives the activity that the click started, cast here to the screen's type.
        return (ContactUsActivity) AppSupport.nextScreen(settings);
    }

    private static String send(ContactUsActivity contact, String name, String phone, String message) {
        ((EditText) contact.findViewById(R.id.contact_name)).setText(name);
        ((EditText) contact.findViewById(R.id.contact_phone)).setText(phone);
        ((EditText) contact.findViewById(R.id.contact_message)).setText(message);
        contact.findViewById(R.id.btn_send).performClick();
        // Returns the text of whichever dialog the tap raised, a success or a validation message.
        return AppSupport.dialogMessage();
    }

    @Test
    public void theMessageIsSentToTheServerWithTheUsersDetails() throws Exception {
        ContactUsActivity contact = open();
        String email = UI_Utils.getUserInfoInPreferencesByName("user_email", contact);
        assertEquals(email, text(contact, R.id.contact_email));
        assertEquals("Sent.", send(contact, "Amy", "+886 912 345 678", "Where is my collar?"));
        AppSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(contact.isFinishing());

        // the server's answer to a later message lists what it keeps of the first
        ContactusResult answer = AppSupport.api(contact).contactUs("Amy", email, "", "Thanks!",
                AppSupport.token(contact)).execute().body();
        // Index 0 holds the message sent through the screen, and tel and context are the server's
        // fields for the form's phone and message.
        ContactusResult.ContactUsData first = answer.data.get(0);
        assertEquals("Amy", first.name);
        assertEquals(email, first.email);
        assertEquals("+886 912 345 678", first.tel);
        assertEquals("Where is my collar?", first.context);
    }

    @Test
    public void anEmptyMessageIsRefused() throws Exception {
        ContactUsActivity contact = open();
        // The refusal names the message, so a message of only spaces counts as empty, and the
        // check is reported even though the phone is empty too.
        assertEquals("Please write your message.", send(contact, "Amy", "", "  "));
    }
}
