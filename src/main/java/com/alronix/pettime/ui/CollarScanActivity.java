/*
 * The screen scans as soon as it opens and again on each press of the scan button. Each scan
 * clears the list and runs until SCAN_PERIOD passes, a row is tapped or the activity is destroyed.
 * Every stop goes through stopScan, which re-enables the button and sets the status text from
 * whether anything was found. Scan results arrive through mLeScanCallback, are moved to the UI
 * thread and are appended to mDevices and the adapter in step, so a row position indexes mDevices.
 * A tap sends the bind request asynchronously, and only a successful reply closes the screen.
 */
package com.alronix.pettime.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alronix.pettime.R;
import com.alronix.pettime.model.PetListResult;
import com.alronix.pettime.utils.APIClient;
import com.alronix.pettime.utils.UI_Utils;
import com.alronix.pettime.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Binds a collar to a pet. It scans for Bluetooth LE devices whose name contains "alronix",
 * lists them by name and address, and binds the one tapped to the pet of the "petID" extra on the
 * server (did_no = the address without colons). MyPetActivity starts it for a pet with no collar
 * and reloads the pet when it returns.
 */
public class CollarScanActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * In milliseconds, as postDelayed expects.
     */
    private static final long SCAN_PERIOD = 20000; // 20 秒後停止掃描

    private ImageView btn_back;
    private Button btnScan;
    private TextView txtScanStatus;
    private ListView listCollars;

    /**
     * Pet to bind to, read from the starting intent; it is null if the extra is absent and is sent
     * to the server as it is.
     */
    private String petID = null;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True only while startLeScan has reported success, so stopScan calls stopLeScan only for a
     * scan that actually started.
     */
    private boolean isScanning = false;
    /**
     * Created on the UI thread, so the delayed stop runs there too.
     */
    private final Handler mHandler = new Handler();
    // The collars found, in the order of the list rows.
    private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
    /**
     * Each row's text is the name and address on two lines, added in the same order as mDevices.
     */
    private ArrayAdapter<String> mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            LogUtils.d("------");
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除 title bar
            setContentView(R.layout.collar_scan_activity);
            // Read before the first scan starts, so a tap on any row can use it.
            petID = getIntent().getStringExtra("petID");
            initView();
            setClick();
            doScanBLETask();
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onDestroy() {
        LogUtils.d("### onDestroy()");
        // Ends a scan that is still running and drops the pending delayed stop, so neither
        // outlives the screen.
        stopScan();
        super.onDestroy();
    }

    public void initView() {
        btn_back = (ImageView) findViewById(R.id.btn_back);
        btnScan = (Button) findViewById(R.id.btn_scan);
        txtScanStatus = (TextView) findViewById(R.id.txt_scan_status);
        listCollars = (ListView) findViewById(R.id.list_collars);
        // Built empty; rows arrive only from the scan callback.
        mListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listCollars.setAdapter(mListAdapter);
    }

    private void setClick() {
        btn_back.setOnClickListener(this);
        btnScan.setOnClickListener(this);
        listCollars.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btn_back: //返回
                    finish();
                    break;
                case R.id.btn_scan: //重新掃描
                    doScanBLETask();
                    break;
            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Binds the collar of the row tapped.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Scanning stops first, so no new row is added while the bind request is out.
            stopScan();
            if (UI_Utils.checkNetworkConnectStatus(this)) {
                // The address with its colons removed is the collar's id sent to the server.
                doBindCollarTask(mDevices.get(position).getAddress().replace(":", ""));
            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Clears the list and scans for SCAN_PERIOD.
     */
    private void doScanBLETask() {
        try {
            // Without Bluetooth, the list and status from the last scan are kept.
            if (!UI_Utils.checkBluetoothStatus(this)) {
                return;
            }
            // Stopping first cancels an earlier scan and its delayed stop, so two scans never
            // overlap and the timer always counts from this start.
            stopScan();
            mDevices.clear();
            mListAdapter.clear();
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            // startLeScan returns false when the scan could not start; the status and button still
            // switch to scanning until the delayed stop resets them.
            isScanning = bluetoothAdapter.startLeScan(mLeScanCallback);
            LogUtils.d("------ doScanBLETask(): isScanning=" + isScanning);
            txtScanStatus.setText(R.string.collar_scan_scanning);
            // Disabled while scanning so the button cannot restart the scan; stopScan enables it
            // again.
            btnScan.setEnabled(false);
            mHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    private final Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private void stopScan() {
        try {
            // Removing the delayed stop makes an early stop final; otherwise the runnable would
            // fire later and reset the status text again.
            mHandler.removeCallbacks(mStopScanRunnable);
            if (isScanning && bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            isScanning = false;
            btnScan.setEnabled(true);
            // The status reflects whether any collar had been found by the time the scan stopped.
            txtScanStatus.setText(mDevices.isEmpty() ? R.string.collar_scan_no_collar_found : R.string.collar_scan_tap_to_bind);
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // The callback can run off the UI thread, and mDevices and the adapter are only
            // touched on it, so each result is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Devices without a name are skipped, and the contains check compares
                        // BluetoothDevice objects by address.
                        String deviceName = device.getName();
                        // Each collar is listed once, however often it advertises.
                        if (deviceName != null && deviceName.contains("alronix") && !mDevices.contains(device)) {
                            LogUtils.d("------ deviceName=" + deviceName + ", MacAddr=" + device.getAddress());
                            mDevices.add(device);
                            mListAdapter.add(deviceName + "\n" + device.getAddress());
                        }
                    } catch (Exception ex) {
                        LogUtils.e("### Exception: " + ex.getMessage(), ex);
                    }
                }
            });
        }
    };

    /**
     * Binds the collar did_no to the pet. On success the screen closes back to the pet; an error
     * (7011: the collar belongs to another pet) is shown.
     */
    private void doBindCollarTask(String did_no) {
        try {
            // The dialog is hidden explicitly only on success, just before finish(), and when the
            // call cannot be made.
            UI_Utils.showWaitingDialog(this, true, 0);
            APIClient.getServiceInstance(this)
                    .bindCollarWithPet(petID, did_no, UI_Utils.getUserInfoInPreferencesByName("token", this))
                    .enqueue(new Callback<PetListResult>() {
                        @Override
                        public void onResponse(Call<PetListResult> call, Response<PetListResult> response) {
                            if (response.isSuccessful()) {
                                PetListResult result = response.body();
                                // A successful HTTP reply can still report failure in its result,
                                // with the server's message.
                                if (result.result.success == true) {
                                    UI_Utils.showWaitingDialog(CollarScanActivity.this, false, 0);
                                    finish(); // 回到寵物頁, 由 onResume 重新讀取
                                } else {
                                    UI_Utils.showErrorMessage(CollarScanActivity.this, result.result.message);
                                }
                            } else {
                                // On an HTTP error the status text and code are shown, and the
                                // screen stays open so another collar can be tapped.
                                String failedMSG = response.message() + "(" + response.code() + ")";
                                String strMessages = getResources().getString(R.string.http_request_failed_retry) + "\n" + failedMSG;
                                UI_Utils.showMessageDialog(CollarScanActivity.this, strMessages, false);
                                LogUtils.e("Failed: " + failedMSG);
                            }
                        }

                        @Override
                        public void onFailure(Call<PetListResult> call, Throwable t) {
                            UI_Utils.showMessageDialog(CollarScanActivity.this, t.getMessage(), false);
                            LogUtils.e("Error: " + t.getMessage(), t);
                        }
                    });
        } catch (Exception ex) {
            // The call could not be built or queued, so the dialog opened above is hidden here.
            LogUtils.e("### Exception: " + ex.getMessage(), ex);
            UI_Utils.showWaitingDialog(CollarScanActivity.this, false, 0);
        }
    }
}
