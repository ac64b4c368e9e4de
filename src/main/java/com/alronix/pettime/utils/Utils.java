/*
 * Static helpers with no state of their own, for the app's screens: text checks and conversions,
 * date and age text, map distance, and file and bitmap handling. isEmptyString also guards
 * getSimpleDateStringFromUTCString, and the birthday check and getAge both parse through DateUtils
 * with the same year-month-day format.
 */
package com.alronix.pettime.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alronix.pettime.R;
import com.alronix.pettime.utils.log.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Utils {

    /**
     * Radius, in metres, of the sphere that GetDistance measures on.
     */
    private static final double EARTH_RADIUS_METERS = 6378137.0;

    public static boolean isEmptyString(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * The device's time zone offset from UTC, in hours (8.0, -5.0, 5.5).
     */
    public static float getCurrentTimeZoneNumber() {
        // getOffset at the current instant includes any daylight saving time now in effect;
        // dividing the milliseconds by 3600000 gives hours, e.g. 19800000 ms becomes 5.5.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000f;
    }

    public static boolean checkEmailFormat(String email) {
        return email != null && email.matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
    }

    /**
     * A password is 6 to 20 characters without white space.
     */
    public static boolean checkPasswordFormat(String password) {
        return password != null && password.matches("\\S{6,20}");
    }

    /**
     * @return the distance in metres between two points given as longitude and latitude.
     */
    public static double GetDistance(double lng1, double lat1, double lng2, double lat2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = Math.toRadians(lng1) - Math.toRadians(lng2);
        // Haversine formula on a sphere, where a and b are the latitude and longitude differences
        // in radians and s is the central angle; two points one degree of latitude apart on one
        // meridian give s of about 0.017453, about 111319 m.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        return s * EARTH_RADIUS_METERS;
    }

    public static String bytes2Hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking turns the signed byte into 0 to 255, so each byte gives exactly two
            // lowercase digits, e.g. -1 gives "ff".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Turns hex pairs ("414c" ) into the text they encode ("AL").
     */
    public static String toStringHex2(String hex) {
        // An odd-length string loses its last character because the length is halved downward; a
        // non-hex pair throws NumberFormatException, and the bytes become text in the platform's
        // default charset.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return new String(bytes);
    }

    /**
     * "2015-06-01T00:00:00.000Z" gives "2015-06-01"; null gives "".
     */
    public static String getSimpleDateStringFromUTCString(String utcString) {
        if (isEmptyString(utcString)) {
            return "";
        }
        // Text without a T comes back whole; no time-zone conversion is made.
        return utcString.split("T")[0];
    }

    /**
     * "12.0" gives "12", "12.50" gives "12.5"; null gives "".
     */
    public static String trimDotZero(String number) {
        if (number == null) {
            return "";
        }
        // Only numbers with a point are trimmed, so "100" keeps its zeros; "12.0" first loses its
        // trailing zeros to become "12." and then drops the lone point.
        if (number.indexOf('.') >= 0) {
            number = number.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return number;
    }

    /**
     * @param birthday "yyyy-MM-dd" or "yyyy-M-d"
     * @return true when the day is not later than today.
     */
    public static boolean isBirthdayBeforeCurrentday(String birthday) {
        Date date = DateUtils.getDateByFormat(birthday, DateUtils.dateFormatYMD);
        // A birthday that doesn't parse gives false; otherwise it is compared with the current
        // instant.
        return date != null && !date.after(new Date());
    }

    /**
     * @param birthday "yyyy-MM-dd"
     * @return the age as whole years and months, e.g. "2 yr 3 mo".
     */
    public static String getAge(Context ctx, String birthday) {
        Date date = DateUtils.getDateByFormat(birthday, DateUtils.dateFormatYMD);
        if (date == null) {
            return "";
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(date);
        Calendar now = Calendar.getInstance();
        // Whole months between the dates, one fewer while this month's day is before the birth
        // day: born on the 20th of month 4, now the 10th of month 7 two years on, 24 + 3 = 27,
        // less one, is 26, shown as 2 years 2 months.
        int months = (now.get(Calendar.YEAR) - birth.get(Calendar.YEAR)) * 12
                + now.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
        if (now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }
        // A future birthday would give negative months; it is shown as 0 and 0.
        months = Math.max(months, 0);
        return (months / 12) + " " + ctx.getString(R.string.year) + " "
                + (months % 12) + " " + ctx.getString(R.string.month);
    }

    public static void zipFolder(String srcFolder, String destZipFile) {
        // Only regular files directly in the folder are stored, each entry named by its file name
        // alone; a missing folder gives null here and no zip is written.
        File[] files = new File(srcFolder).listFiles();
        if (files == null) {
            return;
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(destZipFile))) {
            byte[] buffer = new byte[8192];
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        zip.write(buffer, 0, count);
                    }
                }
                zip.closeEntry();
            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the bitmap as a new JPEG file in dir.
     *
     * @return the file's Uri, or null when it could not be written.
     */
    public static Uri saveBitmapToFile(File dir, Bitmap bitmap) {
        if (dir == null || bitmap == null) {
            return null;
        }
        // The file name comes from the current time in milliseconds; JPEG quality is 90.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return Uri.fromFile(file);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * @return a copy of the bitmap turned clockwise by the given degrees.
     */
    public static Bitmap adjustPhotoRotation(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        // The new bitmap is sized to hold the rotated image, so 90 or 270 degrees swap width and
        // height; filtering smooths the result.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A dialog with a spinner and the message, which the back key doesn't close.
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(40, 40, 40, 40);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(msg);
        text.setPadding(30, 0, 0, 0);
        layout.addView(text);

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so neither the back key nor a touch outside closes it; the caller must
        // dismiss it.
        dialog.setCancelable(false);
        dialog.setContentView(layout);
        return dialog;
    }
}
