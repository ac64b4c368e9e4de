/*
 * Tests the pet form with native graphics, so decoded photos have real pixels. Helpers open the
 * form once its breeds have loaded, turn the birthday wheels and type into a field key by key. The
 * tests cover making a pet with a camera photo, checked on the server and in the home list. They
 * also cover the order of the save checks, which typed weight characters are dropped, and the day
 * wheel's length for each month and leap year.
 */
package com.alronix.pettime.ui;

import static com.alronix.pettime.AppSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.PetSupport;
import com.alronix.pettime.R;
import com.alronix.pettime.model.PetResult;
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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPetInfoActivityTest {

    /** Yellow or blue, whichever the pixel is nearer. */
    private static int nearest(int pixel) {
        // Comparing channels rather than exact values tells the two test colours apart after the
        // photo has been scaled and cropped; a pixel from the blue part has more blue than red.
        return Color.blue(pixel) > Color.red(pixel) ? Color.BLUE : Color.YELLOW;
    }

    /** Turns the birthday wheels to the date and confirms it. */
    private static void chooseBirthday(EditPetInfoActivity form, int year, int month, int day) {
        form.findViewById(R.id.pet_birth_relativelayout).performClick();
        View picker = PetSupport.popup(form);
        WheelView1 years = picker.findViewById(R.id.wheelView1);
        // The year wheel ends at this year at index 50, so a year is counted back from there. In
        // 2025, 2021 is index 50 - 4 = 46. The month and day wheels are zero-based.
        years.setCurrentItem(50 - (LocalDate.now().getYear() - year));
        ((WheelView1) picker.findViewById(R.id.wheelView2)).setCurrentItem(month - 1);
        ((WheelView1) picker.findViewById(R.id.wheelView3)).setCurrentItem(day - 1);
        picker.findViewById(R.id.choose_ok).performClick();
    }

    private static EditPetInfoActivity newPetForm() throws Exception {
        PetSupport.home("Amy");
        EditPetInfoActivity form = Robolectric.buildActivity(EditPetInfoActivity.class).setup().get();
        AppSupport.waitUntil(() -> !UI_Utils.isWaitingOrProgressDialogShowing(form)); // the breeds have loaded
        return form;
    }

    @Test
    public void aNewPetWithACameraPhotoIsMadeOnTheServerAndShownOnHome() throws Exception {
        ActivityController<MainActivity> home = PetSupport.home("Amy");
        PetSupport.allowPhotos();
        home.get().findViewById(R.id.btn_add_pet).performClick();
        // Home is paused and stopped while the form covers it, and restarted at the end so that it
        // reloads the pet list.
        home.pause().stop();
        ActivityController<EditPetInfoActivity> screen = AppSupport.nextScreen(home.get(), EditPetInfoActivity.class);
        EditPetInfoActivity form = screen.get();

        ((EditText) form.findViewById(R.id.petname)).setText("Mimi");
        chooseBirthday(form, 2021, 2, 28);
        // On these wheels index 1 gives female and yes, as the checks below show.
        PetSupport.choose(form, R.id.pet_gender_relativelayout, R.id.gender_wheel_view, 1);
        PetSupport.choose(form, R.id.pet_ligation_relativelayout, R.id.ligation_wheel_view, 1);
        // The breeds come from the server: the cats, then the second of them.
        form.findViewById(R.id.pet_type_relativelayout).performClick();
        View breeds = PetSupport.popup(form);
        ((WheelView1) breeds.findViewById(R.id.typewheelview)).setCurrentItem(1);
        ((WheelView1) breeds.findViewById(R.id.typewheelview2)).setCurrentItem(1);
        // The second wheel lists the breeds of the type chosen on the first. Siamese is stored on
        // the server as pet_type_id 7 with detail Siamese.
        assertEquals("Siamese", ((WheelView1) breeds.findViewById(R.id.typewheelview2)).getTextItem(1));
        breeds.findViewById(R.id.choose_ok).performClick();
        ((EditText) form.findViewById(R.id.petweight)).setText("4.5");
        // The shown birthday has no zero padding, while the server keeps an ISO timestamp at
        // midnight UTC.
        assertEquals("2021-2-28", text(form, R.id.txt_pet_birth));
        assertEquals(form.getString(R.string.female), text(form, R.id.txt_pet_gender));
        assertEquals(form.getString(R.string.yes), text(form, R.id.txt_pet_ligation));
        assertEquals("Siamese", text(form, R.id.txt_pet_type));

        // The photo: taken with the camera, turned a quarter to the right, cropped, uploaded.
        form.findViewById(R.id.pet_avator).performClick();
        PetSupport.popup(form).findViewById(R.id.choose_cam).performClick();
        // The form is stopped while the camera is in front and resumed when it returns, after
        // which it opens the crop screen.
        screen.pause().stop();
        PetSupport.takeWithCamera(form, PetSupport.image(form, 400, 300, Color.YELLOW, Color.BLUE));
        screen.restart().resume();
        CropImageActivity_for_EditUser_EditPet crop = AppSupport.nextScreen(form, CropImageActivity_for_EditUser_EditPet.class).get();
        AppSupport.waitUntil(() -> ((android.widget.ImageView) crop.findViewById(R.id.crop_image)).getDrawable() != null);
        crop.findViewById(R.id.rotateRight).performClick();
        crop.findViewById(R.id.okBtn).performClick();
        // The crop result is handed back while the form is stopped, as the system does. Once
        // resumed, the form uploads the photo, and the wait covers the upload dialog.
        screen.pause().stop();
        AppSupport.returnResult(form, crop);
        screen.restart().resume();
        AppSupport.waitUntil(() -> !UI_Utils.isWaitingOrProgressDialogShowing(form));

        form.findViewById(R.id.btn_save).performClick();
        AppSupport.waitUntil(form::isFinishing);
        List<PetResult.PetData> pets = AppSupport.api(form).getAllPetDataByUserID(AppSupport.token(form), "work")
                .execute().body().petDataList;
        assertEquals(1, pets.size());
        PetResult.PetData mimi = pets.get(0);
        assertEquals("Mimi", mimi.name);
        assertEquals("2021-02-28T00:00:00.000Z", mimi.birthday);
        assertEquals("female", mimi.sex);
        assertEquals("1", mimi.ligation);
        assertEquals("7", mimi.pet_type_id);
        assertEquals("Siamese", mimi.detail);
        assertEquals("4.5", mimi.weight);
        Bitmap avatar = PetSupport.download(mimi.avatarPath);
        // The 400 by 300 picture, turned and cropped, is stored as a 360 pixel square.
        assertEquals(360, avatar.getWidth());
        assertEquals(360, avatar.getHeight());
        // After the quarter turn right, the yellow part is near the top and the blue part near the
        // bottom.
        assertEquals(Color.YELLOW, nearest(avatar.getPixel(180, 40)));
        assertEquals(Color.BLUE, nearest(avatar.getPixel(180, 320)));

        home.restart().resume();
        ListView rows = home.get().findViewById(R.id.mListView);
        // The adapter stays null until the list has loaded, so both conditions are checked.
        AppSupport.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        assertNotNull(shadowOf(rows).findItemContainingText("Mimi"));
    }

    @Test
    public void eachCheckOfTheFormShowsItsMessageInTurn() throws Exception {
        EditPetInfoActivity form = newPetForm();

        // Each save reports only the first failing check, in this order: name, birthday, birthday
        // after today, sex, kind, weight and photo. A name of spaces fails like an empty one.
        assertEquals(form.getString(R.string.nickname_cannot_be_empty), PetSupport.save(form));
        ((EditText) form.findViewById(R.id.petname)).setText("  ");
        assertEquals(form.getString(R.string.nickname_cannot_be_empty), PetSupport.save(form));
        ((EditText) form.findViewById(R.id.petname)).setText("Mimi");
        assertEquals(form.getString(R.string.edit_pet_info_birthday_cannot_be_empty), PetSupport.save(form));
        // Tomorrow can be chosen only while it is still in this year, so the future-birthday check
        // is skipped on the last day of the year.
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        if (tomorrow.getYear() == LocalDate.now().getYear()) { // the wheels stop at this year
            chooseBirthday(form, tomorrow.getYear(), tomorrow.getMonthValue(), tomorrow.getDayOfMonth());
            assertEquals(form.getString(R.string.age_cannot_over_today), PetSupport.save(form));
        }
        chooseBirthday(form, 2021, 2, 28);
        assertEquals(form.getString(R.string.edit_pet_info_choose_pet_sex), PetSupport.save(form));
        PetSupport.choose(form, R.id.pet_gender_relativelayout, R.id.gender_wheel_view, 0);
        assertEquals(form.getString(R.string.edit_pet_info_choose_pet_kind), PetSupport.save(form));
        // The first breed of the first type is enough to pass the kind check.
        PetSupport.choose(form, R.id.pet_type_relativelayout, R.id.typewheelview2, 0);
        assertEquals(form.getString(R.string.edit_pet_info_set_pet_weight), PetSupport.save(form));
        ((EditText) form.findViewById(R.id.petweight)).setText("4.5");
        assertEquals(form.getString(R.string.edit_pet_info_set_pet_photo), PetSupport.save(form));
    }

    /** Types the text into the field as the keyboard does, a character at a time at the cursor. */
    private static String type(EditText field, String text) {
        field.setText("");
        for (char c : text.toCharArray()) {
            field.getText().insert(field.getSelectionStart(), String.valueOf(c));
        }
        return field.getText().toString();
    }

    @Test
    public void theWeightFieldDropsEachTypedCharacterThatMakesTheWeightInvalid() throws Exception {
        EditPetInfoActivity form = newPetForm();
        EditText weight = form.findViewById(R.id.petweight);

        // A trailing point is kept while typing. Only one decimal is allowed ("12.34" gives
        // "12.3"), and at most four digits come before the point ("10000" gives "1000"). A digit
        // after a leading 0 is refused ("012" gives "0"), and so is a leading point (".5" gives
        // "5"). "9999.9" is the largest value typed whole.
        assertEquals("7.", type(weight, "7."));
        assertEquals("12.3", type(weight, "12.34"));
        assertEquals("1000", type(weight, "10000"));
        assertEquals("0", type(weight, "012"));
        assertEquals("5", type(weight, ".5"));
        assertEquals("9999.9", type(weight, "9999.9"));
    }

    @Test
    public void theBirthdayWheelsGiveEachMonthItsDays() throws Exception {
        EditPetInfoActivity form = newPetForm();
        form.findViewById(R.id.pet_birth_relativelayout).performClick();
        View picker = PetSupport.popup(form);
        WheelView1 years = picker.findViewById(R.id.wheelView1);
        WheelView1 months = picker.findViewById(R.id.wheelView2);
        WheelView1 days = picker.findViewById(R.id.wheelView3);
        int thisYear = LocalDate.now().getYear();

        // 2020 is a leap year, so January has 31 days, April (index 3) has 30 and February has 29.
        // 2000 is also a leap year, being divisible by 400, and 2021 is not.
        years.setCurrentItem(50 - (thisYear - 2020));
        months.setCurrentItem(0);
        assertEquals(31, days.getAdapter().getItemsCount());
        months.setCurrentItem(3);
        assertEquals(30, days.getAdapter().getItemsCount());
        months.setCurrentItem(1);
        assertEquals(29, days.getAdapter().getItemsCount());
        years.setCurrentItem(50 - (thisYear - 2000));
        assertEquals(29, days.getAdapter().getItemsCount());
        years.setCurrentItem(50 - (thisYear - 2021));
        assertEquals(28, days.getAdapter().getItemsCount());

        // A day past the new month's end becomes its last day.
        months.setCurrentItem(0);
        // Index 30 is the 31st of January. Turning to February 2021 clamps it to the 28th.
        days.setCurrentItem(30);
        months.setCurrentItem(1);
        picker.findViewById(R.id.choose_ok).performClick();
        assertEquals("2021-2-28", text(form, R.id.txt_pet_birth));
    }
}
