/*
 * Splash screen that loads the app configuration, then after a 3000 ms delay opens the login
 * screen or the main screen and finishes itself. If the launching Intent only brought an existing
 * task to the front, it finishes at once without showing a layout. The target screen is chosen
 * when onCreate runs, not when the delay ends.
 */
package com.alronix.pettime.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.alronix.pettime.R;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.log.LogUtils;

public class QidongActivity extends Activity {

	private Process logProcess;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题

			// Runs before the brought-to-front check, so the configuration is loaded even when the
			// activity finishes at once.
			UI_Utils.getPuppyConfig(QidongActivity.this);

			LogUtils.d("------ onCreate()");

			// Finish when the existing task was only brought to the front.
			if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
				finish();
				return;
			}

			setContentView(R.layout.qidong_activity);

			// 检测版本变化和转移登录信息
			UI_Utils.checkAppVersionAndTransferUserInfoPreferences(QidongActivity.this);

			// Any one of the three conditions sends the user to login; for example, a working
			// network with an empty stored token still opens LoginActivity.
			if (!UI_Utils.isNetworkConnected(QidongActivity.this)
					|| "".equals(UI_Utils.getUserInfoInPreferencesByName("userid", QidongActivity.this))
					|| "".equals(UI_Utils.getUserInfoInPreferencesByName("token", QidongActivity.this))) {
				// 如果沒有检测到网络或沒有登录信息就跳轉到登录頁
				new Handler().postDelayed(new Runnable() {
					public void run() {
						Intent intent = new Intent(QidongActivity.this, LoginActivity.class);
						startActivity(intent);
						QidongActivity.this.finish();
					}
				}, 3000);// 延時加載
			} else {
				// 如果检测到有网络，跳轉到首页
				new Handler().postDelayed(new Runnable() {
					public void run() {
						startActivity(new Intent(QidongActivity.this, MainActivity.class));
						QidongActivity.this.finish();
					}
				}, 3000);// 延时加载
			}

		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	// 生命周期
	@Override
	protected void onStop() {
		super.onStop();
		LogUtils.d("------ onStop()");
	}

	// 生命周期
	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();

			LogUtils.d("------  onDestroy()");
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	// 生命周期
	@Override
	protected void onResume() {
		super.onResume();
		LogUtils.d("------  onResume()");
	}
}
