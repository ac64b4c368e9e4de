/*
 * Reads the two ids once in onCreate and keeps them in fields so onClick can forward them. Either
 * id may be null if the caller left it out, and it is then passed on as null. Setup and clicks are
 * wrapped, so any exception is logged rather than thrown.
 */
package com.alronix.pettime.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alronix.pettime.R;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.log.LogUtils;

/**
 * Entry screen of the treasure hunt, opened from MyPetActivity. It shows the pet's name and
 * starts the dig map (BasicMapActivity) with the same "collarID" and "petID" extras.
 */
public class FindPrizeActivity extends Activity implements View.OnClickListener {
    private String collarID;
    private String petID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.find_prize_activity);
            collarID = getIntent().getStringExtra("collarID");
            petID = getIntent().getStringExtra("petID");
            LogUtils.d("--- onCreate(): petID=" + petID);

            // UI_Utils.pet_name is set by MyPetActivity just before it starts this screen.
            if (UI_Utils.pet_name != null && UI_Utils.pet_name.length() > 0) {
                ((TextView) findViewById(R.id.txt_title)).setText(UI_Utils.pet_name);
            }
            ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
            Button btnStartDig = (Button) findViewById(R.id.btn_start_dig);
            btnBack.setOnClickListener(this);
            btnStartDig.setOnClickListener(this);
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
                case R.id.btn_start_dig:
                    // This screen is not finished here, so it stays beneath the map screen.
                    Intent intent = new Intent(this, BasicMapActivity.class);
                    intent.putExtra("collarID", collarID);
                    intent.putExtra("petID", petID);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // A failure in the click is only logged, and the tap then has no effect.
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }
}
