/*
 * Lets the user crop and rotate a picture and hands back the path of the saved result. The picture
 * is named by the "PATH" and "URI" intent extras. init() reads those extras, measures the window
 * and wires the four buttons, then loadImageFile() decodes the picture off the main thread. On the
 * main thread, resetImageView() builds a CropImage over the CropImageView. onClick() then sends
 * rotations to that CropImage, or asks it to crop and save, and returns the saved file's path with
 * RESULT_OK.
 */
package com.alronix.pettime.ui.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.alronix.pettime.R;
import com.alronix.pettime.utils.FileUtils;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.log.LogUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class CropImageActivity_for_EditUser_EditPet extends Activity implements View.OnClickListener {
    /**
     * Holds the load subscription so that onDestroy() can drop it, and a decode that finishes late
     * then does not touch a destroyed activity.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    private CropImageView mImageView;
    private Button mSave, mCancel, rotateLeft, rotateRight;
    /**
     * Created only by resetImageView(), so it stays null until a picture has loaded; any button
     * that uses it before then throws, and onClick() catches and logs that.
     */
    private CropImage mCrop;
    private Bitmap mBitmap;
    /**
     * Read only on platforms below Android 10; on Android 10 and up, loadImageFile() decodes from
     * mUri instead.
     */
    private String mPath = null;
    private Uri mUri = null;
    /**
     * Filled by getWindowWH() and passed to the decoder as size bounds, so a decode that runs
     * before init() would get 0 for both.
     */
    public int screenWidth = 0, screenHeight = 0;

    /**
     * Built during construction on the main thread, so its messages run there; it is passed to
     * CropImage, and only message code 1 is handled, by logging.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                LogUtils.d("--- handleMessage(): msg.what=1");

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            LogUtils.d("--- onCreate()");
            super.onCreate(savedInstanceState);
            // Android requires window features to be requested before setContentView(), so these
            // two calls must stay in this order.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.crop_image_activity);
            init();
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onStop() {
        LogUtils.d("--- onCreate()");
        if (mBitmap != null) {
            mBitmap = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mCompositeDisposable.clear();
    }

    /**
     * Decodes a given file on a raw thread with fixed 500 by 500 bounds instead of the screen
     * size; this thread is not added to mCompositeDisposable.
     */
    void loadImageFile2(final File mFile) {
        UI_Utils.showWaitingDialog(this, true,0);
        LogUtils.i("========================= PHOTO_PICKED_SHOW_DIALOG ");

        final Context ctx = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mBitmap = FileUtils.getBitmapFromSD(mFile, 2, 500, 500);

                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mBitmap == null) {
                                UI_Utils.showWaitingDialog((Activity) ctx, false,0);
                                Activity activity = (Activity) ctx;
                                LogUtils.d("--- init(): image photo not found, mPath=" + mPath);
                                UI_Utils.showMessageDialog((Activity) ctx, activity.getResources().getString(R.string.photo_not_found), true);
                            } else {
                                LogUtils.w("========================= PHOTO_resetImageView Start ");

                                resetImageView(mBitmap);

                                LogUtils.e("========================= PHOTO_resetImageView End ");

                                UI_Utils.showWaitingDialog((Activity) ctx, false,0);
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.e("--- init(): image photo not found: " + e.getMessage(), e);
                    Activity activity = (Activity) ctx;
                    UI_Utils.showMessageDialog((Activity) ctx, activity.getResources().getString(R.string.photo_not_found), true);
                }
            }
        }).start();
    }


    private void showProgress(boolean show) {
        UI_Utils.showWaitingDialog(this, show, 0);
    }

    /** Loads the image on a background thread and shows it in the crop view on the main thread.
     */
    void loadImageFile() {
        final Context ctx = this;
        Observable<Bitmap> myobs = Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10, API 29
                        mBitmap = FileUtils.getBitmapFromSD_Q((Activity) ctx, mUri, 2, screenWidth, screenHeight);
                    } else {
                        mBitmap = FileUtils.getBitmapFromSD(new File(mPath), 2, screenWidth, screenHeight);
                    }
                } catch (Exception e) {
                    LogUtils.e("--- init(): image photo not found: " + e.getMessage(), e);
                }

                // RxJava 2 rejects a null item by routing a NullPointerException to onError, so a
                // failed decode ends up showing the same "photo not found" dialog there. No
                // onComplete() is emitted.
                emitter.onNext(mBitmap);
            }
        });

        // Shown before subscribing; both onNext() and onError() hide it again.
        showProgress(true);
        myobs.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering here makes mCompositeDisposable.clear() in onDestroy() cut
                        // off the pending callback.
                        mCompositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(Bitmap new_bitmap) {
                        showProgress(false);
                        if (new_bitmap != null) {
                            mBitmap = new_bitmap;

                            resetImageView(mBitmap);

                        } else {
                            Activity activity = (Activity) ctx;
                            UI_Utils.showMessageDialog((Activity) ctx, activity.getString(R.string.photo_not_found), true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showProgress(false);
                        LogUtils.e("--- init(): image photo not found: " + e.getMessage(), e);
                        Activity activity = (Activity) ctx;
                        UI_Utils.showMessageDialog((Activity) ctx, activity.getResources().getString(R.string.photo_not_found), true);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void init() {
        LogUtils.i("========================= PHOTO_PICKED_INIT ");

        try {
            // Runs before loadImageFile() so that the screen bounds are set when the decode
            // starts.
            getWindowWH();

            Intent intent = getIntent();
            // Both extras are read whatever the platform, but loadImageFile() uses only one of
            // them: the URI on Android 10 and up, the path below.
            mPath = intent.getStringExtra("PATH");
            mUri = intent.getParcelableExtra("URI");
            LogUtils.d("### CropImageActivity_for_EditUser_EditPet: CropImage Path = " + mPath);

            mImageView = (CropImageView) findViewById(R.id.crop_image);
            mSave = (Button) findViewById(R.id.okBtn);
            mCancel = (Button) findViewById(R.id.cancelBtn);
            rotateLeft = (Button) findViewById(R.id.rotateLeft);
            rotateRight = (Button) findViewById(R.id.rotateRight);

            mSave.setOnClickListener(this);
            mCancel.setOnClickListener(this);
            rotateLeft.setOnClickListener(this);
            rotateRight.setOnClickListener(this);

            new File(mPath);

            loadImageFile();
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    private void getWindowWH() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Default-display metrics are assigned first, so they remain in place if the block below
        // fails with any exception other than NoSuchMethodError.
        screenWidth = metric.widthPixels; // 宽度（PX）
        screenHeight = metric.heightPixels; // 高度（PX）

        try {
            // getCurrentWindowMetrics() gives the current window's bounds and overrides the
            // display metrics when the platform has the method.
            screenWidth = getWindowManager().getCurrentWindowMetrics().getBounds().width();
            screenHeight = getWindowManager().getCurrentWindowMetrics().getBounds().height();
            LogUtils.d("getCurrentWindowMetrics(): screenWidth = " + screenWidth + ", screenHeight = " + screenHeight);
        } catch (NoSuchMethodError ex) {
            // getCurrentWindowMetrics() is not available on older platforms
            screenWidth = metric.widthPixels; // get screen width (Pixels)
            screenHeight = metric.heightPixels; // get screen height (Pixels)

            LogUtils.d("getDefaultDisplay(): screenWidth = " + screenWidth + ", screenHeight = " + screenHeight);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }

        LogUtils.i("screenWidth = " + screenWidth + ", screenHeight = " + screenHeight);
    }

    private void resetImageView(Bitmap b) {
        LogUtils.d("--- resetImageView()");
        try {
            // The view is cleared and its base image reset before a new CropImage is attached, so
            // each load starts from a fresh crop state; any earlier CropImage is dropped.
            mImageView.clear();
            mImageView.setImageBitmap(b);
            mImageView.setImageBitmapResetBase(b, true);
            mCrop = new CropImage(this, mImageView, mHandler);
            mCrop.crop(b);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            String path;
            Intent intent;
            // Only these four ids are handled, and any other view id falls through with no effect.
            switch (v.getId()) {
                case R.id.rotateLeft:
                    // The two rotation buttons differ only in the angle passed: 270 for left and
                    // 90 for right.
                    mCrop.startRotate(270.0f);
                    break;
                case R.id.rotateRight:
                    mCrop.startRotate(90.0f);
                    break;
                case R.id.cancelBtn:
                    // Finishing without setResult() leaves the caller with Activity's default
                    // result, RESULT_CANCELED, and no data.
                    this.finish();
                    break;
                case R.id.okBtn:
                    intent = new Intent();
                    // The crop is taken from the current view state, then written to local
                    // storage, whose path is returned to the caller under the same "PATH" key that
                    // this activity reads its input from.
                    Bitmap bitmap = mCrop.cropAndSave();
                    path = mCrop.saveToLocal(bitmap);
                    LogUtils.i("### Crop/Clip Image = " + path);

                    intent.putExtra("PATH", path);
                    setResult(Activity.RESULT_OK, intent);
                    this.finish();
                    break;
            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }
}
