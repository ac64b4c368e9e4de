/*
 * Shows the settings screen: a version label, rows that open profile, password, FAQ, contact and
 * about screens, a logout button and an optional log-export button. onCreate inflates the layout,
 * then initView looks up the views and fills the version text, then setView registers this
 * activity as the single click listener for them. That order matters, because setView uses the
 * fields initView assigns. Every click goes through onClick, which checks network status first for
 * all views except back, then switches on the view id.
 */
package com.alronix.pettime.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alronix.pettime.R;
import com.alronix.pettime.utils.APIClient;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.Utils;
import com.alronix.pettime.utils.log.LogUtils;

import java.util.Locale;

public class SettingsActivity extends Activity implements View.OnClickListener {

    /**
     * Set to this activity in onCreate and used as the source Context for the screen-opening
     * intents.
     */
    private Context context;
    private TextView versiontxt;
    private RelativeLayout changePasswordRelativelayout;
    private RelativeLayout editMyProfileRelativelayout;
    private RelativeLayout faqRelativelayout;
    private RelativeLayout contactUsRelativelayout;
    private RelativeLayout aboutUsRelativelayout;

    private Button btnLogout;
    private Button btnEmail_sys_log;
    private LinearLayout email_sys_log_linearlayout;

    /**
     * The logout confirmation currently shown, kept so a second logout tap can dismiss the old
     * dialog before building a new one.
     */
    private AlertDialog alert;
    private ImageView btn_back;
    private ProgressDialog progressDialog;

    /**
     * Any exception thrown during setup is logged and swallowed, so a missing view leaves the
     * activity open with a partly built screen rather than crashing.
     */
    protected void onCreate(Bundle savedInstanceState) {
        try {
            LogUtils.d("------");
            super.onCreate(savedInstanceState);
            // The window feature has to be requested before setContentView, or the framework
            // throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.settings_activity);
            context = this;
            initView();
            setView();
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Only Resources.NotFoundException is caught here; other failures reach the handler in
     * onCreate.
     */
    public void initView() {
        try {
            btn_back = (ImageView) findViewById(R.id.btn_back);
            btnLogout = (Button) findViewById(R.id.btn_logout);

            versiontxt = (TextView) findViewById(R.id.versiontxt);
            changePasswordRelativelayout = (RelativeLayout) findViewById(R.id.change_password_relativelayout);
            editMyProfileRelativelayout = (RelativeLayout) findViewById(R.id.edit_my_profile_relativelayout);
            faqRelativelayout = (RelativeLayout) findViewById(R.id.faq_relativelayout);
            contactUsRelativelayout = (RelativeLayout) findViewById(R.id.contact_us_relativelayout);
            aboutUsRelativelayout = (RelativeLayout) findViewById(R.id.about_us_relativelayout);

            // When APIClient.isFacebook is true, the change-password row is removed from layout
            // entirely (GONE, not just hidden), so it takes no space and cannot be tapped.
            if (APIClient.isFacebook) {
                changePasswordRelativelayout.setVisibility(View.GONE);
            }

            versiontxt.setText(getVersionName());
        } catch (Resources.NotFoundException e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    public void setView() {
        try {
            btn_back.setOnClickListener(this);
            changePasswordRelativelayout.setOnClickListener(this);
            editMyProfileRelativelayout.setOnClickListener(this);
            faqRelativelayout.setOnClickListener(this);
            contactUsRelativelayout.setOnClickListener(this);
            aboutUsRelativelayout.setOnClickListener(this);
            btnLogout.setOnClickListener(this);
            // The log-export button is registered only if it was assigned; a null field just skips
            // the registration.
            if (btnEmail_sys_log != null) {
                btnEmail_sys_log.setOnClickListener(this);
            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a label from the installed package's metadata, for example versionName "1.2.0" and
     * versionCode 12 give "1.2.0 (12)"; returns an empty string if the package lookup fails.
     */
    private String getVersionName() {
        PackageManager pm = this.getPackageManager();
        PackageInfo pInfo;
        try {
            pInfo = pm.getPackageInfo(this.getPackageName(), 0);
            return pInfo.versionName + " (" + pInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(e.getMessage(), e);
            return "";
        }
    }

    @Override public void onClick(View v) {
        try {
            // The back button always works; every other click first needs a successful network
            // check from UI_Utils, and when that check fails the click does nothing.
            if (v.getId() == R.id.btn_back || UI_Utils.checkNetworkConnectStatus(this)) {
                switch (v.getId()) {
                    case R.id.about_us_relativelayout:
                        Intent itAboutUs = new Intent(context, AboutUsActivity.class);
                        startActivity(itAboutUs);
                        break;
                    case R.id.btn_back:
                        finish();
                        break;
                    case R.id.btn_logout:
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            // The dialog cannot be dismissed by tapping outside or pressing back,
                            // so the user must choose OK, which runs the logout task, or Cancel.
                            builder.setMessage(getResources().getString(R.string.islogout))
                                    .setCancelable(false)
                                    .setPositiveButton(getResources().getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    UI_Utils.doLogoutTask(SettingsActivity.this);
                                                }
                                            });
                            builder.setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                            // Dismissing any earlier dialog before replacing the field keeps at
                            // most one confirmation on screen and avoids losing the reference to
                            // one still showing.
                            if (alert != null) {
                                alert.dismiss();
                            }
                            alert = builder.create();
                            alert.show();
                        } catch (Exception e) {

                        }
                        break;

                    case R.id.change_password_relativelayout:
                        Intent itChangePassword = new Intent(context, ChangePasswordActivity.class);
                        startActivity(itChangePassword);
                        break;
                    case R.id.contact_us_relativelayout:
                        Intent itContactUs = new Intent(context, ContactUsActivity.class);
                        startActivity(itContactUs);
                        break;
                    case R.id.edit_my_profile_relativelayout:
                        Intent itEditMyProfile = new Intent(context, EditUserInfoActivity.class);
                        startActivity(itEditMyProfile);
                        break;

                    // Zipping runs on a worker thread so the UI stays responsive. The email is
                    // sent only after the zip call returns, and runOnUiThread moves the dialog
                    // dismissal and the activity launch back to the main thread, where UI work has
                    // to run.
                    case R.id.email_sys_log:
                        progressDialog.show();
                        new Thread(new Runnable() {
                                public void run() {
                                    Utils.zipFolder("/sdcard/ipg_log/", "/sdcard/ipg_log.zip");
                                    SettingsActivity.this.runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                }
                                                sendEmail("/sdcard/", "ipg_log.zip");
                                            }
                                        });
                                }
                            }).start();
                        break;
                    case R.id.faq_relativelayout:
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // The saved session token and the device language go into the query
                        // string; with language "en" and token "abc" the path passed to
                        // getWebBaseURL is "view/question?lang=en&userToken=abc", and the result
                        // is opened in whatever app handles ACTION_VIEW.
                        String token = UI_Utils.getUserInfoInPreferencesByName("token", this);
                        intent.setData(Uri.parse(APIClient.getWebBaseURL("view/question?lang="
                                + Locale.getDefault().getLanguage() + "&userToken="
                                + token)));
                        startActivity(intent);
                        break;
                }
            } else {
                return;
            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    private void sendEmail(String path, String fileName) {
        try {
            String attachedFile = "/";
            attachedFile += fileName;
            String filePath = path + attachedFile;
            String emailBody =
                    "iPuppyGo System Log File to be shared is " + path + fileName + "." + "\n" +
                            " If the Email is not work, plaeas copy the /sdcard/ipg_log.zip out manually.";
            Intent email = new Intent(Intent.ACTION_SENDTO);
            email.putExtra(Intent.EXTRA_SUBJECT, "Email The iPuppyGo System Log");
            email.setType("text/plain");
            email.putExtra(Intent.EXTRA_TEXT, emailBody);
            email.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
            email.setData(Uri.parse("mailto:service@mail.example"));
            // NEW_TASK starts the mail app in its own task; if no app can handle the intent,
            // startActivity throws and the catch below logs the error.
            email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(email);
        } catch (Exception e) {
            LogUtils.e(e.getMessage(), e);
        }
    }
}
