/*
 * Shows one pet's collar activity for a chosen day: a bar chart of step values per time slot, a
 * strip of sleep blocks, and totals for sport, sleep, calories and mood, all loaded from the
 * server. A refresh connects to the collar over Bluetooth LE through a bound BluetoothLeService,
 * and 500 ms after creation a refresh is clicked automatically. The service reports progress by
 * broadcasts that mGattUpdateReceiver handles: it reads and subscribes to the data characteristic,
 * then uploads the value the collar delivered. After the server accepts it, the collar is cleared
 * and the day is reloaded. doGetPetCollarDataTask fetches the selected date and hands it to
 * showDataOnUI, which fills stepsBarList, chartLineMaxValue and sleeplist before drawing. The date
 * moves by arrow buttons, swipes or a date picker, never past today.
 */
package com.alronix.pettime.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alronix.pettime.R;
import com.alronix.pettime.model.CollarResult;
import com.alronix.pettime.model.CollarUploadResult;
import com.alronix.pettime.model.PetResult;
import com.alronix.pettime.model.SleepData;
import com.alronix.pettime.utils.APIClient;
import com.alronix.pettime.utils.BluetoothLeService;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.log.LogUtils;
import com.alronix.pettime.wheelview1.ArrayWheelAdapter1;
import com.alronix.pettime.wheelview1.WheelView1;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener for the header buttons and as the date listener for the picker built
 * in dateTimePicKDialog.
 */
public class CollarDataActivity extends FragmentActivity implements View.OnClickListener, DatePicker.OnDateChangedListener {

	/**
	 * Assigned the running activity in onCreate so code outside this class can reach it.
	 */
	public static CollarDataActivity instance = null;

	/**
	 * Calories, mood score and mood text are copied from the server record as they arrive.
	 */
	private TextView consume_calories,pet_mood_score,pet_mood_description;
	/**
	 * Hour and minute pairs filled by loadSleepDataView from second counts in the server record.
	 */
	private TextView deep_sleep_hour,deep_sleep_minute,light_sleep_hour,light_sleep_minute,heavy_sport_hour,heary_sport_minute,normal_sport_hour,normal_sport_minute;
	private TextView sleep_time_hour,sleep_time_minute,total_steps;

	private DatePicker datePicker;
	private AlertDialog timeDialog;

	private ImageView btn_back;
	private TextView btnSelectDate;
	private TextView btnLeft;
	private TextView btnRight;
	private ImageView btnRefreshData;
	private ImageView btnCollarSettings;
	private ImageView btnHelp;
	private LinearLayout has_sync_layout,sleepLinearLayout,stepsLinearLayout;
	private RelativeLayout no_sync_layout;
	private TextView txtTitlePetName;
	private ScrollView scrollView;

	/**
	 * Taken from the intent extras and replaced when another pet is picked from the wheel.
	 * collarID is the collar's address written without separators.
	 */
	private String petID,collarID;

	/**
	 * Colon-separated address built by transformMACAddress. If collarID can't be split, it keeps
	 * its previous value, which is null at start; connectCollar treats null as no collar found.
	 */
	private String mDevMACAddress;

	/**
	 * The day shown and requested from the server, in yyyy-MM-dd form. It is shared by the arrow
	 * buttons, swipes, the date picker and both server calls.
	 */
	private String selectDateTimeString;
	/**
	 * The picker's pending choice, copied into selectDateTimeString only when the dialog's
	 * positive button is pressed.
	 */
	private String pickedDateTimeString;
	private SimpleDateFormat dateFormatter;

	/**
	 * Set in onServiceConnected and nulled on disconnect or destroy. Many receiver branches call
	 * it without a null check, so they rely on the binding being in place.
	 */
	private BluetoothLeService mBluetoothLeService = null;
	/**
	 * The characteristic whose notifications are on. It is switched off before a new read so that
	 * two subscriptions never stay active at once.
	 */
	private BluetoothGattCharacteristic mNotifyCharacteristic = null;

	/**
	 * One inner list per discovered GATT service, in discovery order, holding that service's
	 * characteristics. The receiver picks its data characteristic by position from this structure.
	 */
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

	private OnSwipeTouchListener aOnSwipeTouchListener;

	/**
	 * 97 X-axis labels placed at positions 1 to 97. An hour number sits on every fourth position,
	 * so four bar slots fall within each labelled hour.
	 */
	String[] xdata = new String[] { "0", "", "", "", "1", "", "", "", "2", "", "", "", "3", "", "", "", "4", "", "", "", "5", "", "", "", "6",
			"", "", "", "7", "", "", "", "8", "", "", "", "9", "", "", "", "10", "", "", "", "11", "", "", "", "12", "", "", "", "13", "", "", "", "14",
			"", "", "", "15", "", "", "", "16", "", "", "", "17", "", "", "", "18", "", "", "", "19", "", "", "", "20", "", "", "", "21", "", "", "", "22",
			"", "","", "23", "", "", "", "24" };

	/**
	 * chartLineMaxValue is the tallest bar, never below 60 once data is shown, and drives the Y
	 * axis. chartHieght is the chart view's height in pixels.
	 */
	private int chartLineMaxValue = 0,chartHieght = 600;
	/**
	 * With a limit of 2, the first GATT 133 power-cycles the adapter, the second reconnects
	 * directly, and the third gives up.
	 */
	private final int MAX_RETRY_CONNECT_NUMBER = 2;
	private int iTryConnectDeviceCount = 0;
	/**
	 * Set when the collar connected but had nothing new. The disconnect broadcast that follows
	 * then skips its own dialog, since the no-data dialog was already shown. connectCollar resets
	 * it.
	 */
	private boolean isNoDataWithConnected=false;

	/**
	 * Reads the pet and collar ids, starts on today and prepares the sleep slots and pet-name
	 * list. Exceptions are only logged, so a failure here leaves a partly built screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			LogUtils.d("------");

			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setContentView(R.layout.collar_data_activity);

			dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

			instance = this;

			// collarID must be read before transformMACAddress, which splits it into the address
			// used for connecting.
			petID = getIntent().getStringExtra("petID");
			collarID = getIntent().getStringExtra("collarID");
			transformMACAddress();

			iTryConnectDeviceCount = 0;

			selectDateTimeString = dateFormatter.format(Calendar.getInstance().getTime());

			// showDataOnUI indexes this list by the data's position, so all 96 slots have to exist
			// before any data arrives.
			for (int i = 0; i < 96; i++) {
				SleepData d = new SleepData();
				sleeplist.add(d);
			}

			// The names are kept in the same order as petBoundDataList, because the wheel's
			// selected index is used to look up the pet in that list.
			if(UI_Utils.petBoundDataList!=null && UI_Utils.petBoundDataList.size()>0){
				aryBoundPetNames = new String[UI_Utils.petBoundDataList.size()];
				for (int i = 0; i < aryBoundPetNames.length; i++) {
					aryBoundPetNames[i] = UI_Utils.petBoundDataList.get(i).name;
				}
			}else{
				aryBoundPetNames = new String[0];
			}

			// initView must come first, because setButtonListener attaches listeners to the views
			// it finds.
			initView();
			setButtonListener();

		} catch (Exception e) {
			LogUtils.e("### Exception: "+e.getMessage(),e);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		try {
			super.onPostCreate(savedInstanceState);
			// The delay gives the service bound in onResume time to connect before the simulated
			// refresh click calls connectCollar.
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					// callOnClick goes through onClick, so the Bluetooth status check and the
					// retry-count reset apply as they would for a real tap.
					btnRefreshData.callOnClick();
				}}, 500);
		} catch (Exception e) {
			LogUtils.e("### Exception: "+e.getMessage(),e);
		}
	}

	/**
	 * Flattens the service list into mGattCharacteristics. A null list returns early and leaves
	 * the previous lists untouched.
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		LogUtils.e("----------------------- displayGattServices()");
		try{
			if (gattServices == null){
				LogUtils.e("----------------------- displayGattServices(): GATTServices==null");
				return;
			}
			// A fresh list on every discovery keeps index 3 pointing at this connection's services
			// rather than an earlier one's.
			mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
			for (BluetoothGattService gattService : gattServices) {
				ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					charas.add(gattCharacteristic);
				}

				mGattCharacteristics.add(charas);
			}
		} catch (Exception e) {
			LogUtils.e("### Exception: "+e.getMessage(),e);
		}
	}

	// 處理各個 Intent 廣播來的事件
	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		// Dispatches on the action strings that BluetoothLeService broadcasts, as registered by
		// makeGattUpdateIntentFilter. Only Resources.NotFoundException is caught here.
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				LogUtils.d("----------------------- BroadcastReceiver.onReceive()");
				final String action = intent.getAction();

				// Connecting alone triggers no read, because the characteristic is only reachable
				// after services are discovered.
				if ("com.sample.le.ACTION_GATT_CONNECTED".equals(action)) {
					invalidateOptionsMenu();
					LogUtils.i("---- ACTION_GATT_CONNECTED");
				} else if ("com.sample.le.ACTION_GATT_DISCONNECTED".equals(action)) {
					LogUtils.i("--- ACTION_GATT_DISCONNECTED ");
					// On disconnect the server's copy of the selected day is loaded, so the screen
					// still shows data after a failed sync.
					doGetPetCollarDataTask();
					if(!isNoDataWithConnected){
						UI_Utils.showMessageDialog(CollarDataActivity.this, getResources().getString(R.string.collar_data_bluetooth_disconnected_retry_connect), false);
					}
					invalidateOptionsMenu();
					// 關閉目前連線
					if (mBluetoothLeService != null) {
						mBluetoothLeService.close();
					}
				}else if("com.sample.le.ACTION_GATT_STATE_133".equals(action)) {// retry after GATT status 133
					// Each GATT status 133 broadcast counts as one failed attempt toward
					// MAX_RETRY_CONNECT_NUMBER.
					iTryConnectDeviceCount++;
					LogUtils.i("#### ACTION_GATT_STATE_133, iTryConnectDeviceCount="+iTryConnectDeviceCount);

					// stop when the user has cancelled the progress dialog
					boolean isProgressDlgShowing = UI_Utils.isWaitingOrProgressDialogShowing(CollarDataActivity.this);
					// The waiting or progress dialog is still showing only while a sync is in
					// progress. If it is gone, the user has dismissed it and no retry is made.
					if(!isProgressDlgShowing){
						LogUtils.i("#### Syn data process canceled by user ");
						return;
					}

					// Once retries are used up, this branch ends the sync the same way as a
					// disconnect: it loads server data, shows the retry message and closes the
					// connection.
					if(iTryConnectDeviceCount > MAX_RETRY_CONNECT_NUMBER){
						doGetPetCollarDataTask();
						UI_Utils.showMessageDialog(CollarDataActivity.this, getResources().getString(R.string.collar_data_bluetooth_disconnected_retry_connect), false);
						invalidateOptionsMenu();
						if (mBluetoothLeService != null) {
							mBluetoothLeService.close();
						}
					}else{
						LogUtils.d("############ Re-Try Connecting : iTryConnectDeviceCount="+iTryConnectDeviceCount);

						// On the first retry the adapter is switched off, switched back on after
						// 1.5 s, and connectCollar runs 3 s after that, about 4.5 s after the
						// broadcast. Later retries reconnect at once.
						if(iTryConnectDeviceCount==1){
							final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
							// power Bluetooth off and on again as a workaround for status 133
							try{
								LogUtils.d("############ ======================= Power off/on Bluetooth for workaround");
								if(bluetoothAdapter!=null){
									bluetoothAdapter.disable();
									new Handler().postDelayed(new Runnable(){public void run() {
										bluetoothAdapter.enable();
										new Handler().postDelayed(new Runnable(){public void run() {
											connectCollar();
										}}, 3000);
									}}, 1500);
								}
							}catch(Exception e){
								LogUtils.e("### Exception: "+e.getMessage(),e);
								if(bluetoothAdapter!=null){
									bluetoothAdapter.enable();// make sure Bluetooth is switched back on
								}

							}
						}else{
							connectCollar();// retry connecting
						}
					}
				}
				else if ("com.sample.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
					LogUtils.i("---- ACTION_GATT_SERVICES_DISCOVERED");

					// Rebuilds mGattCharacteristics from the services just discovered before the
					// data characteristic is picked by position.
					displayGattServices(mBluetoothLeService.getSupportedGattServices());
					List<BluetoothGattCharacteristic> charas = null;
					// The size checks guard both indexes: there must be more than three services
					// and more than one characteristic in the fourth.
					if(mGattCharacteristics!=null && mGattCharacteristics.size() > 3){
						charas = mGattCharacteristics.get(3);
					}

					if (charas != null && charas.size() > 1) {
						// The fourth service's second characteristic carries the collar's data.
						BluetoothGattCharacteristic mCharacteristic = mGattCharacteristics.get(3).get(1);
						final int charaProp = mCharacteristic.getProperties();
						// When the characteristic is readable, any earlier notification is turned
						// off before the read is issued.
						if (((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0)){
							LogUtils.d("----- PROPERTY_READ");
							if (mNotifyCharacteristic != null) {
								mBluetoothLeService.setCharacteristicNotification(
										mNotifyCharacteristic, false);
								mNotifyCharacteristic = null;
							}
							mBluetoothLeService.readCharacteristic(mCharacteristic);
						}

						// When the characteristic supports notify, notifications are enabled and
						// the characteristic is remembered, so a later read can switch them off
						// again.
						if (((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)){
							LogUtils.d("---- PROPERTY_NOTIFY");
							mNotifyCharacteristic = mCharacteristic;
							mBluetoothLeService.setCharacteristicNotification(
									mCharacteristic, true);
						}
					}else {
						// The data characteristic was not found: show the server's data for the day
						// and ask the user to restart Bluetooth.
						doGetPetCollarDataTask();
						UI_Utils.showMessageDialog(CollarDataActivity.this, getResources().getString(R.string.collar_data_bluetooth_exception_reopen_retry), false);
						LogUtils.d("------------ 檢測到手機藍牙異常，請重新開啟手機藍牙后重試");
						if (mBluetoothLeService != null) {
							mBluetoothLeService.close();
						}
					}
				} else if ("com.sample.le.ACTION_DATA_AVAILABLE".equals(action)) {
					// Incoming values are only logged here. The collar's payload is taken from the
					// service's petValue when the CONNECTED broadcast arrives.
					String strExtraData = intent.getStringExtra("com.sample.le.EXTRA_DATA");

					LogUtils.i("----------------------- ACTION_DATA_AVAILABLE, strExtraData="+strExtraData);

				} else if ("com.sample.le.CONNECTED".equals(action)) {
					// petValue is cleared in connectCollar, so an empty string here means the
					// collar delivered nothing during this session. Without a network connection
					// the upload is skipped.
					LogUtils.i("---------------------- ACTIO_GATT_RESULT");
					if(!"".equals(mBluetoothLeService.petValue)){
						LogUtils.i("----------------------- Collar Got Data !, mBluetoothLeService.petValue="+mBluetoothLeService.petValue);
						if(UI_Utils.checkNetworkConnectStatus(CollarDataActivity.this)){
							doUploadCollarDataTask();
						}
					}else{
						// 收不到數據 直接關閉
						isNoDataWithConnected=true;
						doGetPetCollarDataTask();
						LogUtils.i("----------------------- mBluetoothLeService.close");
						if (mBluetoothLeService != null) {
							mBluetoothLeService.close();
						}
						UI_Utils.showMessageDialog(CollarDataActivity.this, getResources().getString(R.string.collar_data_no_new_data_then_sync_data_later), false);
						LogUtils.i("----------------------- No new Data, please wait 15 minutes again !");
					}
				}
			} catch (Resources.NotFoundException e) {
				LogUtils.e("### Exception: "+e.getMessage(),e);
			}
		}
	};

	/**
	 * Registers exactly the six actions that onReceive branches on. A new action broadcast by the
	 * service must be added here to reach the receiver.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		try {
			intentFilter.addAction("com.sample.le.ACTION_GATT_STATE_133");//For BleService
			intentFilter.addAction("com.sample.le.ACTION_GATT_CONNECTED");//For BleService
			intentFilter.addAction("com.sample.le.ACTION_GATT_DISCONNECTED");//For BleService
			intentFilter.addAction("com.sample.le.ACTION_GATT_SERVICES_DISCOVERED");//For BleService
			intentFilter.addAction("com.sample.le.ACTION_DATA_AVAILABLE");//For BleService
			intentFilter.addAction("com.sample.le.CONNECTED");//For BleService
		} catch (Exception e) {
			LogUtils.e("### Exception: "+e.getMessage(),e);
		}
		return intentFilter;
	}

	/**
	 * Inserts a colon after every two characters of collarID, so "A1B2C3D4E5F6" becomes
	 * "A1:B2:C3:D4:E5:F6". Characters after the twelfth are ignored. A shorter or null id throws,
	 * and the exception is logged.
	 */
	private void transformMACAddress(){
		try{
			mDevMACAddress = (collarID.substring(0, 2)) + ":" + (collarID.substring(2, 4)) + ":"
					+ (collarID.substring(4, 6)) + ":"
					+ (collarID.substring(6, 8)) + ":"
					+ (collarID.substring(8, 10)) + ":"
					+ (collarID.substring(10, 12));
		}catch (Exception e) {
			LogUtils.e("### Exception: "+e.getMessage(),e);
		}
	}

	/**
	 * Finds every view the screen uses. The title gets the name of the first bound pet whose id
	 * equals petID; with no match, the layout's own text stays.
	 */
	public void initView() {
		try{
			txtTitlePetName = findViewById(R.id.title_pet_name);
			if(petID!=null && UI_Utils.petBoundDataList!=null){
				PetResult.PetData pet;
				for (int i = 0; i < UI_Utils.petBoundDataList.size(); i++) {
					pet = UI_Utils.petBoundDataList.get(i);
					if(pet!=null && petID.equals(pet.id)){
						txtTitlePetName.setText(pet.name);
						break;
					}
				}
			}
			btn_back = findViewById(R.id.btn_back);
			btnRefreshData = findViewById(R.id.img_refresh_data);
			btnCollarSettings = findViewById(R.id.img_collar_settings);
			sleepLinearLayout = findViewById(R.id.sleep);
			btnSelectDate = findViewById(R.id.txt_select_date);
			btnSelectDate.setText(selectDateTimeString);
			btnLeft = findViewById(R.id.txt_left);
			btnRight = findViewById(R.id.txt_right);
			total_steps = findViewById(R.id.totalbushu);
			heavy_sport_hour = findViewById(R.id.ju_hour);
			heary_sport_minute = findViewById(R.id.ju_fen);
			normal_sport_hour = findViewById(R.id.pu_hour);
			normal_sport_minute = findViewById(R.id.pu_fen);
			light_sleep_hour = findViewById(R.id.qiandusleeph);
			light_sleep_minute = findViewById(R.id.qiandusleepf);
			deep_sleep_hour = findViewById(R.id.shendusleeph);
			deep_sleep_minute = findViewById(R.id.shendusleepf);
			sleep_time_hour = findViewById(R.id.sleephourtxt);
			sleep_time_minute = findViewById(R.id.sleepfentxt);
			consume_calories = findViewById(R.id.activityConsumptiontxt);
			pet_mood_score = findViewById(R.id.moodscoretxt);
			pet_mood_description = findViewById(R.id.moodsummarytxt);
			no_sync_layout = findViewById(R.id.notongbulay);
			has_sync_layout = findViewById(R.id.hastongbulay);
			stepsLinearLayout = findViewById(R.id.showlay);
			scrollView = findViewById(R.id.scroll_view);
			btnHelp = findViewById(R.id.img_help);
		} catch (Exception e) {
			LogUtils.e("### Exception: "+e.getMessage(),e);
		}
	}

	/**
	 * Wires the header buttons to onClick. Swipes move the date like the arrow buttons: a left
	 * swipe goes to the next day and a right swipe to the previous one.
	 */
	public void setButtonListener() {
		try{
		txtTitlePetName.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		btnRefreshData.setOnClickListener(this);
		btnSelectDate.setOnClickListener(this);
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
		btnCollarSettings.setOnClickListener(this);
		btnHelp.setOnClickListener(this);

		aOnSwipeTouchListener = new OnSwipeTouchListener(this) {
			public void onSwipeLeft() {
				LogUtils.d("--- onSwipeLeft()");
				boolean isFinalSucess = caculateSelectedDateString(1);
				if(isFinalSucess){
					doGetPetCollarDataTask();
				}
			}
			public void onSwipeRight() {
				LogUtils.d("--- onSwipeRight()");
				boolean isFinalSucess = caculateSelectedDateString(-1);
				if(isFinalSucess){
					doGetPetCollarDataTask();
				}
			}

		};

		// The swipe listener goes on both the no-sync layout and the scroll view, so swiping works
		// whichever of the two is visible.
		no_sync_layout.setOnTouchListener(aOnSwipeTouchListener);
		scrollView.setOnTouchListener(aOnSwipeTouchListener);

		} catch (Exception e) {
			LogUtils.e("### Exception: "+e.getMessage(),e);
		}
	}

	@Override
	public void onClick(View v) {
		try{
		// Date moves reload from the server only when caculateSelectedDateString reports a change,
		// so pressing the right arrow on today does nothing.
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.img_refresh_data:
				if(UI_Utils.checkBluetoothStatus(this)){
					// A sync started by the user always begins with a zero retry count, so the
					// GATT 133 handling starts again from the power-cycle step.
					iTryConnectDeviceCount = 0;
					MyPetActivity.battery_collar="";
					connectCollar();
				}
				break;
			case R.id.txt_select_date:
				dateTimePicKDialog();
				break;
			case R.id.txt_left:
				boolean isFinalSucess = caculateSelectedDateString(-1);
				if(isFinalSucess){
					doGetPetCollarDataTask();
				}
				break;
			case R.id.txt_right:
				isFinalSucess = caculateSelectedDateString(1);
				if(isFinalSucess){
					doGetPetCollarDataTask();
				}
				break;
			case R.id.img_collar_settings:
				if(UI_Utils.checkNetworkConnectStatus(this)){
					Intent collar_man2 = new Intent(this, CollarManagementActivity.class);
					collar_man2.putExtra("petID", petID);
					startActivity(collar_man2);
				}
				break;
			case R.id.title_pet_name:
				// The pet wheel opens only when at least one bound pet name exists.
				if(aryBoundPetNames!=null && aryBoundPetNames.length>0)
				showPetNameListPopwindow();
				break;
			case R.id.img_help:
				UI_Utils.showMessageDialog(this, getResources().getString(R.string.activity_formulation_help), false);
				break;
		}
		} catch (Exception e) {
			LogUtils.e("### Exception: "+e.getMessage(),e);
		}
	}

	private View mPetListChooser = null;
	private WheelView1 mPetListWheelView = null;
	private String[] aryBoundPetNames =  {};
	// 顯示選寵物的視窗
	private void showPetNameListPopwindow() {
		// Builds a bottom dialog with a wheel of bound pet names. OK switches the screen to the
		// chosen pet and collar and starts a fresh sync.
		try {
			mPetListChooser = LayoutInflater.from(this).inflate(R.layout.choose_pet_list, null);
			TextView okButton = (TextView) mPetListChooser.findViewById(R.id.choose_ok);
			TextView cancelButton = (TextView) mPetListChooser.findViewById(R.id.choose_cancel);
			// 寵物名稱轉輪
			mPetListWheelView = (WheelView1) mPetListChooser.findViewById(R.id.pet_list_wheel_view);
			mPetListWheelView.setAdapter(new ArrayWheelAdapter1<String>(aryBoundPetNames));
			// 添加"確定"和"取消"按鈕監聽事件
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The wheel index maps directly into petBoundDataList, because
						// aryBoundPetNames was built from that list in the same order.
						int selectPetIndex =  mPetListWheelView.getCurrentItem();
						final PetResult.PetData selectPetData = UI_Utils.petBoundDataList.get(selectPetIndex);
						LogUtils.d("################### selectPetIndex="+selectPetIndex);
						LogUtils.d("################### selectPetData="+selectPetData);
						petID = selectPetData.id;
						collarID = selectPetData.did_no;
						transformMACAddress();
						txtTitlePetName.setText(selectPetData.name);
						UI_Utils.removeDialog(CollarDataActivity.this);

						// The old pet's data is hidden until the new pet's sync or reload fills
						// the screen again.
						no_sync_layout.setVisibility(View.VISIBLE);
						has_sync_layout.setVisibility(View.GONE);

						iTryConnectDeviceCount = 0;
						MyPetActivity.battery_collar="";
						connectCollar();
					} catch (Exception e) {
						LogUtils.e("### Exception: "+e.getMessage(),e);
					}
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UI_Utils.removeDialog(CollarDataActivity.this);
				}
			});
			UI_Utils.showDialog(mPetListChooser,  Gravity.BOTTOM);
		} catch (Exception e) {
			LogUtils.e("### Exception: "+e.getMessage(),e);
		}
	}

	private boolean caculateSelectedDateString(int iAddDay){
		// Moves the selected date by iAddDay days, but only if the result is before tomorrow at
		// midnight. For example, when today is shown, +1 lands exactly on that limit and is
		// refused, while -1 always succeeds. It returns true only when the date and button text
		// changed.
		boolean isSucess = false;
		try {
			Date currentDate =dateFormatter.parse(selectDateTimeString);
			// the selected date must not be later than today
			Calendar aCurrentCalendar = Calendar.getInstance();
			aCurrentCalendar.add(Calendar.DATE, 1);
			// Formatting and then parsing drops the time of day, so the limit is midnight at the
			// start of tomorrow and not the current moment plus 24 hours.
			String afterCurrentTimeString = dateFormatter.format(aCurrentCalendar.getTime());
			Date afterCurrentTime = dateFormatter.parse(afterCurrentTimeString);
			aCurrentCalendar.setTime(currentDate);
			aCurrentCalendar.add(Calendar.DATE, iAddDay);
			if(aCurrentCalendar.getTime().before(afterCurrentTime)){
				selectDateTimeString = dateFormatter.format(aCurrentCalendar.getTime());
				btnSelectDate.setText(selectDateTimeString);
				LogUtils.d("### caculateSelectedDateString(): iAddDay="+iAddDay +", selectDateTimeString="+selectDateTimeString);
				isSucess = true;
			}
		} catch (Exception e) {
			LogUtils.e("### Exception: "+e.getMessage(),e);
		}
		return isSucess;
	}
	//執行連線的動作
	private void connectCollar() {
		// Shows the progress dialog that the GATT 133 handler later checks to see whether the user
		// cancelled.
		try {
			UI_Utils.showProgressDialog(this,true,getResources().getString(R.string.collar_data_sync_data)+"...",120,false);
			if (mDevMACAddress != null) {
				LogUtils.d("----------------------- connectCollar(): mDevMACAddress!=null, mDevMACAddress="+mDevMACAddress);
				isNoDataWithConnected=false;
				if (mBluetoothLeService != null) {
					mBluetoothLeService.disconnect();
					// Resetting the service's read state means the later CONNECTED broadcast
					// reflects only what this session received.
					mBluetoothLeService.isFinishReadingData = false;
					mBluetoothLeService.list.clear();
					mBluetoothLeService.petValue = "";
					boolean isConnected = mBluetoothLeService.connect(mDevMACAddress);
					// A failed connect call re-runs the Bluetooth status check in UI_Utils so that
					// the user sees the state of the adapter.
					if(!isConnected) {
						UI_Utils.checkBluetoothStatus(CollarDataActivity.this);
					}
					LogUtils.d("------------ connectCollar(): mBluetoothLeService.connect(): isConnected="+isConnected);
				} else {
					LogUtils.e("-----------------------  connectCollar(): mBluetoothLeService==null, So bind BluetoothLeService(BIND_AUTO_CREATE)");
					// onServiceConnected only initializes the service, so binding here does not
					// connect. The connection is made by the next connectCollar call, from a later
					// refresh or retry.
					bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
				}
			} else {
				LogUtils.e("###### connectCollar(): mDevMACAddress==null");
				UI_Utils.showMessageDialog(this, getResources().getString(R.string.collar_data_no_collar_found_please_check_it), true);
			}
		} catch (Exception e) {
			LogUtils.e("### Exception: "+e.getMessage(),e);
		}
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		// Stores the service from the binder and initializes it. If initialization fails, the user
		// is asked to restart Bluetooth.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			LogUtils.e("----------------------- ServiceConnection.onServiceConnected()");

			try {
				mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
				if (!mBluetoothLeService.initialize()) {
					LogUtils.e("----------------------- Unable to initialize Bluetooth");
					UI_Utils.showMessageDialog(CollarDataActivity.this, getResources().getString(R.string.collar_data_bluetooth_exception_reopen_retry), true);
				}
			} catch (Exception e) {
				LogUtils.e("#### Exception: "+e.getMessage(),e);
			}
		}

		// Closes the service's connection and drops the reference so that connectCollar binds
		// again.
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			try {
				LogUtils.e("----------------------- ServiceConnection.onServiceDisconnected()");
				mBluetoothLeService.close();
				mBluetoothLeService = null;
			} catch (Exception e) {
				LogUtils.e("Exception: "+e.getMessage(),e);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause, which drops both, so the screen hears the collar again after a pause.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Any exception from unregistering or unbinding is swallowed, because onDestroy repeats both
	 * steps after a pause.
	 */
	@Override
	protected void onPause() {
		if (mGattUpdateReceiver != null) {
			LogUtils.d("-----------------------  unregisterReceiver() ");
			try{
				unregisterReceiver(mGattUpdateReceiver);
			}catch(Exception e){}
		}

		if (mServiceConnection != null) {
			LogUtils.d("-----------------------  unbindService() ");
			try{
				unbindService(mServiceConnection);
			}catch(Exception e){}
		}
		super.onPause();
	}

	/**
	 * Releases everything onResume attached and closes the Bluetooth connection. Both callbacks
	 * are nulled so they cannot be registered or bound again.
	 */
	@Override
	protected void onDestroy() {
		LogUtils.d("### onDestroy()");
		if (mGattUpdateReceiver != null) {
			LogUtils.d("-----------------------  unregisterReceiver() ");
			try{
				unregisterReceiver(mGattUpdateReceiver);
			}catch(Exception e){}
			mGattUpdateReceiver = null;
		}

		if (mServiceConnection != null) {
			LogUtils.d("-----------------------  unbindService() ");
			try{
				unbindService(mServiceConnection);
			}catch(Exception e){}
			mServiceConnection = null;
		}

		if(mBluetoothLeService!=null){
			LogUtils.d("-----------------------  mBluetoothLeService.close() ");
			try{
				mBluetoothLeService.close();
			}catch(Exception e){}
			mBluetoothLeService = null;
		}
		super.onDestroy();
	}

	//==========================================================================
	// 显示日期picker
	public AlertDialog dateTimePicKDialog() {
		// Shows a picker that starts at the selected date. The positive button commits the picked
		// date, clears the sleep strip and reloads from the server.
		try {
			LinearLayout dateTimeLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.choose_common_date_picker, null);
			datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.datepicker);
			initDatePicker(datePicker);
			timeDialog = new AlertDialog.Builder(this).setTitle(selectDateTimeString).setView(dateTimeLayout)
					.setPositiveButton(getResources().getString(R.string.settings),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									selectDateTimeString = pickedDateTimeString;
									btnSelectDate.setText(selectDateTimeString);
									sleepLinearLayout.removeAllViews();
									sleepLinearLayout.invalidate();
									doGetPetCollarDataTask();
								}
							}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).show();

			// Called only after timeDialog is assigned, because onDateChanged sets its title. It
			// also seeds pickedDateTimeString so that confirming without a change keeps the same
			// date.
			onDateChanged(null, 0, 0, 0);
		} catch (Resources.NotFoundException e) {
			LogUtils.e("### Exception: "+e.getMessage(),e);
		}
		return timeDialog;
	}

	/**
	 * The picker starts at selectDateTimeString. If that doesn't parse, it falls back to the
	 * current date. The finally block caps the picker at today on both paths.
	 */
	private void initDatePicker(DatePicker datePicker) {
		Date today = Calendar.getInstance().getTime();
		try {
			LogUtils.d("selectDateTimeString="+selectDateTimeString);
			Calendar currentCalendar = Calendar.getInstance();
			currentCalendar.setTime(dateFormatter.parse(selectDateTimeString));
			int year = currentCalendar.get(Calendar.YEAR), month = currentCalendar.get(Calendar.MONTH), day = currentCalendar.get(Calendar.DAY_OF_MONTH);
			datePicker.init(year, month, day, this);
		} catch (Exception e) {
			LogUtils.e(e.getMessage(),e);
			Calendar currentCalendar = Calendar.getInstance();
			selectDateTimeString = currentCalendar.get(Calendar.YEAR) + "-" + currentCalendar.get(Calendar.MONTH) + "-" + currentCalendar.get(Calendar.DAY_OF_MONTH);
			datePicker.init(currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DAY_OF_MONTH), this);
		} finally {
			datePicker.setMaxDate(today.getTime());// no date after today can be picked
		}
	}

	/**
	 * Ignores its arguments and reads the date from the picker field itself, which lets
	 * dateTimePicKDialog call it with nulls and zeros.
	 */
	@Override
	public void onDateChanged(DatePicker arg0, int year, int month, int day) {
		try {
			// 获得用户选择的日期、时间
			Calendar aChosenCalendar = Calendar.getInstance();
			aChosenCalendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
			// 设置AlertDialog的标题
			pickedDateTimeString = dateFormatter.format(aChosenCalendar.getTime());
			timeDialog.setTitle(pickedDateTimeString);
		} catch (Exception e) {
			LogUtils.e("### Exception: "+e.getMessage(),e);
		}
	}

	/**
	 * Builds a stacked bar chart from stepsBarList through getBarDataset and getBarRenderer, then
	 * replaces any previous chart in stepsLinearLayout.
	 */
	private void loadChartView() {
		try {
			// the first created chart view is discarded, only the second one is shown
			ChartFactory.getBarChartView(this, getBarDataset(), getBarRenderer(), BarChart.Type.STACKED);
			View mChartView = ChartFactory.getBarChartView(this, getBarDataset(), getBarRenderer(), BarChart.Type.STACKED);
			mChartView.setBackgroundColor(Color.WHITE);
			mChartView.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,chartHieght));

			stepsLinearLayout.removeAllViews();
			stepsLinearLayout.addView(mChartView);
		} catch (Exception e) {
			LogUtils.e("### Exception: "+e.getMessage(),e);
		}
	}

	/**
	 * Holds one value per time slot after the multiplier is applied. It is reassigned before each
	 * chart is drawn, and getBarDataset reads it.
	 */
	List<Integer> stepsBarList;
	List<Integer> sleepstrs = new ArrayList<Integer>();
	List<Integer> sleeptime = new ArrayList<Integer>();
	List<Integer> light_sleepstrs = new ArrayList<Integer>();
	List<Integer> light_sleeptime = new ArrayList<Integer>();
	/**
	 * Holds the 96 slot flags drawn as the sleep strip, created once in onCreate and reset by
	 * showDataOnUI for each day.
	 */
	List<SleepData> sleeplist = new ArrayList<SleepData>();

	/**
	 * Draws one block per slot, each screenWidth / 96 wide: on a 1080-pixel screen each block is
	 * 11 pixels and 24 pixels remain unused. It then shows the first record's totals. Only
	 * NumberFormatException is caught.
	 */
	public void loadSleepDataView(CollarResult collarResult) {
		try {
			int screenWidth = getWindowManager().getDefaultDisplay().getWidth(); // 屏幕宽度
			int intevalWidht = screenWidth / 96;
			LogUtils.d("loadSleepDataView(): screenWidth="+screenWidth+", intevalWidht="+intevalWidht);

			sleepLinearLayout.removeAllViews();
			for (int i = 0; i < sleeplist.size(); i++) {
				RelativeLayout re = new RelativeLayout(this);
				// A slot is drawn light sleep first, then deep sleep, otherwise awake, each with
				// its own fixed color.
				if (sleeplist.get(i).lightsleep) {// 小於30步 為淺睡眠
					RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(intevalWidht, RelativeLayout.LayoutParams.MATCH_PARENT);
					re.setBackgroundColor(Color.parseColor("#F49A31"));
					sleepLinearLayout.addView(re, p1);
				} else if (sleeplist.get(i).heavesleep) {// 0 為深度睡眠
					RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(intevalWidht, RelativeLayout.LayoutParams.MATCH_PARENT);
					re.setBackgroundColor(Color.parseColor("#F6DB14"));
					sleepLinearLayout.addView(re, p1);
				} else {// 其他 清醒
					RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(intevalWidht, RelativeLayout.LayoutParams.MATCH_PARENT);
					re.setBackgroundColor(Color.parseColor("#FFFFFF"));
					sleepLinearLayout.addView(re, p1);
				}
			}

			// Second counts are split into whole hours and leftover minutes. For example, "5400"
			// gives 1.5 hours in the float and 1 as an int, so minutes = (1.5 - 1) * 60 = 30.
			Float tempFloat = Float.parseFloat(collarResult.data.get(0).heavy_sport) / 3600;
			int heavySportHour = Integer.parseInt(collarResult.data.get(0).heavy_sport) / 3600;
			int heavySportMiniute = (int) ((tempFloat - heavySportHour) * 60);
			heavy_sport_hour.setText(heavySportHour + "");
			heary_sport_minute.setText(heavySportMiniute + "");

			tempFloat = Float.parseFloat(collarResult.data.get(0).light_sport) / 3600;
			int normalSprotHour = Integer.parseInt(collarResult.data.get(0).light_sport) / 3600;
			int normalSprotMiniute = (int) ((tempFloat - normalSprotHour) * 60);
			normal_sport_hour.setText(normalSprotHour + "");
			normal_sport_minute.setText(normalSprotMiniute + "");

			tempFloat = Float.parseFloat(collarResult.data.get(0).heavy_sleep) / 3600;
			int heavySleepHour = Integer.parseInt(collarResult.data.get(0).heavy_sleep) / 3600;
			int heavySleepMiniute = (int) ((tempFloat - heavySleepHour) * 60);
			deep_sleep_hour.setText(heavySleepHour + "");
			deep_sleep_minute.setText(heavySleepMiniute + "");

			tempFloat = Float.parseFloat(collarResult.data.get(0).light_sleep) / 3600;
			int lightSleepHour = Integer.parseInt(collarResult.data.get(0).light_sleep) / 3600;
			int lightSleepMiniute = (int) ((tempFloat - lightSleepHour) * 60);
			light_sleep_hour.setText(lightSleepHour + "");
			light_sleep_minute.setText(lightSleepMiniute + "");

			tempFloat = Float.parseFloat(collarResult.data.get(0).sleep_time) / 3600;
			int sleepTimeHour = Integer.parseInt(collarResult.data.get(0).sleep_time) / 3600;
			int sleepTimeMiniute = (int) ((tempFloat - sleepTimeHour) * 60);
			sleep_time_hour.setText(sleepTimeHour + "");
			sleep_time_minute.setText(sleepTimeMiniute + "");
			// Calories and mood fields are shown exactly as the server sent them.
			consume_calories.setText(collarResult.data.get(0).calories);
			pet_mood_score.setText(collarResult.data.get(0).mood);
			pet_mood_description.setText(collarResult.data.get(0).string_mood);
		} catch (NumberFormatException e) {
			LogUtils.e("### Exception: "+e.getMessage(),e);
		}
	}

	/**
	 * Variant for a day with no record: it draws the strip from the current slot flags and shows 0
	 * hours and 0 minutes everywhere. Calories and mood are blanked.
	 */
	public void loadSleepDataView() {
		try {
			int screenWidth = getWindowManager().getDefaultDisplay().getWidth(); // 屏幕宽度
			int intevalWidht = screenWidth / 96;
			LogUtils.d("loadSleepDataView(): screenWidth="+screenWidth+", intevalWidht="+intevalWidht);

			sleepLinearLayout.removeAllViews();
			for (int i = 0; i < sleeplist.size(); i++) {
				RelativeLayout re = new RelativeLayout(this);
				if (sleeplist.get(i).lightsleep) {// 小於30步 為淺睡眠
					RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(intevalWidht, RelativeLayout.LayoutParams.MATCH_PARENT);
					re.setBackgroundColor(Color.parseColor("#F49A31"));
					sleepLinearLayout.addView(re, p1);
				} else if (sleeplist.get(i).heavesleep) {// 0 為深度睡眠
					RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(intevalWidht, RelativeLayout.LayoutParams.MATCH_PARENT);
					re.setBackgroundColor(Color.parseColor("#F6DB14"));
					sleepLinearLayout.addView(re, p1);
				} else {// 其他 清醒
					RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(intevalWidht, RelativeLayout.LayoutParams.MATCH_PARENT);
					re.setBackgroundColor(Color.parseColor("#FFFFFF"));
					sleepLinearLayout.addView(re, p1);
				}
			}

			Float tempFloat = Float.parseFloat("0") / 3600;
			int heavySportHour = Integer.parseInt("0") / 3600;
			int heavySportMiniute = (int) ((tempFloat - heavySportHour) * 60);
			heavy_sport_hour.setText(heavySportHour + "");
			heary_sport_minute.setText(heavySportMiniute + "");

			tempFloat = Float.parseFloat("0") / 3600;
			int normalSprotHour = Integer.parseInt("0") / 3600;
			int normalSprotMiniute = (int) ((tempFloat - normalSprotHour) * 60);
			normal_sport_hour.setText(normalSprotHour + "");
			normal_sport_minute.setText(normalSprotMiniute + "");

			tempFloat = Float.parseFloat("0") / 3600;
			int heavySleepHour = Integer.parseInt("0") / 3600;
			int heavySleepMiniute = (int) ((tempFloat - heavySleepHour) * 60);
			deep_sleep_hour.setText(heavySleepHour + "");
			deep_sleep_minute.setText(heavySleepMiniute + "");

			tempFloat = Float.parseFloat("0") / 3600;
			int lightSleepHour = Integer.parseInt("0") / 3600;
			int lightSleepMiniute = (int) ((tempFloat - lightSleepHour) * 60);
			light_sleep_hour.setText(lightSleepHour + "");
			light_sleep_minute.setText(lightSleepMiniute + "");

			tempFloat = Float.parseFloat("0") / 3600;
			int sleepTimeHour = Integer.parseInt("0") / 3600;
			int sleepTimeMiniute = (int) ((tempFloat - sleepTimeHour) * 60);
			sleep_time_hour.setText(sleepTimeHour + "");
			sleep_time_minute.setText(sleepTimeMiniute + "");
			consume_calories.setText("");
			pet_mood_score.setText("");
			pet_mood_description.setText("");
		} catch (NumberFormatException e) {
			LogUtils.e("### Exception: "+e.getMessage(),e);
		}
	}

	/**
	 * Uses one series renderer with a fixed color to match the single series that getBarDataset
	 * adds.
	 */
	private XYMultipleSeriesRenderer getBarRenderer() {
		XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
		try {
			SimpleSeriesRenderer ssr = new SimpleSeriesRenderer();
			ssr.setColor(Color.parseColor("#F69117"));
			mRenderer.addSeriesRenderer(ssr);
			setChartSettings(mRenderer);
		} catch (Exception e) {
			LogUtils.e("### Exception: "+e.getMessage(),e);
		}
		return mRenderer;
	}

	/**
	 * Sets the Y maximum to the tallest bar plus 10, plus 10 for every started 500. A max of 60
	 * gives 60 + 10 + 10 = 80; a max of 1200 gives 1200 + 10 + 30 = 1240.
	 */
	private void setChartSettings(XYMultipleSeriesRenderer renderer) {
		try {
			// 設置垂直軸的最大值
			int iY_Axis_MaxLength = chartLineMaxValue+10;
			iY_Axis_MaxLength += (int) Math.ceil(chartLineMaxValue / 500.0) * 10;
			LogUtils.d("############## iY_Axis_MaxLength: (int)Math.ceil(chartLineMaxValue/500.0)="+(int)Math.ceil(chartLineMaxValue/500.0));
			// The X range from 0.3 to 97 covers bars at x = 1 to 96 and the last text label at 97.
			renderer.setXAxisMin(0.3);
			renderer.setXAxisMax(97);
			renderer.setBarWidth(6f); // 設置柱形圖的寬度
			renderer.setYAxisMin(0);
			renderer.setYAxisMax(iY_Axis_MaxLength);
			renderer.setDisplayChartValues(true);
			renderer.setChartValuesTextSize(10); // 設置柱形圖數值字的大小
			renderer.setShowGrid(false);
			// Zero automatic labels leave only the text labels added below on both axes.
			renderer.setXLabels(0);
			renderer.setYLabels(0);
			renderer.setAxesColor(getResources().getColor(R.color.blue));
			renderer.setShowAxes(true);

			renderer.setZoomButtonsVisible(false);
			renderer.setClickEnabled(true);
			renderer.setZoomEnabled(false); // 不能縮放
			renderer.setPanEnabled(false); // 不能拖動
			renderer.setMarginsColor(Color.WHITE); // 設置圖表邊距的背景色
			renderer.setShowLegend(false); // 不顯示圖例
			renderer.setLabelsTextSize(12f); // 設置標籤的大小
			// The tallest bar's value is written at the top of the Y axis, which sits at the
			// padded maximum rather than at the value itself.
			renderer.addYTextLabel(iY_Axis_MaxLength, ""+chartLineMaxValue); // Y 軸最大值標籤

			renderer.setMargins(new int[] { 15, 15, 15, 15 });

			// xdata[i] is placed at x = i + 1, so "0" lines up with the first bar and "24" sits at
			// 97.
			int label_i = 1;
			for (int i = 0; i < xdata.length; i++) {
				renderer.addXTextLabel(label_i, xdata[i]);
				label_i++;
			}
		} catch (Exception e) {
			LogUtils.e("### Exception: "+e.getMessage(),e);
		}
	}

	/**
	 * Turns stepsBarList into one category series and converts it to an XY series for the bar
	 * chart. If stepsBarList is null, the exception is logged and an empty dataset is returned.
	 */
	private XYMultipleSeriesDataset getBarDataset() {
		XYMultipleSeriesDataset barDataset = new XYMultipleSeriesDataset();
		try {
			CategorySeries datas = new CategorySeries("");
			for (int i = 0; i < stepsBarList.size(); i++) {
				datas.add(stepsBarList.get(i));
			}
			barDataset.addSeries(datas.toXYSeries());
		} catch (Exception e) {
			LogUtils.e("### Exception: "+e.getMessage(),e);
		}
		return barDataset;
	}

	/**
	 * Turns horizontal flings into onSwipeLeft and onSwipeRight calls. Both are empty here and are
	 * meant to be overridden, as setButtonListener does.
	 */
	public class OnSwipeTouchListener implements View.OnTouchListener {
		private final GestureDetector gestureDetector;

		public OnSwipeTouchListener(Context aContext) {
			gestureDetector = new GestureDetector(aContext, new GestureListener());
		}

		/**
		 * Returns the detector's result, so the touch counts as handled only when the detector
		 * uses it.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}

		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

			private static final int SWIPE_DISTANCE_THRESHOLD = 100;
			private static final int SWIPE_VELOCITY_THRESHOLD = 200;

			/**
			 * GestureDetector reports a fling only if the down event was accepted, so returning
			 * true here is what makes swipes work.
			 */
			@Override
			public boolean onDown(MotionEvent Event) {
				return true;
			}

			// 左右快速滑動時觸發
			@Override
			public boolean onFling(MotionEvent event1, MotionEvent event2,float velocityX, float velocityY) {
				// A swipe needs more horizontal than vertical travel, more than 100 px of distance
				// and more than 200 px/s of speed. For example, dx = -150, dy = 40 and vx = -500
				// gives a left swipe.
				boolean result = false;
				    if(event1!=null && event2!=null){
						float distanceX = event2.getX() - event1.getX();
						float distanceY = event2.getY() - event1.getY();
						LogUtils.d("--- distanceX="+distanceX+", distanceY="+distanceY+", velocityX="+velocityX+", velocityY="+velocityY);
						if (Math.abs(distanceX) > Math.abs(distanceY)	&& Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD	&& Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
							if (distanceX > 0){
								onSwipeRight();
							}else{
								onSwipeLeft();
							}
							result = true;
						}
					}
				return result;
			}
		}

		public void onSwipeRight() {
		}

		public void onSwipeLeft() {
		}
	}

	//----------------------------------------------------------------------------------
	private void showDataOnUI(CollarResult collarResult) {
		// Rebuilds the chart, sleep strip and totals from the first record of the day. Slot flags
		// are cleared first so the previous day's sleep doesn't carry over. Both branches close
		// the waiting dialog at the end.
		try {
			LogUtils.d("#### --- showDataOnUI: collarResult="+collarResult);
			for (SleepData sleepData : sleeplist) {
				sleepData.heavesleep = false;
				sleepData.lightsleep = false;
			}
			if (collarResult.data != null && collarResult.data.size() > 0) {
				no_sync_layout.setVisibility(View.GONE);
				has_sync_layout.setVisibility(View.VISIBLE);

				// A missing or unparsable multiplier falls back to 1, and an unparsable walk count
				// to 0. For example, walk 250 with multiplier 4 shows 1000 steps.
				int multiple = 1;
				try{
					multiple = Integer.parseInt(collarResult.data.get(0).multiple);
				}catch(Exception ex){
					LogUtils.e("### Exception: "+ex.getMessage(),ex);
				}

				int walk = 0;
				try{
					walk = Integer.parseInt(collarResult.data.get(0).walk);
				}catch(Exception ex){
					LogUtils.e("### Exception: "+ex.getMessage(),ex);
				}
				total_steps.setText(""+(walk*multiple));
				String[] aryDataValue = collarResult.data.get(0).data.split(",");

				LogUtils.d("### Collar Data Multiple="+multiple);

				stepsBarList = new ArrayList<Integer>();
				chartLineMaxValue = 60;// max value of this data, used to scale the Y axis

				// Only positive values are scaled. After scaling, 0 marks deep sleep, 1 to 29
				// light sleep, and anything else, negative values included, awake. For example,
				// "0,12,45" with multiplier 2 gives bars 0, 24 and 90: deep, light, awake, with a
				// maximum of 90.
				for (int i = 0; i < aryDataValue.length; i++) {
					try{
					Integer iDataValue = Integer.parseInt(aryDataValue[i]);
					if(iDataValue>0){
						iDataValue = iDataValue*multiple;
					}
					stepsBarList.add(iDataValue);
					if (iDataValue >chartLineMaxValue) {
						chartLineMaxValue = iDataValue;
					}
					SleepData SleepData_ia = sleeplist.get(i);
					if (iDataValue == 0) {
						SleepData_ia.heavesleep = true;
						SleepData_ia.lightsleep = false;
					} else if (iDataValue > 0 && iDataValue < 30) {
						SleepData_ia.heavesleep = false;
						SleepData_ia.lightsleep = true;
					}else{
						SleepData_ia.heavesleep = false;
						SleepData_ia.lightsleep = false;
					}
					}catch(Exception ex){
						stepsBarList.add(0);
					}
				}

				LogUtils.d("### After Multiple("+multiple+") dataList="+stepsBarList+", final chartLineMaxValue="+chartLineMaxValue);
				loadChartView();
				loadSleepDataView(collarResult);
			}else{
				// no collar data for this day
				no_sync_layout.setVisibility(View.GONE);
				has_sync_layout.setVisibility(View.VISIBLE);
				total_steps.setText("");
				stepsBarList = new ArrayList<Integer>();
				chartLineMaxValue = 60;
				stepsBarList.add(0);
				loadChartView();
				loadSleepDataView();
			}
			UI_Utils.showWaitingDialog(this, false,0);
		} catch (Exception e) {
			LogUtils.e("### Exception: "+e.getMessage(),e);
			UI_Utils.showWaitingDialog(this, false,0);
		}
	}

	/**
	 * Uploads the collar's petValue dated today, whatever day is on screen. When the server
	 * accepts it, the collar's update date is saved, the collar is told to clear its data, and the
	 * selected day is reloaded.
	 */
	private void doUploadCollarDataTask() {
		try {
			UI_Utils.showWaitingDialog(CollarDataActivity.this, true,-1);
			Call<CollarUploadResult> call = APIClient.getServiceInstance(CollarDataActivity.this).setCollarData(petID,dateFormatter.format(Calendar.getInstance().getTime()),
					mBluetoothLeService.petValue,UI_Utils.getUserInfoInPreferencesByName("token", CollarDataActivity.this));
			call.enqueue(new Callback<CollarUploadResult>() {
				@Override
				public void onResponse(Call<CollarUploadResult> call, Response<CollarUploadResult> response) {
					if (response.isSuccessful()) {
						CollarUploadResult collarUploadResult = response.body();
						if (collarUploadResult != null) {
							if (collarUploadResult.result.success) {
								UI_Utils.saveCurrentCollarUpdatedDateStringByID(collarID,CollarDataActivity.this);
								// 直接上傳完資料後 馬上清掉資料 立刻關閉
								mBluetoothLeService.GATT_SendClearData();
								LogUtils.i("@@@@@@ ###Clear Colla Data , then After 0 secs to close BLE !!!");
								// Reload the day on screen from the server, so today shows the
								// data just uploaded.
								doGetPetCollarDataTask();
							}else{
								UI_Utils.showErrorMessage(CollarDataActivity.this,collarUploadResult.result.message);
							}
						}else{
							UI_Utils.showWaitingDialog(CollarDataActivity.this, false,0);
						}
						// 關閉目前連線
						if (mBluetoothLeService != null) {
							mBluetoothLeService.close();
						}
					} else {
						String detailError = response.message() + "(" + response.code() + ")";
						String errorMessage = getResources().getString(R.string.http_request_failed_retry)+"\n"+detailError;
						UI_Utils.showMessageDialog(CollarDataActivity.this, errorMessage, false);
						LogUtils.e("Failed: "+detailError);
					}
				}
				@Override
				public void onFailure(Call<CollarUploadResult> call, Throwable t) {
					UI_Utils.showMessageDialog(CollarDataActivity.this, t.getMessage(), false);
					LogUtils.e("Error: "+t.getMessage(), t);
					// 關閉目前連線
					if (mBluetoothLeService != null) {
						mBluetoothLeService.close();
					}
				}
			});
		} catch (Exception e) {
			LogUtils.e("### Exception: "+e.getMessage(),e);
			// 關閉目前連線
			if (mBluetoothLeService != null) {
				mBluetoothLeService.close();
			}
			UI_Utils.showWaitingDialog(CollarDataActivity.this, false,0);
		}
	}

	/**
	 * Requests petID's record for selectDateTimeString. A successful result goes to showDataOnUI,
	 * which closes the waiting dialog. A server-side failure shows the server's message instead.
	 */
	private void doGetPetCollarDataTask() {
		try {
			UI_Utils.showWaitingDialog(CollarDataActivity.this, true,-1);
			Call<CollarResult> call = APIClient.getServiceInstance(CollarDataActivity.this).getCollarData(petID, selectDateTimeString,
					UI_Utils.getUserInfoInPreferencesByName("token", CollarDataActivity.this));
			call.enqueue(new Callback<CollarResult>() {
				@Override
				public void onResponse(Call<CollarResult> call, Response<CollarResult> response) {
					if (response.isSuccessful()) {
						CollarResult collarResult = response.body();
						if (collarResult != null && collarResult.result != null) {
							if (collarResult.result.success) {
								showDataOnUI(collarResult);
							}else{
								UI_Utils.showErrorMessage(CollarDataActivity.this,collarResult.result.message);
							}
						}else{
							// Reached when the body or its result is missing. The message dialog
							// also dismisses the waiting dialog.
							UI_Utils.showErrorMessage(CollarDataActivity.this,"collarResult or  collarResult.result is empty");
							LogUtils.e("######## ------ Sever code changed , response data format unuusually/normal !!!!");
						}
					} else {
						String detailError = response.message() + "(" + response.code() + ")";
						String errorMessage = getResources().getString(R.string.http_request_failed_retry)+"\n"+detailError;
						UI_Utils.showMessageDialog(CollarDataActivity.this, errorMessage, false);
						LogUtils.e(call+"=> Failed: "+detailError);
					}
				}

				@Override
				public void onFailure(Call<CollarResult> call, Throwable t) {
					// Network failures show a generic retry message, and the exception text goes
					// to the log only.
					String errorMessage = getResources().getString(R.string.http_request_failed_retry);
					UI_Utils.showMessageDialog(CollarDataActivity.this, errorMessage, false);
					LogUtils.e(call+"=> Error: "+t.getMessage(), t);
				}
			});
		} catch (Exception e) {
			LogUtils.e("### Exception: "+e.getMessage(),e);
			UI_Utils.showWaitingDialog(CollarDataActivity.this, false,0);
		}
	}
}
