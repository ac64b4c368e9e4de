/*
 * Registration screen that collects a nickname, an email, a password typed twice and a nation.
 * Each onResume renders the privacy-policy link and, when online, fetches the nation list on a
 * background thread. The UI-thread part turns that list into ISO2-Name strings, stores them in
 * nationDataArray and globally through UI_Utils, and fills txtNation with a default if it is
 * empty. Tapping the nation field opens a bottom wheel popup over nationDataArray, and its OK
 * button copies the chosen entry into txtNation. The register button validates the fields and
 * passes the ISO2 prefix of txtNation to UI_Utils.doRegisterUserTask.
 */
package com.alronix.pettime.ui;

import android.content.res.Resources.NotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.fragment.app.FragmentActivity;

import com.alronix.pettime.R;
import com.alronix.pettime.model.NationResult;
import com.alronix.pettime.model.NationResult.NationData;
import com.alronix.pettime.utils.APIClient;
import com.alronix.pettime.utils.APIClient.APIService;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.Utils;
import com.alronix.pettime.utils.log.LogUtils;
import com.alronix.pettime.wheelview1.ArrayWheelAdapter1;
import com.alronix.pettime.wheelview1.WheelView1;

import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 注冊頁
 */
public class RegisterActivity extends FragmentActivity implements OnClickListener {

	private ImageView btn_back;
	private Button btnRegister;

	// controller items
	private EditText nickname_edt, email_edt, newpass_edt, repass_edt;
	private TextView txtNation;

	public int time = 60;

	private View mPopupView;

	/**
	 * Written by the nation fetch on the UI thread and read by the popup and its OK button; it
	 * stays null until a fetch completes.
	 */
	String[] nationDataArray;
	private WheelView1 nationWheelView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.register_activity);
			this.initView();
			this.setClick();
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * 初始化控件
	 */
	public void initView() {
		try {
			btn_back = (ImageView) findViewById(R.id.btn_back);
			btnRegister = (Button) findViewById(R.id.btn_register);
			// The nickname is read from the view with id phone_edt.
			nickname_edt = (EditText) findViewById(R.id.phone_edt);
			email_edt = (EditText) findViewById(R.id.email_edt);
			newpass_edt = (EditText) findViewById(R.id.newpass_edt);
			repass_edt = (EditText) findViewById(R.id.repass_edt);
			// On Done the cursor is hidden; returning false leaves the keyboard's default Done
			// handling in place.
			repass_edt.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						repass_edt.setCursorVisible(false);
					}
					return false;
				}
			});
			txtNation = (TextView) findViewById(R.id.txt_nation);
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Display Privacy Policy Link.
			TextView privacy_policy = (TextView) findViewById(R.id.privacy_policy);
			// Needed so the URL spans in the text react to taps.
			privacy_policy.setMovementMethod(LinkMovementMethod.getInstance());

			Spannable spantext = (Spannable) Html.fromHtml(getResources().getString(
					R.string.register_privacy_policy_link));
			URLSpan[] spans = spantext.getSpans(0, spantext.length(), URLSpan.class);
			// Each link gets an UnderlineSpan over the same range whose draw state turns
			// underlining off, so the link stays clickable but is drawn without an underline.
			for (URLSpan urlSpan : spans) {
				spantext.setSpan(new UnderlineSpan() {
					public void updateDrawState(TextPaint tp) {
						tp.setUnderlineText(false);
					}
				}, spantext.getSpanStart(urlSpan), spantext.getSpanEnd(urlSpan), 0);
			}
			privacy_policy.setText(spantext);

			// 获取国家地区数据
			if (UI_Utils.checkNetworkConnectStatus(RegisterActivity.this)) {
				// This runs in onResume, so the nation list is fetched again each time the screen
				// comes back to the foreground; a nation the user picked stays.
				doGetNationDataTask();
			}
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}
	}

	/**
	 * 設置控件的点击事件
	 */
	public void setClick() {
		try {
			btn_back.setOnClickListener(this);
			btnRegister.setOnClickListener(this);
			repass_edt.setOnClickListener(this);
			txtNation.setOnClickListener(this);
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			int id = v.getId();
			if (id == R.id.btn_back) {
				finish();
			} else if (id == R.id.btn_register) {
				// The checks run in the order nickname, email present, email format, password
				// present, password format, passwords match. Only the first failing check shows a
				// dialog.
				String nickname = nickname_edt.getText().toString().trim();
				String email = email_edt.getText().toString().trim();
				String newpass = newpass_edt.getText().toString().trim();
				String repass = repass_edt.getText().toString().trim();
				// Expected in the form built by the nation fetch, such as US-United States.
				String nation_selected = txtNation.getText().toString();

				if (nickname == null || "".equals(nickname)) {
					UI_Utils.showMessageDialog(RegisterActivity.this,
							getResources().getString(R.string.please_input_nickname), false);
				} else if (email == null || email.equals("")) {
					UI_Utils.showMessageDialog(RegisterActivity.this,
							getResources().getString(R.string.please_input_email_must), false);
				} else if (!Utils.checkEmailFormat(email)) {
					UI_Utils.showMessageDialog(RegisterActivity.this,
							getResources().getString(R.string.email_address_format_incorrect), false);
				} else if (newpass == null || newpass.equals("")) {
					UI_Utils.showMessageDialog(RegisterActivity.this,
							getResources().getString(R.string.please_input_password), false);
				} else if (!Utils.checkPasswordFormat(newpass)) {
					UI_Utils.showMessageDialog(RegisterActivity.this,
							getResources().getString(R.string.password_length_format_incorrect), false);
				} else if (!newpass.equals(repass)) {
					UI_Utils.showMessageDialog(RegisterActivity.this,
							getResources().getString(R.string.twice_password_must_be_consistent), false);
				} else {
					// nation selected checking.
					if (UI_Utils.isNationISO2(nation_selected.split("-")[0])) {
						if (UI_Utils.checkNetworkConnectStatus(RegisterActivity.this)) {
							String nationISO2 = nation_selected.split("-")[0];

							UI_Utils.doRegisterUserTask(this, email, newpass, nationISO2, nickname, null);
						}
					}
				}
			} else if (id == R.id.txt_nation) {
				showNationPopwindow();
			}
		} catch (NotFoundException e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	/***
	 * Get All Nation Data From Server.
	 */
	private void doGetNationDataTask() {
		try {
			UI_Utils.showWaitingDialog(this, true, 0);

			final APIService serviceAPI = APIClient.getServiceInstance(this);

			// The call is executed synchronously on a new thread, and the list handling and view
			// updates run inside runOnUiThread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Call<NationResult> call = serviceAPI.getAllNationData(UI_Utils.getUserInfoInPreferencesByName(
								"token", RegisterActivity.this));

						final Response<NationResult> response = call.execute();
						final NationResult nationResult = response.body();

						RegisterActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (nationResult != null && nationResult.result.success && nationResult.data != null
										&& nationResult.data.size() > 0) {
									nationDataArray = new String[nationResult.data.size()];
									int i = 0;
									// Entries keep the server order, e.g. iso2 "us" with name
									// "United States" becomes "US-United States". The loop stops
									// at the first code that fails isNationISO2, and the list keeps
									// the entries before it.
									for (NationData nationData : nationResult.data) {
										String iso2 = nationData.iso2;
										if (!UI_Utils.isNationISO2(iso2)) {
											UI_Utils.showErrorMessage(RegisterActivity.this,
													"Nation Data Error From Server !");
											break;
										}
										nationDataArray[i] = iso2.toUpperCase() + "-" + nationData.name;
										i++;
									}
									// Trims the array to the i entries filled; with five records
									// and an invalid third code, i is 2 and the array keeps two
									// entries.
									nationDataArray = Arrays.copyOf(nationDataArray, i);

									// Save nationDataArray globally.
									UI_Utils.setNationData(nationDataArray);

									// Set US as default Nation, unless the user has picked one
									if (txtNation.length() == 0) {
										txtNation.setText(UI_Utils.getNationFullNameFromISO2("us"));
									}

									UI_Utils.showWaitingDialog(RegisterActivity.this, false, 0);
								} else {
									// On failure the array becomes one placeholder entry that
									// replaces any earlier list, so the wheel still has an item to
									// show.
									nationDataArray = new String[] { "Empty-Empty" };
									UI_Utils.showErrorMessage(RegisterActivity.this,
											nationResult != null ? nationResult.result.message : "" + response.code());
								}
							}
						});
					} catch (Exception e) {
						// Network or parsing exceptions from the background work are logged and a
						// retry message is shown.
						LogUtils.e("### Exception: " + e.getMessage(), e);
						UI_Utils.showMessageDialog(RegisterActivity.this,
								getResources().getString(R.string.http_request_failed_retry), false);
					}
				}
			}).start();

		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	/***
	 * 选择国家地区的弹窗
	 */
	private void showNationPopwindow() {
		try {
			/* 初始化弹窗 */
			LayoutInflater mLayoutInflater = LayoutInflater.from(this);
			// A fresh view and wheel are inflated each time the popup opens, so only
			// nationDataArray and txtNation carry over between openings.
			mPopupView = mLayoutInflater.inflate(R.layout.choose_nation, null);

			TextView choose_ok = (TextView) mPopupView.findViewById(R.id.choose_ok);
			TextView choose_cancel = (TextView) mPopupView.findViewById(R.id.choose_cancel);
			nationWheelView = (WheelView1) mPopupView.findViewById(R.id.nation_wheel_view);
			nationWheelView.setAdapter(new ArrayWheelAdapter1<String>(nationDataArray));

			// Set current select nation
			String current = txtNation.getText().toString().trim();
			if (current.length() > 0) {
				for (int j = 0; j < nationDataArray.length; j++) {
					if (current.equals(nationDataArray[j])) {
						nationWheelView.setCurrentItem(j);
						break;
					}
				}
			}

			/* 添加点击事件监听 */
			choose_ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With an empty or missing list, OK does nothing and the popup stays open.
					if (nationDataArray != null && nationDataArray.length > 0) {
						txtNation.setText(nationDataArray[nationWheelView.getCurrentItem()]);
						UI_Utils.removeDialog(RegisterActivity.this);
					}
				}
			});

			choose_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					UI_Utils.removeDialog(RegisterActivity.this);
				}
			});

			// Shown anchored to the bottom of the screen; both buttons close it through
			// UI_Utils.removeDialog.
			UI_Utils.showDialog(mPopupView, Gravity.BOTTOM);

		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}
}
