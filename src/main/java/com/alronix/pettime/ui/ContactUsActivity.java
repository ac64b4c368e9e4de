/*
 * Sends a contact message to the server. onCreate finds the form fields and fills in the e-mail
 * from the stored user info. onClick checks the message and the network, then doContactUsTask
 * posts the name, e-mail, phone, message and stored token as one asynchronous Retrofit call. The
 * reply is shown in a dialog: a success text, the server's own message when it reports failure, or
 * a retry text with the HTTP status. Only the message is required; the other fields are sent
 * trimmed and may be empty.
 */
package com.alronix.pettime.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alronix.pettime.R;
import com.alronix.pettime.model.ContactusResult;
import com.alronix.pettime.utils.APIClient;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.log.LogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen where the user writes a message with their name, e-mail and phone, and sends it to the
 * server.
 */
public class ContactUsActivity extends Activity implements View.OnClickListener {
    private ImageView btn_back;
    private EditText nameEdt;
    private EditText emailEdt;
    private EditText phoneEdt;
    private EditText messageEdt;
    private Button btnSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.contact_us_activity);

            btn_back = (ImageView) findViewById(R.id.btn_back);
            nameEdt = (EditText) findViewById(R.id.contact_name);
            emailEdt = (EditText) findViewById(R.id.contact_email);
            phoneEdt = (EditText) findViewById(R.id.contact_phone);
            messageEdt = (EditText) findViewById(R.id.contact_message);
            btnSend = (Button) findViewById(R.id.btn_send);

            // Filled in from the value saved under "user_email"; the user can still edit it before
            // sending.
            emailEdt.setText(UI_Utils.getUserInfoInPreferencesByName("user_email", this));
            btn_back.setOnClickListener(this);
            btnSend.setOnClickListener(this);
        } catch (Exception e) {
            // A failure while setting up the views is only logged, so the screen can stay open
            // with some listeners unset.
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_send:
                // The text is trimmed first, so a message of only spaces counts as empty; nothing
                // is sent and a dialog explains why.
                if ("".equals(messageEdt.getText().toString().trim())) {
                    UI_Utils.showMessageDialog(this, getResources().getString(R.string.contact_us_message_cannot_be_empty), false);
                } else if (UI_Utils.checkNetworkConnectStatus(this)) {
                    doContactUsTask();
                }
                break;
        }
    }

    private void doContactUsTask() {
        try {
            // Shown before the call is queued; the catch below hides it again if building or
            // queuing the call throws.
            UI_Utils.showWaitingDialog(this, true, 0);

            // The token is read from the same stored user info as the e-mail and sent with the
            // request.
            Call<ContactusResult> call = APIClient.getServiceInstance(this).contactUs(
                    nameEdt.getText().toString().trim(),
                    emailEdt.getText().toString().trim(),
                    phoneEdt.getText().toString().trim(),
                    messageEdt.getText().toString().trim(),
                    UI_Utils.getUserInfoInPreferencesByName("token", this));
            // Queued asynchronously, so this method returns before the reply arrives; the result
            // is handled only in the callback.
            call.enqueue(new Callback<ContactusResult>() {
                @Override
                public void onResponse(Call<ContactusResult> call, Response<ContactusResult> response) {
                    if (response.isSuccessful()) {
                        ContactusResult contactusResult = response.body();
                        // A 2xx reply can still carry a failure flag in its body; in that case the
                        // server's message text is shown instead.
                        if (contactusResult.result.success) {
                            UI_Utils.showMessageDialog(ContactUsActivity.this,
                                    getResources().getString(R.string.contact_us_send_email_finish), true);
                        } else {
                            UI_Utils.showErrorMessage(ContactUsActivity.this, contactusResult.result.message);
                        }
                    } else {
                        // For example, a 500 reply with message "Internal Server Error" gives
                        // "Internal Server Error(500)", which is appended under the retry text.
                        String errorMessage = response.message() + "(" + response.code() + ")";
                        UI_Utils.showMessageDialog(ContactUsActivity.this,
                                getResources().getString(R.string.http_request_failed_retry) + "\n" + errorMessage, false);
                        LogUtils.e(call + "=> Failed: " + errorMessage);
                    }
                }

                @Override
                public void onFailure(Call<ContactusResult> call, Throwable t) {
                    // Reached when no usable reply came back, such as a lost connection or a
                    // timeout; only the generic retry text is shown, and the cause goes to the
                    // log.
                    UI_Utils.showMessageDialog(ContactUsActivity.this,
                            getResources().getString(R.string.http_request_failed_retry), false);
                    LogUtils.e(call + "=> Error: " + t.getMessage(), t);
                }
            });
        } catch (Exception e) {
            UI_Utils.showWaitingDialog(this, false, 0);
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }
}
