/*
 * Lets the user attach a photo to a prize, upload it and record it as the pet's photo, optionally
 * sharing it to Facebook first. A tap on the image starts a chain of results in onActivityResult:
 * gallery pick or camera shot, then the crop screen, then CaptureActivity_forShare. That chain
 * ends by storing the final file in path. The confirm button shrinks that image, saves it on a
 * background thread, uploads it, then either opens the Facebook share dialog or calls
 * doUpdatePetPhotoTask directly. doUpdatePetPhotoTask finishes the activity on success. The shared
 * state that ties these steps together is path, isShare, imageResult and prize.
 */
package com.alronix.pettime.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.alronix.pettime.R;
import com.alronix.pettime.model.ImageResult;
import com.alronix.pettime.model.PetPhotoResult;
import com.alronix.pettime.model.PrizeData;
import com.alronix.pettime.ui.image.CaptureActivity_forShare;
import com.alronix.pettime.ui.image.HorizCropImageActivity_forMyPetStep1;
import com.alronix.pettime.utils.APIClient;
import com.alronix.pettime.utils.FileUtils;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.Utils;
import com.alronix.pettime.utils.log.LogUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Expects the intent extras "baowudata" (a serialized PrizeData) and "petID"; it also handles its
 * own click, permission and activity-result callbacks.
 */
public class ShareActivity extends Activity implements View.OnClickListener {

	private ImageView btn_back;

	private ImageView chestimg;
	private ImageView imageShareImage;
    private ImageView facebookimg;
	private LinearLayout isShareFacebookLinearlayout;

	private Button btn_sure;

	/**
	 * Read from the intent; its virtual_part decides whether back and close-without-photo are
	 * allowed, and its avatarPath is passed to the capture screen.
	 */
	private PrizeData prize;
	private String petID;
	/**
	 * Stays null until CaptureActivity_forShare returns under CAMERA_CROP_DATA; while null, the
	 * confirm button uploads nothing.
	 */
	private String path;

	/**
	 * Toggled by the Facebook row; read when the upload answers, to choose share or direct update,
	 * and again in doUpdatePetPhotoTask, to add the "facebook" argument.
	 */
	private boolean isShare = false;

	private CallbackManager callbackManagerFB;
	private ShareDialog shareDialog;

	/**
	 * Filled by the upload response; doUpdatePetPhotoTask sends its data, so the update must only
	 * run after a successful upload.
	 */
	private ImageResult imageResult;

	/**
	 * Kept so onDestroy can cancel a save that is still running.
	 */
	private SaveBitmapAsyncTask mAsyncTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			LogUtils.d("--- ");
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.share_activity);

			// If the extras are missing, prize stays null and initView leaves the avatar and the
			// back button's visibility as the layout sets them.
			prize = (PrizeData) getIntent().getSerializableExtra("baowudata");
			petID = getIntent().getStringExtra("petID");

			initView();
			setClick();

			// Facebook share dialog; results are delivered through callbackManagerFB
			callbackManagerFB = CallbackManager.Factory.create();
			// The callback is registered before any share can start; results reach it only because
			// onActivityResult forwards them to callbackManagerFB.
			shareDialog = new ShareDialog(this);
			shareDialog.registerCallback(callbackManagerFB, shareCallback);
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	public void initView() {
		try {
			// The title comes from a static field in UI_Utils, so it shows whatever pet name was
			// stored there last.
			if (UI_Utils.pet_name != null && UI_Utils.pet_name.length() > 0) {
				((TextView) findViewById(R.id.txt_title)).setText(UI_Utils.pet_name);
			}

			btn_back = (ImageView) findViewById(R.id.btn_back);
			chestimg = (ImageView) findViewById(R.id.chestimg);
			imageShareImage = (ImageView) findViewById(R.id.image_share_image);
			facebookimg = (ImageView) findViewById(R.id.facebookimg);
			isShareFacebookLinearlayout = (LinearLayout) findViewById(R.id.is_share_facebook_linearlayout);

			btn_sure = (Button) findViewById(R.id.btn_sure);

			// A virtual prize is one whose virtual_part is non-empty and not "real". For example,
			// "real", null or "" hide the back button, while any other value shows it.
			if (prize != null) {
				Picasso.with(this).load(prize.avatarPath)
					.placeholder(getResources().getDrawable(R.drawable.default_pet_avatar))
					.into(chestimg);

				// The back button is only available for virtual prizes
				if (prize != null && prize.virtual_part != null && prize.virtual_part.length() > 0 && !"real".equals(prize.virtual_part)) {
					btn_back.setVisibility(View.VISIBLE);
				} else {
					btn_back.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	public void setClick() {
		try {
			btn_back.setOnClickListener(this);
			imageShareImage.setOnClickListener(this);
			isShareFacebookLinearlayout.setOnClickListener(this);
			btn_sure.setOnClickListener(this);
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtils.d("--- onResume()");
	}

	@Override
	public void onPause() {
		super.onPause();
		LogUtils.d("--- onPause()");
	}

	@Override
	public void onStop() {
		super.onStop();
		LogUtils.d("--- onStop()");
	}

	@Override
	protected void onDestroy() {
		try {
			LogUtils.d("--- onDestroy()");

			if (mAsyncTask != null) {
				mAsyncTask.cancel(true);
				mAsyncTask = null;
			}

			super.onDestroy();
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			int id = v.getId();
			switch (id) {
				case R.id.btn_back: {
					finish();
					break;
				}

				// This only flips the flag and the icon; nothing is shared until the confirm
				// button's upload succeeds.
				case R.id.is_share_facebook_linearlayout: { // toggle sharing to Facebook
					if (isShare) {
						isShare = false;
						facebookimg.setBackgroundResource(R.drawable.share_facebook_no);
					} else {
						isShare = true;
						facebookimg.setBackgroundResource(R.drawable.share_facebook_yes);
					}
					break;
				}

				case R.id.image_share_image: {
					// If permissions have to be asked first, onRequestPermissionsResult calls this
					// again once both are granted.
					UI_Utils.doPickPhotoAction(this);
					break;
				}

				case R.id.btn_sure: {

					// path is set only at the end of the pick, crop and compose chain.
					if (path != null) {
						LogUtils.d("--- onClick(): btn_sure: path != null");

						// When the network check fails, no task starts and the screen stays as it
						// is.
						if (UI_Utils.checkNetworkConnectStatus(this)) {
							UI_Utils.showWaitingDialog(this, true, 0);

							// Shrink the bitmap, then save it in the background before uploading
							Bitmap bitmap = UI_Utils.getSmallBitmap(path, 320, 480);

							// The file write runs off the main thread; onPostExecute then starts
							// the upload on the main thread.
							mAsyncTask = new SaveBitmapAsyncTask();
							mAsyncTask.execute(bitmap);
						}
					} else {
						// Virtual prizes may be closed without a photo
						if (prize != null && prize.virtual_part != null && prize.virtual_part.length() > 0 && !"real".equals(prize.virtual_part)) {
							// A virtual prize may close without a photo, so nothing is uploaded.
							finish();
						} else {
							// path==null, firstly take a photo!
							UI_Utils.showMessageDialog(this, getResources().getString(R.string.take_photo_first), false);
							LogUtils.d("--- onClick(): btn_sure: path=null, firstly take a photo");
						}
					}

					break;
				}

			} // switch(id)

		} catch (Resources.NotFoundException e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		// Only a result for exactly two permissions is handled, camera first and storage second.
		// Both must be granted, and any other shape is ignored.
		if (requestCode == UI_Utils.PERMISSION_REQUEST_CAMERA && permissions.length == 2) {

			String per_camera = Manifest.permission.CAMERA;
			String per_external_storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;

			boolean is_granted_per = false;
			if (per_camera.equals(permissions[0]) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (per_external_storage.equals(permissions[1]) && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					is_granted_per = true;
				}
			}

			if (is_granted_per) {
				UI_Utils.doPickPhotoAction(this);
			} else {
				LogUtils.d("------ onRequestPermissionsResult(): No CAMERA Permission");
			}
		}
	}

	@Override
	public void onBackPressed() {
		try {
			LogUtils.d("### --- onBackPressed(): prize.virtual_part=" + prize.virtual_part);

			// Back is only allowed for virtual prizes
			if (prize != null && prize.virtual_part != null && prize.virtual_part.length() > 0 && !"real".equals(prize.virtual_part)) {
				// Otherwise the back press is consumed. For a real prize, the screen then closes
				// only through a successful upload and photo update.
				super.onBackPressed();
			}

		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		LogUtils.d("--- onActivityResult():  requestCode=" + requestCode + ", resultCode=" + resultCode
				+ ", mIntent=" + intent);

		// Any non-OK result returns here, before the Facebook callback manager at the end of this
		// method is reached.
		if (resultCode != RESULT_OK) {
			return;
		}

		try {
			// Gallery and camera results both lead to the crop screen (CAMERA_CROP_DATA1). Its
			// result opens CaptureActivity_forShare (CAMERA_CROP_DATA), whose result finally sets
			// path.
			switch (requestCode) {
				case UI_Utils.PHOTO_PICKED_WITH_DATA: { // photo picked from the gallery
					try {
						LogUtils.d("--- onActivityResult():  PHOTO_PICKED_WITH_DATA");

						Uri previousUri = intent.getData();
						// Turns the content Uri into a file path through the MediaStore DATA
						// column; null or empty means the file could not be located.
						String currentFilePath = getPath(previousUri);

						if (!Utils.isEmptyString(currentFilePath)) {
							LogUtils.d("--- onActivityResult():  currentFilePath=" + currentFilePath);

							Intent intent2 = new Intent(this, HorizCropImageActivity_forMyPetStep1.class);
							intent2.putExtra("PATH", currentFilePath); // Image file path
							intent2.putExtra("URI", previousUri);
							startActivityForResult(intent2, UI_Utils.CAMERA_CROP_DATA1);

						} else {
							// - Not found in SD Card
							UI_Utils.showMessageDialog(this, getResources().getString(R.string.photo_not_found), false);
							LogUtils.d("--- onActivityResult():  \u672a\u5728\u5b58\u5132\u5361\u4e2d\u627e\u5230\u9019\u500b\u6587\u4ef6");
						}
					} catch (Exception e) {
						LogUtils.e(e.getMessage(), e);
					}
					break;
				}

				case UI_Utils.CAMERA_CROP_DATA: { // final image from CaptureActivity_forShare
					try {
						// This is the only place path is assigned, and only here does the confirm
						// button gain something to upload.
						path = intent.getStringExtra("CropPATH");

						LogUtils.d("--- onActivityResult():  CAMERA_CROP_DATA, path=" + path);

						// Only a small preview is decoded for the button; the upload later reads
						// the full file from path.
						Bitmap bitmap = FileUtils.getBitmapFromSD(new File(path), 1, 220, 220);

						if (bitmap != null) {
							imageShareImage.setImageBitmap(bitmap);
						}

						// Let the media scanner pick up the new file
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri contentUri = Uri.fromFile(new File(path));
						mediaScanIntent.setData(contentUri);
						this.sendBroadcast(mediaScanIntent);

					} catch (Exception e) {
						LogUtils.e(e.getMessage(), e);
					}
					break;
				}

				case UI_Utils.CAMERA_WITH_DATA: { // photo taken with the camera
					try {
						// UI_Utils remembers the file and Uri of the last camera capture; if the
						// file is null, this result is dropped.
						File mCameraPhotoFile = UI_Utils.getCurrentPhotoFile();
						if (mCameraPhotoFile != null) {
							String currentFilePath2 = mCameraPhotoFile.getPath();

							Uri currentPhotoUri2 = UI_Utils.getCurrentPhotoUri();

							LogUtils.d("--- onActivityResult():  currentFilePath2=" + currentFilePath2);

							Intent intent3 = new Intent(this, HorizCropImageActivity_forMyPetStep1.class);
							intent3.putExtra("PATH", currentFilePath2); // Image file path
							intent3.putExtra("URI", currentPhotoUri2);
							startActivityForResult(intent3, UI_Utils.CAMERA_CROP_DATA1);
						}
					} catch (Exception e) {
						LogUtils.e(e.getMessage(), e);
						// Returning here also skips the Facebook forwarding below.
						return;
					}
					break;
				}

				case UI_Utils.CAMERA_CROP_DATA1: { // cropped image
					try {
						LogUtils.d("--- onActivityResult():  CAMERA_CROP_DATA1");

						try {
							String path2 = intent.getStringExtra("CropPATH");

							Intent intent2 = new Intent(this, CaptureActivity_forShare.class);

							intent2.putExtra("PATH", path2);
							// prize.avatarPath is needed by the capture screen; if prize is null
							// the exception is caught and the chain stops here.
							intent2.putExtra("imageUrl", prize.avatarPath);

							LogUtils.d("--- onActivityResult():  path2=" + path2 + ", prize.avatarPath=" + prize.avatarPath);

							startActivityForResult(intent2, UI_Utils.CAMERA_CROP_DATA);

						} catch (Exception e) {
							LogUtils.e(e.getMessage(), e);
						}
					} catch (Exception e) {
						LogUtils.e(e.getMessage(), e);
					}
					break;
				}
			}

			// Every OK result, including the share dialog's own, is passed to the Facebook SDK,
			// which then invokes shareCallback.
			callbackManagerFB.onActivityResult(requestCode, resultCode, intent);

		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}
	}

	/**
	 * Returns null when the Uri has no authority, such as a plain file Uri, or when the DATA
	 * column is missing (IllegalArgumentException).
	 */
	public String getPath(Uri uri) {

		String value = null;

		try {
			LogUtils.d("--- getPath():  uri=" + uri);

			String authority = uri.getAuthority();
			if (Utils.isEmptyString(authority)) {
				return null;
			}

			// managedQuery ties the cursor to the activity's lifecycle, so it is not closed here.
			Cursor cursor = managedQuery(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
			cursor.moveToFirst();
			value = cursor.getString(column_index);
		} catch (IllegalArgumentException e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
		return value;
	}

	/**
	 * Sends the saved file as the multipart part "uploadFile", with token, language and time zone
	 * as text parts. Retrofit delivers the response on the main thread. A success with a non-empty
	 * data URL either opens the share dialog or updates the pet photo directly.
	 */
	private void doUploadImageTask(String filePath) {
		try {
			File file = new File(filePath);
			Uri fileUri = Uri.fromFile(file);
			LogUtils.d("### ------ filePath=" + filePath + ", fileUri=" + fileUri);

			APIClient.APIService apiService = APIClient.getServiceInstance(this);

			RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
			MultipartBody.Part body = MultipartBody.Part.createFormData("uploadFile", file.getName(), requestFile);

			String token = UI_Utils.getUserInfoInPreferencesByName("token", this);

			// For example "en" for language, while the time zone number becomes a string by
			// concatenation with "".
			String language = Locale.getDefault().getLanguage();
			String timeZone = Utils.getCurrentTimeZoneNumber() + "";
			Call<ImageResult> call = apiService.uploadImageFile(
					RequestBody.create(MediaType.parse("text/plain"), token),
					RequestBody.create(MediaType.parse("text/plain"), language),
					RequestBody.create(MediaType.parse("text/plain"), timeZone),
					body);

			call.enqueue(new Callback<ImageResult>() {
				@Override
				public void onResponse(Call<ImageResult> call, Response<ImageResult> response) {
					if (response.isSuccessful()) {
						imageResult = response.body();

						// data holds the uploaded image's URL; it is both the link shared to
						// Facebook and the value stored as the pet photo.
						if (imageResult.result.success) {
							if (imageResult.data != null && imageResult.data.length() > 0) {
								// When sharing, the update waits for shareCallback.onSuccess; a
								// cancelled share leaves the photo unrecorded and the screen open.
								if (isShare) {
									// The pet photo is updated from the share callback
									ShareLinkContent content = new ShareLinkContent.Builder()
											.setContentUrl(Uri.parse(imageResult.data))
											.build();
									shareDialog.show(content);
								} else {
									doUpdatePetPhotoTask();
								}
							} else {
								LogUtils.e("### --- imageResult.data=null or size=0");
							}

							// Closes the waiting dialog opened in onClick once the share or update
							// has been started.
							UI_Utils.showWaitingDialog(ShareActivity.this, false, 0);

						} else {
							UI_Utils.showErrorMessage(ShareActivity.this, imageResult.result.message);
						}

					} else {
						String errorCode = response.message() + "(" + response.code() + ")";
						String errorMessage = getResources().getString(R.string.http_request_failed_retry) + "\n" + errorCode;
						UI_Utils.showMessageDialog(ShareActivity.this, errorMessage, false);
						LogUtils.e("Failed: " + errorCode);
					}
				}

				@Override
				public void onFailure(Call<ImageResult> call, Throwable t) {
					UI_Utils.showMessageDialog(ShareActivity.this, t.getMessage(), false);
					LogUtils.e("Error: " + t.getMessage(), t);
				}
			});
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
			UI_Utils.showErrorMessage(ShareActivity.this, e.getMessage());
		}
	}

	/**
	 * Relies on imageResult from a completed upload. It is called either straight from the upload
	 * response or from the share callback. The activity finishes only when the server reports
	 * success and returns petPhotoData.
	 */
	private void doUpdatePetPhotoTask() {
		try {
			LogUtils.d("---");

			APIClient.APIService apiService = APIClient.getServiceInstance(this);

			Call<PetPhotoResult> call;
			// The extra "facebook" argument marks photos that went through a share; "work" is sent
			// in both cases.
			if (isShare) {
				call = apiService.updatePetPhoto(petID, imageResult.data,
						UI_Utils.getUserInfoInPreferencesByName("token", this), "work",
						"facebook");
			} else {
				call = apiService.updatePetPhoto(petID, imageResult.data,
						UI_Utils.getUserInfoInPreferencesByName("token", this), "work");
			}

			call.enqueue(new Callback<PetPhotoResult>() {
				@Override
				public void onResponse(final Call<PetPhotoResult> call, final Response<PetPhotoResult> response) {
					if (response.isSuccessful()) {
						PetPhotoResult petPhotoResult = response.body();

						if (petPhotoResult.result.success) {
							if (petPhotoResult.petPhotoData != null) {
								finish();
							} else {
								LogUtils.e("### --- petPhotoResult.data=null !");
							}
						} else {
							UI_Utils.showErrorMessage(ShareActivity.this, petPhotoResult.result.message);
						}

					} else {
						String errorCode = response.message() + "(" + response.code() + ")";
						String errorMessage = getResources().getString(R.string.http_request_failed_retry) + "\n" + errorCode;
						UI_Utils.showMessageDialog(ShareActivity.this, errorMessage, false);
						LogUtils.e("Failed: " + errorCode);
					}
				}

				@Override
				public void onFailure(final Call<PetPhotoResult> call, final Throwable t) {
					UI_Utils.showMessageDialog(ShareActivity.this, t.getMessage(), false);
					LogUtils.e("Error: " + t.getMessage(), t);
				}
			});
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	// Facebook share result callback
	private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onCancel() {
			LogUtils.d("### --- Facebook:  onCancel()");
		}

		@Override
		public void onError(FacebookException error) {
			LogUtils.d("### --- Facebook: onError()" + String.format("Error: %s", error.toString()));
			UI_Utils.showMessageDialog(ShareActivity.this, error.toString(), false);
		}

		@Override
		public void onSuccess(Sharer.Result result) {
			LogUtils.d("### --- Facebook: onSuccess(): result=" + result);
			doUpdatePetPhotoTask();
		}
	};

	// Saves the bitmap to a file in the background, then uploads it
	private class SaveBitmapAsyncTask extends AsyncTask<Bitmap, Void, Uri> {

		@Override
		protected void onPreExecute() {
			LogUtils.d("---SaveBitmapAsyncTask:  onPreExecute()");
		}

		@Override
		protected Uri doInBackground(Bitmap... params) {
			LogUtils.d("---SaveBitmapAsyncTask:  doInBackground():  params[0]=" + params[0]);

			File tmp_folder = UI_Utils.getPhotoDir(ShareActivity.this);
			// The file is written into the app's photo directory; the upload then reads it by path
			// from the returned Uri.
			return Utils.saveBitmapToFile(tmp_folder, params[0]);
		}

		@Override
		protected void onPostExecute(Uri result) {
			LogUtils.d("---SaveBitmapAsyncTask:  onPostExecute(): uri=" + result);

			if (result != null) {
				doUploadImageTask(result.getPath());
			} else {
				UI_Utils.showMessageDialog(ShareActivity.this, getResources().getString(R.string.save_image_failed), false);
				LogUtils.e("---SaveBitmapAsyncTask:  onPostExecute(): uri is null");
			}
		}
	}

}
