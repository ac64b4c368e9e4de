/*
 * Lets the user change the account password. onCreate inflates the layout, initView finds the back
 * button, the three password fields and the change control, and setClick attaches this activity as
 * their listener; loaddata runs between them and has an empty body. Tapping change validates the
 * input in a fixed order and, only when every check passes, sends the saved token and the new
 * password through APIClient's changePassword call. The async callback stores the new password in
 * preferences on success and shows a dialog for the other outcomes.
 */
package com.alronix.pettime.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alronix.pettime.R;
import com.alronix.pettime.model.UserResult;
import com.alronix.pettime.utils.APIClient;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.Utils;
import com.alronix.pettime.utils.log.LogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordActivity extends Activity implements View.OnClickListener {
    private Button btn_back;
    private TextView btnChange;
    public EditText password_old;
    public EditText password_new;
    public EditText repassword_new;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.change_password_activity);
            initView();
            loaddata();
            setClick();
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }

    }

    public void initView() {
        btn_back = (Button) findViewById(R.id.btn_back);
        password_old = (EditText) findViewById(R.id.password_old);
        password_new = (EditText) findViewById(R.id.password_new);
        repassword_new = (EditText) findViewById(R.id.repassword_new);

        btnChange = (TextView) findViewById(R.id.btn_change);
    }

    public void setClick() {
        btnChange.setOnClickListener(this);
        btn_back.setOnClickListener(this);
    }

    public void loaddata() {

    }

    @Override
    public void onClick(View v) {
        try {
            // Every control except back needs a network connection first; if the check fails the
            // click is dropped, which keeps back usable offline.
            if ((v.getId() != R.id.btn_back) && !UI_Utils.checkNetworkConnectStatus(this)) {
                return;
            }
            switch (v.getId()) {
                case R.id.btn_back:
                    finish();
                    break;
                case R.id.btn_change:
                    try {
                        // Both entries are trimmed, so leading and trailing spaces never become
                        // part of a password, and input made only of spaces counts as empty.
                        String oldPassword = password_old.getText().toString().trim();
                        String newPassword = password_new.getText().toString().trim();
                        // The checks run in this order: old password entered, old password equal
                        // to the stored value, new password entered, new password accepted by
                        // Utils.checkPasswordFormat, repeat equal to new. The first failure shows
                        // its own message and breaks out of the switch.
                        String password = UI_Utils.getUserInfoInPreferencesByName("password", ChangePasswordActivity.this);
                        if (!"".equals(oldPassword)) {
                            // The old password is compared with the value held in preferences, so
                            // this step needs no server call.
                            if (!password.equals(oldPassword)) {
                                String message = this.getResources().getString(R.string.change_password_original_pwd_incorrect);
                                UI_Utils.showMessageDialog(this, message, false);
                                break;
                            } else if ("".equals(newPassword)) {
                                String message = this.getResources().getString(R.string.change_password_input_new_pwd);
                                UI_Utils.showMessageDialog(this, message, false);
                                break;
                            } else if (Utils.checkPasswordFormat(newPassword)) {
                                // Example: new "abc123" with repeat "abc124" fails here and shows
                                // the must-be-consistent message, while matching values go on to
                                // the request.
                                String passwordInputRepeat = repassword_new.getText().toString().trim();
                                boolean isSame = newPassword.equals(passwordInputRepeat);
                                if (isSame) {
                                    if (UI_Utils.checkNetworkConnectStatus(ChangePasswordActivity.this)) {
                                        doChangePasswordTask();
                                    }
                                } else {
                                    String message = this.getResources().getString(R.string.twice_password_must_be_consistent);
                                    UI_Utils.showMessageDialog(this, message, false);
                                    break;
                                }
                            } else {
                                String message = this.getResources().getString(R.string.password_length_format_incorrect);
                                UI_Utils.showMessageDialog(this, message, false);
                                break;
                            }
                        } else {
                            String message = this.getResources().getString(R.string.change_password_input_orignal_pwd);
                            UI_Utils.showMessageDialog(this, message, false);
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    // Reached after a send or after the inner catch; each failure branch has
                    // already left the switch through its own break.
                    break;
            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Shows a waiting dialog, then enqueues the request with the stored token and the trimmed new
     * password; the reply arrives later on the callback, which reads the field values again at
     * that time.
     */
    private void doChangePasswordTask() {
        try {
            // The waiting dialog is shown before the call is built; the catch below hides it if
            // building or enqueueing throws.
            UI_Utils.showWaitingDialog(this, true, 0);
            APIClient.getServiceInstance(this)
                    .changePassword(UI_Utils.getUserInfoInPreferencesByName("token", this)
                            , password_new.getText().toString().trim())
                    .enqueue(new Callback<UserResult>() {
                        @Override
                        public void onResponse(Call<UserResult> call, Response<UserResult> response) {
                            // Three outcomes are handled: HTTP success with result.success true,
                            // HTTP success with a failed result (showing the server's message),
                            // and a non-success status (showing the status text and code under a
                            // retry message).
                            if (response.isSuccessful()) {
                                UserResult userResult = response.body();
                                if (userResult.result.success) {
                                    if (userResult.data != null) {
                                        LogUtils.d("#### userResult.data.get(0).password=***");
                                        // Stores the text of the repeat field, which matched the
                                        // new password when the request was sent, so the next
                                        // change compares its old password against this value.
                                        UI_Utils.saveUserInfoInPreferencesWithTagAndValue(
                                                "password", repassword_new.getText().toString().trim(),
                                                ChangePasswordActivity.this);

                                        String message = getResources().getString(R.string.change_password_modify_pwd_success);
                                        UI_Utils.showMessageDialog(ChangePasswordActivity.this, message, true);
                                    } else {
                                        LogUtils.e("### --- userResult.data=null !");
                                        // With null data, only the waiting dialog is hidden and no
                                        // message is shown.
                                        UI_Utils.showWaitingDialog(ChangePasswordActivity.this, false, 0);
                                    }
                                } else {
                                    UI_Utils.showErrorMessage(ChangePasswordActivity.this, userResult.result.message);
                                }
                            } else {
                                // Example: a 500 reply with the message "Internal Server Error"
                                // produces "Internal Server Error(500)" on a new line under the
                                // retry text.
                                String postInfo = response.message() + "(" + response.code() + ")";
                                String message = getResources().getString(R.string.http_request_failed_retry) + "\n" + postInfo;
                                UI_Utils.showMessageDialog(ChangePasswordActivity.this, message, false);
                                LogUtils.e(call + "Failed: " + postInfo);
                            }
                        }

                        @Override
                        public void onFailure(Call<UserResult> call, Throwable t) {
                            // The throwable's message is shown directly in the dialog and also
                            // logged together with the throwable.
                            UI_Utils.showMessageDialog(ChangePasswordActivity.this, t.getMessage(), false);
                            LogUtils.e("Error: " + t.getMessage(), t);
                        }
                    });
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
            // Hides the waiting dialog only when setting up the call throws; every later outcome
            // is handled in the callbacks.
            UI_Utils.showWaitingDialog(this, false, 0);
        }
    }
}
