/*
 * Shows a form for creating a new pet or editing an existing one, and sends it to the server
 * through APIClient. Launch extras "petdata" and "isupdate" decide whether the fields start filled
 * and whether saving calls the update or the create request. Birthday, gender, ligation and breed
 * are chosen in bottom popups built on WheelView1 and copied into TextViews, whose text and tags
 * are read back on save. The breed list is fetched on each resume into mapPetTypeData, and the
 * iteration order of that map links wheel indexes to breeds. A new photo goes through album or
 * camera, then a crop screen, then an upload whose returned URL becomes avatorUrl, which the save
 * step requires.
 */
package com.alronix.pettime.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.MediaColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alronix.pettime.R;
import com.alronix.pettime.model.ImageResult;
import com.alronix.pettime.model.PetListResult;
import com.alronix.pettime.model.PetResult;
import com.alronix.pettime.model.PetTypeInfoResult;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles its own clicks through onClick, and chains the photo steps through
 * startActivityForResult and onActivityResult.
 */
public class EditPetInfoActivity extends FragmentActivity implements View.OnClickListener{

    /**
     * The most recently inflated popup layout; every popup method replaces it before handing it to
     * UI_Utils.showDialog.
     */
    private View  mPopupView = null;
    private ImageView btn_back;
    private RelativeLayout petbirthRelativelayout;  // 生日
    private RelativeLayout petTypeRelativelayout;  // 品种
    private RelativeLayout petGenderRelativelayout; // 公母
    private RelativeLayout petLigationRelativelayout; // 结扎

    private TextView  btnSave;
    private EditText petname; // 宠物名字
    private EditText petweight; // 宠物体重
    private TextView txtPetBirth;
    /**
     * Breeds grouped by their numType value, one list per category; a LinkedHashMap keeps server
     * order, so the n-th key is the n-th item of the category wheel. Null until
     * doGetAllPetTypeTask first runs, and empty while that request is pending.
     */
    private LinkedHashMap<String, List<PetTypeInfoResult.PetTypeData>> mapPetTypeData = null;
    private TextView txtPetType;
    private TextView txtPetGender;
    private TextView txtPetLigation;

    /**
     * Year, month and day wheels of the birthday popup; they are reassigned each time that popup
     * is inflated.
     */
    private WheelView1 mWheelViewY;
    private WheelView1 mWheelViewM;
    private WheelView1 mWheelViewD;

    /**
     * Category wheel and breed wheel of the pet type popup; the breed wheel's adapter is rebuilt
     * whenever the category wheel moves.
     */
    private WheelView1 typewheelview;
    private WheelView1 typeWheelview2;

    private WheelView1 genderWheelView;
    private WheelView1 ligationWheelView;

    /**
     * Server id of the chosen breed, sent as detailID on save; seeded from petdata when editing
     * and replaced when a breed is confirmed in the type popup.
     */
    private String pet_type_id;

    /**
     * True when the launching Intent asks for an edit; it makes save call doUpdatePetDataTask,
     * which reads petdata.id, so a caller passing true must also pass "petdata".
     */
    private boolean isupdate = false;

    private ImageView btnPetAvator;
    /**
     * URL of the pet photo on the server; starts as the existing avatar when editing and is
     * replaced only after a successful upload. Save refuses to proceed while it is null or empty.
     */
    private String avatorUrl;
    /**
     * Pet passed in by the caller through the "petdata" extra; null when creating a new pet.
     */
    private PetResult.PetData petdata;

    /**
     * Set to true just before leaving for the album or camera, so that onResume on return does not
     * refetch the pet types; it is reset to false only by the photo popup's cancel button or by a
     * save that passes validation.
     */
    private boolean takePhotoInEditMode = false;

    /**
     * Extras are read before initView because initView fills the fields from petdata. Only
     * Resources.NotFoundException is caught here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            //Hide the title bar
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            //Load resource layout file
            setContentView(R.layout.edit_pet_info_activity);
            petdata = (PetResult.PetData) this.getIntent().getSerializableExtra("petdata");
            isupdate = this.getIntent().getBooleanExtra("isupdate",false);
            initView();
        } catch (Resources.NotFoundException e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Refetches the breed list every time the screen becomes visible, unless the return is from
     * picking or taking a photo, and only when UI_Utils reports a network connection.
     */
    @Override
    protected void onResume() {
        try {
            super.onResume();
            LogUtils.d("--- takePhotoInEditMode=" + takePhotoInEditMode);

            if (UI_Utils.checkNetworkConnectStatus(EditPetInfoActivity.this) && !takePhotoInEditMode) {
                doGetAllPetTypeTask();
            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onDestroy() {
        LogUtils.d("--- onDestroy()");

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The activity is finished explicitly after the default back handling.
        super.onBackPressed();
        finish();
    }

    /**
     * Looks up the views, prefills them from petdata when editing, seeds the gender and ligation
     * tags that save depends on, and wires every clickable view to onClick.
     */
    private void initView() {
        try {
            btnPetAvator=(ImageView) findViewById(R.id.pet_avator);
            btn_back=(ImageView) findViewById(R.id.btn_back);
            petbirthRelativelayout=(RelativeLayout) findViewById(R.id.pet_birth_relativelayout);
            petGenderRelativelayout=(RelativeLayout) findViewById(R.id.pet_gender_relativelayout);
            petTypeRelativelayout =(RelativeLayout) findViewById(R.id.pet_type_relativelayout);
            petLigationRelativelayout =(RelativeLayout) findViewById(R.id.pet_ligation_relativelayout);
            btnSave =(TextView) findViewById(R.id.btn_save);
            petname=(EditText) findViewById(R.id.petname);
            txtPetBirth =(TextView) findViewById(R.id.txt_pet_birth);
            txtPetGender =(TextView) findViewById(R.id.txt_pet_gender);
            txtPetType =(TextView) findViewById(R.id.txt_pet_type);
            petweight =(EditText) findViewById(R.id.petweight);

            // Enforces the weight format while the user types, by checking the whole text after
            // each change.
            petweight.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                   // Drop the character just typed if the weight becomes invalid
                   if(!checkPetWeight(String.valueOf(s))){
                        // The character to drop is the one just before the cursor; deleting it
                        // changes the text again, so this watcher runs once more on the shorter
                        // text. Example: "1234" is valid, typing "5" gives "12345", which fails,
                        // and the "5" is removed.
                        int selectionEnd = petweight.getSelectionStart();
                        Editable editable = petweight.getText();
                        // With the cursor at the start there is nothing before it to delete; for
                        // example, erasing the only character leaves an empty field that fails the
                        // check, and it stays empty.
                        if(selectionEnd > 0){
                            editable.delete(selectionEnd - 1, selectionEnd);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });


            txtPetLigation =(TextView) findViewById(R.id.txt_pet_ligation);
            // Edit mode: copies every stored value into the form, so saving without changes sends
            // the same values back.
            if(petdata != null) {
                avatorUrl = petdata.avatarPath;
                try {
                    // The default pet avatar is shown until Picasso finishes loading; a load error
                    // is only logged and the field keeps its other values.
                    Picasso.with(this)
                            .load(petdata.avatarPath)
                            .placeholder(getResources().getDrawable(R.drawable.default_pet_avatar))
                            .into(btnPetAvator);

                } catch (Exception e) {
                    LogUtils.e("### Exception: " + e.getMessage(), e);
                 }
                petname.setText(petdata.name);
                if (petdata.birthday != null) {
                    // The stored birthday is converted by Utils.getSimpleDateStringFromUTCString;
                    // initWheelDate later reads this text as year-month-day split on hyphens.
                    String birthdayDate = Utils.getSimpleDateStringFromUTCString(petdata.birthday);
                    txtPetBirth.setText(birthdayDate);
                }
                txtPetGender.setText(UI_Utils.getLocalizedGenderByString(petdata.sex, UI_Utils.GENDER_WITH_PET, this));
                // Tag "1" marks female and "0" anything else, matching the index order male,
                // female of the gender wheel; save turns this tag, not the text, into the sent
                // value.
                txtPetGender.setTag("female".equalsIgnoreCase(petdata.sex) ? "1" : "0");
                txtPetType.setText(petdata.detail);
                // The weight goes through Utils.trimDotZero before it is shown, and save applies
                // the same helper to the field text.
                String weightStr = Utils.trimDotZero(petdata.weight);
                petweight.setText(weightStr);

                // Keeps the stored breed id so that an edit which never opens the type popup still
                // sends it.
                pet_type_id = petdata.pet_type_id;
                txtPetLigation.setText(UI_Utils.getLocalizedLigationByString(petdata.ligation,this));
                // The ligation tag holds the stored value itself, while the text is its localized
                // label.
                txtPetLigation.setTag(petdata.ligation);
             }else{
                // A new pet defaults to ligation "0", which is also index 0 ("no") of the ligation
                // wheel.
                txtPetLigation.setText(UI_Utils.getLocalizedLigationByString("0",this));
                txtPetLigation.setTag("0");
            }

            // Registered last, so a click cannot reach onClick before the fields and tags above
            // are set.
            btnSave.setOnClickListener(this);
            btnPetAvator.setOnClickListener(this);
            btn_back.setOnClickListener(this);
            petbirthRelativelayout.setOnClickListener(this);
            petGenderRelativelayout.setOnClickListener(this);
            petTypeRelativelayout.setOnClickListener(this);
            petLigationRelativelayout.setOnClickListener(this);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Accepts either one digit (0 to 9) or a number of two to four digits with no leading zero (10
     * to 9999), each optionally followed by a dot and at most one more digit. Examples: "7",
     * "0.5", "85.3" and "12." pass; "05", "12345", "1.25" and the empty string fail.
     */
    boolean checkPetWeight(String Petweight){
        boolean  isPetWeight = false;
        // 0 to 9999.9, at most one decimal place
        String pattern  = "[1-9]\\d{1,3}(\\.\\d?)?";
        String pattern1  = "\\d(\\.[0-9]?)?";
        Pattern p = Pattern.compile(pattern);
        Pattern p1 = Pattern.compile(pattern1);
        Matcher m = p.matcher(Petweight);
        Matcher m1 = p1.matcher(Petweight);
        // matches() requires the whole string to fit, so a valid prefix with extra characters
        // after it still fails.
        isPetWeight = m.matches() || m1.matches();
        return isPetWeight;
    }

    /**
     * Routes clicks from the save button, the avatar, the back button and the four selector rows;
     * each popup handler builds a fresh layout every time it is opened.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btn_back:
                    finish();
                    break;
                case R.id.btn_save:
                    // Checks run in a fixed order, and only the first failing one shows its
                    // message: name, birthday present, birthday not after today, gender, breed,
                    // then weight and photo below.
                    if ("".equals(petname.getText().toString().trim())) {
                        UI_Utils.showMessageDialog(this, getResources().getString(R.string.nickname_cannot_be_empty), false);
                    } else if ("".equals(txtPetBirth.getText().toString().trim())) {
                        UI_Utils.showMessageDialog(this,
                                getResources().getString(R.string.edit_pet_info_birthday_cannot_be_empty), false);
                    } else if (!Utils.isBirthdayBeforeCurrentday(txtPetBirth.getText().toString())) {
                        UI_Utils.showMessageDialog(this, getResources().getString(R.string.age_cannot_over_today), false);
                    } else if ("".equals(txtPetGender.getText().toString().trim())) {
                        UI_Utils.showMessageDialog(this,
                                getResources().getString(R.string.edit_pet_info_choose_pet_sex), false);
                    }else if("".equals(txtPetType.getText().toString().trim())){
                        UI_Utils.showMessageDialog(this,
                                getResources().getString(R.string.edit_pet_info_choose_pet_kind),false);
                    }
                    else{
                        // The weight is normalized with the same helper used to show it, then
                        // checked with the same pattern as the typing filter.
                        String weightStr = Utils.trimDotZero(petweight.getText().toString().trim());
                        try {
                            float floatWeight = Float.parseFloat(weightStr);
                        } catch (Exception e) {
                        }
                        if ("".equals(weightStr) || !checkPetWeight(weightStr)) {

                            UI_Utils.showMessageDialog(this,
                                    getResources().getString(R.string.edit_pet_info_set_pet_weight), false);

                        } else if(avatorUrl == null || "".equals(avatorUrl)){
                            UI_Utils.showMessageDialog(this,
                                    getResources().getString(R.string.edit_pet_info_set_pet_photo),false);
                        }else {
                            // With no network the save does nothing further, and the form stays as
                            // it is.
                            if (UI_Utils.checkNetworkConnectStatus(EditPetInfoActivity.this)) {
                                takePhotoInEditMode = false;

                                // isupdate picks the request; both read the same fields, and the
                                // update also sends petdata.id.
                                if(isupdate){
                                    doUpdatePetDataTask();
                                }else {
                                    doCreatePetDataTask();
                                }
                            }
                        }
                    }
                    break;
                case R.id.pet_avator:
                    // Three-button bottom popup: album, camera, cancel. Album and camera set
                    // takePhotoInEditMode so that returning to this screen skips the pet type
                    // reload.
                    mPopupView = LayoutInflater.from(this).inflate(R.layout.choose_take_photo, null);
                    Button btn01 = (Button) mPopupView.findViewById(R.id.choose_album);
                    Button btn02 = (Button) mPopupView.findViewById(R.id.choose_cam);
                    Button btn03 = (Button) mPopupView.findViewById(R.id.choose_cancel);
                    btn01.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UI_Utils.removeDialog(EditPetInfoActivity.this);
                            try {
                                // Set before the album is opened, because onResume runs again as
                                // soon as the user returns.
                                takePhotoInEditMode = true;

                                LogUtils.d("Enter onClick 1111111111111");
                                UI_Utils.doAlbumPhotoAction(EditPetInfoActivity.this);
                            } catch (ActivityNotFoundException notFoundE) {
                                // Shown when UI_Utils.doAlbumPhotoAction throws
                                // ActivityNotFoundException.
                                UI_Utils.showMessageDialog(EditPetInfoActivity.this,
                                        getResources().getString(R.string.photo_not_found), false);
                            }
                        }
                    });
                    btn02.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            takePhotoInEditMode = true;

                            UI_Utils.removeDialog(EditPetInfoActivity.this);

                            UI_Utils.doPickPhotoAction(EditPetInfoActivity.this);
                        }
                    });
                    btn03.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel clears the flag, so the next resume reloads the pet types
                            // again.
                            takePhotoInEditMode = false;
                            UI_Utils.removeDialog(EditPetInfoActivity.this);
                        }
                    });

                    UI_Utils.showDialog(mPopupView, Gravity.BOTTOM);
                    break;

                case R.id.pet_birth_relativelayout:
                    showBirthdayPopwindow();
                    break;

                case R.id.pet_gender_relativelayout:
                    showGenderPopWindow();
                    break;

                case R.id.pet_ligation_relativelayout:
                    // 添加类似 性别的结扎选择框
                    showLigationPopwindow();
                    break;

                case R.id.pet_type_relativelayout:
                    showPetTypePopwindow();
                    break;

                default:
                    break;
            }
        } catch (Resources.NotFoundException e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }

    }

    /**
     * Resumes the photo step that was waiting for permission: the camera request continues to
     * UI_Utils.doPickPhotoAction, and the storage request continues to
     * UI_Utils.doAlbumPhotoAction. A denial is only logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Camera and storage permissions for taking a photo
        if (requestCode == UI_Utils.PERMISSION_REQUEST_CAMERA && permissions.length == 2) {
            if (Manifest.permission.CAMERA.equals(permissions[0]) &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[1]) &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                UI_Utils.doPickPhotoAction(EditPetInfoActivity.this);

            } else {
                LogUtils.d("------ onRequestPermissionsResult(): No CAMERA Permission");
            }

            // Storage permission for picking from the album
        } else if (requestCode == UI_Utils.PERMISSION_REQUEST_RWSTORAGE) {

            // The length checks come first so that an empty result, which Android can deliver when
            // a request is interrupted, does not index past the arrays.
            if (permissions.length > 0 && grantResults.length > 0
                    && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0]) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                UI_Utils.doAlbumPhotoAction(EditPetInfoActivity.this);

            } else {
                LogUtils.d("------ onRequestPermissionsResult(): No Read/Write Storage Permission");
            }
        }
    }

    /**
     * Drives the photo pipeline: an album pick or a camera shot is sent to the crop screen, and
     * the crop result is shown and uploaded. A cancelled step returns at once and leaves the
     * current photo as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        String path;
        switch (requestCode) {
            // Album pick: the content Uri is resolved to a file path and passed, together with the
            // Uri, to the crop activity under "PATH" and "URI".
            case UI_Utils.PHOTO_PICKED_WITH_DATA:
                try {
                    LogUtils.d("========================= PHOTO_PICKED_WITH_DATA ");
                    Uri uri = data.getData();
                    path = getPath(uri);
                    if (!Utils.isEmptyString(path)) {
                        Intent cropIntent = new Intent(EditPetInfoActivity.this, CropImageActivity_for_EditUser_EditPet.class);
                        cropIntent.putExtra("PATH", path);
                        cropIntent.putExtra("URI", uri);
                        startActivityForResult(cropIntent, UI_Utils.CAMERA_CROP_DATA);
                    } else {
                        // Reached when getPath returns nothing, for example when the Uri has no
                        // authority.
                        UI_Utils.showMessageDialog(EditPetInfoActivity.this,
                                getResources().getString(R.string.photo_not_found), false);
                    }
                } catch (Resources.NotFoundException e) {
                    LogUtils.e("### Exception: " + e.getMessage(), e);
                }
                break;

            // The crop activity returns the path of the cropped file under "PATH", which is the
            // same key used to send the path to it.
            case UI_Utils.CAMERA_CROP_DATA:
                try {
                    LogUtils.d("========================= CAMERA_CROP_DATA ");
                    path = data.getStringExtra("PATH");
                    File imageFile = new File(path);
                    // Decodes a small preview from the cropped file for the avatar view; if
                    // decoding fails the old image stays, but the upload still runs.
                    Bitmap avatarBitmap = FileUtils.getBitmapFromSD(imageFile, 1, 116, 116);

                    if (avatarBitmap != null) {btnPetAvator.setImageBitmap(avatarBitmap);}
                    // The preview shows at once, while avatorUrl changes only when the upload
                    // succeeds.
                    doUploadPetPhotoTask(path);

                } catch (Resources.NotFoundException e) {
                    LogUtils.e("### Exception: " + e.getMessage(), e);
                }
                break;
            // Camera shot: the file and Uri are read back from UI_Utils, which prepared them
            // before the camera was launched; if the file is null, nothing happens.
            case UI_Utils.CAMERA_WITH_DATA:
                try {
                    LogUtils.d("========================= CAMERA_WITH_DATA ");
                    File currentPhotoFile = UI_Utils.getCurrentPhotoFile();
                    Uri currentPhotoUri = UI_Utils.getCurrentPhotoUri();
                    if (currentPhotoFile != null) {
                        path = currentPhotoFile.getPath();
                        Intent cropIntent = new Intent(EditPetInfoActivity.this, CropImageActivity_for_EditUser_EditPet.class);
                        cropIntent.putExtra("PATH", path);
                        cropIntent.putExtra("URI", currentPhotoUri);
                        startActivityForResult(cropIntent, UI_Utils.CAMERA_CROP_DATA);
                    }
                } catch (Resources.NotFoundException e) {
                    LogUtils.e("### Exception: " + e.getMessage(), e);
                }
                break;
        }
    }

    /**
     * Resolves a media Uri to a file path by reading the MediaStore DATA column of the first row.
     * Returns null for a Uri with no authority, or when the column is missing, which
     * getColumnIndexOrThrow reports as IllegalArgumentException.
     */
    private String getPath(Uri uri) {
        String path = null;
        try {
            if (Utils.isEmptyString(uri.getAuthority())) {
                return null;
            }
            // managedQuery lets the Activity manage the cursor's lifecycle, so it is not closed
            // here.
            Cursor cursor = managedQuery(uri, new String[] {Media.DATA}, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        } catch (IllegalArgumentException e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }

        return path;
    }

    /**
     * Opens the birthday popup. OK writes the three selected wheel items as year-month-day; cancel
     * closes it without changing the field.
     */
    private void showBirthdayPopwindow(){
        try{
            mPopupView = LayoutInflater.from(this).inflate(R.layout.choose_my_date_picker, null);
            TextView t1=(TextView) mPopupView.findViewById(R.id.choose_ok);
            TextView t2=(TextView) mPopupView.findViewById(R.id.choose_cancel);

            mWheelViewY = (WheelView1) mPopupView.findViewById(R.id.wheelView1);
            mWheelViewM = (WheelView1) mPopupView.findViewById(R.id.wheelView2);
            mWheelViewD = (WheelView1) mPopupView.findViewById(R.id.wheelView3);
            // Must run after the three wheels are found above, since it configures exactly those
            // fields.
            initWheelDate();
            t1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int indexYear = mWheelViewY.getCurrentItem();
                    String year = mWheelViewY.getAdapter().getItem(indexYear);
                    int indexMonth = mWheelViewM.getCurrentItem();
                    String month = mWheelViewM.getAdapter().getItem(indexMonth);
                    int indexDay = mWheelViewD.getCurrentItem();
                    String day = mWheelViewD.getAdapter().getItem(indexDay);

                    LogUtils.d("-- indexDay=" + indexDay + ", day=" + day);

                    // Written with hyphens so that initWheelDate can split the text back into
                    // year, month and day the next time the popup opens.
                    txtPetBirth.setText(year +"-"+ month +"-"+ day);
                    UI_Utils.removeDialog(EditPetInfoActivity.this);
                }
            });

            t2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UI_Utils.removeDialog(EditPetInfoActivity.this);
                }
            });

            UI_Utils.showDialog(mPopupView, Gravity.BOTTOM);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    // 性别选择
    private void showGenderPopWindow(){
        // Opens the gender popup. The wheel's index order, male then female, is the same encoding
        // as the "0"/"1" gender tag that initView sets.
        try {
            mPopupView = LayoutInflater.from(this).inflate(R.layout.choose_gender, null);

            TextView okBtn = (TextView) mPopupView.findViewById(R.id.choose_ok);
            TextView cancelBtn = (TextView) mPopupView.findViewById(R.id.choose_cancel);

            genderWheelView = (WheelView1) mPopupView.findViewById(R.id.gender_wheel_view);

            String[] strGenders = new String[] {getResources().getString(R.string.male),
                    getResources().getString(R.string.female)};
            genderWheelView.setAdapter(new ArrayWheelAdapter1<String>(strGenders));
            // Set Current Pet's Gender
            if ((txtPetGender.length() > 0) &&
                    txtPetGender.getText().toString().trim().equals(getResources().getString(R.string.female))) {
                // Preselects female (index 1) when the current label equals the localized female
                // string; otherwise setCurrentItem is not called.
                genderWheelView.setCurrentItem(1);
            }
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedIndex = genderWheelView.getCurrentItem();

                    txtPetGender.setText(genderWheelView.getTextItem(selectedIndex));
                    // The tag stores the index as a string, "0" or "1", which save later passes to
                    // UI_Utils.getMale_Female_NameByUI_Index.
                    txtPetGender.setTag("" + selectedIndex);

                    UI_Utils.removeDialog(EditPetInfoActivity.this);
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UI_Utils.removeDialog(EditPetInfoActivity.this);
                }
            });
            UI_Utils.showDialog(mPopupView, Gravity.BOTTOM);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    // 添加类似性别弹出框
    private void showLigationPopwindow(){

        // Opens the ligation popup, shaped like the gender one. It does not preselect the current
        // value.
        try {
            mPopupView = LayoutInflater.from(this).inflate(R.layout.choose_ligation, null);

            TextView okBtn = (TextView) mPopupView.findViewById(R.id.choose_ok);
            TextView cancelBtn = (TextView) mPopupView.findViewById(R.id.choose_cancel);

            ligationWheelView = (WheelView1) mPopupView.findViewById(R.id.ligation_wheel_view);

            // Order matters: index 0 is "no" and index 1 is "yes", and the index becomes the
            // "0"/"1" tag sent as ligation on save.
            String[] strLigations = new String[] {getResources().getString(R.string.no),
                    getResources().getString(R.string.yes)};
            ligationWheelView.setAdapter(new ArrayWheelAdapter1<String>(strLigations));

            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedIndex = ligationWheelView.getCurrentItem();

                    txtPetLigation.setText(ligationWheelView.getTextItem(selectedIndex));
                    txtPetLigation.setTag("" + selectedIndex);

                    UI_Utils.removeDialog(EditPetInfoActivity.this);
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UI_Utils.removeDialog(EditPetInfoActivity.this);
                }
            });
            UI_Utils.showDialog(mPopupView, Gravity.BOTTOM);

        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);

        }
    }

    /**
     * Gives the category wheel one label per map key, in map order, taken from the type field of
     * the first breed in each list. Returns {"None"} while the map is null or empty, for example
     * while the fetch is pending.
     */
    private String[] getPetTypeCategoryNames() {
        String[] strCategories = new String[] {"None"};

        try {
            if (mapPetTypeData != null && !mapPetTypeData.isEmpty()) {
                strCategories = new String[mapPetTypeData.size()];
                int iIndex = 0;

                for (List<PetTypeInfoResult.PetTypeData> pet : mapPetTypeData.values()) {
                    if ((pet != null) && (pet.size() > 0)) {
                        // Lists built by doGetAllPetTypeTask always hold at least one breed,
                        // because a key is only created together with its first entry.
                        strCategories[iIndex] = pet.get(0).type;
                        iIndex++;
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }

        return strCategories;
    }

    // return[] null=PetBreed is not match, [iPetTypeIndex, iPetBreedIndex]=match
    private int[] getCurrentPetTypeAndBreed() {
        // Finds the current breed text in the map and returns {category index, breed index}, or
        // null when the field is empty or no breed name matches. Requires mapPetTypeData to be
        // non-null.
        int[] iaPetTypeAndBreed = null;
        int iPetTypeIndex = -1;
        int iPetBreedIndex = -1;
        String strPetType = txtPetType.getText().toString().trim();

        if (strPetType.length() > 0) {
            // Category indexes count keys in iteration order, the same order used for the category
            // wheel's labels.
            for (String strTypeNum : mapPetTypeData.keySet()) {
                iPetTypeIndex++;
                iPetBreedIndex = -1;

                List<PetTypeInfoResult.PetTypeData> petTypeList = mapPetTypeData.get(strTypeNum);

                for (PetTypeInfoResult.PetTypeData data : petTypeList) {
                    iPetBreedIndex++;

                    if (strPetType.equals(data.breed)) {
                        iaPetTypeAndBreed = new int[] {iPetTypeIndex, iPetBreedIndex};
                        // The break leaves only the inner loop, so later categories are still
                        // scanned, and a match found later replaces an earlier one.
                        break;
                    }
                }
            }
        }

        return iaPetTypeAndBreed;
    }

    /**
     * Builds the breed wheel labels for the category at the given wheel index. The labels are for
     * display only; selection works by index, so the shortened text never reaches txtPetType or
     * the server.
     */
    private String[] getPetTypeDataNamesBySelectedIndex(int iSelectedIndex) {
        String[] strPetTypes = new String[] {"None"};
        int iSelectedIndex_temp = 0;
        String strKey = "";

        try {
            // Converts a wheel position into a map key by walking the keys in order; index 0 is
            // the first key inserted.
            for (String strNumType : mapPetTypeData.keySet()) {
                if (iSelectedIndex_temp == iSelectedIndex) {
                    strKey = strNumType;
                    break;
                }

                iSelectedIndex_temp++;
            }

            LogUtils.d("### iSelectedIndex=" + iSelectedIndex +", strKey(NumType)=" + strKey);

            List<PetTypeInfoResult.PetTypeData> listPetType = mapPetTypeData.get(strKey);
            strPetTypes = new String[listPetType.size()];
            int indexTemp = 0;

            for (PetTypeInfoResult.PetTypeData data : listPetType) {
                // Strip line breaks and spaces, cut to 18 characters
                String petPreDetail;
                String tempDetail = data.breed;
                if (tempDetail != null && tempDetail.length() > 0) {
                    // Example: a breed written with spaces and a line break loses all of them, and
                    // anything still longer than 18 characters is cut to its first 18.
                    petPreDetail = tempDetail.replaceAll("[\r\n ]+", "");
                    if (petPreDetail.length() > 18) {
                        petPreDetail = petPreDetail.substring(0, 18);
                    }
                } else {
                    petPreDetail = tempDetail;
                }

                LogUtils.d("#### petTypeDataNames[" + indexTemp + "]=" + petPreDetail +", length=" + petPreDetail.length());

                strPetTypes[indexTemp] = petPreDetail;
                indexTemp++;
            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }

        return strPetTypes;
    }

    /**
     * Returns the breed at the given category wheel index and breed index, using the same key walk
     * as the label builder, so both wheels and the data stay in step. Any failure, such as an
     * out-of-range index, is logged and null is returned.
     */
    private PetTypeInfoResult.PetTypeData getPetTypeDataBySelectedIndexAndPetTypeDataListIndex(int iSelectedIndex, int indexNumType) {
        PetTypeInfoResult.PetTypeData data = null;
        int iSelectedIndex_temp = 0;
        String strKey = "";

        try {
            for (String strNumType : mapPetTypeData.keySet()) {
                if (iSelectedIndex_temp == iSelectedIndex) {
                    strKey = strNumType;
                    break;
                }

                iSelectedIndex_temp++;
            }

            LogUtils.d("### iSelectedIndex=" + iSelectedIndex +", strKey(NumType)=" + strKey);

            List<PetTypeInfoResult.PetTypeData> listPetType = mapPetTypeData.get(strKey);
            // The breed index is used directly against the full list, which has the same length
            // and order as the label array built for that category.
            data = listPetType.get(indexNumType);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }

        return data;
    }

    /**
     * Opens the two-wheel breed picker, preselects the current breed when it is found, and on OK
     * copies the chosen breed's name and id into the form.
     */
    private void showPetTypePopwindow(){
        try {
            mPopupView = LayoutInflater.from(this).inflate(R.layout.choose_pet_type, null);

            TextView okBtn = (TextView) mPopupView.findViewById(R.id.choose_ok);
            TextView cancelBtn = (TextView) mPopupView.findViewById(R.id.choose_cancel);

            typewheelview = (WheelView1) mPopupView.findViewById(R.id.typewheelview);
            typeWheelview2 = (WheelView1) mPopupView.findViewById(R.id.typewheelview2);
            // Category labels come from the map as it is now, so opening this popup before the
            // fetch returns shows only "None".
            typewheelview.setAdapter(new ArrayWheelAdapter1<String>(getPetTypeCategoryNames()));

            // Looked up once and used for both wheels, so the category and the breed come from the
            // same match.
            int[] iaPetTypeAndBreed = getCurrentPetTypeAndBreed();

            // Set Current PetType of Category
            if (iaPetTypeAndBreed != null) {
                typewheelview.setCurrentItem(iaPetTypeAndBreed[0]);
            }

            if (iaPetTypeAndBreed != null) {
                // Set Current Pet's BreedType of Category
                typeWheelview2.setAdapter(new ArrayWheelAdapter1<String>(getPetTypeDataNamesBySelectedIndex(iaPetTypeAndBreed[0])));
                typeWheelview2.setCurrentItem(iaPetTypeAndBreed[1]);

            } else {
                // With no match, the breed wheel shows the first category's breeds, which fits the
                // category wheel when it has not been moved.
                typeWheelview2.setAdapter(new ArrayWheelAdapter1<String>(getPetTypeDataNamesBySelectedIndex(0)));
            }

            // Text size of the wheels depends on the screen density
            DisplayMetrics dmDisplayMetrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dmDisplayMetrics);
            LogUtils.d("### Default Display: " + dmDisplayMetrics);

            // Screens with density below 2 get size 20 and the rest get 35; TEXT_SIZE is set per
            // wheel instance after the adapters are attached.
            if (dmDisplayMetrics.density < 2) {
                typewheelview.TEXT_SIZE = 20;
                typeWheelview2.TEXT_SIZE = 20;
            } else {
                typewheelview.TEXT_SIZE = 35;
                typeWheelview2.TEXT_SIZE = 35;
            }

            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Reads both wheel positions at the moment OK is pressed; if the lookup
                        // returns null, reading breed throws, the exception is logged, and the
                        // popup stays open.
                        PetTypeInfoResult.PetTypeData data =
                                getPetTypeDataBySelectedIndexAndPetTypeDataListIndex(typewheelview.getCurrentItem(), typeWheelview2.getCurrentItem());
                        txtPetType.setText(data.breed);
                        // The breed id is stored separately from the displayed name, because save
                        // sends both.
                        pet_type_id = data.id;

                        UI_Utils.removeDialog(EditPetInfoActivity.this);
                    } catch (Exception e) {
                        LogUtils.e(e.getMessage(), e);
                    }
                }
            });

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UI_Utils.removeDialog(EditPetInfoActivity.this);
                }
            });

            OnWheelChangedListener1 wheelListener_PetType = new OnWheelChangedListener1() {
                @Override
                public void onChanged(WheelView1 wheel, int oldValue, int newValue) {
                    try {
                        // Each move of the category wheel swaps in that category's breeds; the
                        // breed wheel's position is not reset here.
                        typeWheelview2.setAdapter(new ArrayWheelAdapter1<String>
                                (getPetTypeDataNamesBySelectedIndex(typewheelview.getCurrentItem())));
                    } catch (Exception e) {
                        LogUtils.e(e.getMessage(), e);
                    }
                }
            };

            typewheelview.addChangingListener(wheelListener_PetType);
            UI_Utils.showDialog(mPopupView, Gravity.BOTTOM);
        } catch (Exception e) {
            LogUtils.e(e.getMessage(), e);
        }
    }

    // 初始化 日历控件
    private void initWheelDate() {
        // Seeds the date wheels from the birthday field when it holds at least ten characters,
        // otherwise from today's date. A parse failure is logged and leaves the values still at
        // zero.
        try {
            String strBirthday = (String) txtPetBirth.getText();
            int years = 0, month = 0, day = 0;

            // Ten characters is the length of a year-month-day text with two-digit month and day;
            // shorter text, including an empty field, falls back to today.
            if (strBirthday.length() >= 10) {
                try {
                    String[] strCurrentDates = strBirthday.split("-");
                    years = Integer.parseInt(strCurrentDates[0]);
                    month = Integer.parseInt(strCurrentDates[1]);
                    day = Integer.parseInt(strCurrentDates[2]);
                } catch (Exception e) {
                    LogUtils.e(e.getMessage(), e);
                }
            } else {
                // Calendar.MONTH counts from 0, so 1 is added to match the 1 to 12 month wheel.
                Calendar c = Calendar.getInstance();
                years = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH) + 1;
                day = c.get(Calendar.DAY_OF_MONTH);
            }

            // 50 is the year span: the year wheel covers the 50 years before the current one plus
            // the current year.
            initWheelDatePicker(mWheelViewY, mWheelViewM, mWheelViewD, years, month, day, 50);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    // 获取 月份所对应的天数
    private int getMaxDayNumberOfMonth(String strYear, String strMonth) {
        // Returns the number of days for a month given as a decimal string "1" to "12". February
        // needs an integer year string; when parsing it fails, the exception is caught and -1 is
        // returned.
        int iMaxDayNumberOfMonth = -1;

        try {
            // The comparison is on strings, so the month must be exactly "1" to "12", without
            // leading zeros.
            List<String> listMonthsOf31Days = Arrays.asList("1", "3", "5", "7", "8", "10", "12");
            List<String> listMonthsOf30Days = Arrays.asList("4", "6", "9", "11");

            if (listMonthsOf31Days.contains(strMonth)) {
                iMaxDayNumberOfMonth = 31;
            } else if (listMonthsOf30Days.contains(strMonth)){
                iMaxDayNumberOfMonth = 30;
            } else {
                if (strYear != null && DateUtils.isLeapYear(Integer.parseInt(strYear))) { // Leap Year
                    iMaxDayNumberOfMonth = 29;
                    LogUtils.d("---Leap Year");
                } else { // None Leap Year
                    iMaxDayNumberOfMonth = 28;
                    LogUtils.d("---None Leap Year");
                }
            }
        } catch (Exception e) {
            LogUtils.e(e.getMessage(), e);
        }

        LogUtils.d("--- iMaxDayNumberOfMonth=" + iMaxDayNumberOfMonth);
        return iMaxDayNumberOfMonth;
    }

    /**
     * Fills the three wheels for a span of years ending at the current year and links them so that
     * changing the year or the month resizes the day wheel.
     */
    private void initWheelDatePicker(final WheelView1 wheelViewYear, final WheelView1 wheelViewMonth,
                                     final WheelView1 wheelViewDay, int year, int month, int day, int yearSpan) {
        try {
            final Calendar c = Calendar.getInstance();
            int currentYear = c.get(Calendar.YEAR);

            // 年

            wheelViewYear.setAdapter(new com.alronix.pettime.wheelview1.NumericWheelAdapter1(currentYear - yearSpan, currentYear));// 设置“年”的显示数据
            wheelViewYear.setCyclic(true);// 可循环滚动
            wheelViewYear.setLabel(getResources().getString(R.string.year));// 添加文字
            // Item 0 is currentYear minus yearSpan, so the index is yearSpan minus the birth
            // year's distance from now. Example with span 50: a birth year three years back gets
            // index 50 minus 3, which is 47.
            wheelViewYear.setCurrentItem(yearSpan - (currentYear - year));// 初始化时显示的数据
            wheelViewYear.setTag("Y");

            // 月
            wheelViewMonth.setAdapter(new com.alronix.pettime.wheelview1.NumericWheelAdapter1(1, 12));
            wheelViewMonth.setCyclic(true);
            wheelViewMonth.setLabel(getResources().getString(R.string.month));
            // Month and day wheels start at 1, so a value n is at index n minus 1.
            wheelViewMonth.setCurrentItem(month - 1);
            wheelViewMonth.setTag("M");

            // 日
            int iMaxDayOfMonth = getMaxDayNumberOfMonth("" + year, "" + month);
            wheelViewDay.setAdapter(new com.alronix.pettime.wheelview1.NumericWheelAdapter1(1, iMaxDayOfMonth));
            wheelViewDay.setCyclic(true);
            wheelViewDay.setLabel(getResources().getString(R.string.day));
            wheelViewDay.setCurrentItem(day - 1);


            // 添加"滚动"监听
            OnWheelChangedListener1 wheelListener_Year_Month = new OnWheelChangedListener1() {
                @Override
                public void onChanged(WheelView1 wheel, int oldValue, int newValue) {
                    // One listener serves both wheels; the tags set above tell which one moved, so
                    // the new index is read from that wheel and the current item from the other.
                    String strTag = (String) wheel.getTag();
                    String strYear = "", strMonth = "";

                    try {
                        if ("M".equals(strTag)) {
                            strMonth = wheelViewMonth.getAdapter().getItem(newValue);
                            strYear = wheelViewYear.getAdapter().getItem(wheelViewYear.getCurrentItem());
                        } else if ("Y".equals(strTag)) {
                            strMonth = wheelViewMonth.getAdapter().getItem(wheelViewMonth.getCurrentItem());
                            strYear = wheelViewYear.getAdapter().getItem(newValue);
                        }

                        LogUtils.d("--- wheelListener_Year_Month: onChanged(): newValue(index)=" + newValue + ", strYear=" + strYear + ", strMonth=" + strMonth);
                        int iNewMaxDayOfMonth = getMaxDayNumberOfMonth(strYear, strMonth);
                        // A new adapter replaces the day wheel's items each time the year or the
                        // month changes.
                        wheelViewDay.setAdapter(new com.alronix.pettime.wheelview1.NumericWheelAdapter1(1, iNewMaxDayOfMonth));

                        int icurrentItem = wheelViewDay.getCurrentItem();
                        // Clamps a day that no longer exists. Example: day 31 (index 30) and the
                        // month moves to April: 30 plus 1 is more than 30, so the wheel goes to
                        // index 29, day 30.
                        if (icurrentItem + 1 > iNewMaxDayOfMonth) {
                            wheelViewDay.setCurrentItem(iNewMaxDayOfMonth - 1);
                        }
                    } catch (Exception e) {
                        LogUtils.e(e.getMessage(), e);
                    }
                }
            };
            // Only year and month get the listener; moving the day wheel changes nothing else.
            wheelViewYear.addChangingListener(wheelListener_Year_Month);
            wheelViewMonth.addChangingListener(wheelListener_Year_Month);
        } catch (Resources.NotFoundException e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    // ---------------------------------
    // Tasks (START)
    // ---------------------------------
    private void doUploadPetPhotoTask(String petPhotoUri) {

        // Uploads the cropped photo as multipart form data, with the session token, language and
        // time zone sent as plain-text parts. On success it stores the returned URL in avatorUrl;
        // every failure path leaves avatorUrl as it was.
        try {
            LogUtils.d("---");
            // The waiting dialog is turned on here and turned off in the success branch of the
            // response.
            UI_Utils.showWaitingDialog(this, true, 0);

            File file = new File(petPhotoUri);
            Uri fileUri = Uri.fromFile(file);
            LogUtils.d("### ------ filePath=" + petPhotoUri + ", fileUri=" + fileUri);

            APIClient.APIService apiService = APIClient.getServiceInstance(this);

            // create RequestBody instance from file
            MediaType MEDIA_TYPE_FILE = MediaType.parse("image/*");
            RequestBody requestFile = RequestBody.create(MEDIA_TYPE_FILE, file);

            // "uploadFile" is the form field name, and the file's own name is sent as the
            // filename.
            MultipartBody.Part bodyPart = MultipartBody.Part.createFormData("uploadFile", file.getName(), requestFile);

            // The token is read from preferences under "token", the same key used by the create
            // and update requests.
            String currentToken = UI_Utils.getUserInfoInPreferencesByName("token", this);
            String currentLang = Locale.getDefault().getLanguage();
            String currentTimeZone = "" + Utils.getCurrentTimeZoneNumber();

            RequestBody requestBodyToken =
                    RequestBody.create(MediaType.parse("text/plain"), currentToken);
            RequestBody requestBodyLang =
                    RequestBody.create(MediaType.parse("text/plain"), currentLang);
            RequestBody requestBodyTimeZone =
                    RequestBody.create(MediaType.parse("text/plain"), currentTimeZone);

            apiService.uploadImageFile(requestBodyToken, requestBodyLang, requestBodyTimeZone, bodyPart)
                    .enqueue(new Callback<ImageResult>() {
                        @Override
                        public void onResponse(Call<ImageResult> call, Response<ImageResult> response) {
                            // Three outcomes: the HTTP call fails, the server reports failure in
                            // result.success, or it succeeds; failures show a dialog or a message.
                            if (response.isSuccessful()) {
                                ImageResult imageResult = response.body();

                                if (imageResult.result.success) {
                                    if (imageResult.data != null && imageResult.data.length() > 0) {
                                        // From here on, save sends this server URL instead of the
                                        // previous avatar.
                                        avatorUrl = imageResult.data;
                                        UI_Utils.showWaitingDialog(EditPetInfoActivity.this, false, 0);
                                    } else {
                                        LogUtils.e("### --- imageResult.data=null or size=0");
                                    }

                                    UI_Utils.showWaitingDialog(EditPetInfoActivity.this, false, 0);
                                } else {
                                    UI_Utils.showErrorMessage(EditPetInfoActivity.this, imageResult.result.message);
                                }
                            } else {
                                // The message shows the HTTP reason and code, for example "Not
                                // Found(404)".
                                final String strHTTP_STATUS = response.message() + "(" + response.code() + ")";
                                String strMessage = getResources().getString(R.string.http_request_failed_retry) + "\n" + strHTTP_STATUS;
                                UI_Utils.showMessageDialog(EditPetInfoActivity.this, strMessage, false);
                                LogUtils.e("Failed: " + strHTTP_STATUS);
                            }
                        }

                        @Override
                        public void onFailure(Call<ImageResult> call, Throwable t) {
                            // onFailure covers transport errors, such as no connection or a
                            // timeout, where no HTTP response exists.
                            UI_Utils.showMessageDialog(EditPetInfoActivity.this, t.getMessage(), false);
                            LogUtils.e("Error: " + t.getMessage(), t);
                        }
                    });
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    private void doGetAllPetTypeTask() {
        try {
            // Fetches every breed and groups them into mapPetTypeData by numType, keeping server
            // order inside and across groups.
            UI_Utils.showWaitingDialog(this, true, 0);
            // The map is replaced before the request, so popups opened while it is pending see an
            // empty map.
            mapPetTypeData = new LinkedHashMap<String, List<PetTypeInfoResult.PetTypeData>>();
            APIClient.APIService apiService = APIClient.getServiceInstance(this);
            final Call<PetTypeInfoResult> call = apiService.getAllPetTypeData();

            call.enqueue(new Callback<PetTypeInfoResult>() {
                @Override
                public void onResponse(Call<PetTypeInfoResult> call, Response<PetTypeInfoResult> response) {
                    if (response.isSuccessful()) {
                        PetTypeInfoResult petTypeInfoResult = response.body();

                        if (petTypeInfoResult.result.success) {
                            if (petTypeInfoResult.data != null) {
                                LogUtils.e(petTypeInfoResult.toString());

                                // Example: breeds arriving with numType A, B, A give two keys in
                                // order A, B, with A holding the first and third breeds.
                                for (PetTypeInfoResult.PetTypeData data : petTypeInfoResult.data) {
                                    String strNumType = data.numType;

                                    if (mapPetTypeData.containsKey(strNumType)) {
                                        List<PetTypeInfoResult.PetTypeData> petTypeData = mapPetTypeData.get(strNumType);
                                        petTypeData.add(data);
                                    } else {
                                        List<PetTypeInfoResult.PetTypeData> newPetTypeData = new ArrayList<PetTypeInfoResult.PetTypeData>();
                                        newPetTypeData.add(data);
                                        mapPetTypeData.put(strNumType, newPetTypeData);
                                    }
                                }
                            } else {
                                LogUtils.e("### --- PetTypeInfoResult.data=null !");
                            }

                            UI_Utils.showWaitingDialog(EditPetInfoActivity.this, false, 0);
                        } else {
                            // On a server-side failure the server's message is shown.
                            UI_Utils.showErrorMessage(EditPetInfoActivity.this, petTypeInfoResult.result.message);
                        }
                    } else {
                        final String strHTTP_STATUS = response.message() + "(" + response.code() + ")";
                        String strMessage = getResources().getString(R.string.http_request_failed_retry) + "\n" + strHTTP_STATUS;
                        UI_Utils.showMessageDialog(EditPetInfoActivity.this, strMessage, false);
                        LogUtils.e("Failed: " + strHTTP_STATUS);
                    }
                }

                @Override
                public void onFailure(Call<PetTypeInfoResult> call, Throwable t) {
                    UI_Utils.showMessageDialog(EditPetInfoActivity.this, t.getMessage(), false);
                    LogUtils.e("Error: " + t.getMessage(), t);
                }
            });
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
            // Turns off the waiting dialog when building or enqueuing the request throws.
            UI_Utils.showWaitingDialog(this, false, 0);
        }
    }

    // add pet info
    private void doCreatePetDataTask() {
        // Sends the form as a new pet and closes the screen on server success. Runs only after
        // every save check in onClick has passed, so every required field is non-empty.
        try {
            UI_Utils.showWaitingDialog(this, true, 0);

            String name = petname.getText().toString().trim();
            String birthday = txtPetBirth.getText().toString().trim();
            // Gender is sent as the name mapped from the "0"/"1" tag, not as the localized label
            // shown on screen.
            String strGenderName = UI_Utils.getMale_Female_NameByUI_Index
                    (String.valueOf(txtPetGender.getTag()));

            String detailID = pet_type_id;
            String detail = txtPetType.getText().toString();
            String weight = petweight.getText().toString().trim();
            String avatorUrl_temp = avatorUrl;
            // Both create and update send the fixed string "work" in this position.
            String strPetType = "work";
            String token = UI_Utils.getUserInfoInPreferencesByName("token", this);
            // The ligation tag holds "0" or "1", or the stored value when editing, and is sent as
            // is.
            String ligation = txtPetLigation.getTag().toString().trim();
            APIClient.APIService apiService = APIClient.getServiceInstance(this);
            // Argument order must match APIService.createPetData.
            final Call<PetResult> call = apiService.createPetData(name, birthday, strGenderName, detailID,
                    detail, weight, avatorUrl_temp, strPetType, token,ligation);

            call.enqueue(new Callback<PetResult>() {
                @Override
                public void onResponse(Call<PetResult> call, Response<PetResult> response) {
                    if (response.isSuccessful()) {
                        PetResult petResult = response.body();

                        if (petResult.result.success) {
                            if (petResult.petData != null) {
                                LogUtils.d("### --- petResult.petDataObject=" + petResult.petData);
                            } else {
                                LogUtils.e("### --- petResult.petData=null !");
                            }

                            // Closing the screen is the only result handling on success; the
                            // returned pet is only logged.
                            finish();
                        } else {
                            UI_Utils.showErrorMessage(EditPetInfoActivity.this, petResult.result.message);
                        }
                    } else {
                        final String strHTTP_STATUS = response.message() + "(" + response.code() + ")";
                        String strMessage = getResources().getString(R.string.http_request_failed_retry) + "\n" + strHTTP_STATUS;
                        UI_Utils.showMessageDialog(EditPetInfoActivity.this, strMessage, false);
                        LogUtils.e("Failed: " + strHTTP_STATUS);
                    }
                }

                @Override
                public void onFailure(Call<PetResult> call, Throwable t) {
                    UI_Utils.showMessageDialog(EditPetInfoActivity.this, t.getMessage(), false);
                    LogUtils.e("Error: " + t.getMessage(), t);
                }
            });
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
            UI_Utils.showWaitingDialog(this, false, 0);
        }
    }

    // update pet info
    private void doUpdatePetDataTask() {
        // Sends the edited form for the pet in petdata, and on success replaces that pet's entry
        // in UI_Utils.petBoundDataList before closing.
        try {
            UI_Utils.showWaitingDialog(this, true, 0);

            String name = petname.getText().toString().trim();
            String birthday = txtPetBirth.getText().toString().trim();
            String strGenderName = UI_Utils.getMale_Female_NameByUI_Index
                    (String.valueOf(txtPetGender.getTag()));
            String detailID = pet_type_id;
            String detail = txtPetType.getText().toString();
            String weight = petweight.getText().toString().trim();
            String avatorUrl_temp = avatorUrl;
            String strPetType = "work";
            String token = UI_Utils.getUserInfoInPreferencesByName("token", this);
            // Needs petdata; onClick reaches this method only when isupdate is true.
            String pet_id = petdata.id;
            String ligation = txtPetLigation.getTag().toString().trim();
            APIClient.APIService apiService = APIClient.getServiceInstance(this);
            // Same values as createPetData with the pet id first; the response is a list and not a
            // single pet.
            final Call<PetListResult> call = apiService.updatePetData(pet_id, name, birthday, strGenderName, detailID,
                    detail, weight, avatorUrl_temp, strPetType, token,ligation);

            call.enqueue(new Callback<PetListResult>() {
                @Override
                public void onResponse(Call<PetListResult> call, Response<PetListResult> response) {
                    if (response.isSuccessful()) {
                        PetListResult petListResult = response.body();

                        if (petListResult.result.success) {
                            // Only the first returned pet is used to update the shared list.
                            if (petListResult.petDataList != null && petListResult.petDataList.size() > 0) {
                                String strPetID = petListResult.petDataList.get(0).id;
                                // petBoundDataList is a static list shared with other screens; the
                                // entry with the same id is swapped in place, so other screens
                                // read the updated pet without refetching.
                                if (strPetID != null && UI_Utils.petBoundDataList != null) {
                                    for (int i = 0; i < UI_Utils.petBoundDataList.size(); i++) {
                                        PetResult.PetData petData = UI_Utils.petBoundDataList.get(i);

                                        if (petData != null && strPetID.equals(petData.id)) {
                                            UI_Utils.petBoundDataList.set(i, petListResult.petDataList.get(0));
                                            break;
                                        }
                                    }
                                }

                                LogUtils.d("### --- petListResult.petDataList=" + petListResult.petDataList);
                            } else {
                                LogUtils.e("### --- petListResult.petDataList=null !");
                            }

                            // The screen closes on server success even when the response carries
                            // no pet.
                            finish();
                        } else {
                            UI_Utils.showErrorMessage(EditPetInfoActivity.this, petListResult.result.message);
                        }
                    } else {
                        final String strHTTP_STATUS = response.message() + "(" + response.code() + ")";
                        String strMessage = getResources().getString(R.string.http_request_failed_retry) + "\n" + strHTTP_STATUS;
                        UI_Utils.showMessageDialog(EditPetInfoActivity.this, strMessage, false);
                        LogUtils.e("Failed: " + strHTTP_STATUS);
                    }
                }

                @Override
                public void onFailure(Call<PetListResult> call, Throwable t) {
                    UI_Utils.showMessageDialog(EditPetInfoActivity.this, t.getMessage(), false);
                    LogUtils.e("Error: " + t.getMessage(), t);
                }
            });
        } catch (Exception e) {
            // Turns off the waiting dialog when building or enqueuing the update throws.
            LogUtils.e("### Exception: " + e.getMessage(), e);
            UI_Utils.showWaitingDialog(this, false, 0);
        }
    }
    // ---------------------------------
    // Tasks (END)
    // ---------------------------------
}
