/*
 * Lets a user ask for a password-reset email by typing an address and sending it to the server.
 * The address is checked locally for shape and length before any request is made. onCreate
 * inflates the layout, then initView looks up the widgets and setClick attaches this activity as
 * their click listener, so initView has to run before setClick. A submit click leads to
 * doForgetPasswordTask. That method sends an asynchronous Retrofit call whose callback reports
 * success, a server refusal, an HTTP error or a transport failure through dialogs.
 */
package com.alronix.pettime.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alronix.pettime.R;
import com.alronix.pettime.model.FindpassResult;
import com.alronix.pettime.utils.APIClient;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.log.LogUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordActivity extends Activity implements View.OnClickListener {
    private ImageView btn_back;
    private EditText emailEdt;
    private Button btnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // 去掉标题栏
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.forgot_password_activity);
            initView();
            setClick();//增加事件监听
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    public void initView() {
        try {
            btn_back = (ImageView) findViewById(R.id.btn_back);
            // The email field uses the view id phoneEdt in the layout, but its text is always
            // validated and sent as an email address.
            emailEdt = (EditText) findViewById(R.id.phoneEdt);
            btnSubmit = (Button) findViewById(R.id.btn_submit);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }


    public void setClick() {
        try {
            btn_back.setOnClickListener(this);
            btnSubmit.setOnClickListener(this);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btn_back:
                    finish();
                    break;
                case R.id.btn_submit:
                    if (EmailFormat(emailEdt.getText().toString().trim())
                            && emailEdt.getText().toString().trim().length() <= 31) {//邮箱应该最长31位
                        if (UI_Utils.checkNetworkConnectStatus(this)) {
                            doForgetPasswordTask();
                        }
                    } else {
                        UI_Utils.showMessageDialog(this, getResources().getString(R.string.email_address_format_incorrect), false);
                    }
                    break;
            }
        } catch (Resources.NotFoundException e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    private boolean EmailFormat(String email) {
        Pattern pattern = Pattern
                .compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
        Matcher m = pattern.matcher(email);
        return m.matches();
    }

    private void doForgetPasswordTask() {
        try {
            // The waiting dialog opens before the call is built, and the catch block closes it if
            // building or enqueueing the call throws.
            UI_Utils.showWaitingDialog(this, true, 0);

            Call<FindpassResult> findpassResultCall =
                    APIClient.getServiceInstance(this).forgetPassword(emailEdt.getText().toString().trim());
            // enqueue sends the request off the main thread, and on Android Retrofit delivers
            // these callbacks back on the main thread, so they can touch the UI directly.
            findpassResultCall.enqueue(new Callback<FindpassResult>() {
                @Override
                public void onResponse(Call<FindpassResult> call, Response<FindpassResult> response) {
                    if (response.isSuccessful()) {
                        FindpassResult findpassResult = response.body();
                        // An HTTP 2xx body can still report a refusal, in which case the server's
                        // own message is shown instead of the confirmation text.
                        if (findpassResult.result.success) {
                            UI_Utils.showMessageDialog(ForgotPasswordActivity.this,
                                    ForgotPasswordActivity.this.getResources().getString(R.string.contact_us_send_email_finish), true);
                        } else {
                            UI_Utils.showErrorMessage(ForgotPasswordActivity.this, findpassResult.result.message);
                        }
                    } else {
                        // For a non-2xx response, the HTTP reason phrase and status code are
                        // combined, e.g. "Not Found(404)", and shown under the generic retry text.
                        String errorMessage = response.message() + "(" + response.code() + ")";
                        String message = ForgotPasswordActivity.this.getResources().getString(R.string.http_request_failed_retry)
                                + "\n" + errorMessage;
                        UI_Utils.showMessageDialog(ForgotPasswordActivity.this, message, false);
                        LogUtils.e(call + "=> Failed: " + errorMessage);
                    }
                }

                @Override
                public void onFailure(Call<FindpassResult> call, Throwable t) {
                    // onFailure covers transport-level errors such as a lost connection or an
                    // unreadable body. The user sees only the generic retry text, while the
                    // throwable goes to the log.
                    String message = ForgotPasswordActivity.this.getResources().getString(R.string.http_request_failed_retry);
                    UI_Utils.showMessageDialog(ForgotPasswordActivity.this, message, false);

                    LogUtils.e(call + "=> Error: " + t.getMessage(), t);
                }
            });
        } catch (Exception e) {
            UI_Utils.showWaitingDialog(this, false, 0);
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }
}
