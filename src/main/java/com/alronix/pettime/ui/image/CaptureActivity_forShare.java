/*
 * Everything happens in one screen: onCreate builds the window, then initView loads the photo into
 * the CaptureView and asks for the prize sticker, and setClick routes the four buttons to onClick.
 * The CaptureView keeps the photo, the labels and the quarter turn; this activity keeps only the
 * turn count, the progress HUD and the save-in-progress flag. save() reads the finished picture
 * from the view on a worker thread and hands the file path back on the UI thread.
 */
package com.alronix.pettime.ui.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.alronix.pettime.R;
import com.alronix.pettime.draglib.view.CaptureView;
import com.alronix.pettime.draglib.view.ColorPickerView;
import com.alronix.pettime.utils.FileUtils;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.Utils;
import com.alronix.pettime.utils.log.LogUtils;

import java.io.File;

/**
 * Decorates the photo to share: shows the image named by the "PATH" extra with the prize image
 * from the "imageUrl" extra added as a sticker, and lets the user move it, add text labels and
 * rotate. Saving returns the new file path under "CropPATH" with RESULT_OK; back finishes with
 * RESULT_CANCELED.
 */
public class CaptureActivity_forShare extends Activity implements View.OnClickListener {

    /**
     * Every edit goes through this view, and save() reads its content bitmap from a worker thread.
     */
    private CaptureView mCaptureView;

    private KProgressHUD progressDialog;

    /**
     * Holds the absolute turn sent to the view, not a step, so it must stay in step with what the
     * view shows.
     */
    private int rotateAngle = 0;

    /**
     * Set on the UI thread only.
     */
    private boolean mbSaveNow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            LogUtils.d("---");
            super.onCreate(savedInstanceState);
            // Must run before setContentView, or the framework throws when the feature is
            // requested.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.capture_activity_for_share);

            initView();
            setClick();
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    public void initView() {
        mCaptureView = (CaptureView) findViewById(R.id.capture_view);
        // Texts longer than 20 characters are cut to their first 20 by the view when they are
        // added.
        mCaptureView.setLabelMaxTextLength(20);
        mCaptureView.setLabelDefaultText("");

        // Built once and reused for every save; onDestroy dismisses it.
        this.progressDialog = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getResources().getString(R.string.please_wait))
                .setCancellable(true)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f);

        // The screen metrics are passed to the decode on the next line, with 100 pixels taken off
        // the height.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        String path = getIntent().getStringExtra("PATH");
        Bitmap bitmap = Utils.isEmptyString(path) ? null : FileUtils.getBitmapFromSD(new File(path), 2, dm.widthPixels, dm.heightPixels - 100);
        // On a missing extra or a failed decode, the view keeps no photo and no sticker is
        // requested.
        if (bitmap == null) {
            LogUtils.e("--- initView(): photo not found, path=" + path);
            UI_Utils.showMessageDialog(this, getResources().getString(R.string.photo_not_found), true);
            return;
        }
        mCaptureView.setImage(bitmap);

        // The prize just found, as a sticker the user can move.
        mCaptureView.addLabel(getIntent().getStringExtra("imageUrl"));
    }

    /**
     * Asks for a text and its colour, then adds it as a text label.
     */
    private void showInputTextMessageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The field's text colour follows the picker. Both start at blue, so the typed text
        // previews the label's colour.
        final EditText inputText = new EditText(this);
        inputText.setTextColor(Color.BLUE);
        final ColorPickerView colorPickerView = new ColorPickerView(this, new ColorPickerView.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                inputText.setTextColor(color);
            }
        }, Color.BLUE);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(inputText);
        layout.addView(colorPickerView);
        layout.setGravity(Gravity.CENTER);

        builder.setView(layout);
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The size of 100 is in the photo's pixels, so on screen it grows or
                        // shrinks with the scale used to fit the photo.
                        mCaptureView.addLabelForText(inputText.getText().toString(), 100.0f, colorPickerView.getColorValue());
                    }
                });
        builder.setTitle(getResources().getString(R.string.please_input_message));
        UI_Utils.showSoftKeyBoard(this, inputText);
        builder.show();
    }

    public void setClick() {
        findViewById(R.id.iv_left).setOnClickListener(this);
        findViewById(R.id.tv_right).setOnClickListener(this);
        findViewById(R.id.tv_xuan).setOnClickListener(this);
        findViewById(R.id.add_text).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.iv_left:
                    finish();
                    break;
                case R.id.tv_right:
                    save();
                    break;
                case R.id.tv_xuan:
                    // This wraps the value to 0, 90, 180 or 270; for example, 270 becomes (270 +
                    // 90) % 360 = 0.
                    rotateAngle = (rotateAngle + 90) % 360;
                    mCaptureView.setRotation(rotateAngle);
                    break;
                case R.id.add_text:
                    showInputTextMessageDialog();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Composes and writes the bitmap on a worker thread, then returns its path or shows the error
     * on the UI thread.
     */
    private void save() {
        // ignore repeated taps while a save is in progress
        if (mbSaveNow) {
            return;
        }
        // The flag is set before anything else, so a second tap returns at once. The save button
        // is also hidden until the worker reports back.
        mbSaveNow = true;
        progressDialog.show();
        findViewById(R.id.tv_right).setVisibility(View.GONE);
        // Looked up here, as it may show a dialog when there is no storage.
        final File dir = UI_Utils.getPhotoDir(this);

        // Composing the bitmap at the photo's full size and writing the file run off the UI
        // thread. The view copies its label list under a lock for this.
        new Thread(new Runnable() {
            public void run() {
                Uri saved = null;
                try {
                    // Any exception leaves saved as null, so the UI step still resets the flag and
                    // shows the failure.
                    saved = Utils.saveBitmapToFile(dir, mCaptureView.getContentBitmap());
                } catch (Exception e) {
                    LogUtils.e("### Exception: " + e.getMessage(), e);
                }
                final Uri uri = saved;
                // The HUD, the button and finish() are UI work, so this part goes back to the main
                // thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                        findViewById(R.id.tv_right).setVisibility(View.VISIBLE);
                        mbSaveNow = false;
                        if (uri != null) {
                            Intent intent = new Intent();
                            // The result carries the file's path, not the URI.
                            intent.putExtra("CropPATH", uri.getPath());
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            LogUtils.e("--- save(): Save Image Error !");
                            UI_Utils.showMessageDialog(CaptureActivity_forShare.this, getResources().getString(R.string.save_image_failed), false);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        try {
            // If onCreate failed before the HUD was built, this throws. The catch lets
            // super.onDestroy still run.
            progressDialog.dismiss();
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
        super.onDestroy();
    }
}
