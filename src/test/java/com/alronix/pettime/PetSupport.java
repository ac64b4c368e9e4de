package com.alronix.pettime;

import static com.alronix.pettime.AppSupport.api;
import static com.alronix.pettime.AppSupport.text;
import static com.alronix.pettime.AppSupport.token;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alronix.pettime.model.NearPointResult;
import com.alronix.pettime.model.PetPhotoResult;
import com.alronix.pettime.model.PetResult;
import com.alronix.pettime.model.UserBagByPartResult;
import com.alronix.pettime.ui.MainActivity;
import com.alronix.pettime.ui.MyPetActivity;
import com.alronix.pettime.utils.FileUtils;
import com.alronix.pettime.wheelview1.WheelView1;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * What the home, pet, photo and profile tests share: the user's Home, pets (which the collar and
 * treasure tests make here too) and photos on the server (through the app's own requests), the
 * pet's screen, the forms' popups, images the test makes, and the phone's album and camera, which
 * the test answers as the system would.
 */
public final class PetSupport {

    private PetSupport() {
    }

    /** Home of a new signed-in user, shown once its profile has loaded; announcements read. */
    public static ActivityController<MainActivity> home(String name) throws Exception {
        AppSupport.startSignedIn(name, "US");
        // Granted at install on a phone (normal permissions); the Facebook SDK checks INTERNET.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        // The user has read today's announcements, so Home does not open them by itself.
        RuntimeEnvironment.getApplication().getSharedPreferences("Announcetime", Context.MODE_PRIVATE)
                .edit().putString("noticetime", String.valueOf(System.currentTimeMillis() + 60000)).commit();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        AppSupport.waitUntil(() -> text(home.get(), R.id.my_nname).equals(name));
        return home;
    }

    /** A pet of the signed-in user, made on the server as the pet form does. */
    public static PetResult.PetData newPet(Context context, String name, String sex) throws IOException {
        return api(context).createPetData(name, "2020-03-04", sex, "1", "Shiba Inu", "9.5",
                "https://127.0.0.1/none.jpg", "work", token(context), "0").execute().body().petData;
    }

    /** The pet's screen, opened as Home's row opens it (with the user's name), once it shows the pet. */
    public static ActivityController<MyPetActivity> openPet(Activity from, PetResult.PetData pet) throws IOException {
        String userName = api(from).getUserData(token(from)).execute().body().data.get(0).name;
        Intent open = new Intent(from, MyPetActivity.class)
                .putExtra("petID", pet.id).putExtra("username", userName);
        ActivityController<MyPetActivity> screen =
                Robolectric.buildActivity(MyPetActivity.class, open).setup();
        AppSupport.waitUntil(() -> text(screen.get(), R.id.petname).equals(pet.name));
        return screen;
    }

    /** The pet as the server has it, or null when it has no such pet. */
    public static PetResult.PetData petOnServer(Context context, String petId) throws IOException {
        List<PetResult.PetData> all = api(context).getAllPetDataByUserID(token(context), "work").execute().body().petDataList;
        for (PetResult.PetData pet : all) {
            if (pet.id.equals(petId)) {
                return pet;
            }
        }
        return null;
    }

    /** The pet's photos on the server. */
    public static List<PetPhotoResult.PetPhotoData> photosOnServer(Context context, String petId) throws IOException {
        List<PetPhotoResult.PetPhotoData> photos = api(context).getPetPhoto(petId, token(context)).execute().body().petPhotoDataList;
        return photos == null ? new ArrayList<>() : photos;
    }

    /** Uploads the image as the app does; returns the URL the server serves it at. */
    public static String upload(Context context, File file) throws IOException {
        RequestBody part = RequestBody.create(MediaType.parse("image/*"), file);
        return api(context).uploadImageFile(
                RequestBody.create(MediaType.parse("text/plain"), token(context)),
                RequestBody.create(MediaType.parse("text/plain"), "en"),
                RequestBody.create(MediaType.parse("text/plain"), "0"),
                MultipartBody.Part.createFormData("uploadFile", file.getName(), part)).execute().body().data;
    }

    /** A photo of the pet on the server, uploaded and attached as the app does; returns its URL. */
    public static String addPhotoOnServer(Context context, String petId, int color) throws IOException {
        String url = upload(context, image(context, 60, 40, color));
        api(context).updatePetPhoto(petId, url, token(context), "work").execute();
        return url;
    }

    /** The image the server serves at the URL. */
    public static Bitmap download(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** A JPEG of one colour, as a camera or the album would hold, in the app's photo folder. */
    public static File image(Context context, int width, int height, int color) throws IOException {
        return image(context, width, height, color, color);
    }

    /** A JPEG whose left half has one colour and right half another. */
    public static File image(Context context, int width, int height, int left, int right) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        new Canvas(bitmap).drawRect(width / 2f, 0, width, height, paint(right));
        File file = new File(FileUtils.getImageDownloadDir(context), "shot" + System.nanoTime() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    /** The phone has storage and the user grants the camera and storage permissions. */
    public static void allowPhotos() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Answers the album's pick (ACTION_PICK) with the image, as the phone's gallery would. */
    public static void pickFromAlbum(Activity caller, File image) {
        ShadowActivity.IntentForResult pick = shadowOf(caller).getNextStartedActivityForResult();
        if (pick == null || !Intent.ACTION_PICK.equals(pick.intent.getAction())) {
            throw new AssertionError("the album was not opened: " + (pick == null ? null : pick.intent));
        }
        Uri uri = Album.add(image);
        shadowOf(caller).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Answers the camera (ACTION_IMAGE_CAPTURE) by writing the image where it was asked to. */
    public static void takeWithCamera(Activity caller, File image) throws IOException {
        ShadowActivity.IntentForResult shot = shadowOf(caller).getNextStartedActivityForResult();
        if (shot == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(shot.intent.getAction())) {
            throw new AssertionError("the camera was not opened: " + (shot == null ? null : shot.intent));
        }
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = caller.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(image.toPath()));
        }
        shadowOf(caller).receiveResult(shot.intent, Activity.RESULT_OK, null);
    }

    /** Taps the list's item at the position, as a finger does (once the list has laid it out). */
    public static void tap(ViewGroup list, int position) {
        AppSupport.waitUntil(() -> list.getChildCount() > position && list.getChildAt(position).getWidth() > 0);
        View item = list.getChildAt(position);
        float x = (item.getLeft() + item.getRight()) / 2f;
        float y = (item.getTop() + item.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The view of the bottom popup (UI_Utils.showDialog) the screen shows now. */
    public static View popup(Activity activity) {
        Fragment[] shown = new Fragment[1];
        AppSupport.waitUntil(() -> (shown[0] = activity.getFragmentManager().findFragmentByTag("dialog")) != null
                && shown[0].isAdded() && shown[0].getView() != null);
        return shown[0].getView();
    }

    /** Taps the form's row and turns its one-wheel picker (e.g. gender) to the item, then confirms it. */
    public static void choose(Activity form, int row, int wheel, int item) {
        form.findViewById(row).performClick();
        View picker = popup(form);
        ((WheelView1) picker.findViewById(wheel)).setCurrentItem(item);
        picker.findViewById(R.id.choose_ok).performClick();
    }

    /** Taps the form's Save; returns the message shown, once the user's OK has closed it. */
    public static String save(Activity form) {
        form.findViewById(R.id.btn_save).performClick();
        String message = AppSupport.dialogMessage();
        AppSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppSupport.waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return message;
    }

    /**
     * Digs the user's chests with a collar of the pet until the bag holds a sticker (a prize for a
     * part of the pet, not a real one); returns the sticker's part.
     */
    public static String digASticker(Context context, String petId) throws IOException {
        String token = token(context);
        for (int collar = 1; collar <= 10; collar++) {
            String did = FakeCollar.newCollarId();
            FakeCollar.bind(context, petId, did);
            List<NearPointResult.NearPointData> chests =
                    api(context).getNearPointChest(token, did, "121.5", "25.0" + collar + "1", "1000").execute().body().data;
            for (int dig = 0; dig < 3 && dig < chests.size(); dig++) {
                api(context).getRandomChest(chests.get(dig).id, chests.get(dig).chest_id, token, did).execute();
                UserBagByPartResult.UserBagByPart bag =
                        api(context).getUserBagByPart(token).execute().body().data;
                if (!bag.head.isEmpty()) return "head";
                if (!bag.neck.isEmpty()) return "neck";
                if (!bag.body.isEmpty()) return "body";
                if (!bag.fourleg.isEmpty()) return "fourleg";
            }
        }
        throw new AssertionError("no sticker dug");
    }

    /** The phone's image gallery: a content provider that hands out the images it was given. */
    public static final class Album extends ContentProvider {
        private static final List<File> images = new ArrayList<>();

        static Uri add(File image) {
            Robolectric.buildContentProvider(Album.class).create(MediaStore.AUTHORITY);
            images.add(image);
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(images.size()));
        }

        private static File image(Uri uri) throws FileNotFoundException {
            int index = Integer.parseInt(uri.getLastPathSegment()) - 1;
            if (index < 0 || index >= images.size()) {
                throw new FileNotFoundException(uri.toString());
            }
            return images.get(index);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            try {
                cursor.addRow(new Object[] {image(uri).getAbsolutePath()});
            } catch (FileNotFoundException e) {
                // no such image: an empty cursor
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(image(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
