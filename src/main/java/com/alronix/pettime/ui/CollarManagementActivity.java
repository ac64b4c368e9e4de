/*
 * Shows the collar linked to one pet and lets the user unlink it. doGetOnePetDataTask fetches the
 * pet from the server, fills the header and turns its did_no into mDeviceAddress, then starts an
 * LE scan. mLeScanCallback takes model and version from each advertisement whose device name
 * passes the name filter, saves them per address in SharedPreferences, and calls connectCollar
 * when the address matches. connectCollar registers mGattUpdateReceiver and binds
 * BluetoothLeService. The receiver then reads a characteristic of the fourth discovered service
 * and shows the battery level when the service reports it. mDeviceAddress, bluetoothAdapter and
 * mBluetoothLeService are shared by these steps, and the address must be set before the scan can
 * match anything.
 */
package com.alronix.pettime.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alronix.pettime.R;
import com.alronix.pettime.model.PetListResult;
import com.alronix.pettime.utils.APIClient;
import com.alronix.pettime.utils.BluetoothLeService;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.Utils;
import com.alronix.pettime.utils.log.LogUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*
 * 項圈管理Activity
 *
 */
public class CollarManagementActivity extends Activity implements View.OnClickListener {

    /**
     * initView fills these view fields after setContentView. If the layout lacks an id, a field
     * stays null, and setClick and the callbacks then fail inside their try blocks.
     */
    public ImageView btnRefresh;
    public ImageView btn_back;
    public ImageView mMImageView_headview;
    public TextView nick_pet;
    public TextView txtBattery;
    public TextView txtVersion;
    public TextView txtModel;
    public TextView txtMAC_Address;
    private Button btnDeleteCollar;

    /**
     * Holds the latest delete confirmation. Each press of the delete button replaces it, and both
     * dialog buttons dismiss whatever dialog this field points to at that moment.
     */
    private AlertDialog dialog = null;

    public String headImg = "";
    public String code = "";

    public String sex;
    /**
     * Comes from the launching Intent's "petID" extra and is sent to both server calls. It stays
     * null if the extra is absent.
     */
    public String petID = null;

    /**
     * Colon-separated address built from the pet's did_no. Scan results are matched against it,
     * and it also names the SharedPreferences file for that collar. Null means no usable address,
     * so no advertisement matches.
     */
    public String mDeviceAddress;
    /**
     * Set each time a scan starts. onDestroy and the receiver check it for null because they can
     * run before any scan has started.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created together with the Activity on the main thread, so the scan timeout also runs there.
     * onDestroy clears all of its pending callbacks.
     */
    private Handler mScanHandler = new Handler();
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onDestroy. connectCollar
     * can only open a connection once this is non-null.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * The characteristic that currently has notifications on. It is kept so the next service
     * discovery can turn them off before it issues a read.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * Holds one inner list per discovered GATT service, each with that service's characteristics
     * in reported order. displayGattServices replaces it on every discovery.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    /**
     * The window feature has to be requested before setContentView, and setContentView has to come
     * before initView looks up views. The pet and scan loading is left to onResume, which runs
     * right after this.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            LogUtils.d("------");
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除 title bar
            setContentView(R.layout.collar_management_activity);
            petID = getIntent().getStringExtra("petID");
            initView();
            setClick(); // 監聽事件

        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Each time the screen comes to the front, including right after onCreate, this reloads the
     * pet and starts a new scan. Without a network connection nothing is started.
     */
    @Override
    protected void onResume() {
        try {
            super.onResume();
            LogUtils.d("---");
            if (UI_Utils.checkNetworkConnectStatus(this)) {
                doGetOnePetDataTask(); // 1.讀取DB有寵物項圈MAC, 2.開始掃描鄰近BLE裝置
            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Releases resources in order: the broadcast receiver, the service binding, the service's GATT
     * connection, then the scan and its timeout. Each field is set to null so a second pass does
     * nothing.
     */
    @Override
    protected void onDestroy() {
        LogUtils.d("### onDestroy()");

        if (mGattUpdateReceiver != null) {
            LogUtils.d("-----------------------  unregisterReceiver() ");
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver was never
                // registered, as happens when connectCollar never ran. The empty catch absorbs
                // that.
                unregisterReceiver(mGattUpdateReceiver);
            } catch (Exception ex) {
            }
            mGattUpdateReceiver = null;
        }

        if (mServiceConnection != null) {
            LogUtils.d("-----------------------  unbindService() ");
            try {
                // unbindService likewise throws when no binding exists, for example when no
                // matching collar was seen.
                unbindService(mServiceConnection);
            } catch (Exception ex) {
            }
            mServiceConnection = null;
        }

        if (mBluetoothLeService != null) {
            LogUtils.d("-----------------------  mBluetoothLeService.close() ");
            try {
                mBluetoothLeService.close();
            } catch (Exception ex) {
            }
            mBluetoothLeService = null;
        }
        // The scan and its timeout end with the screen.
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        // A null token removes every pending runnable, including a scan timeout still waiting, so
        // it cannot act on the destroyed screen.
        mScanHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * All three buttons share onClick, which tells them apart by view id.
     */
    private void setClick() {
        try {
            btnRefresh.setOnClickListener(this);
            btn_back.setOnClickListener(this);
            btnDeleteCollar.setOnClickListener(this);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    public void initView() {
        try {
            btnRefresh = (ImageView) findViewById(R.id.img_refresh_data);
            btn_back = (ImageView) findViewById(R.id.btn_back);
            mMImageView_headview = (ImageView) findViewById(R.id.mMImageView_headview);
            nick_pet = (TextView) findViewById(R.id.nick_pet);
            txtBattery = (TextView) findViewById(R.id.txt_battery);
            txtVersion = (TextView) findViewById(R.id.txt_version);
            txtModel = (TextView) findViewById(R.id.txt_model);
            txtMAC_Address = (TextView) findViewById(R.id.txt_mac_address);
            btnDeleteCollar = (Button) findViewById(R.id.btn_delete_collar);
            // The full-screen waiting dialog appears before any data loads. In this class it is
            // hidden by the scan timeout, a disconnect or status-133 event, the battery result, an
            // empty pet list, or an exception while a request is being started.
            UI_Utils.showWaitingDialog(this, true, 0);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btn_back: //返回
                    finish();
                    break;

                // Runs the same load-then-scan sequence as onResume.
                case R.id.img_refresh_data: //刷新資料
                    if (UI_Utils.checkNetworkConnectStatus(this)) {
                        doGetOnePetDataTask(); // 1.讀取DB有寵物項圈MAC, 2.開始掃描鄰近BLE裝置
                    }
                    break;

                case R.id.btn_delete_collar: // 刪除項圈按鈕
                    (dialog = new AlertDialog.Builder(this).create()).show();
                    Window window = dialog.getWindow();
                    window.setContentView(R.layout.collar_management_del_dialog);
                    window.setGravity(Gravity.CENTER); // 靠中
                    window
                            .findViewById(R.id.pop_close)
                            .setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (dialog != null) {
                                                dialog.dismiss();
                                            }
                                        }
                                    });
                    window
                            .findViewById(R.id.pop_sure)
                            .setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Without a network connection the delete is skipped,
                                            // but the dialog still closes.
                                            if (UI_Utils.checkNetworkConnectStatus(CollarManagementActivity.this)) {
                                                doDeleteCollarTask();
                                            }
                                            if (dialog != null) {
                                                dialog.dismiss();
                                            }
                                        }
                                    });
                    break;
            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Starts an LE scan with no filter. Results arrive in mLeScanCallback, and every device whose
     * name contains "alronix" is handled there.
     */
    private void doScanBLETask() {
        try {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // The adapter is fetched fresh on every scan and kept in the field so other methods
            // can stop this scan. getAdapter returns null on hardware without Bluetooth, and the
            // exception that follows is caught below.
            bluetoothAdapter = bluetoothManager.getAdapter();
            LogUtils.i("------ doScanBLETask(): mDeviceAddress=" + mDeviceAddress + ", bluetoothAdapter.isEnabled()=" + bluetoothAdapter.isEnabled());
            // 狀態-開始掃描
            bluetoothAdapter.startLeScan(mLeScanCallback);
            // 1.為開始掃描計時60秒後,	停止掃描 stopLeScan
            mScanHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // After 60000 ms, or 60 s, the scan stops and any GATT link is dropped,
                    // whether or not the battery was read. Each call to doScanBLETask posts its
                    // own timeout.
                    bluetoothAdapter.stopLeScan(mLeScanCallback);
                    if (mBluetoothLeService != null)
                    {
                        mBluetoothLeService.disconnect();
                        mBluetoothLeService.close();
                    }
                    LogUtils.d("------ doScanBLETask(): 60 secs timeout so stopLeScan()");
                    UI_Utils.showWaitingDialog(CollarManagementActivity.this, false, 0);
                }
            }, 60000); // 1分鐘掃描
        } catch (Exception e) {
            LogUtils.e(e.getMessage(), e);
        }
    }

    /**
     * Android calls this off the main thread for each advertisement, often many times per device.
     * runOnUiThread moves the work to the main thread, where views and fields are used.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String deviceName = device.getName();
                        // getName returns null for devices that advertise no name, which is why
                        // the null check comes first.
                        if(deviceName != null && deviceName.contains("alronix")) {

                            LogUtils.d("############## Alronix Device=" + String.valueOf(device));

                            String strHexData = Utils.bytes2Hex(scanRecord);
                            LogUtils.d("############## HexByteData(Size="+scanRecord.length+"): " + strHexData);

                            // The model is built from scanRecord bytes 20, 19, 18 and 17 in that
                            // reverse order. Each byte becomes hex text, the pieces are joined,
                            // and Utils.toStringHex2 turns the result back into a string. A record
                            // shorter than 21 bytes throws here and is only logged.
                            String model_collar = Integer.toHexString(scanRecord[20]) + Integer.toHexString(scanRecord[19]) + Integer.toHexString(scanRecord[18]) + Integer.toHexString(scanRecord[17]);
                            model_collar = Utils.toStringHex2(model_collar);//hex 轉字串
                            // These static fields are overwritten by every device whose name
                            // contains "alronix", not only by the collar matching mDeviceAddress.
                            MyPetActivity.model_collar = model_collar;
                            // The version is the hex text of byte 15 alone, stored as text rather
                            // than as a number.
                            final String version_collar = Integer.toHexString(scanRecord[15]);
                            MyPetActivity.version_collar = version_collar;

                            LogUtils.d("------ deviceName=" + deviceName + ", MacAddr=" + device.getAddress());
                            //儲存
                            final SharedPreferences sharedPreferences = getSharedPreferences(device.getAddress(), 0);
                            sharedPreferences.edit().putString("model_collar", MyPetActivity.model_collar).commit();
                            sharedPreferences.edit().putString("version_collar", MyPetActivity.version_collar).commit();

                            LogUtils.d("SharedPreferences: model_collar="+sharedPreferences.getString("model_collar","none"));
                            LogUtils.d("SharedPreferences: version_collar="+sharedPreferences.getString("version_collar","none"));

                            // Only the collar registered for this pet goes on to connect. This
                            // check runs on every advertisement until connectCollar has started a
                            // connection and stopped the scan, so connectCollar can run more than once.
                            if(device.getAddress().equals(mDeviceAddress)){
                                // 一. 從 SharedPreferences 取出Model和Version
                                new Handler().post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Posted through a new main-thread Handler, so this runs
                                        // after the current scan callback has returned.
                                        LogUtils.d("------ doScanBLETask(): Got device Model/Version so stopLeScan()");
                                        SharedPreferences sharedPreferences = CollarManagementActivity.this.getSharedPreferences(mDeviceAddress, 0);


                                        LogUtils.d("------ doScanBLETask(): version_collar" + sharedPreferences.getString("version_collar", getResources().getString(R.string.collar_data_not_available)));
                                        LogUtils.d("------ doScanBLETask(): model_collar" + sharedPreferences.getString("model_collar", getResources().getString(R.string.collar_data_not_available)));

                                        // The not-available string is shown when a key is missing
                                        // from this address's preferences.
                                        txtVersion.setText(sharedPreferences.getString("version_collar", getResources().getString(R.string.collar_data_not_available)));
                                        txtModel.setText(sharedPreferences.getString("model_collar", getResources().getString(R.string.collar_data_not_available)));
                                        connectCollar(); // 二.請求開始連接到項圈 BLE

                                    }
                                });

                            }

                        }
                    } catch (Exception ex) {
                        LogUtils.e("### Exception: " + ex.getMessage(), ex);
                    }
                }
            });
        }
    };

    /**
     * Registers the receiver and binds the service, then connects only if the service is already
     * bound. onServiceConnected arrives later on the main thread, so at the first matching
     * advertisement mBluetoothLeService is usually still null. The actual connect then happens on
     * a later advertisement while the scan is still running.
     */
    private void connectCollar() {
        try {
            // 1.註冊 BroadcastReceiver
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            // 2.建立及綁定 BluetoothLeService
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE); // 會觸發 onServiceConnected()
            if (mDeviceAddress != null) {
                LogUtils.d("----------------------- connectCollar():  mDeviceAddress=" + mDeviceAddress);
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.disconnect();
                    mBluetoothLeService.isFinishReadingData = false;
                    mBluetoothLeService.list.clear();
                    mBluetoothLeService.petValue = "";
                    boolean isConnected = mBluetoothLeService.connect(mDeviceAddress);
                    if(!isConnected){
                        // When connect returns false, the scan keeps running, so later
                        // advertisements from the same collar retry until the timeout.
                        UI_Utils.checkBluetoothStatus(CollarManagementActivity.this);
                    }else{
                        bluetoothAdapter.stopLeScan(mLeScanCallback); // connecting: later advertisements would only reconnect
                    }
                    LogUtils.d("------------ connectCollar(): mBluetoothLeService.connect(): isConnected=" + isConnected);
                } else {
                    LogUtils.e("-----------------------  connectCollar(): mBluetoothLeService==null, So bind BluetoothLeService(BIND_AUTO_CREATE)");
                    bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                }
            } else {
                LogUtils.e("###### connectCollar(): mDevMACAddress==null");
                UI_Utils.showMessageDialog(this, getResources().getString(R.string.collar_data_no_collar_found_please_check_it), true); // Finish =true
            }

        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    // Code to manage Service lifecycle.
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder service) {
            LogUtils.e("----------------------- ServiceConnection.onServiceConnected()");
            try {
                // The binder is cast to BluetoothLeService.LocalBinder, so this works only for the
                // in-process service bound in connectCollar.
                mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
                // If initialize fails, a message is shown but the service reference stays set.
                if (!mBluetoothLeService.initialize()) {
                    LogUtils.e("----------------------- Unable to initialize Bluetooth");
                    UI_Utils.showMessageDialog(CollarManagementActivity.this, getResources().getString(R.string.collar_data_bluetooth_exception_reopen_retry), true); // Finish =true
                }
            } catch (Exception ex) {
                LogUtils.e("#### Exception: " + ex.getMessage(), ex);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            try {
                LogUtils.e("----------------------- ServiceConnection.onServiceDisconnected()");
                // Android calls this only when the service's process ends unexpectedly, not after
                // unbindService. close runs before the reference is dropped.
                mBluetoothLeService.close();
                mBluetoothLeService = null;
            } catch (Exception ex) {
                LogUtils.e("Exception: " + ex.getMessage(), ex);
            }
        }
    };

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.  This can be a result of read or notification operations.
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Runs on the main thread for the six actions in makeGattUpdateIntentFilter. Only
        // Resources.NotFoundException is caught, so any other exception leaves this method.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                LogUtils.d("----------------------- BroadcastReceiver.onReceive()");
                final String action = intent.getAction();
                if ("com.sample.le.ACTION_GATT_CONNECTED".equals(action)) {
                    LogUtils.i("---- ACTION_GATT_CONNECTED");
                } else if ("com.sample.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    // Disconnect and the status-133 event follow the same path: close the GATT
                    // link, stop the scan and hide the waiting dialog, leaving whatever battery
                    // text is already shown.
                    LogUtils.i("--- ACTION_GATT_DISCONNECTED ");
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.close();
                    }
                    if (bluetoothAdapter != null) {
                        bluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                    UI_Utils.showWaitingDialog(CollarManagementActivity.this, false, 0);
                } else if ("com.sample.le.ACTION_GATT_STATE_133".equals(action)) {
                    LogUtils.i("#### ACTION_GATT_STATE_133");
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.close();
                    }
                    if (bluetoothAdapter != null) {
                        bluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                    UI_Utils.showWaitingDialog(CollarManagementActivity.this, false, 0);
                } else if ("com.sample.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    LogUtils.i("---- ACTION_GATT_SERVICES_DISCOVERED");
                    // displayGattServices rebuilds mGattCharacteristics before the index checks
                    // below read it.
                    displayGattServices(mBluetoothLeService.getSupportedGattServices());
                    List<BluetoothGattCharacteristic> charas;
                    if (mGattCharacteristics != null && mGattCharacteristics.size() > 3) {
                        charas = mGattCharacteristics.get(3); // 第四個Service
                    } else {
                        charas = null;
                    }
                    // 檢查是否可連接BLE裝置
                    if (charas != null && charas.size() > 1) {
                        // Fixed indices: this needs at least four discovered services, and the
                        // fourth must hold at least two characteristics, as checked above.
                        // displayGattServices keeps the services in the order they are returned.
                        BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(3).get(1);
                        LogUtils.d("########### characteristic: strUUID=" + String.valueOf(characteristic.getUuid()).toUpperCase());
                        // Properties are a bit mask, so READ and NOTIFY are tested separately.
                        // When both are set, a read is issued first and notifications are then
                        // enabled on the same characteristic.
                        int charaProp = characteristic.getProperties();
                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                            LogUtils.d("----- PROPERTY_READ");
                            // If there is an active notification on a characteristic, clear
                            // it first so it doesn't update the data field on the user interface.
                            if (mNotifyCharacteristic != null) {
                                mBluetoothLeService.setCharacteristicNotification(mNotifyCharacteristic, false);
                                mNotifyCharacteristic = null;
                            }
                            mBluetoothLeService.readCharacteristic(characteristic);       // *** 發送read char.的參數
                        }

                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            LogUtils.d("---- PROPERTY_NOTIFY");

                            mNotifyCharacteristic = characteristic;
                            mBluetoothLeService.setCharacteristicNotification(characteristic, true);
                        }
                    } else {
                        // This branch is reached when there are fewer than four services or fewer
                        // than two characteristics in the fourth. It shows a message that leaves
                        // the screen open and closes the GATT link.
                        UI_Utils.showMessageDialog(CollarManagementActivity.this, getResources().getString(R.string.collar_data_bluetooth_exception_reopen_retry), false);
                        LogUtils.d("------------ 檢測到手機藍牙異常，請重新開啟手機藍牙后重試");
                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.close();
                        }
                    }
                } else if ("com.sample.le.ACTION_DATA_AVAILABLE".equals(action)) {

                    // The service puts a text tag in EXTRA_DATA. Only "battery", in any letter
                    // case, is acted on; other values are only logged.
                    String strExtraData = intent.getStringExtra("com.sample.le.EXTRA_DATA");
                    LogUtils.i("----------------------- ACTION_DATA_AVAILABLE, strExtraData=" + strExtraData);

                    if ("battery".equalsIgnoreCase(strExtraData)) {
                        if (mBluetoothLeService != null) {
                            // The battery is the last value this screen needs, so the link and the
                            // scan end as soon as it arrives.
                            mBluetoothLeService.disconnect();
                            mBluetoothLeService.close();
                        }
                        if (bluetoothAdapter != null) {
                            bluetoothAdapter.stopLeScan(mLeScanCallback);
                        }

                        // The level itself comes from MyPetActivity.battery_collar, which this
                        // class never writes. A null or empty value shows the not-available text.
                        LogUtils.d("########### =============== Has Read Battery Level=" + MyPetActivity.battery_collar);
                        SharedPreferences sharedPreferences = CollarManagementActivity.this.getSharedPreferences(mDeviceAddress, 0);
                        if (MyPetActivity.battery_collar != null && !"".equals(MyPetActivity.battery_collar)) {
                            // The collar version from this address's preferences is passed along,
                            // or "none" when it is missing.
                            txtBattery.setText(UI_Utils.caculateBatteryLevel( CollarManagementActivity.this, MyPetActivity.battery_collar, sharedPreferences.getString("version_collar", "none")));
                        } else {
                            txtBattery.setText(getResources().getString(R.string.collar_data_not_available));
                        }

                        UI_Utils.showWaitingDialog(CollarManagementActivity.this, false, 0); // 關閉全螢幕 Loading
                    }
                } else if ("com.sample.le.CONNECTED".equals(action)) {
                    LogUtils.i("---------------------- ACTIO_GATT_RESULT");
                }
            } catch (Resources.NotFoundException ex) {
                LogUtils.e("### Exception: " + ex.getMessage(), ex);
            }
        }
    };

    // Collects the characteristics of each supported GATT service into mGattCharacteristics.
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        LogUtils.e("----------------------- displayGattServices()");
        try {
            // A null list leaves the previous mGattCharacteristics unchanged.
            if (gattServices == null) {
                LogUtils.e("----------------------- displayGattServices(): GATTServices==null");
                return;
            }
            // A new list is built each time rather than added to, so the fixed indices in the
            // receiver refer to the latest discovery.
            mGattCharacteristics = new ArrayList<>();
            // Loops through available GATT Services.
            for (BluetoothGattService gattService : gattServices) {
                ArrayList<BluetoothGattCharacteristic> charas2 = new ArrayList<>();
                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                    charas2.add(gattCharacteristic);
                }
                mGattCharacteristics.add(charas2);
            }
        } catch (Exception ex) {
            LogUtils.e("### Exception: " + ex.getMessage(), ex);
        }
    }

    /**
     * These action strings must match the ones the service broadcasts and the ones compared in
     * mGattUpdateReceiver. An action left out here never reaches onReceive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        try {
            intentFilter.addAction("com.sample.le.ACTION_GATT_STATE_133");
            intentFilter.addAction("com.sample.le.ACTION_GATT_CONNECTED");
            intentFilter.addAction("com.sample.le.ACTION_GATT_DISCONNECTED");
            intentFilter.addAction("com.sample.le.ACTION_GATT_SERVICES_DISCOVERED");
            intentFilter.addAction("com.sample.le.ACTION_DATA_AVAILABLE");
            intentFilter.addAction("com.sample.le.CONNECTED");
        } catch (Exception ex) {
            LogUtils.e("### Exception: " + ex.getMessage(), ex);
        }
        return intentFilter;
    }

    /**
     * Unlinks the collar by calling bindCollarWithPet for petID with an empty collar value, using
     * the stored token. On Android, Retrofit's enqueue delivers both callbacks on the main thread.
     */
    private void doDeleteCollarTask() {
        try {
            UI_Utils.showWaitingDialog(this, true, 0);
            APIClient.getServiceInstance(this)
                    .bindCollarWithPet(petID, "", UI_Utils.getUserInfoInPreferencesByName("token", this))
                    .enqueue(new Callback<PetListResult>() {
                        @Override
                        public void onResponse(Call<PetListResult> call, Response<PetListResult> response) {
                            if (response.isSuccessful()) {
                                PetListResult result = response.body();
                                if (result.result.success == true) {
                                    // On success, the true flag closes this screen and
                                    // CollarDataActivity.instance is finished as well, which needs
                                    // that static field to be non-null.
                                    UI_Utils.showMessageDialog(CollarManagementActivity.this, getResources().getString(R.string.collar_management_unbind_collar_success), true);
                                    CollarDataActivity.instance.finish(); // 結束上一首頁
                                } else {
                                    UI_Utils.showErrorMessage(CollarManagementActivity.this, result.result.message);
                                }
                            } else {
                                // An HTTP error is shown as message and status code under the
                                // retry text, for example "Not Found(404)".
                                String failedMSG = response.message() + "(" + response.code() + ")";
                                String strMessages = getResources().getString(R.string.http_request_failed_retry) + "\n" + failedMSG;
                                UI_Utils.showMessageDialog(CollarManagementActivity.this, strMessages, false);
                                LogUtils.e("Failed: " + failedMSG);
                            }
                        }

                        @Override
                        public void onFailure(Call<PetListResult> call, Throwable t) {
                            UI_Utils.showMessageDialog(CollarManagementActivity.this, t.getMessage(), false);
                            LogUtils.e("Error: " + t.getMessage(), t);
                        }
                    });
        } catch (Exception ex) {
            LogUtils.e("### Exception: " + ex.getMessage(), ex);
            UI_Utils.showWaitingDialog(CollarManagementActivity.this, false, 0);
        }
    }

    /**
     * Loads this pet's record with the stored token and uses only the first entry of petDataList.
     * On success with data it fills the header, sets mDeviceAddress (or null) and only then starts
     * the scan, so matching never uses an address from before this load.
     */
    private void doGetOnePetDataTask() {
        try {
            UI_Utils.showWaitingDialog(this, true, 0);
            APIClient.getServiceInstance(this)
                    .getOnePetData(UI_Utils.getUserInfoInPreferencesByName("token", this), petID)
                    .enqueue(new Callback<PetListResult>() {
                        @Override
                        public void onResponse(Call<PetListResult> call, Response<PetListResult> response) {
                            if (response.isSuccessful()) {
                                PetListResult result = response.body();
                                if (result.result.success) {
                                    // Loading: Avatar by Picasso / placeholder if missing
                                    if (result.petDataList != null && result.petDataList.size() > 0) {
                                        try {
                                            // 頭像
                                            Picasso.with(CollarManagementActivity.this)
                                                    .load(result.petDataList.get(0).avatarPath)
                                                    .placeholder(getResources().getDrawable(R.drawable.default_pet_avatar))
                                                    .into(mMImageView_headview);
                                        } catch (Exception ex) {
                                            LogUtils.e("### Exception: " + ex.getMessage(), ex);
                                        }
                                        // 暱稱
                                        nick_pet.setText(result.petDataList.get(0).name + " " + getResources().getString(R.string.collar_scan_list_smart_collar));
                                        // 性別
                                        sex = result.petDataList.get(0).sex;
                                        code = result.petDataList.get(0).isActive;
                                        // MAC 位址
                                        txtMAC_Address.setText(result.petDataList.get(0).did_no);
                                        // Turns the 12-character did_no into colon form, e.g.
                                        // "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6". did_no needs
                                        // at least 12 characters, and any extra ones are dropped; a
                                        // pet without a collar gets no address, so nothing matches.
                                        // The scan compares this with BluetoothDevice.getAddress()
                                        // using case-sensitive equals, and Android reports
                                        // addresses in upper case.
                                        try {
                                            String Byte1 = result.petDataList.get(0).did_no.substring(0, 2);
                                            String Byte2 = result.petDataList.get(0).did_no.substring(2, 4);
                                            String Byte3 = result.petDataList.get(0).did_no.substring(4, 6);
                                            String Byte4 = result.petDataList.get(0).did_no.substring(6, 8);
                                            String Byte5 = result.petDataList.get(0).did_no.substring(8, 10);
                                            String Byte6 = result.petDataList.get(0).did_no.substring(10, 12);
                                            mDeviceAddress = Byte1 + ":" + Byte2 + ":" + Byte3 + ":" + Byte4 + ":" + Byte5 + ":" + Byte6; // 存到 全域變數後，準備連線
                                        } catch (Exception ex) {
                                            LogUtils.e("### Exception: " + ex.getMessage(), ex);
                                            mDeviceAddress = null;
                                        }
                                        // 設定暫時值
                                        txtBattery.setText(getResources().getString(R.string.collar_data_not_available));
                                        txtVersion.setText(getResources().getString(R.string.collar_data_not_available));
                                        txtModel.setText(getResources().getString(R.string.collar_data_not_available));
                                        doScanBLETask(); // 2.開始掃描鄰近BLE裝置: 取得電量、韌體、型號
                                    } else {
                                        LogUtils.e("### --- petResult.petDataList=null or  petResult.petDataList.size()=0");
                                        // With no pet entry, no scan starts and only the waiting
                                        // dialog is closed.
                                        UI_Utils.showWaitingDialog(CollarManagementActivity.this, false, 1);
                                    }
                                } else {
                                    UI_Utils.showErrorMessage(CollarManagementActivity.this, result.result.message);
                                }
                            } else {
                                String failedMSG = response.message() + "(" + response.code() + ")";
                                String strMessages = getResources().getString(R.string.http_request_failed_retry) + "\n" + failedMSG;
                                UI_Utils.showMessageDialog(CollarManagementActivity.this, strMessages, false);
                                LogUtils.e("Failed: " + failedMSG);
                            }
                        }

                        @Override
                        public void onFailure(Call<PetListResult> call, Throwable t) {
                            UI_Utils.showMessageDialog(CollarManagementActivity.this, t.getMessage(), false);
                            LogUtils.e("Error: " + t.getMessage(), t);
                        }
                    });
        } catch (Exception ex) {
            LogUtils.e("### Exception: " + ex.getMessage(), ex);
            UI_Utils.showWaitingDialog(CollarManagementActivity.this, false, 0);
        }
    }
}
