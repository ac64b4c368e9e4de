/*
 * Shows announcements in a WebView. It reads the saved token from preferences and builds a page
 * path carrying the device language and that token as query parameters. APIClient.getWebBaseURL
 * turns that path into the address that is loaded. The back image only finishes the activity.
 */
package com.alronix.pettime.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alronix.pettime.R;
import com.alronix.pettime.utils.APIClient;
import com.alronix.pettime.utils.UI_Utils;

import java.util.Locale;

public class AnnouncementActivity extends Activity {
    private WebView mWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.announcement_webview_activity);

        ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String userToken = UI_Utils.getUserInfoInPreferencesByName("token", this);
        mWebView = (WebView) findViewById(R.id.webview);
        // Example: with language "en" and token "abc", the path handed over is
        // view/announcement?lang=en&userToken=abc.
        mWebView.loadUrl(APIClient.getWebBaseURL("view/announcement?" + "lang=" + Locale.getDefault().getLanguage() + "&userToken=" + userToken));
    }
}
