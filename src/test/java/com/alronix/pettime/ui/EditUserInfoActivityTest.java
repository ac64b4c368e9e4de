/*
 * Tests the profile form, opened from home's avatar or directly. Helpers wait for the profile to
 * load, pick and crop an album photo, and turn the birthday and nation wheels. One test checks a
 * full edit on the server, in preferences and on home. Others cover the order of save checks for
 * an account without a nation, the days of each month, the dialogs for a failed load, and an empty
 * permission result.
 */
package com.alronix.pettime.ui;

import static com.alronix.pettime.AppSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.PetSupport;
import com.alronix.pettime.R;
import com.alronix.pettime.model.UserResult;
import com.alronix.pettime.ui.image.CropImageActivity_for_EditUser_EditPet;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.wheelview1.WheelView1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditUserInfoActivityTest {

    /** Waits until the form shows the profile loaded from the server. */
    private static void waitLoaded(EditUserInfoActivity form) {
        // Both conditions are needed: the profile counts as loaded only once the waiting dialog is
        // gone and the name field has been filled.
        AppSupport.waitUntil(() -> !UI_Utils.isWaitingOrProgressDialogShowing(form) && !text(form, R.id.username_edt).isEmpty());
    }

    /** Picks a photo from the album for the avatar, crops it and waits for its upload. */
    private static void pickAvatar(ActivityController<EditUserInfoActivity> screen, int colour) throws Exception {
        EditUserInfoActivity form = screen.get();
        form.findViewById(R.id.my_avator).performClick();
        PetSupport.popup(form).findViewById(R.id.choose_album).performClick();
        // The form is stopped while the album and then the crop screen are in front, and restarted
        // after each returns. The last wait covers the avatar upload.
        screen.pause().stop();
        PetSupport.pickFromAlbum(form, PetSupport.image(form, 300, 400, colour));
        screen.restart().resume();
        CropImageActivity_for_EditUser_EditPet crop = AppSupport.nextScreen(form, CropImageActivity_for_EditUser_EditPet.class).get();
        AppSupport.waitUntil(() -> ((ImageView) crop.findViewById(R.id.crop_image)).getDrawable() != null);
        crop.findViewById(R.id.okBtn).performClick();
        screen.pause().stop();
        AppSupport.returnResult(form, crop);
        screen.restart().resume();
        AppSupport.waitUntil(() -> !UI_Utils.isWaitingOrProgressDialogShowing(form));
    }

    /** Turns the birthday wheels (the last 80 years) to the date and confirms it. */
    private static void chooseBirthday(EditUserInfoActivity form, int year, int month, int day) {
        form.findViewById(R.id.birth_relativelayout).performClick();
        View picker = PetSupport.popup(form);
        ((WheelView1) picker.findViewById(R.id.wheelView1)).setCurrentItem(80 - (LocalDate.now().getYear() - year));
        ((WheelView1) picker.findViewById(R.id.wheelView2)).setCurrentItem(month - 1);
        ((WheelView1) picker.findViewById(R.id.wheelView3)).setCurrentItem(day - 1);
        picker.findViewById(R.id.choose_ok).performClick();
    }

    private static void chooseNation(EditUserInfoActivity form, String iso2) {
        form.findViewById(R.id.nation_relativelayout).performClick();
        View picker = PetSupport.popup(form);
        WheelView1 nations = picker.findViewById(R.id.nation_wheel_view);
        // Nation items start with the two-letter code and a dash. The loop sets each match, so the
        // last match wins, and with no match the wheel stays where it was.
        for (int i = 0; i < nations.getAdapter().getItemsCount(); i++) {
            if (nations.getTextItem(i).startsWith(iso2 + "-")) {
                nations.setCurrentItem(i);
            }
        }
        picker.findViewById(R.id.choose_ok).performClick();
    }

    @Test
    public void aProfileEditIsStoredOnTheServerAndShownOnHome() throws Exception {
        ActivityController<MainActivity> home = PetSupport.home("Amy");
        PetSupport.allowPhotos();
        home.get().findViewById(R.id.my_avator).performClick();
        home.pause().stop();
        ActivityController<EditUserInfoActivity> screen = AppSupport.nextScreen(home.get(), EditUserInfoActivity.class);
        EditUserInfoActivity form = screen.get();
        waitLoaded(form);
        assertEquals("Amy", text(form, R.id.username_edt));
        // The nation is shown as its code and a dash, here from the US given at sign-in.
        assertTrue(text(form, R.id.txt_nation).startsWith("US-"));
        // Back is visible because this profile already has a nation. The test with nation "0"
        // finds it hidden.
        assertEquals(View.VISIBLE, form.findViewById(R.id.btn_back).getVisibility());

        pickAvatar(screen, Color.MAGENTA);
        ((EditText) form.findViewById(R.id.username_edt)).setText("Amelia");
        ((EditText) form.findViewById(R.id.phone_edt)).setText("0912345678");
        ((EditText) form.findViewById(R.id.location_edt)).setText("Taipei");
        chooseNation(form, "FR");
        PetSupport.choose(form, R.id.gender_relativelayout, R.id.gender_wheel_view, 1);
        chooseBirthday(form, 1990, 5, 17);
        assertTrue(text(form, R.id.txt_nation).startsWith("FR-"));
        assertEquals(form.getString(R.string.woman), text(form, R.id.txt_gender));
        assertEquals("1990-5-17", text(form, R.id.txt_birth));
        form.findViewById(R.id.btn_save).performClick();
        AppSupport.waitUntil(form::isFinishing);

        UserResult.UserData saved = AppSupport.api(form).getUserData(AppSupport.token(form)).execute().body().data.get(0);
        assertEquals("Amelia", saved.name);
        assertEquals("0912345678", saved.tel);
        assertEquals("Taipei", saved.address);
        assertEquals("FR", saved.nation);
        assertEquals("female", saved.sex);
        assertEquals("1990-05-17T00:00:00.000Z", saved.birthday);
        Bitmap avatar = PetSupport.download(saved.avatarPath);
        assertEquals(360, avatar.getWidth());
        // The saved nation is also copied into preferences under user_nation_id.
        assertEquals("FR", UI_Utils.getUserInfoInPreferencesByName("user_nation_id", form));

        home.restart().resume();
        AppSupport.waitUntil(() -> text(home.get(), R.id.my_nname).equals("Amelia"));
        // The name is checked first and the avatar afterwards, through waitForImages, since the
        // picture comes in later.
        AppSupport.waitForImages(() -> MainActivityTest.shows(home.get().findViewById(R.id.my_avator), Color.MAGENTA));
    }

    @Test
    public void eachCheckOfTheProfileShowsItsMessageInTurn() throws Exception {
        AppSupport.startSignedIn("Amy", "0"); // no nation yet, as after a first sign-in
        PetSupport.allowPhotos();
        ActivityController<EditUserInfoActivity> screen = Robolectric.buildActivity(EditUserInfoActivity.class).setup();
        EditUserInfoActivity form = screen.get();
        waitLoaded(form);
        // Without a nation, back is invisible, so the profile must be completed before leaving.
        assertEquals(View.INVISIBLE, form.findViewById(R.id.btn_back).getVisibility());

        // Each save reports only the first failing check, in this order: photo, name, phone,
        // nation, birthday, birthday after today and sex. A name of one space counts as empty.
        assertEquals(form.getString(R.string.edit_user_info_set_user_photo), PetSupport.save(form));
        pickAvatar(screen, Color.CYAN);
        ((EditText) form.findViewById(R.id.username_edt)).setText(" ");
        assertEquals(form.getString(R.string.nickname_cannot_be_empty), PetSupport.save(form));
        ((EditText) form.findViewById(R.id.username_edt)).setText("Amy");
        assertEquals(form.getString(R.string.edit_user_info_input_mobile_phone_number), PetSupport.save(form));
        ((EditText) form.findViewById(R.id.phone_edt)).setText("0912345678");
        assertEquals(form.getString(R.string.edit_user_info_choose_nation), PetSupport.save(form));
        chooseNation(form, "TW");
        assertEquals(form.getString(R.string.edit_user_info_choose_birthday), PetSupport.save(form));
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // Tomorrow can be chosen only while it is still in this year, so the future-birthday check
        // is skipped on the last day of the year.
        if (tomorrow.getYear() == LocalDate.now().getYear()) { // the wheels stop at this year
            chooseBirthday(form, tomorrow.getYear(), tomorrow.getMonthValue(), tomorrow.getDayOfMonth());
            assertEquals(form.getString(R.string.age_cannot_over_today), PetSupport.save(form));
        }
        chooseBirthday(form, 1990, 5, 17);
        assertEquals(form.getString(R.string.edit_user_info_choose_sex), PetSupport.save(form));
        PetSupport.choose(form, R.id.gender_relativelayout, R.id.gender_wheel_view, 0);
        form.findViewById(R.id.btn_save).performClick();
        AppSupport.waitUntil(form::isFinishing);
        assertEquals("TW", AppSupport.api(form).getUserData(AppSupport.token(form)).execute().body().data.get(0).nation);
    }

    @Test
    public void theBirthdayWheelsGiveEachMonthItsDays() throws Exception {
        AppSupport.startSignedIn("Amy", "US");
        EditUserInfoActivity form = Robolectric.buildActivity(EditUserInfoActivity.class).setup().get();
        waitLoaded(form);
        form.findViewById(R.id.birth_relativelayout).performClick();
        View picker = PetSupport.popup(form);
        WheelView1 years = picker.findViewById(R.id.wheelView1);
        WheelView1 months = picker.findViewById(R.id.wheelView2);
        WheelView1 days = picker.findViewById(R.id.wheelView3);
        int thisYear = LocalDate.now().getYear();

        // 1996 is a leap year, so January has 31 days, November (index 10) has 30 and February has
        // 29. 1997 gives February 28.
        years.setCurrentItem(80 - (thisYear - 1996));
        months.setCurrentItem(0);
        assertEquals(31, days.getAdapter().getItemsCount());
        months.setCurrentItem(10);
        assertEquals(30, days.getAdapter().getItemsCount());
        months.setCurrentItem(1);
        assertEquals(29, days.getAdapter().getItemsCount());
        years.setCurrentItem(80 - (thisYear - 1997));
        assertEquals(28, days.getAdapter().getItemsCount());

        // A day past the new month's end becomes its last day.
        months.setCurrentItem(11);
        // Index 30 is the 31st of December. Turning to November clamps it to the 30th.
        days.setCurrentItem(30);
        months.setCurrentItem(10);
        picker.findViewById(R.id.choose_ok).performClick();
        assertEquals("1997-11-30", text(form, R.id.txt_birth));
    }

    @Test
    public void aFailedProfileLoadSaysSoAndClosesTheWaitingDialog() throws Exception {
        AppSupport.startSignedIn("Amy", "US");
        AppSupport.serverFails("500 /api/Nation"); // the profile still loads
        EditUserInfoActivity form = Robolectric.buildActivity(EditUserInfoActivity.class).setup().get();
        // A failed nation request shows the server-error text followed by the status code, 500
        // here, and the form still loads the profile after OK.
        assertEquals(form.getString(R.string.ServerInternalException) + "500", AppSupport.dialogMessage());
        AppSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitLoaded(form);
        assertEquals("Amy", text(form, R.id.username_edt));

        // Without the profile, back is hidden, so OK closes the screen.
        AppSupport.serverFails("500 /api/User");
        form = Robolectric.buildActivity(EditUserInfoActivity.class).setup().get();
        // A failed user request shows the generic message, a newline and further detail. The
        // waiting dialog is already closed.
        assertTrue(AppSupport.dialogMessage().startsWith("The request failed. Please try again.\n"));
        assertFalse(AppSupport.waitingShows());
        AppSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());

        AppSupport.serverFails("drop");
        form = Robolectric.buildActivity(EditUserInfoActivity.class).setup().get();
        // With the "drop" failure the message is the generic text alone, and OK again closes the
        // screen.
        assertEquals("The request failed. Please try again.", AppSupport.dialogMessage());
        assertFalse(AppSupport.waitingShows());
        AppSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
    }

    @Test
    public void anInterruptedStoragePermissionRequestIsPassedOver() throws Exception {
        AppSupport.startSignedIn("Amy", "US");
        EditUserInfoActivity form = Robolectric.buildActivity(EditUserInfoActivity.class).setup().get();
        waitLoaded(form);
        // Empty arrays are what an interrupted permission request delivers. The form must not take
        // them as a refusal and close.
        form.onRequestPermissionsResult(UI_Utils.PERMISSION_REQUEST_RWSTORAGE, new String[0], new int[0]);
        assertFalse(form.isFinishing());
    }
}
