/*
 * Main screen that shows the signed-in user's name and avatar, their pet list and an announcement
 * bell. Each onResume reads the last announcement read time from preferences. If the network is
 * up, it starts a worker thread that loads the user profile and, only when that succeeds, the pets
 * and then the announcements. Network calls run synchronously on that thread, and view changes are
 * posted back through runOnUiThread. The list click handler reads the pet list kept in a field, so
 * rows match the last successful load. Another path scrapes the store page for a version string
 * and compares it with the installed one.
 */
package com.alronix.pettime.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.alronix.pettime.R;
import com.alronix.pettime.adapter.PetAdapter;
import com.alronix.pettime.application.OnClearFromRecentService;
import com.alronix.pettime.model.AnnouncementResult;
import com.alronix.pettime.model.PetListResult;
import com.alronix.pettime.model.PetResult;
import com.alronix.pettime.model.UserBag;
import com.alronix.pettime.model.UserBagByPartResult;
import com.alronix.pettime.model.UserResult;
import com.alronix.pettime.utils.APIClient;
import com.alronix.pettime.utils.APIClient.APIService;
import com.alronix.pettime.utils.DateUtils;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.Version;
import com.alronix.pettime.utils.log.LogUtils;
import com.squareup.picasso.Picasso;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * The activity is its own click listener for the bell, add-pet button, avatar and settings icon,
 * and onClick tells them apart by view id.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	/** 声明控件 **/
	private ImageView announce;
	private Button btnAddPet;
	private ImageView btn_set;
	private ImageView myAvator;
	private TextView myName;

	private ListView mListView = null;
	/**
	 * Set by the first back press and cleared by a delayed handler after 2000 ms. A second press
	 * while it is still true exits the app.
	 */
	private Boolean isExit = false;
	private Process logProcess;
	/**
	 * Stays null until the first successful pet load posts its result on the UI thread.
	 */
	private PetListResult petListResult;

	PetAdapter petAdapter;
	View loadingView;

	public int ysposition;

	/**
	 * Static handle to the live activity, set in onCreate.
	 */
	public static MainActivity instance = null;

	/**
	 * Epoch milliseconds, as a decimal string, of the last time the announcement screen was opened
	 * automatically. Null means no usable stored time, so any past announcement counts as new.
	 */
	private String readNoticeTimeLongString = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Every step of setup is inside one try. If any of them throws, the rest is skipped and
		// the error is only logged.
		try {
			// 取得 Firebase Instance ID token
			LogUtils.d("### fcmToken=" + FirebaseInstanceId.getInstance().getToken());

			super.onCreate(savedInstanceState);

			// 隐藏标题
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The no-title feature is requested before the content view is set, because Android
			// rejects window feature requests after content has been added.
			setContentView(R.layout.main_activity);
			instance = this;

			// initView fills the view fields that setClick attaches listeners to, so it must run
			// first. Reversed, setClick would throw on null views and the catch would hide it.
			initView();
			setClick();
			startService(new Intent(getBaseContext(), OnClearFromRecentService.class));

		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			LogUtils.d("--onDestroy()");
			// Cleared only when the field still points to this activity. A newer instance created
			// before this one is destroyed keeps its reference.
			if (instance == this) {
				instance = null;
			}
			super.onDestroy();
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	public void initView() {
		try {
			/** 初始化 View **/
			announce = (ImageView) findViewById(R.id.announce);
			mListView = (ListView) findViewById(R.id.mListView);
			mListView.setFocusable(false);
			btnAddPet = (Button) findViewById(R.id.btn_add_pet);

			btn_set = (ImageView) findViewById(R.id.settings);

			myAvator = (ImageView) findViewById(R.id.my_avator);
			myName = (TextView) findViewById(R.id.my_nname);

			// Starts with the no-new-message icon, and getAnnounceData replaces it once
			// announcements load.
			announce.setBackgroundResource(R.drawable.ic_notification_no_new_message);

			/** 設定列表點擊 **/
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Needs both a loaded pet list and a displayed user name, which only
					// getUserData sets from the server. If the list or name is missing, the user
					// is shown the relogin message and logged out.
					if (petListResult.petDataList != null && !TextUtils.isEmpty(myName.getText())) {
						Intent intent = new Intent(MainActivity.this, MyPetActivity.class);
						// Passes the tapped pet's id and the name currently shown in the header to
						// the pet screen.
						intent.putExtra("petID", petListResult.petDataList.get(position).id);
						intent.putExtra("username", myName.getText().toString());
						startActivity(intent);
					} else {
						userAccountFailAndLogout(getResources().getString(R.string.main_account_relogin));
					}
				}
			});

		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}

	}

	public void setClick() {
		try {
			announce.setOnClickListener(this);
			btnAddPet.setOnClickListener(this);
			myAvator.setOnClickListener(this);
			btn_set.setOnClickListener(this);
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();

			SharedPreferences noticetime = getSharedPreferences("Announcetime", Context.MODE_PRIVATE);
			readNoticeTimeLongString = noticetime.getString("noticetime", null);
			LogUtils.d("### Get Pref. readNoticeTimeLongString=" + readNoticeTimeLongString);
			// The stored value is either plain milliseconds or a formatted date. A value
			// containing ':' or '-' is treated as formatted and parsed with the yyyy-MM-dd
			// HH:mm:ss pattern, while a digit-only string passes through unchanged.
			if(readNoticeTimeLongString != null && (readNoticeTimeLongString.contains(":") || readNoticeTimeLongString.contains("-"))) {
				try {
					Date readDate = DateUtils.getDateByFormat(readNoticeTimeLongString, "yyyy-MM-dd HH:mm:ss");
					// Converts the parsed date into the same millisecond string form that
					// getAnnounceData reads back with Long.parseLong.
					readNoticeTimeLongString = readDate.getTime() + "";
				}catch(Exception eTime){
					// A formatted value that fails to parse is dropped, so the next announcement
					// check treats the user as never having read one.
					readNoticeTimeLongString = null;
				}
			}

			// Offline, no reload starts and the screen keeps whatever it showed before.
			if (UI_Utils.checkNetworkConnectStatus(MainActivity.this)) {
				doAllInitDataTask();
			}
			Date nowDate = new Date();
			LogUtils.d("################### Current Date String =" + nowDate);
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Shows the waiting dialog on the calling thread, then does all network work on a new thread,
	 * because Retrofit's execute() blocks. Each resume with a connection starts another such
	 * thread.
	 */
	private void doAllInitDataTask() {
		try {

			UI_Utils.showWaitingDialog(MainActivity.this, true, 0);

			new Thread(new Runnable() {
				public void run() {
					APIService serviceAPI = APIClient.getServiceInstance(MainActivity.this);
					try {
						// Pets and announcements are fetched only after getUserData reports an
						// active account.
						if (getUserData(serviceAPI)) {
							getAllPetByUser(serviceAPI);
							getAnnounceData();
						}
						UI_Utils.showWaitingDialog(MainActivity.this, false, 0);
					} catch (Exception e) {
						LogUtils.e("### Exception: " + e.getMessage(), e);
						// If an exception escapes the three calls, this error dialog appears in
						// place of the step that hides the waiting dialog.
						UI_Utils.showMessageDialog(MainActivity.this, "API Service Error: " + e.getMessage(), false);
					}
				}
			}).start();
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Downloads the app's English store page through checkVersion2 and looks for the "Current
	 * Version" label, then takes the first x.y.z number after it. It returns null when the label
	 * or a number is not found, or when any call fails.
	 */
	private String getResponseVersionNameMethod1(APIService serviceAPI) {
		String strResponseVersion = null;
		try {
			String strVersionURL = "https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=en";

			Call<ResponseBody> call = serviceAPI.checkVersion2(strVersionURL);
			String strResponse = call.execute().body().source().readUtf8();
			int retryResponse = 0;
			int findIndex = -1;

			// Refetches while the page is empty or the label is missing. A label at index 0 also
			// counts as missing, because the test is <= 0.
			while (strResponse == null || strResponse.trim().isEmpty() || (findIndex = strResponse.indexOf("Current Version")) <= 0) {
				retryResponse++;
				LogUtils.d("#### Retry" + retryResponse + ": get App store info");
				Call<ResponseBody> callRetry = serviceAPI.checkVersion2(strVersionURL);
				strResponse = callRetry.execute().body().source().readUtf8();
				try {
					Thread.sleep(10);
				} catch (Exception ignored) {
				}
				// Caps the refetching at 21 extra requests, each followed by a 10 ms pause.
				if (retryResponse > 20) {
					break;
				}
			}
			LogUtils.d("##### strResponse.indexOf(Current Version)=" + findIndex + ", contains Current Version=" + strResponse.contains("Current Version"));
			if (findIndex > 0) {
				strResponse = strResponse.substring(findIndex);
				LogUtils.d("### Aftre substring strResponse=" + strResponse);

				// The leading \b makes the match start at a word boundary, so the whole number is
				// taken rather than a tail of it.
				Pattern pattern = Pattern.compile("(\\b\\d+)\\.(\\d+)\\.(\\d+)");//解出版本號, ex: 2.3.21
				Matcher matcher = pattern.matcher(strResponse);

				if (matcher.find()) {
					// Equivalent to matcher.group(), meaning the first version-like number after
					// the label.
					strResponseVersion = strResponse.substring(matcher.start(), matcher.end());
				}
			}
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
		LogUtils.i("#### ----- getResponseVersionNameMethod1():  strFinalResponseVersion=" + strResponseVersion);
		return strResponseVersion;
	}

	/**
	 * Fallback parser that ignores the label. It collects every x.y.z number on the page and
	 * returns the one that occurs most often, or null on any failure.
	 */
	private String getResponseVersionNameMethod2(APIService serviceAPI) {
		String strFinalResponseVersion = null;
		try {
			List<String> listParsingVersionName = new ArrayList<>();

			String strVersionURL = "https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=en";

			Call<ResponseBody> call = serviceAPI.checkVersion2(strVersionURL);
			String strResponse = call.execute().body().source().readUtf8();
			// With a single leading digit and no word boundary, text such as 12.3.4 yields 2.3.4.
			Pattern pattern = Pattern.compile("(\\d)\\.(\\d+)\\.(\\d+)");//解出版本號, ex: 2.3.21
			Matcher matcher = pattern.matcher(strResponse);

			int retryResponse = 0;
			// Retries under the same 21-request cap while the page is empty or has no match.
			// Exiting on a match leaves the matcher on its first hit, which the do-while below
			// reads.
			while (strResponse == null || strResponse.trim().isEmpty() || !matcher.find()) {
				retryResponse++;
				LogUtils.d("#### Retry" + retryResponse + ": get App store info");
				Call<ResponseBody> callRetry = serviceAPI.checkVersion2(strVersionURL);
				strResponse = callRetry.execute().body().source().readUtf8();
				matcher = pattern.matcher(strResponse);//解出版本號, ex: 2.3.21
				try {
					Thread.sleep(10);
				} catch (Exception ignored) {
				}
				if (retryResponse > 20) {
					break;
				}
			}

			// If the retries run out without a match, start() throws IllegalStateException, and
			// the catch turns that into a null result.
			do {
				listParsingVersionName.add(strResponse.substring(matcher.start(), matcher.end()));
			} while (matcher.find());

			int maxDupCount = 0;
			Set<String> listUniqueValues = new HashSet<>(listParsingVersionName);

			// Picks the value with the strictly highest count. For example,
			// ["1.2.3","1.2.3","4.5.6"] gives 1.2.3 with a count of 2. Ties go to whichever value
			// the HashSet yields first.
			for (String value : listUniqueValues) {
				int dupCount = Collections.frequency(listParsingVersionName, value);
				if (dupCount > maxDupCount) {
					strFinalResponseVersion = value;
					maxDupCount = dupCount;
				}
				LogUtils.i("### Parsing VersionName=" + value + ": count=" + Collections.frequency(listParsingVersionName, value));
			}
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
		LogUtils.i("#### ----- getResponseVersionNameMethod2():  strFinalResponseVersion=" + strFinalResponseVersion);
		return strFinalResponseVersion;
	}

	/**
	 * Compares the installed version name with the store version and returns true when the
	 * installed one is not older. On a false result it shows the upgrade dialog, and on failure it
	 * shows an error, both on the UI thread.
	 */
	private boolean checkVersion(APIService serviceAPI) {
		boolean isSuccess = false;
		try {
			String currentVersionName = null;
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				currentVersionName = pInfo.versionName;
				// Drops everything from the first '-' onward, so an installed name of 2.3.21-beta
				// is compared as 2.3.21.
				if (null != pInfo.versionName && pInfo.versionName.length() > 0 && pInfo.versionName.contains("-")) {
					currentVersionName = pInfo.versionName.substring(0, pInfo.versionName.indexOf("-"));
				}
			} catch (PackageManager.NameNotFoundException e) {
				LogUtils.e(e.getMessage(), e);
				throw e;
			}

			try {
				LogUtils.d("### currentVersionName=" + currentVersionName);

				// The label-based parser is tried first, and the frequency-based one is used only
				// when it yields nothing.
				String strResponseVersionName = getResponseVersionNameMethod1(serviceAPI);
				if (strResponseVersionName == null || strResponseVersionName.isEmpty()) {
					strResponseVersionName = getResponseVersionNameMethod2(serviceAPI);
				}

				LogUtils.d("### strResponseVersionName=" + strResponseVersionName + ", currentVersionName=" + currentVersionName);
				if (strResponseVersionName != null && strResponseVersionName.length() > 0) {
					Version currentVersion = new Version(currentVersionName);//當前版本
					Version marketVersion = new Version(strResponseVersionName);//GooglePlay版本

					// Passes when the versions are equal or when compareTo does not return -1.
					if ((currentVersion.equals(marketVersion)) || (currentVersion.compareTo(marketVersion) != -1)) {
						// 當前版本=GooglePlay版本或者比它新
						isSuccess = true;
					}
				} else {
					// When neither parser finds a version, this message routes the outer catch to
					// the relogin dialog instead of a raw error.
					throw new Exception("ReLogin Again!");
				}
			} catch (IllegalArgumentException e) {
				LogUtils.e("### " + "checkVersion" + ": IllegalArgumentException: " + e.getMessage(), e);
				throw e;
			} catch (SocketTimeoutException e) {
				LogUtils.e("### " + "checkVersion" + ": SocketTimeoutException: " + e.getMessage(), e);
				throw e;
			} catch (SocketException e) {
				LogUtils.e("### " + "checkVersion" + ": SocketException: " + e.getMessage(), e);
				throw e;
			} catch (Exception e) {
				LogUtils.e("### " + "checkVersion" + ": Exception: " + e.getMessage(), e);
				throw e;
			}
			if (!isSuccess) {
				runOnUiThread(() -> {
					UI_Utils.showWaitingDialog(MainActivity.this, false, 0);
					showAppVersionUpgradeNoticeDialog();
				});
			}
		} catch (Exception e) {
			LogUtils.e("### " + "checkVersion" + ": Exception: " + e.getMessage(), e);
			runOnUiThread(() -> {
				if (e.getMessage().contains("ReLogin")) {
					UI_Utils.showMessageDialog(MainActivity.this, getResources().getString(R.string.login_please_relogin_again), false);
				} else {
					String errorMessage = e.getMessage();
					// When the package itself cannot be found, the package id is added to the
					// message.
					if (e instanceof PackageManager.NameNotFoundException) {
						errorMessage = errorMessage + "\n App ID may not correct: " + getPackageName();
					}
					UI_Utils.showErrorMessage(MainActivity.this, errorMessage);
				}
			});
		}
		return isSuccess;
	}

	/**
	 * Blocking profile request using the stored token. It returns true only when the server
	 * reports success and data is present, and its first entry's isActive is "work". The view
	 * updates are posted to the UI thread, so they may run after this method has already returned.
	 */
	private boolean getUserData(APIService serviceAPI) {
		boolean isSuccess = false;
		try {
			Call<UserResult> userDataCall = serviceAPI.getUserData(UI_Utils.getUserInfoInPreferencesByName("token", MainActivity.this));
			Response<UserResult> userDataResponse = userDataCall.execute();
			final UserResult userResult = userDataResponse.body();
			if (userResult.result.success) {
				if (null != userResult.data) {

					// Only the first entry of the returned list is read.
					if (userResult.data.get(0).isActive.equals("work")) {

						final String strUserName = userResult.data.get(0).email;
						final String strUserPassword = userResult.data.get(0).password;

						if ((strUserName == null) || (strUserPassword == null) || "".equals(strUserName) || "".equals(strUserPassword)) {
							// The password is printed only when it is null or empty, and otherwise
							// shown as ***.
							LogUtils.w("#### getUserDataTask():  Warnning!!! strUserName=" + strUserName + ", strUserPassword=" + (TextUtils.isEmpty(strUserPassword) ? strUserPassword : "***"));
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								myName.setText(userResult.data.get(0).name);

								// Loads the avatar at 150x150 with the default image as a
								// placeholder, and skips loading when the path is null or empty.
								if (userResult.data.get(0).avatarPath != null && !"".equals(userResult.data.get(0).avatarPath)) {
									// 加载用户头像
									Picasso.with(MainActivity.this)
											.load(userResult.data.get(0).avatarPath)
											.placeholder(MainActivity.this.getResources().getDrawable(R.drawable.default_my_avatar))
											.resize(150, 150)
											.into(myAvator);
								}

								// A nation of "0" sends the user to edit their profile. Otherwise
								// the nation is saved in preferences with the user's email as the
								// tag.
								if ("0".equals(userResult.data.get(0).nation)) {
									LogUtils.d("### User no nation_id !");
									Intent intent = new Intent(MainActivity.this, EditUserInfoActivity.class);
									startActivity(intent);
								} else {
									UI_Utils.saveUserInfoInPreferencesWithTagAndValue(strUserName, userResult.data.get(0).nation, MainActivity.this);
								}
							}
						});
						isSuccess = true;
					} else {
						// An account whose first entry is not active is shown the avoid message
						// and logged out, and the method returns false.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								userAccountFailAndLogout(getResources().getString(R.string.main_account_avoid));
							}
						});
					}
				} else {
					LogUtils.e("### --- userResult.data=null !");
				}
			} else {
				UI_Utils.showErrorMessage(MainActivity.this, userResult.result.message);
			}
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
			UI_Utils.showErrorMessage(MainActivity.this, e.getMessage());
		}
		return isSuccess;
	}

	/**
	 * Blocking request for the user's pets, passing "work" as the second argument. It returns true
	 * only when the server succeeds and sends a non-null list. A success with a null list still
	 * installs an empty adapter.
	 */
	private boolean getAllPetByUser(APIService serviceAPI) {
		boolean isSuccess = false;
		try {
			Call<PetListResult> petBoundDataCall = serviceAPI.getAllPetDataByUserID(UI_Utils.getUserInfoInPreferencesByName("token", MainActivity.this), "work");
			Response<PetListResult> petBoundDataResponse = petBoundDataCall.execute();
			// Kept in a field because the list click handler looks up petDataList by position.
			// Rows line up with it because the adapter gets a copy of the list in the same order,
			// and the field changes only with the adapter, so a failed reload keeps both.
			final PetListResult petListResult = petBoundDataResponse.body();
			if (petListResult.result.success) {
				// Always created, even when the server list is null, so the UI step below has a
				// list to bind.
				final List<PetResult.PetData> petDataList = new ArrayList<>();
				if (null != petListResult.petDataList) {
					petDataList.addAll(petListResult.petDataList);
					// The shared bound-pet list is rebuilt from scratch so pets no longer returned
					// drop out. Only pets with a non-empty did_no are kept, so with three pets
					// where one has an empty did_no, the shared list holds two while the screen
					// shows three.
					UI_Utils.petBoundDataList.clear();

					Iterator<PetResult.PetData> iterator = petDataList.iterator();
					PetResult.PetData petBoundData;
					while(iterator.hasNext()) {
						petBoundData = iterator.next();
						if(petBoundData.did_no != null && petBoundData.did_no.length() > 0) {
							UI_Utils.petBoundDataList.add(petBoundData);
						}
					}
					isSuccess = true;
				} else {
					UI_Utils.petBoundDataList.clear();
					LogUtils.e("### --- petListResult.petDataList=null !");
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The field and the adapter are replaced together in one UI-thread step.
						MainActivity.this.petListResult = petListResult;
						petAdapter = new PetAdapter(MainActivity.this, petDataList);
						petAdapter.refreshData(petDataList);
						mListView.setAdapter(petAdapter);
						// Runs after setAdapter, because the height is measured from the adapter's
						// rows.
						UI_Utils.setListViewHeightBasedOnChildren(mListView);
					}
				});
			} else {
				UI_Utils.showErrorMessage(MainActivity.this, petListResult.result.message);
			}
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
			UI_Utils.showErrorMessage(MainActivity.this, e.getMessage());
		}
		return isSuccess;
	}

	/**
	 * Blocking announcement request. It picks the latest usable announcement and compares it with
	 * the stored read time, which sets the bell icon and may open the announcement screen. It
	 * returns true whenever the server reports success, including when data is null.
	 */
	public boolean getAnnounceData() {
		boolean isSuccess = false;

		try {
			APIService serviceAPI = APIClient.getServiceInstance(MainActivity.this);
			Call<AnnouncementResult> announceCall = serviceAPI.getAnnouncement(UI_Utils.getUserInfoInPreferencesByName("token", MainActivity.this));
			Response<AnnouncementResult> announceResponse = announceCall.execute();
			final AnnouncementResult announceResult = announceResponse.body();
			if (announceResult.result.success) {
				if (null != announceResult.data) {
					Date announceDate = null;
					// Holds the current time for the scan below, and is later reused to hold the
					// stored read time.
					Date readDate = new Date();
					int noticeImage = 0;

					// Walks the list from its end and stops at the first active entry dated before
					// now. That is the last such entry in server order, and future-dated entries
					// are skipped.
					for( int i = announceResult.data.size() - 1; i >= 0; i--) {
						AnnouncementResult.AnnounceData announceData = announceResult.data.get(i);
						if("work".equalsIgnoreCase(announceData.isActive)) {
							Date getAnnounceDate = DateUtils.getDateByFormat(announceData.announce_day, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
							if (getAnnounceDate.before(readDate)) {
								announceDate = getAnnounceDate;
								break;
							}
						}
					}

					// With a stored time of 1000 ms and an announcement at 2000 ms, the
					// announcement is newer. The bell then shows new messages, the current time is
					// stored and the announcement screen opens, so the same announcement is not
					// new on the next resume.
					if (this.readNoticeTimeLongString != null && announceDate != null) {
						readDate = new Date();
						readDate.setTime(Long.parseLong(this.readNoticeTimeLongString));
						if (announceDate.after(readDate)) {
							noticeImage = R.drawable.ic_notification_new_message;
							readNoticeTimeLongString = new Date().getTime() + "";
							SharedPreferences noticetime = getSharedPreferences("Announcetime", Context.MODE_PRIVATE);
							SharedPreferences.Editor editorTime = noticetime.edit();
							editorTime.putString("noticetime", readNoticeTimeLongString);
							// commit() writes synchronously, so the new time is saved before the
							// announcement screen starts and the next onResume reads it.
							editorTime.commit();
							LogUtils.d("### Save Pref.: readNoticeTimeLongString=" + readNoticeTimeLongString);
							Intent intent = new Intent(this, AnnouncementActivity.class);
							startActivity(intent);
							LogUtils.d("### ---- announceDate.after(readDate): announceDate=" + announceDate.toString() + ", readDate=" + readDate);
						} else {
							noticeImage = R.drawable.ic_notification_no_new_message;
							LogUtils.d("### ---- announceDate.before(readDate): announceDate=" + announceDate.toString() + ", readDate=" + readDate);
						}
					} else if (announceDate != null && this.readNoticeTimeLongString == null) {
						noticeImage = R.drawable.ic_notification_new_message;
						readNoticeTimeLongString = new Date().getTime() + "";
						SharedPreferences getnoticetime = getSharedPreferences("Announcetime", Context.MODE_PRIVATE);
						SharedPreferences.Editor editorTime = getnoticetime.edit();
						editorTime.putString("noticetime", readNoticeTimeLongString);
						editorTime.commit();
						LogUtils.d("### Save Pref.: readNoticeTimeLongString=" + readNoticeTimeLongString);
						Intent intent = new Intent(this, AnnouncementActivity.class);
						startActivity(intent);
					} else {
						noticeImage = R.drawable.ic_notification_no_new_message;
					}

					// Copied into a final local so the anonymous Runnable can capture it.
					final int noticeImageID = noticeImage;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							announce.setBackgroundResource(noticeImageID);
						}
					});
				} else {
					LogUtils.e("### --- announceResult.data=null");
				}
				isSuccess = true;
			} else {
				UI_Utils.showErrorMessage(MainActivity.this, announceResult.result.message);
			}
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
			UI_Utils.showErrorMessage(MainActivity.this, e.getMessage());
		}
		return isSuccess;
	}

	/**
	 * Shows the given message, or the default relogin text when it is null or empty, then logs the
	 * user out. Only a missing resource is caught here.
	 */
	public void userAccountFailAndLogout(String strResultMessage) {
		try {
			if (strResultMessage == null || strResultMessage.length() == 0) {
				UI_Utils.showMessageDialog(MainActivity.this, getResources().getString(R.string.main_account_relogin), false);
			} else {
				UI_Utils.showMessageDialog(MainActivity.this, strResultMessage, false);
			}
			UI_Utils.doLogoutTask(MainActivity.this);
		} catch (Resources.NotFoundException e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// Settings opens even offline. The other three targets do nothing unless the network
			// is connected.
			if (v.getId() == R.id.settings || UI_Utils.checkNetworkConnectStatus(MainActivity.this)) {
				Intent intent;
				switch (v.getId()) {
					case R.id.my_avator:
						intent = new Intent(this, EditUserInfoActivity.class);
						startActivity(intent);
						break;
					case R.id.btn_add_pet:
						intent = new Intent(this, EditPetInfoActivity.class);
						startActivity(intent);
						break;
					case R.id.announce:
						intent = new Intent(this, AnnouncementActivity.class);
						startActivity(intent);
						break;
					case R.id.settings:
						intent = new Intent(this, SettingsActivity.class);
						startActivity(intent);
						break;
					default:
						break;
				}
			}
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * The dialog cannot be dismissed, so the user must pick upgrade or cancel, and cancel exits
	 * the app.
	 */
	public void showAppVersionUpgradeNoticeDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.main_upgrade_remind))
					.setMessage(getResources().getString(R.string.main_upgrade_new_version_download))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.main_upgrade), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int id) {
							String sParam = getPackageName();
							LogUtils.d("##### sParam=" + sParam);
							try {
								// Tries the store app's market: link first. If no app handles it,
								// ActivityNotFoundException leads to the web store page instead.
								Intent MyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + sParam));
								startActivity(MyIntent);
							} catch (ActivityNotFoundException e) {
								Intent MyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + sParam));
								startActivity(MyIntent);
							}
						}
					});
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					UI_Utils.exitApp(MainActivity.this);
				}
			});
			builder.create();
			builder.show();
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}
	}

	@Override
	public void onBackPressed() {// 按兩次退出
		try {
			// Presses at 0 ms and 1500 ms exit the app. Presses at 0 ms and 2500 ms show the toast
			// twice, because the flag was reset in between.
			if (!isExit) {
				isExit = true;
				Toast.makeText(MainActivity.this, getResources().getString(R.string.main_exit_app), Toast.LENGTH_SHORT).show();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isExit = false;
					}
				}, 2000);
			} else {
				UI_Utils.exitApp(MainActivity.this);
			}
		} catch (Resources.NotFoundException e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Gets the API service on the calling thread, then on a new thread requests the user's bag
	 * grouped by part. It warms Picasso's cache with every item image in the neck, head, fourleg
	 * and body groups. fetch() downloads at 120x120 without a target view.
	 */
	private void doPreCacheImagesOfUserBagByPartTask() {
		try {
			final APIService serviceAPI = APIClient.getServiceInstance(MainActivity.this);

			new Thread(new Runnable() {
				public void run() {
					try {
						LogUtils.d("##################### doPreCacheImagesOfUserBagByPartTask()");
						Call<UserBagByPartResult> userBagByPartCall = serviceAPI.getUserBagByPart(UI_Utils.getUserInfoInPreferencesByName("token", MainActivity.this));
						Response<UserBagByPartResult> userBagByPartResponse = userBagByPartCall.execute();
						final UserBagByPartResult userBagByPartResult = userBagByPartResponse.body();
						if (userBagByPartResult.result.success) {
							if (null != userBagByPartResult.data) {
								if (userBagByPartResult.data.neck != null) {
									LogUtils.d("### userBagByPartResult.data.neck.size()=" + userBagByPartResult.data.neck.size());
									for(UserBag gToy : userBagByPartResult.data.neck) {
										// Each image is guarded on its own, so one bad item does
										// not stop the rest of its group from being cached.
										try {
											Picasso.with(MainActivity.this)
													.load(gToy.prizeData.avatarPath)
													.resize(120, 120)
													.fetch();
										} catch (Exception e) {
											LogUtils.e("### Exception: " + e.getMessage(), e);
										}
									}
								}
								// Each group is checked for null separately, so a missing group
								// skips only its own images.
								if(userBagByPartResult.data.head != null) {
									LogUtils.d("### userBagByPartResult.data.head.size()=" + userBagByPartResult.data.head.size());
									for(UserBag gToy : userBagByPartResult.data.head) {
										try {
											Picasso.with(MainActivity.this)
													.load(gToy.prizeData.avatarPath)
													.resize(120, 120)
													.fetch();
										} catch (Exception e) {
											LogUtils.e("### Exception: " + e.getMessage(), e);
										}
									}
								}
								if(userBagByPartResult.data.fourleg != null) {
									LogUtils.d("### userBagByPartResult.data.fourleg.size()=" + userBagByPartResult.data.fourleg.size());
									for(UserBag gToy : userBagByPartResult.data.fourleg) {
										try {
											Picasso.with(MainActivity.this)
													.load(gToy.prizeData.avatarPath)
													.resize(120, 120)
													.fetch();
										} catch (Exception e) {
											LogUtils.e("### Exception: " + e.getMessage(), e);
										}
									}
								}
								if(userBagByPartResult.data.body != null) {
									LogUtils.d("### userBagByPartResult.data.body.size()=" + userBagByPartResult.data.body.size());
									for(UserBag gToy : userBagByPartResult.data.body) {
										try {
											Picasso.with(MainActivity.this)
													.load(gToy.prizeData.avatarPath)
													.resize(120, 120)
													.fetch();
										} catch (Exception e) {
											LogUtils.e("### Exception: " + e.getMessage(), e);
										}
									}
								}
							} else {
								LogUtils.e("### userBagByPartResult.data!=null or size=0");
							}
						} else {
							// When the server reports failure, only its message is logged, and
							// nothing is shown to the user.
							LogUtils.e("### userBagByPartResult failed: " + userBagByPartResult.result.message);
						}
					} catch (Exception e) {
						LogUtils.e("### Exception: " + e.getMessage(), e);
					}
				}
			}).start();

		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}
}
