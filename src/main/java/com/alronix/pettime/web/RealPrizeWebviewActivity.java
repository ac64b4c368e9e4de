/*
 * Shows a prize-claiming web page in a full-window WebView and reports back to the caller whether
 * the gift was received. onCreate builds the page address from the intent's redirectContent and
 * prize_id extras plus the device language, time zone and stored user token. It then configures
 * the WebView and installs clients that mostly log and drive a progress bar. When a finished
 * page's title matches receive_gift_success, a flag is set, and back() reads that flag to choose
 * between RESULT_OK and RESULT_CANCELED. Pause and resume are forwarded to the WebView by
 * reflection.
 */
package com.alronix.pettime.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alronix.pettime.R;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.Utils;
import com.alronix.pettime.utils.log.LogUtils;

import java.lang.reflect.Method;
import java.util.Locale;

public class RealPrizeWebviewActivity extends Activity implements View.OnClickListener {
    private WebView mWebView = null;
    /**
     * Set in onPause and cleared in onResume, so the WebView is resumed only after a pause, not on
     * the first resume after creation.
     */
    private boolean mIsOnPause = false;
    private ProgressBar mProgressBar = null;
    private String url;
    private ImageView topButton;
    /**
     * Turns true once any loaded page reports the success title; nothing in this class sets it
     * back to false, so a later page cannot undo it.
     */
    private boolean isGetGiftSuccess = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LogUtils.d("--- onCreate()");
        setContentView(R.layout.real_prize_webview_activity);
        // The extra serves as the base address, and the query parameters are appended after a
        // literal "?".
        url = getIntent().getStringExtra("redirectContent");
        String prize_id = getIntent().getStringExtra("prize_id");
        // The token is read from saved preferences, and prize_id comes last, after the token.
        url += "?lang=" + Locale.getDefault().getLanguage() + "&user_zone=" + Utils.getCurrentTimeZoneNumber()
                + "&userToken=" + UI_Utils.getUserInfoInPreferencesByName("token", RealPrizeWebviewActivity.this)
                + "&prize_id=" + prize_id;
        // The user token is left out of the log
        LogUtils.d("### Real Prize URL=" + url.substring(0, url.indexOf("&userToken=")));
        // Must run before the settings below, because it assigns mWebView and mProgressBar, which
        // are used right after.
        initView();

        // Build.VERSION.SDK holds the API level as a string; level 14 and above gets window
        // hardware acceleration.
        if (Integer.parseInt(Build.VERSION.SDK) >= 14)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webSettings.setPluginState(PluginState.ON);
        // Zoom stays allowed, but no on-screen zoom controls are shown.
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDefaultFontSize(16);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        mWebView.loadUrl(url);
        // The client keeps the default loading decision, so links open inside this WebView.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtils.d("--- shouldOverrideUrlLoading(): url=" + url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Index 0 of the split is everything before the token, or the whole address when
                // no token is present.
                LogUtils.d("--- onPageStarted(): url=" + url.split("&userToken=")[0]);
                mProgressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtils.d("--- onPageFinished(): url=" + url.split("&userToken=")[0] + ", title=" + view.getTitle() + ", content=" + view.getContentDescription());
                // Hides the progress bar that onPageStarted made visible.
                mProgressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
                // The comparison ignores case, so a title of "Receive_Gift_Success" also sets the
                // flag.
                if ("receive_gift_success".equalsIgnoreCase(view.getTitle())) {
                    isGetGiftSuccess = true;
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                LogUtils.d("--- onLoadResource(): url=" + url.split("&userToken=")[0] + ", title=" + view.getTitle() + ", content=" + view.getContentDescription());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Here url is the activity field holding the start address, not the callback's
                // failingUrl, because this override names its own parameter failingUrl.
                LogUtils.d("--- onReceivedError(): url=" + url.substring(0, url.indexOf("&userToken="))
                        + ", errorCode=" + errorCode + ", description=" + description);
            }
        });

        // Passes JavaScript dialogs to the default handling after logging them, feeds load
        // progress from 0 to 100 into the progress bar and copies page titles to the activity
        // title.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                LogUtils.d("--- onJsAlert(): url=" + url + ", message=" + message);
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                LogUtils.d("--- onJsConfirm(): url=" + url + ", message=" + message);
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                                      final JsPromptResult result) {
                LogUtils.d("--- onJsConfirm(): url=" + url + ", message=" + message);
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                LogUtils.d("--- onProgressChanged(): newProgress=" + newProgress);
                mProgressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                LogUtils.d("--- onReceivedTitle(): title=" + title);
                RealPrizeWebviewActivity.this.setTitle(title);
                super.onReceivedTitle(view, title);
            }
        });
    }

    /**
     * Looks up the views from the real_prize_webview_activity layout; the top button reports to
     * onClick, which leads to back().
     */
    public void initView() {
        topButton = (ImageView) findViewById(R.id.topButton);
        mWebView = (WebView) findViewById(R.id.webView);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        topButton.setOnClickListener(this);

    }

    // 返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtils.d("--- onKeyDown()");
        // Returning true consumes the back key, so the default finish does not run and back()
        // alone decides the result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogUtils.d("--- onKeyDown(): keyCode=KEYCODE_BACK");
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void back() {
        LogUtils.d("--- back()");
        // On success the launching intent itself is returned as the result data.
        if (isGetGiftSuccess) {
            LogUtils.d("--- back(): finish()");
            Intent mIntent = getIntent();
            String strPrizeID = mIntent.getStringExtra("prize_id");
            String strPosition = mIntent.getStringExtra("position");
            LogUtils.d("--- strPosition=" + strPosition + ", strPrizeID=" + strPrizeID);
            // These calls write back the values just read, so the result carries the position and
            // prize_id the activity was started with, or null where an extra was absent.
            mIntent.putExtra("position", strPosition);
            mIntent.putExtra("prize_id", strPrizeID);
            RealPrizeWebviewActivity.this.setResult(RESULT_OK, mIntent);
            finish();
        } else {
            // Cancels with no result intent.
            RealPrizeWebviewActivity.this.setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        LogUtils.d("--- onClick()");
        // Only topButton registers this listener in the shown code; any other view is just logged.
        if (v.getId() == R.id.topButton) {
            LogUtils.d("--- onClick(): topButton, finish");
            back();
        } else {
            LogUtils.d("--- onClick(): v=" + v + ", view id=" + v.getId());
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        try {
            // Skips the first resume after creation, when the WebView was never paused.
            if (mIsOnPause) {
                if (mWebView != null) {
                    // WebView.onResume is looked up and called by reflection; any failure is
                    // caught and printed, and the flag then stays true.
                    Method m = mWebView.getClass().getMethod("onResume");
                    m.invoke(mWebView, (Object[]) null);
                }
                mIsOnPause = false;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            LogUtils.d("--- onPause()");
            if (mWebView != null) {
                // Calls WebView.onPause by reflection; if it throws, mIsOnPause is not set, so the
                // next onResume skips resuming the WebView.
                Method m = mWebView.getClass().getMethod("onPause");
                m.invoke(mWebView, (Object[]) null);
            }
            mIsOnPause = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
