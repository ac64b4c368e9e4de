/*
 * Shows the details of one pet type. onCreate reads the type ID and avatar location from the
 * launching Intent, binds the views, wires the back button and, when the network check passes,
 * asks the server for that type. The asynchronous callback fills the text views from the first
 * returned record and loads the avatar with Picasso, using a default drawable as placeholder. A
 * waiting dialog is shown before the request and closed when the server reports success or when
 * building the call throws.
 */
package com.alronix.pettime.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.alronix.pettime.R;
import com.alronix.pettime.model.PetTypeInfoResult;
import com.alronix.pettime.model.PetTypeInfoResult.PetTypeData;
import com.alronix.pettime.utils.APIClient;
import com.alronix.pettime.utils.APIClient.APIService;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.log.LogUtils;
import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 寵物種類話面
 */
public class PetCategoryActivity extends Activity implements OnClickListener {

	private ImageView petAvator, btnBack;

	// controller items
	private TextView petBreedName, petAvgAge, petAvgWeight, petLiveNation, petAvgHeight, petRemark, petDescription;

	/**
	 * Both are set once in onCreate from the Intent extras, and getStringExtra yields null when an
	 * extra is absent. The avatar location is used as given and is not taken from the server
	 * record.
	 */
	private String petTypeID, avator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.pet_category_activity);
			petTypeID = this.getIntent().getStringExtra("petTypeID");
			avator = this.getIntent().getStringExtra("avator");

			// initView must run before setClick, which dereferences btnBack.
			this.initView();// 初始化控件
			this.setClick();// 初始化所有点击事件

			// Get data from server is done at below.
			if (UI_Utils.checkNetworkConnectStatus(PetCategoryActivity.this)) {
				// Without a connection no request is made and the views keep their layout
				// contents.
				doGetOnePetTypeTask();
			}

		} catch (Exception e) {
			// Any setup exception is logged and swallowed, so the activity stays open.
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * 初始化控件
	 */
	public void initView() {
		try {
			btnBack = (ImageView) findViewById(R.id.btn_back);
			petAvator = (ImageView) findViewById(R.id.pet_avator);
			petBreedName = (TextView) findViewById(R.id.pet_breed_name);
			petAvgAge = (TextView) findViewById(R.id.pet_avg_age);
			petAvgWeight = (TextView) findViewById(R.id.pet_avg_weight);
			petLiveNation = (TextView) findViewById(R.id.pet_live_nation);
			petAvgHeight = (TextView) findViewById(R.id.pet_avg_height);
			petRemark = (TextView) findViewById(R.id.pet_remark);
			petDescription = (TextView) findViewById(R.id.pet_description);
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * 設置控件的点击事件
	 */
	public void setClick() {
		btnBack.setOnClickListener(this);
	}

	// 常用的生命周期方法
	@Override
	protected void onResume() {
		super.onResume();
	}

	// 常用的生命周期方法
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}

	/**
	 * Loads the selected pet type from the server and shows its details.
	 */
	private void doGetOnePetTypeTask() {
		try {
			UI_Utils.showWaitingDialog(this, true, 0);

			APIService serviceAPI = APIClient.getServiceInstance(this);
			Call<PetTypeInfoResult> call = serviceAPI.getOnePetTypeDataByID(petTypeID);
			// Retrofit runs the request off the main thread and, on Android, delivers the callback
			// on the main thread, so the views can be updated directly inside it.
			call.enqueue(new Callback<PetTypeInfoResult>() {
				@Override
				public void onResponse(Call<PetTypeInfoResult> call, Response<PetTypeInfoResult> response) {
					if (response.isSuccessful()) {
						PetTypeInfoResult petTypeInfoResult = response.body();
						if (petTypeInfoResult.result.success) {
							if (petTypeInfoResult.data != null && petTypeInfoResult.data.size() > 0) {
								// Only the first record is shown; with three records, entries 1
								// and 2 are ignored.
								PetTypeData petTypeData = petTypeInfoResult.data.get(0);
								// The image load sits in its own try, so a failure there still
								// lets the text fields below be filled.
								try {
									// load avator--------------------------------------
									Picasso.with(PetCategoryActivity.this).load(
											avator)
											.placeholder(
													getResources().getDrawable(
															R.drawable.default_pet_avatar))
											.into(petAvator);

								} catch (Exception e) {
									LogUtils.e("### Exception: " + e.getMessage(), e);
								}

								// Server fields map to views by meaning rather than by name:
								// origin goes to the nation view, use to the remark view and note
								// to the description view.
								petBreedName.setText(petTypeData.breed);
								petLiveNation.setText(petTypeData.origin);
								petRemark.setText(petTypeData.use);
								petAvgAge.setText(petTypeData.age);
								petAvgWeight.setText(petTypeData.weight);
								petAvgHeight.setText(petTypeData.height);
								petDescription.setText(petTypeData.note);
							} else {
								LogUtils.e("### --- petTypeInfoResult.data=null !");
							}

							// Reached both for a filled data list and for an empty one.
							UI_Utils.showWaitingDialog(PetCategoryActivity.this, false, 0);
						} else {
							UI_Utils.showErrorMessage(PetCategoryActivity.this, petTypeInfoResult.result.message);
						}
					} else {
						// For example, a 404 with the message Not Found gives Not Found(404),
						// which is shown under the retry text on a new line.
						String errInfo = response.message() + "(" + response.code() + ")";
						String showMessage = getResources().getString(R.string.http_request_failed_retry) + "\n"
								+ errInfo;
						UI_Utils.showMessageDialog(PetCategoryActivity.this, showMessage, false);

						LogUtils.e("Failed: " + errInfo);
					}
				}

				@Override
				public void onFailure(Call<PetTypeInfoResult> call, Throwable t) {
					UI_Utils.showMessageDialog(PetCategoryActivity.this, t.getMessage(), false);
					LogUtils.e("Error: " + t.getMessage(), t);
				}
			});
		} catch (Exception e) {
			LogUtils.e("### Exception: " + e.getMessage(), e);

			UI_Utils.showWaitingDialog(this, false, 0);
		}
	}
}
