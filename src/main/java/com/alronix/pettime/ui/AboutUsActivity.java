/*
 * Screen with three controls: a back image that closes it, a button that opens a brand web page
 * chosen by the device language, and a button that opens this app's store listing. onCreate
 * inflates the layout, initView then finds the views, and setClick registers this activity as
 * their single listener; setClick must come after initView because it uses the views found there.
 * onClick dispatches on the view id. Both onCreate and onClick catch and log any exception rather
 * than letting it close the screen.
 */
package com.alronix.pettime.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.alronix.pettime.R;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.log.LogUtils;

import java.util.Locale;

public class AboutUsActivity extends Activity implements View.OnClickListener {
    private ImageView btn_back;
    private Button btnGoAlronix;
    private Button btnGiveRating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // requestWindowFeature must be called before setContentView, because the platform
            // throws once content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.about_us_activity);
            initView();
            setClick();
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }

    }

    private void initView() {
        btn_back = (ImageView) findViewById(R.id.btn_back);
        btnGoAlronix = (Button) findViewById(R.id.btn_go_alronix);
        btnGiveRating = (Button) findViewById(R.id.btn_give_rating);
    }

    public void setClick() {
        btn_back.setOnClickListener(this);
        btnGoAlronix.setOnClickListener(this);
        btnGiveRating.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btn_back:
                    finish();
                    break;
                case R.id.btn_go_alronix:
                    // 跳转到你想去的url
                    Intent intent = new Intent();
                    // This literal is the same action value as Intent.ACTION_VIEW, so the system
                    // picks a browser or another handler for the URL.
                    intent.setAction("android.intent.action.VIEW");

                    // getLanguage gives the locale's language code, such as "zh" or "ja". A code
                    // matched by none of the branches, for example "de", falls back to the same
                    // page as "zh".
                    String lang = Locale.getDefault().getLanguage();
                    Uri target;
                    if ("zh".equalsIgnoreCase(lang))
                        target = Uri.parse("https://www.petbrand.example/tw/");
                    else if ("fr".equalsIgnoreCase(lang))
                        target = Uri.parse("https://www.petbrand.example/fr/");
                    else if ("en".equalsIgnoreCase(lang))
                        target = Uri.parse("https://www.petbrand.example/us/");
                    else if ("ja".equalsIgnoreCase(lang))
                        target = Uri.parse("https://www.petbrand-jp.example");
                    else
                        target = Uri.parse("https://www.petbrand.example/tw/");

                    intent.setData(target);
                    startActivity(intent);
                    break;
                // Acts only when the network check passes; otherwise the tap does nothing in this
                // branch.
                case R.id.btn_give_rating:
                    if (UI_Utils.checkNetworkConnectStatus(this)) {
                        String sParam = getPackageName();
                        LogUtils.d("##### sParam=" + sParam);
                        try {
                            // Tries the market: scheme first so that a store app can handle it; if
                            // no activity accepts that scheme, the ActivityNotFoundException leads
                            // to opening the web listing for the same package name instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + sParam)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + sParam)));
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }
}
