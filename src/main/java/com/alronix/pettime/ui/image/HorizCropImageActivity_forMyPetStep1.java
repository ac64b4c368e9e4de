/*
 * Shows a picture passed in by file path or content URI, lets the user turn it in quarter steps,
 * and returns the saved result to the caller. onCreate builds the views, then initView reads the
 * intent extras and starts loadImageFile, which decodes the picture off the main thread and puts
 * it in the ImageView. The rotate buttons redraw a rotated copy of the decoded bitmap. OK hands
 * that copy, or the unrotated bitmap, to SaveBitmapAsyncTask, which writes it to the photo
 * directory, sets a RESULT_OK intent carrying the saved path and closes the screen on success.
 * onDestroy ends any pending load and save.
 */
package com.alronix.pettime.ui.image;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.alronix.pettime.R;
import com.alronix.pettime.utils.FileUtils;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.Utils;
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

public class HorizCropImageActivity_forMyPetStep1 extends Activity implements View.OnClickListener {

    /**
     * Kept so onDestroy can cancel a save that is still running when the screen goes away.
     */
    private SaveBitmapAsyncTask mAsyncTask;

    /**
     * Holds the subscription of the image load; it is cleared in onDestroy so a decode that
     * finishes late does not touch a destroyed screen.
     */
    private CompositeDisposable mCompositeDisposable
            = new CompositeDisposable();

    /**
     * mBitmap is the decoded picture that every rotation starts from; mConvertedBitmap is the
     * latest rotated copy and is set only by the rotate buttons.
     */
    Bitmap mBitmap, mConvertedBitmap;
    private ImageView mCaptureView;
    private Button cancelBtn, okBtn;
    private Button rotateLeft, rotateRight;
    /**
     * Current rotation in degrees relative to the decoded picture, kept in -270..270 in steps of
     * 90.
     */
    private int anum = 0;
    /**
     * Becomes true on the first rotate click and never goes back, so OK saves mConvertedBitmap
     * even when the angle has returned to 0.
     */
    private boolean isdegree = false;

    private Dialog loadingDialog;

    /**
     * mPath is used for decoding below Android Q and mUri from Q on; both come from the starting
     * intent.
     */
    private String mPath = null;
    private Uri mUri = null;

    /**
     * Filled by getWindowWH before the load starts and passed to the decoder as size bounds.
     */
    public int screenWidth = 0;
    public int screenHeight = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.e("--- onCreate()");
        try {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.horiz_crop_image_activity);
            initView();
            setClick();
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the current display size in pixels; if this throws, both values stay 0 and the load
     * still runs with them.
     */
    private void getWindowWH() {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
            LogUtils.d("--- getWindowWH(): screenWidth=" + screenWidth + ", screenHeight=" + screenHeight);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    public void initView() {
        getWindowWH();
        try {
            loadingDialog = Utils.createLoadingDialog(this, getResources().getString(R.string.please_wait));
            mCaptureView = (ImageView) findViewById(R.id.capture_view);
            rotateLeft = (Button) findViewById(R.id.rotateLeft);
            rotateRight = (Button) findViewById(R.id.rotateRight);
            cancelBtn = (Button) findViewById(R.id.cancelBtn);
            okBtn = (Button) findViewById(R.id.okBtn);

            WindowManager wm = (WindowManager) this
                    .getSystemService(Context.WINDOW_SERVICE);

            // A caller must supply "PATH" for devices below Q and "URI" for Q and above; the other
            // extra may be absent.
            mPath = getIntent().getStringExtra("PATH");

            LogUtils.d("### photo path: " + mPath);
            mUri = getIntent().getParcelableExtra("URI");

            loadImageFile();
        } catch (android.content.res.Resources.NotFoundException e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }


    }

    void loadImageFile() {
        Activity context = this;
        // The emitter decodes on a worker thread and writes mBitmap directly; if the decode
        // throws, the error is only logged and mBitmap is passed on as it was, which is null on
        // the first load.
        Observable<Bitmap> observable = Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
                try {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        mBitmap = FileUtils.getBitmapFromSD_Q(context, mUri, 2,
                                screenWidth, screenHeight);
                    } else {
                        mBitmap = FileUtils.getBitmapFromSD(new File(mPath), 2,
                                screenWidth, screenHeight);
                    }
                } catch (Exception e) {
                    LogUtils.e("--- init(): image photo not found: " + e.getMessage(), e);
                }
                // RxJava 2's create emitter turns a null value into an onError call with a
                // NullPointerException, so a failed first decode ends in onError, which shows the
                // same not-found dialog.
                emitter.onNext(mBitmap);
            }
        });

        // The waiting dialog opens before subscribing and is closed in onNext or onError; the
        // emitter never calls onComplete.
        showProgress(true);
        // Decoding runs on a new thread and the result is delivered on the main thread, where
        // mCaptureView may be touched.
        observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mCompositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        showProgress(false);
                        if (bitmap != null) {
                            mBitmap = bitmap;
                            mCaptureView.setImageBitmap(mBitmap);
                        } else {
                            UI_Utils.showMessageDialog(context,
                                    context.getString(R.string.photo_not_found), true);
                            return;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showProgress (false);
                        LogUtils.e("--- init(): image photo not found: " + e.getMessage(), e);
                        UI_Utils.showMessageDialog(context, getResources().getString (R.string.photo_not_found), true);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void showProgress(boolean show) {
        UI_Utils.showWaitingDialog(this, show, 0);
    }

    public void setClick() {
        try {
            rotateLeft.setOnClickListener(this);
            rotateRight.setOnClickListener(this);
            cancelBtn.setOnClickListener(this);
            okBtn.setOnClickListener(this);

        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.rotateLeft:
                    isdegree = true;
                    // Turning left steps the angle down by 90 and wraps from -270 to 0 instead of
                    // -360, e.g. 0 → -90 → -180 → -270 → 0.
                    if (anum <= -270) {
                        anum = 0;
                    } else {
                        anum = anum - 90;
                    }

                    // Each rotation starts from the untouched mBitmap with the absolute angle, so
                    // repeated turns do not compound and the previous converted bitmap is simply
                    // replaced.
                    mConvertedBitmap = Utils.adjustPhotoRotation(mBitmap, anum);
                    mCaptureView.setImageBitmap(mConvertedBitmap);
                    break;

                case R.id.rotateRight:
                    isdegree = true;
                    // Turning right mirrors the left case: 0 → 90 → 180 → 270 → 0.
                    if (anum >= 270) {
                        anum = 0;
                    } else {
                        anum = anum + 90;
                    }
                    mConvertedBitmap = Utils.adjustPhotoRotation(mBitmap, anum);
                    mCaptureView.setImageBitmap(mConvertedBitmap);
                    break;

                case R.id.cancelBtn:
                    finish();
                    break;

                // The loading dialog shown here is dismissed in onPostExecute. A new task is
                // created on every click because an AsyncTask instance can run only once.
                case R.id.okBtn:

                    loadingDialog.show();
                    mAsyncTask = new SaveBitmapAsyncTask();
                    if (isdegree) {
                        mAsyncTask.execute(mConvertedBitmap);
                    } else {
                        mAsyncTask.execute(mBitmap);
                    }

                    break;

            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    // 异步保存图像
    private class SaveBitmapAsyncTask extends AsyncTask<Bitmap, Void, Uri> {

        @Override
        protected void onPreExecute() {
            LogUtils.d("--- HorizCropImageActivity_forMyPetStep1->SaveBitmapAsyncTask->onPreExecute()");
        }

        /**
         * Saves params[0] to a file in the photo directory and returns its Uri, or null when any
         * step throws. The result intent is set here, before onPostExecute calls finish, so the
         * caller receives it.
         */
        @Override
        protected Uri doInBackground(Bitmap... params) {
            Uri uri = null;
            LogUtils.d("--- HorizCropImageActivity_forMyPetStep1->SaveBitmapAsyncTask->doInBackground(): params[0]=" + params[0]);
            try {
                File file =  UI_Utils.getPhotoDir(HorizCropImageActivity_forMyPetStep1.this);
                uri = Utils.saveBitmapToFile (file, params[0]);

                // If saveBitmapToFile gives back null, getPath throws and the catch returns null,
                // so no result is set and onPostExecute shows the failure dialog.
                String savePath = uri.getPath();
                // return activity result
                Intent data = new Intent();
                // The caller reads the saved file path under the key "CropPATH".
                data.putExtra("CropPATH", savePath);
                setResult(RESULT_OK, data);
            } catch (Exception e) {
                LogUtils.e("### Exception: " + e.getMessage(), e);
            }
            return uri;
        }

        @Override
        protected void onPostExecute(Uri uri) {
            LogUtils.d("--- HorizCropImageActivity_forMyPetStep1->SaveBitmapAsyncTask->onPostExecute(): uri=" + uri);
            try {
                // The loading dialog is dismissed either way. On failure the activity stays open, so
                // the user can press OK again.
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                // Because finish runs only on a non-null Uri, the RESULT_OK intent reaches the
                // caller only after a successful save.
                if (uri != null)
                    finish();
                else {
                    UI_Utils.showMessageDialog(HorizCropImageActivity_forMyPetStep1.this,
                            getResources().getString(R.string.save_image_failed), false);
                    LogUtils.e("### Save Image Error !");
                }
            } catch (android.content.res.Resources.NotFoundException e) {
                LogUtils.e("### Exception: " + e.getMessage(), e);
            }

        }
    }

    @Override
    protected void onDestroy() {
        // clear() disposes the load subscription and leaves the container usable.
        mCompositeDisposable.clear();
        try {

            if (mAsyncTask != null) {
                // cancel(true) interrupts the background thread. A cancelled AsyncTask skips
                // onPostExecute, so the task neither finishes the screen nor shows a dialog on a
                // destroyed one.
                mAsyncTask.cancel(true);
                mAsyncTask = null;
            }

        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
        super.onDestroy();
    }

}
