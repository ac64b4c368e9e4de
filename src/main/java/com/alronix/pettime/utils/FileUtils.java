package com.alronix.pettime.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.alronix.pettime.utils.log.LogUtils;

import java.io.File;
import java.io.InputStream;

public class FileUtils {

    /**
     * @return the app's download folder (it holds puppyconfig.json), or "" without storage.
     */
    public static String getFileDownloadDir(Context ctx) {
        return getDir(ctx, Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * @return the folder for the app's photos, or "" without storage.
     */
    public static String getImageDownloadDir(Context ctx) {
        return getDir(ctx, Environment.DIRECTORY_PICTURES);
    }

    private static String getDir(Context ctx, String type) {
        File dir = ctx.getExternalFilesDir(type);
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            return "";
        }
        return dir.getAbsolutePath();
    }

    /**
     * Decodes an image file for a w x h bound: subsampled as UI_Utils.calculateInSampleSize says,
     * then, for type 1, scaled down to fit inside the bound.
     *
     * @return the bitmap, or null when the file can't be decoded.
     */
    public static Bitmap getBitmapFromSD(File file, int type, int w, int h) {
        if (file == null || !file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = UI_Utils.calculateInSampleSize(options, w, h);
        options.inJustDecodeBounds = false;
        return fit(BitmapFactory.decodeFile(file.getPath(), options), type, w, h);
    }

    /**
     * As {@link #getBitmapFromSD(File, int, int, int)}, reading the image through its content Uri.
     */
    public static Bitmap getBitmapFromSD_Q(Context ctx, Uri uri, int type, int w, int h) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = UI_Utils.calculateInSampleSize(options, w, h);
            options.inJustDecodeBounds = false;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                return fit(BitmapFactory.decodeStream(in, null, options), type, w, h);
            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
            return null;
        }
    }

    private static Bitmap fit(Bitmap bitmap, int type, int w, int h) {
        if (bitmap == null || type != 1 || (bitmap.getWidth() <= w && bitmap.getHeight() <= h)) {
            return bitmap;
        }
        float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
