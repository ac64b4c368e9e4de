package com.alronix.pettime.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;

import com.alronix.pettime.utils.FileUtils;
import com.alronix.pettime.utils.Utils;
import com.alronix.pettime.utils.log.LogUtils;

import java.io.File;

/**
 * Square crop of an avatar on a CropImageView: puts the crop box on the bitmap, turns the bitmap
 * in quarter turns, cuts the box out at avatar size and saves it as a JPEG in the app's photo
 * folder. Runs on the UI thread; message 1 goes to the handler once a crop box is set.
 */
public class CropImage {

    /** Side of the cropped avatar, in pixels. */
    private static final int OUTPUT_SIZE = 360;

    private final Context mContext;
    private final CropImageView mImageView;
    private final Handler mHandler;
    private Bitmap mBitmap;

    public CropImage(Context context, CropImageView imageView, Handler handler) {
        mContext = context;
        mImageView = imageView;
        mHandler = handler;
    }

    /**
     * Puts a square crop box, 4/5 of the short side, in the middle of the bitmap shown.
     */
    public void crop(Bitmap bitmap) {
        mBitmap = bitmap;
        float side = Math.min(bitmap.getWidth(), bitmap.getHeight()) * 4f / 5f;
        float left = (bitmap.getWidth() - side) / 2f;
        float top = (bitmap.getHeight() - side) / 2f;
        mImageView.setCropRect(new RectF(left, top, left + side, top + side));
        mHandler.sendEmptyMessage(1);
    }

    /**
     * Turns the bitmap clockwise by the degrees (90 or 270), shows it and puts a new crop box on it.
     */
    public void startRotate(float degrees) {
        Bitmap rotated = Utils.adjustPhotoRotation(mBitmap, (int) degrees);
        mImageView.resetView(rotated);
        crop(rotated);
    }

    /**
     * @return the part of the bitmap in the crop box, scaled to OUTPUT_SIZE square
     */
    public Bitmap cropAndSave() {
        RectF box = mImageView.getCropRect();
        Rect src = new Rect();
        box.round(src);
        Bitmap out = Bitmap.createBitmap(OUTPUT_SIZE, OUTPUT_SIZE, Bitmap.Config.RGB_565);
        new Canvas(out).drawBitmap(mBitmap, src, new Rect(0, 0, OUTPUT_SIZE, OUTPUT_SIZE), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /**
     * Writes the bitmap as a new JPEG in FileUtils.getImageDownloadDir.
     *
     * @return the file's absolute path, or null when there is no storage or the write failed
     */
    public String saveToLocal(Bitmap bitmap) {
        String dir = FileUtils.getImageDownloadDir(mContext);
        if (Utils.isEmptyString(dir)) {
            LogUtils.e("--- saveToLocal(): no photo folder");
            return null;
        }
        Uri uri = Utils.saveBitmapToFile(new File(dir), bitmap);
        return uri == null ? null : uri.getPath();
    }
}
