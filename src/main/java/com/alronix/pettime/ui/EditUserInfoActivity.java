/*
 * Lets a signed-in user edit their profile: avatar, nickname, phone, nation, birthday, gender and
 * address. On resume it fetches the profile and the nation list on a worker thread, then fills the
 * form on the UI thread; the back button stays hidden until the profile carries a valid nation. A
 * new avatar goes through an album or camera pick, then a crop screen, then an immediate upload
 * whose returned path replaces avatorUrl. Nation, birthday and gender are picked from wheel popups
 * that write into text views, and gender also into a tag. Save checks those views, sends
 * everything in one update call and closes the screen on success.
 */
package com.alronix.pettime.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.alronix.pettime.R;
import com.alronix.pettime.model.ImageResult;
import com.alronix.pettime.model.NationResult;
import com.alronix.pettime.model.UserResult;
import com.alronix.pettime.ui.image.CropImageActivity_for_EditUser_EditPet;
import com.alronix.pettime.utils.APIClient;
import com.alronix.pettime.utils.DateUtils;
import com.alronix.pettime.utils.FileUtils;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.Utils;
import com.alronix.pettime.utils.log.LogUtils;
import com.alronix.pettime.wheelview1.ArrayWheelAdapter1;
import com.alronix.pettime.wheelview1.NumericWheelAdapter1;
import com.alronix.pettime.wheelview1.OnWheelChangedListener1;
import com.alronix.pettime.wheelview1.WheelView1;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditUserInfoActivity extends FragmentActivity implements View.OnClickListener {
    private ImageView btnMyAvator, btn_back;
    private TextView btnSave, txtNation, txtBirth, txtGender;
    private RelativeLayout nationRelativelayout, birthRelativelayout, genderRelativelayout;

    private EditText username_edt, phone_edt, location_edt;

    /**
     * These are reassigned each time a popup is inflated, so they only point at the wheels of the
     * picker opened most recently.
     */
    private WheelView1 mWheelViewY, mWheelViewM, mWheelViewD, nationWheelView, mGenderWheelView;
    /**
     * Holds whichever popup was inflated last; the avatar, birthday, gender and nation popups all
     * reuse this one field.
     */
    private View mPopupView;

    /**
     * Server-side avatar path sent with every update. It is set from the loaded profile and
     * replaced after each successful upload, and Save refuses to go on while it is null or empty.
     */
    private String avatorUrl;
    /**
     * Nation entries in the form ISO2-name with the code upper-cased, built in doGetUserInfoTask
     * and listed by the nation popup.
     */
    String[] nationDataArray;
    /**
     * True while the user is away picking or taking a photo. onResume skips the profile reload
     * then, so coming back from the picker does not overwrite unsaved edits with server data.
     */
    private boolean takePhotoInEditMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only Resources.NotFoundException is caught here. requestWindowFeature has to run before
        // setContentView adds content, and initView has to run before setClick, because setClick
        // attaches listeners to the views that initView looks up.
        try {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.edit_user_info_activity);
            initView();
            setClick();

        } catch (Resources.NotFoundException e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            LogUtils.d("--- takePhotoInEditMode=" + takePhotoInEditMode);
            // Reloads on every resume unless the user is returning from the photo flow. Without a
            // network connection nothing is fetched and the form keeps what it showed.
            if (UI_Utils.checkNetworkConnectStatus(this) && !takePhotoInEditMode) {
                this.doGetUserInfoTask();
            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.d("---");
    }

    @Override
    protected void onDestroy() {
        LogUtils.d("--- onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the back key only leaves through finish, and
        // only while btn_back is visible.
        if (btn_back != null) {
            if (btn_back.getVisibility() == View.VISIBLE) {
                this.finish();
            } else {
                LogUtils.w("### onBackPressed(): no effect !");
            }
        }
    }

    public void initView() {
        try {
            btnMyAvator = (ImageView) findViewById(R.id.my_avator);
            btn_back = (ImageView) findViewById(R.id.btn_back);
            // Back stays hidden until loaded user data carries a valid ISO2 nation. onBackPressed
            // only finishes while this button is visible, so the user cannot leave without that
            // state, unless the profile fails to load (its message then closes the screen).
            btn_back.setVisibility(View.INVISIBLE);
            nationRelativelayout = (RelativeLayout) findViewById(R.id.nation_relativelayout);
            birthRelativelayout = (RelativeLayout) findViewById(R.id.birth_relativelayout);
            genderRelativelayout = (RelativeLayout) findViewById(R.id.gender_relativelayout);
            btnSave = (TextView) findViewById(R.id.btn_save);

            username_edt = (EditText) findViewById(R.id.username_edt);
            phone_edt = (EditText) findViewById(R.id.phone_edt);
            location_edt = (EditText) findViewById(R.id.location_edt);
            txtNation = (TextView) findViewById(R.id.txt_nation);
            txtBirth = (TextView) findViewById(R.id.txt_birth);
            txtGender = (TextView) findViewById(R.id.txt_gender);
            TextView textAccountName = (TextView) findViewById(R.id.txt_account_name);
            // The account name shown comes from the e-mail saved in preferences, not from the
            // fetched profile.
            String userEmail = UI_Utils.getUserInfoInPreferencesByName("user_email", this);
            textAccountName.setText(userEmail);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    public void setClick() {
        try {
            btnSave.setOnClickListener(this);
            btnMyAvator.setOnClickListener(this);
            btn_back.setOnClickListener(this);
            nationRelativelayout.setOnClickListener(this);
            birthRelativelayout.setOnClickListener(this);
            genderRelativelayout.setOnClickListener(this);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Only Resources.NotFoundException is caught around this dispatch; the popup methods
            // catch their own exceptions inside.
            switch (v.getId()) {
                case R.id.btn_back:
                    this.finish();
                    break;
                case R.id.nation_relativelayout:
                    showNationPopwindow();
                    break;
                case R.id.birth_relativelayout:
                    showBirthPopwindow();
                    break;
                case R.id.gender_relativelayout:
                    showGenderPopwindow();
                    break;

                case R.id.btn_save:
                    // Checks run in a fixed order, and the first failure shows its message and
                    // breaks out. Nothing is sent until avatar, nickname, phone, nation, birthday
                    // and gender all pass.
                    if (avatorUrl == null || "".equals(avatorUrl)) {
                        UI_Utils.showMessageDialog(this, getResources().getString(R.string.edit_user_info_set_user_photo), false);
                        break;
                    }

                    if ("".equals(username_edt.getText().toString().trim())) {
                        UI_Utils.showMessageDialog(this, getResources().getString(R.string.nickname_cannot_be_empty), false);
                        break;
                    }
                    if ("".equals(phone_edt.getText().toString().trim())) {
                        UI_Utils.showMessageDialog(this, getResources().getString(R.string.edit_user_info_input_mobile_phone_number), false);
                        break;
                    }
                    // The nation text is expected as ISO2-name, and only the part before the first
                    // dash is tested. For the text US-United States the check sees US.
                    if (!UI_Utils.isNationISO2(txtNation.getText().toString().split("-")[0])) {
                        UI_Utils.showMessageDialog(this, getResources().getString(R.string.edit_user_info_choose_nation), false);
                        break;
                    }
                    // Empty birthday text and text starting with 0000 both count as no birthday
                    // chosen.
                    if (txtBirth.getText() == null || "".equals(txtBirth.getText().toString().trim()) || txtBirth.getText().toString().startsWith("0000")) {
                        UI_Utils.showMessageDialog(this, getResources().getString(R.string.edit_user_info_choose_birthday), false);
                        break;
                    }
                    //保证出生日期比今天早
                    if (!Utils.isBirthdayBeforeCurrentday(txtBirth.getText().toString())) {
                        UI_Utils.showMessageDialog(this, getResources().getString(R.string.age_cannot_over_today), false);
                        break;
                    }
                    if ("".equals(txtGender.getText().toString().trim())) {
                        UI_Utils.showMessageDialog(this, getResources().getString(R.string.edit_user_info_choose_sex), false);
                        break;
                    }

                    // Clearing the flag before sending means a later resume reloads the profile
                    // from the server again.
                    if (UI_Utils.checkNetworkConnectStatus(this)) {
                        takePhotoInEditMode = false;
                        doUpdateUserData();
                    }
                    break;

                case R.id.my_avator:
                    // The avatar chooser is rebuilt on each tap. Album and camera both set
                    // takePhotoInEditMode before leaving, so the onResume that follows does not
                    // reload the form; cancel clears the flag.
                    mPopupView = LayoutInflater.from(this).inflate(R.layout.choose_take_photo, null);
                    Button choose_album = (Button) mPopupView.findViewById(R.id.choose_album);
                    Button choose_cam = (Button) mPopupView.findViewById(R.id.choose_cam);
                    Button cancel = (Button) mPopupView.findViewById(R.id.choose_cancel);

                    choose_album.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            UI_Utils.removeDialog(EditUserInfoActivity.this);
                            try {
                                takePhotoInEditMode = true;
                                // If no activity can handle the album pick, the
                                // ActivityNotFoundException becomes a photo-not-found message, and
                                // the flag stays set.
                                UI_Utils.doAlbumPhotoAction(EditUserInfoActivity.this);
                            } catch (ActivityNotFoundException ae) {
                                UI_Utils.showMessageDialog(EditUserInfoActivity.this, getResources().getString(R.string.photo_not_found), false);
                            }
                        }
                    });
                    choose_cam.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            takePhotoInEditMode = true;
                            UI_Utils.removeDialog(EditUserInfoActivity.this);
                            UI_Utils.doPickPhotoAction(EditUserInfoActivity.this);
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            takePhotoInEditMode = false;
                            UI_Utils.removeDialog(EditUserInfoActivity.this);
                        }
                    });

                    UI_Utils.showDialog(mPopupView, Gravity.BOTTOM);
                    break;

                default:
                    break;
            }
        } catch (Resources.NotFoundException e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //REQUEST_PERMISSION_CAMERA_FOR_TAKE_PHOTO
        if (requestCode == UI_Utils.PERMISSION_REQUEST_CAMERA && permissions.length == 2) {
            if (Manifest.permission.CAMERA.equals(permissions[0])) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[1])) {
                        if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                            UI_Utils.doPickPhotoAction(this);
                            return;
                        }
                    }
                }
            }
            LogUtils.d("------ onRequestPermissionsResult(): No CAMERA Permission");
        } else if (requestCode == UI_Utils.PERMISSION_REQUEST_RWSTORAGE && permissions.length == 1) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UI_Utils.doAlbumPhotoAction(this);
                    return;
                }
            }
            LogUtils.d("------ onRequestPermissionsResult(): No Read/Write Storage Permission");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only RESULT_OK results are handled. A cancelled picker or crop is ignored and leaves
        // takePhotoInEditMode as it was. Album and camera results both lead into the crop screen,
        // and the crop result triggers the upload.
        switch (resultCode) {
            case RESULT_OK:
                try {
                    switch (requestCode) {
                        case UI_Utils.PHOTO_PICKED_WITH_DATA: // photo picked from album
                            try {
                                LogUtils.d("========================= PHOTO_PICKED_WITH_DATA");
                                // The album URI is turned into a file path through the media
                                // store. An empty path shows photo-not-found instead of opening
                                // the crop screen, which gets both PATH and URI.
                                Uri originalUri = intent.getData();
                                String filePath = getPath(originalUri);
                                if (!Utils.isEmptyString(filePath)) {
                                    Intent intent2 = new Intent(this, CropImageActivity_for_EditUser_EditPet.class);
                                    intent2.putExtra("PATH", filePath);
                                    intent2.putExtra("URI", originalUri);
                                    startActivityForResult(intent2, UI_Utils.CAMERA_CROP_DATA);
                                } else {
                                    UI_Utils.showMessageDialog(EditUserInfoActivity.this, getResources().getString(R.string.photo_not_found), false);
                                }
                            } catch (Resources.NotFoundException ae) {
                                LogUtils.e("### Exception: " + ae.getMessage(), ae);
                            }
                            break;

                        case UI_Utils.CAMERA_WITH_DATA: // photo taken with camera
                            try {
                                LogUtils.d("========================= CAMERA_WITH_DATA");
                                // This result is read without its intent; the file and URI come
                                // from UI_Utils, which holds the target of the last camera launch.
                                // A null file skips the crop step without any message.
                                File photo = UI_Utils.getCurrentPhotoFile();
                                Uri uri = UI_Utils.getCurrentPhotoUri();
                                if (photo != null) {
                                    String filePath = photo.getPath();
                                    Intent intent2 = new Intent(this, CropImageActivity_for_EditUser_EditPet.class);
                                    // 临时拍照的图片名字
                                    intent2.putExtra("PATH", filePath);
                                    intent2.putExtra("URI", uri);
                                    startActivityForResult(intent2, UI_Utils.CAMERA_CROP_DATA);
                                }
                            } catch (Resources.NotFoundException ae) {
                                LogUtils.e("### Exception: " + ae.getMessage(), ae);
                            }
                            break;

                        case UI_Utils.CAMERA_CROP_DATA: // cropped photo
                            try {
                                LogUtils.d("========================= CAMERA_CROP_DATA");
                                // The crop screen hands back the cropped file under PATH. A bitmap
                                // decoded from it is shown at once when decoding succeeds, and the
                                // waiting dialog stays up until the upload callback hides it on
                                // success.
                                final String filePath = intent.getStringExtra("PATH");
                                Bitmap myBit = FileUtils.getBitmapFromSD(new File(filePath), 1, 116, 116);
                                if (myBit != null) {
                                    btnMyAvator.setImageBitmap(myBit);
                                }
                                UI_Utils.showWaitingDialog(EditUserInfoActivity.this, true, 0);
                                this.doUploadImageTask(filePath);
                            } catch (Resources.NotFoundException ae) {
                                LogUtils.e("### Exception: " + ae.getMessage(), ae);
                            }
                        default:
                            break;
                    }
                } catch (Resources.NotFoundException e) {
                    LogUtils.e("### Exception: " + e.getMessage(), e);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resolves a content URI to the DATA column of the first row the media store returns. A URI
     * with no authority returns null without a query. A missing DATA column makes
     * getColumnIndexOrThrow throw IllegalArgumentException, which is logged and also yields null.
     * managedQuery leaves the cursor to the activity to manage, so it is not closed here.
     */
    public String getPath(Uri uri) {
        String path = null;
        try {
            if (Utils.isEmptyString(uri.getAuthority())) {
                return null;
            }
            String[] projection = new String[]{MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(uri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        } catch (IllegalArgumentException e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
        return path;
    }

    /**
     * Builds the birthday popup. Its three wheels are seeded from txtBirth, and OK writes
     * year-month-day back from the wheels' item strings, the same dash form that initWheelDate
     * splits.
     */
    private void showBirthPopwindow() {
        try {
            mPopupView = LayoutInflater.from(this).inflate(R.layout.choose_my_date_picker, null);

            TextView btn_myinfo_birth_ok = (TextView) mPopupView.findViewById(R.id.choose_ok);
            TextView btn_myinfo_birth_cancel = (TextView) mPopupView.findViewById(R.id.choose_cancel);

            mWheelViewY = (WheelView1) mPopupView.findViewById(R.id.wheelView1);//year
            mWheelViewM = (WheelView1) mPopupView.findViewById(R.id.wheelView2);//month
            mWheelViewD = (WheelView1) mPopupView.findViewById(R.id.wheelView3);//day

            //初始化，根据生日设置默认的year, month and day
            initWheelDate();

            btn_myinfo_birth_ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int indexYear = mWheelViewY.getCurrentItem();
                    String year = mWheelViewY.getAdapter().getItem(indexYear);

                    int indexMonth = mWheelViewM.getCurrentItem();
                    String month = mWheelViewM.getAdapter().getItem(indexMonth);

                    int indexDay = mWheelViewD.getCurrentItem();
                    String day = mWheelViewD.getAdapter().getItem(indexDay);

                    LogUtils.d("-- indexDay=" + indexDay + ", day=" + day);

                    // This joined text is what doUpdateUserData later sends as the birthday, after
                    // trimming, and what Save validates.
                    txtBirth.setText(year + "-" + month + "-" + day);
                    UI_Utils.removeDialog(EditUserInfoActivity.this);
                }
            });
            btn_myinfo_birth_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UI_Utils.removeDialog(EditUserInfoActivity.this);
                }
            });

            UI_Utils.showDialog(mPopupView, Gravity.BOTTOM);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * The gender wheel lists the localized man and woman strings, so index 0 is man and 1 is
     * woman. txtGender's tag carries that index as text, and doUpdateUserData maps the tag to the
     * server value; the label is only for display.
     */
    private void showGenderPopwindow() {
        try {
            mPopupView = LayoutInflater.from(this).inflate(R.layout.choose_gender, null);

            TextView btnOk = (TextView) mPopupView.findViewById(R.id.choose_ok);
            TextView btnCancel = (TextView) mPopupView.findViewById(R.id.choose_cancel);

            mGenderWheelView = (WheelView1) mPopupView.findViewById(R.id.gender_wheel_view);
            ArrayWheelAdapter1<String> adapter = new ArrayWheelAdapter1<String>(new String[]{
                    getResources().getString(R.string.man), getResources().getString(R.string.woman)});
            mGenderWheelView.setAdapter(adapter);

            // The tag may hold the String 0 or the Integer 1 set by doGetUserInfoTask, and
            // toString gives 0 or 1 either way. If the tag was never set, getTag returns null,
            // this line throws and the outer catch logs it, so no popup appears. Only index 1 is
            // applied; for index 0 the wheel stays where the new adapter starts.
            int currentIndex = Integer.valueOf(txtGender.getTag().toString());
            if (currentIndex == 1) {
                mGenderWheelView.setCurrentItem(currentIndex);
            }

            btnOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int index = mGenderWheelView.getCurrentItem();
                    txtGender.setText(mGenderWheelView.getTextItem(index));
                    // set wheelview currentIndex to tag of txtGender TextView
                    txtGender.setTag(index + "");

                    UI_Utils.removeDialog(EditUserInfoActivity.this);
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UI_Utils.removeDialog(EditUserInfoActivity.this);
                }
            });

            UI_Utils.showDialog(mPopupView, Gravity.BOTTOM);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Lists nationDataArray from the last profile load. The current choice is found by exact
     * string match between txtNation and an entry, so it is preselected only when the displayed
     * text has the same ISO2-name form.
     */
    private void showNationPopwindow() {
        try {
            mPopupView = LayoutInflater.from(this).inflate(R.layout.choose_nation, null);

            TextView btnOk = (TextView) mPopupView.findViewById(R.id.choose_ok);
            TextView btnCancel = (TextView) mPopupView.findViewById(R.id.choose_cancel);

            nationWheelView = (WheelView1) mPopupView.findViewById(R.id.nation_wheel_view);
            ArrayWheelAdapter1<String> adapter = new ArrayWheelAdapter1<String>(nationDataArray);
            nationWheelView.setAdapter(adapter);
            String currentText = txtNation.getText().toString().trim();
            if (currentText.length() > 0) {
                for (int i = 0; i < nationDataArray.length; i++) {
                    if (currentText.equals(nationDataArray[i])) {
                        nationWheelView.setCurrentItem(i);
                        break;
                    }
                }
            }

            btnOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // With no entries, OK does nothing and the popup stays open until cancel.
                    if (nationDataArray == null || nationDataArray.length <= 0) return;

                    int value = nationWheelView.getCurrentItem();
                    txtNation.setText(nationDataArray[value]);
                    UI_Utils.removeDialog(EditUserInfoActivity.this);
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UI_Utils.removeDialog(EditUserInfoActivity.this);
                }
            });

            UI_Utils.showDialog(mPopupView, Gravity.BOTTOM);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    private void initWheelDate() {
        try {
            // Falls back to today's date when the text is empty; malformed text goes to the parse
            // branch instead.
            String date = (String) txtBirth.getText();
            int year = 0, month = 0, day = 0;

            if (date != null && date.length() > 0) {
                try {
                    // Expects year-month-day. A missing part or one that fails to parse throws, so
                    // it and every later part stay 0. For month 7 and day 15 the wheels later get
                    // indexes 6 and 14.
                    String[] dateArray = date.split("-");
                    year = Integer.parseInt(dateArray[0]);
                    month = Integer.parseInt(dateArray[1]);
                    day = Integer.parseInt(dateArray[2]);
                } catch (Exception ex) {
                    LogUtils.e(ex.getMessage(), ex);
                }
            } else {
                // Calendar.MONTH is zero-based, hence the +1 to match the month wheel's 1 to 12
                // range.
                Calendar calendar = Calendar.getInstance();
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH) + 1;
                day = calendar.get(Calendar.DAY_OF_MONTH);
            }

            // The 80 makes the year wheel span from 80 years before the current year up to the
            // current year.
            initWheelDatePicker(mWheelViewY, mWheelViewM, mWheelViewD, year, month, day, 80);

        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the day count for a month given as an unpadded string from 1 to 12. Any other month
     * string, padded or empty, takes the February branch: 29 in leap years, 28 otherwise. For
     * example, month 4 gives 30 whatever the year, even with a null year, while month 2 with a
     * leap year gives 29. -1 comes back only when the year fails to parse in that branch.
     */
    private int getMaxDayNumberOfMonth(String strYear, String strMonth) {
        int iMaxDayNumberOfMonth = -1;
        try {
            if (Arrays.asList(new String[]{"1", "3", "5", "7", "8", "10", "12"}).contains(strMonth)) {
                iMaxDayNumberOfMonth = 31;
            } else if (Arrays.asList(new String[]{"4", "6", "9", "11"}).contains(strMonth)) {
                iMaxDayNumberOfMonth = 30;
            } else {
                /**
                 * 闰年2月29天；平年28天
                 */
                if (strYear != null && DateUtils.isLeapYear(Integer.parseInt(strYear))) { //闰年
                    iMaxDayNumberOfMonth = 29;
                    LogUtils.d("---Leap Year");
                } else { //平年
                    iMaxDayNumberOfMonth = 28;
                    LogUtils.d("---None Leap Year");
                }
            }
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage(), ex);
        }

        LogUtils.d("--- iMaxDayNumberOfMonth=" + iMaxDayNumberOfMonth);
        return iMaxDayNumberOfMonth;
    }

    /**
     * @param mWheelViewY          :year wheel
     * @param mWheelViewM          :month wheel
     * @param mWheelViewD          :day wheel
     * @param yearDefault          :year selected by default
     * @param monthDefault:month selected by default
     * @param dayDefault           :day selected by default
     * @param startYearFromCurrent :number of years before the current year that the year wheel starts from
     */
    private void initWheelDatePicker(final WheelView1 mWheelViewY, final WheelView1 mWheelViewM, final WheelView1 mWheelViewD,
                                     int yearDefault, int monthDefault, int dayDefault, int startYearFromCurrent) {
        // The year index is yearDefault's offset from the wheel's first year: start minus (curYear
        // minus yearDefault). With start 80 and a birth year 30 years back, the index is 50. Month
        // and day indexes are just the value minus one.
        try {
            Calendar c = Calendar.getInstance();

            int curYear = c.get(Calendar.YEAR);
            NumericWheelAdapter1 yearAdatper = new NumericWheelAdapter1(curYear - startYearFromCurrent, curYear);
            mWheelViewY.setAdapter(yearAdatper);
            mWheelViewY.setCyclic(true);
            mWheelViewY.setLabel(getResources().getString(R.string.year));
            int indexYear_first = startYearFromCurrent - (curYear - yearDefault);

            mWheelViewY.setCurrentItem(indexYear_first);
            mWheelViewY.setTag("Y");

            NumericWheelAdapter1 monthAdatper = new NumericWheelAdapter1(1, 12);
            mWheelViewM.setAdapter(monthAdatper);
            mWheelViewM.setCyclic(true);
            mWheelViewM.setLabel(getResources().getString(R.string.month));
            int monthIndex_first = monthDefault - 1;
            mWheelViewM.setCurrentItem(monthIndex_first);
            mWheelViewM.setTag("M");

            // The day wheel's first range comes from the default year and month, for example 1 to
            // 29 for February in a leap year, so the preselected day fits before any listener
            // runs.
            NumericWheelAdapter1 dayAdatper = new NumericWheelAdapter1(1, getMaxDayNumberOfMonth("" + yearDefault, "" + monthDefault));//day
            mWheelViewD.setAdapter(dayAdatper);
            mWheelViewD.setCyclic(true);
            mWheelViewD.setLabel(getResources().getString(R.string.day));
            int dayIndex_first = dayDefault - 1;
            mWheelViewD.setCurrentItem(dayIndex_first);

            // One listener serves both the year and month wheels, and their tags Y and M tell them
            // apart. The wheel that changed is read through newValue and the other through its
            // current item, and then the day adapter is rebuilt for that year and month. The day
            // wheel gets no listener because changing the day never changes the range.
            OnWheelChangedListener1 wheelListener_Year_Month = new OnWheelChangedListener1() {
                @Override
                public void onChanged(WheelView1 wheel, int oldValue, int newValue) {
                    Object objWheelViewTag = wheel.getTag();
                    try {
                        String strYear = "";
                        String strMonth = "";
                        if ("M".equals(objWheelViewTag)) {
                            strMonth = mWheelViewM.getAdapter().getItem(newValue);//get new selected month
                            strYear = mWheelViewY.getAdapter().getItem(mWheelViewY.getCurrentItem());//get year
                        } else if ("Y".equals(objWheelViewTag)) {
                            strMonth = mWheelViewM.getAdapter().getItem(mWheelViewM.getCurrentItem());//get current selected month
                            strYear = mWheelViewY.getAdapter().getItem(newValue);//get new selected year
                        }

                        LogUtils.d("--- wheelListener_Year_Month: onChanged(): newValue(index)=" + newValue + ", strYear=" + strYear + ", strMonth=" + strMonth);

                        int maxValueMonth = getMaxDayNumberOfMonth(strYear, strMonth);//get Max day number by year and month
                        NumericWheelAdapter1 numericWheelAdapter = new NumericWheelAdapter1(1, maxValueMonth);//day
                        mWheelViewD.setAdapter(numericWheelAdapter);//set the right day;

                        // Clamps a day that lies past the new month's end. Example: day 31 (index
                        // 30) is chosen and the month moves to 4, so the maximum is 30; 30 + 1 >
                        // 30, so the index becomes 29, which is day 30.
                        if (mWheelViewD.getCurrentItem() + 1 > maxValueMonth) {//current day is larger than max day
                            mWheelViewD.setCurrentItem(maxValueMonth - 1);
                        }
                    } catch (Exception ex) {
                        LogUtils.e("### Exception: " + ex.getMessage(), ex);
                    }
                }
            };

            // These wheels are freshly inflated each time the popup opens, so listeners do not
            // pile up across openings.
            mWheelViewY.addChangingListener(wheelListener_Year_Month);
            mWheelViewM.addChangingListener(wheelListener_Year_Month);

        } catch (Resources.NotFoundException e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Shows the waiting dialog, then runs the profile call and then the nation call with the
     * stored token, one after the other on a worker thread, because execute blocks. Both results
     * go to the UI thread together, so the views are only touched there.
     */
    private void doGetUserInfoTask() {
        try {
            UI_Utils.showWaitingDialog(EditUserInfoActivity.this, true, 0);

            final APIClient.APIService serviceAPI = APIClient.getServiceInstance(this);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Call<UserResult> call = serviceAPI.getUserData(UI_Utils.getUserInfoInPreferencesByName("token", EditUserInfoActivity.this));
                        Response<UserResult> response = call.execute();
                        final UserResult userResult = response.body();

                        Call<NationResult> nationCall = serviceAPI.getAllNationData(UI_Utils.getUserInfoInPreferencesByName("token", EditUserInfoActivity.this));
                        Response<NationResult> nationResponse = nationCall.execute();
                        final NationResult nationResult = nationResponse.body();

                        (EditUserInfoActivity.this).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A successful, non-empty nation list becomes ISO2-name entries
                                // with the code upper-cased. Arrays.copyOf trims the array to the
                                // entries actually filled, and UI_Utils.setNationData shares it.
                                // Otherwise the single entry Empty-Empty is used, and the error
                                // shows the server message, or the HTTP code when the body is
                                // null.
                                if (nationResult != null && nationResult.result.success && nationResult.data != null && nationResult.data.size() > 0) {
                                    nationDataArray = new String[nationResult.data.size()];
                                    int index = 0;
                                    String nationISO2;
                                    for (NationResult.NationData nation : nationResult.data) {
                                        nationISO2 = nation.iso2;
                                        // The loop stops at the first code that fails
                                        // isNationISO2, and the list keeps the entries before it.
                                        if (UI_Utils.isNationISO2(nationISO2)) {
                                            nationDataArray[index] = nationISO2.toUpperCase() + "-" + nation.name;
                                        } else {
                                            UI_Utils.showErrorMessage(EditUserInfoActivity.this, "Nation Data Error From Server !");
                                            break;
                                        }
                                        index++;
                                    }
                                    nationDataArray = Arrays.copyOf(nationDataArray, index);
                                    UI_Utils.setNationData(nationDataArray);
                                } else {
                                    nationDataArray = new String[]{"Empty-Empty"};
                                    UI_Utils.showErrorMessage(EditUserInfoActivity.this,
                                            nationResult != null ? nationResult.result.message : "" + nationResponse.code());
                                }

                                if (userResult == null) {
                                    // Without the profile, OK closes the screen while back is still hidden.
                                    UI_Utils.showMessageDialog(EditUserInfoActivity.this, getResources().getString(R.string.http_request_failed_retry)
                                            + "\n" + response.message() + "(" + response.code() + ")", btn_back.getVisibility() != View.VISIBLE);
                                } else if (userResult.result.success) {
                                    if (userResult.data != null && userResult.data.size() > 0) {
                                        UserResult.UserData userData = userResult.data.get(0);

                                        // avatorUrl takes the profile's path whatever it holds, so
                                        // an empty path makes Save ask for a photo until one is
                                        // uploaded.
                                        avatorUrl = userData.avatarPath;//here assigned avatarPath to avatorUrl
                                        LogUtils.d("### ------ avatorUrl = userData.avatarPath=" + avatorUrl);

                                        if (userData.avatarPath != null && userData.avatarPath.length() > 0) {
                                            try {//获取头像图片
                                                Picasso.with(EditUserInfoActivity.this).load(userData.avatarPath).
                                                        placeholder(getResources().getDrawable(R.drawable.default_my_avatar)).
                                                        into(btnMyAvator);
                                            } catch (Exception e) {
                                                LogUtils.e("### Exception: " + e.getMessage(), e);
                                            }
                                        }

                                        username_edt.setText(userData.name);
                                        phone_edt.setText(userData.tel);
                                        txtBirth.setText(Utils.getSimpleDateStringFromUTCString(userData.birthday));
                                        txtGender.setText(UI_Utils.getLocalizedGenderByString(userData.sex, UI_Utils.GENDER_WITH_HUMAN, EditUserInfoActivity.this));
                                        // The tag mirrors the gender wheel index: male gives 0 and
                                        // any other value gives 1. One branch stores a String and
                                        // the other an Integer, and every reader goes through
                                        // toString.
                                        txtGender.setTag("male".equals(userData.sex) ? "0" : 1);
                                        location_edt.setText(userData.address);

                                        // The phone is cached in preferences only when it is not
                                        // empty.
                                        if (!userData.tel.isEmpty()) {
                                            UI_Utils.saveUserInfoInPreferencesWithTagAndValue("userphone", userData.tel, EditUserInfoActivity.this);
                                        }

                                        LogUtils.d("### userData.nation=" + userData.nation);
                                        // A valid ISO2 nation reveals back and caches the nation
                                        // under a key equal to the user's e-mail. Otherwise back
                                        // stays hidden, so the user has to choose a nation and
                                        // save. The nation row is enabled in both cases.
                                        if (UI_Utils.isNationISO2(userData.nation)) {
                                            nationRelativelayout.setEnabled(true);
                                            btn_back.setVisibility(View.VISIBLE);
                                            txtNation.setTextColor(Color.BLACK);
                                            UI_Utils.saveUserInfoInPreferencesWithTagAndValue(userData.email, userResult.data.get(0).nation, EditUserInfoActivity.this);
                                        } else {
                                            nationRelativelayout.setEnabled(true);
                                            btn_back.setVisibility(View.INVISIBLE);
                                            txtNation.setTextColor(Color.BLACK);
                                        }
                                        // Save and the nation popup read this text back and split
                                        // it at the first dash.
                                        txtNation.setText(UI_Utils.getNationFullNameFromISO2(userData.nation));


                                        UI_Utils.showWaitingDialog(EditUserInfoActivity.this, false, 0);
                                    } else {
                                        LogUtils.e("### --- userResult.data=null or size=0");

                                        UI_Utils.showWaitingDialog(EditUserInfoActivity.this, false, 0);
                                    }
                                } else {
                                    UI_Utils.showErrorMessage(EditUserInfoActivity.this, userResult.result.message);
                                }
                            }
                        });

                    } catch (Exception ex) {
                        // Any exception from either synchronous call lands here. The message
                        // closes the screen only while back is hidden, the same as in the
                        // null-profile case.
                        LogUtils.e("### Exception: " + ex.getMessage(), ex);
                        UI_Utils.showMessageDialog(EditUserInfoActivity.this, getResources().getString(R.string.http_request_failed_retry),
                                btn_back.getVisibility() != View.VISIBLE);
                    }
                }
            }).start();

        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Sends every form field plus avatorUrl and the token in one asynchronous update. The nation
     * code goes out lower-cased but is cached upper-cased. Phone and nation are cached only after
     * the server reports success, and then the screen closes.
     */
    private void doUpdateUserData() {
        LogUtils.d("### ---");
        try {
            UI_Utils.showWaitingDialog(EditUserInfoActivity.this, true, 0);

            final APIClient.APIService serviceAPI = APIClient.getServiceInstance(this);

            String nationFullName = txtNation.getText().toString();
            // For the text XX-name the code is XX; text without a dash is used whole.
            final String nationISO2 = nationFullName.split("-")[0];

            // Gender is sent as the mapping of txtGender's tag through
            // UI_Utils.getMale_Female_NameByUI_Index, not as the displayed label.
            Call<UserResult> call = serviceAPI.updateUserData(username_edt.getText().toString().trim(), phone_edt.getText().toString().trim(), nationISO2.toLowerCase(),
                    txtBirth.getText().toString().trim(), UI_Utils.getMale_Female_NameByUI_Index(String.valueOf(txtGender.getTag())),
                    location_edt.getText().toString().trim(), avatorUrl, UI_Utils.getUserInfoInPreferencesByName("token", this));
            call.enqueue(new Callback<UserResult>() {
                @Override
                public void onResponse(Call<UserResult> call, Response<UserResult> response) {
                    // Retrofit on Android delivers enqueue callbacks on the main thread, so views,
                    // preferences and finish can be used here directly.
                    if (response.isSuccessful()) {
                        UserResult result = response.body();
                        if (result.result.success) {
                            UI_Utils.saveUserInfoInPreferencesWithTagAndValue("user_nation_id", nationISO2.toUpperCase(), EditUserInfoActivity.this);
                            UI_Utils.saveUserInfoInPreferencesWithTagAndValue("userphone", phone_edt.getText().toString().trim(), EditUserInfoActivity.this);

                            EditUserInfoActivity.this.finish();
                        } else {
                            UI_Utils.showErrorMessage(EditUserInfoActivity.this, result.result.message);
                        }
                    } else {
                        String errorMessage = response.message() + "(" + response.code() + ")";
                        final String message = getResources().getString(R.string.http_request_failed_retry) + "\n" + errorMessage;
                        UI_Utils.showMessageDialog(EditUserInfoActivity.this, message, false);
                        LogUtils.e("Failed: " + errorMessage);
                    }
                }

                @Override
                public void onFailure(Call<UserResult> call, Throwable t) {
                    UI_Utils.showMessageDialog(EditUserInfoActivity.this, t.getMessage(), false);
                    LogUtils.e("Error: " + t.getMessage(), t);

                }
            });
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Uploads the cropped file as a multipart part named uploadFile, next to text parts for the
     * token, the device language and the numeric time zone. On success the returned path replaces
     * avatorUrl, so the next Save sends it; the upload alone does not save the profile.
     */
    private void doUploadImageTask(String filePath) {
        try {
            File file = new File(filePath);
            Uri fileUri = Uri.fromFile(file);

            LogUtils.d("### ------ filePath=" + filePath + ", fileUri=" + fileUri);

            final APIClient.APIService serviceAPI = APIClient.getServiceInstance(this);

            // create RequestBody instance from file
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);

            // MultipartBody.Part is used to send also the actual file name
            MultipartBody.Part multipartBodyFileData = MultipartBody.Part.createFormData("uploadFile", file.getName(), requestFile);

            String token = UI_Utils.getUserInfoInPreferencesByName("token", this);
            String local = Locale.getDefault().getLanguage();
            String timeZone = Utils.getCurrentTimeZoneNumber() + "";

            Call<ImageResult> call = serviceAPI.uploadImageFile(RequestBody.create(MediaType.parse("text/plain"), token),
                    RequestBody.create(MediaType.parse("text/plain"), local),
                    RequestBody.create(MediaType.parse("text/plain"), timeZone),
                    multipartBodyFileData);
            call.enqueue(new Callback<ImageResult>() {
                @Override
                public void onResponse(Call<ImageResult> call, Response<ImageResult> response) {
                    if (response.isSuccessful()) {
                        ImageResult result = response.body();
                        if (result.result.success) {
                            // An empty data string is only logged, and avatorUrl keeps its earlier
                            // value.
                            if (result.data != null && result.data.length() > 0) {
                                avatorUrl = result.data;//here assigned uploadFile avatarPath to avatorUrl
                            } else {
                                LogUtils.e("### --- imageResult.data=null or size=0");
                            }

                            UI_Utils.showWaitingDialog(EditUserInfoActivity.this, false, 0);
                        } else {
                            UI_Utils.showErrorMessage(EditUserInfoActivity.this, result.result.message);
                        }
                    } else {
                        String errorMessage = response.message() + "(" + response.code() + ")";
                        final String message = getResources().getString(R.string.http_request_failed_retry) + "\n" + errorMessage;
                        UI_Utils.showMessageDialog(EditUserInfoActivity.this, message, false);

                        LogUtils.e("Failed: " + errorMessage);
                    }
                }

                @Override
                public void onFailure(Call<ImageResult> call, Throwable t) {
                    UI_Utils.showMessageDialog(EditUserInfoActivity.this, t.getMessage(), false);
                    LogUtils.e("Error: " + t.getMessage(), t);

                }
            });

        } catch (Exception e) {
            // Errors while preparing the request are logged and also shown to the user with their
            // message.
            LogUtils.e("### Exception: " + e.getMessage(), e);
            UI_Utils.showErrorMessage(EditUserInfoActivity.this, e.getMessage());
        }
    }

}
