/*
 * Manages a Bluetooth LE link to one collar device, identified by a stored MAC address, through a
 * BluetoothLeService reference that the ServiceConnection sets and clears. A broadcast receiver
 * drives the session. A connect event resets the retry count, and a status-133 failure schedules
 * connectCollar again. Service discovery picks the second characteristic of the fourth service to
 * read and subscribe to. The final "CONNECTED" result either starts a network check or closes the
 * link when no pet value arrived. Manager and service share state through the service's petValue,
 * list and isFinishReadingData fields, which connectCollar resets before each attempt.
 */
package com.alronix.pettime.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;

import com.alronix.pettime.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

/*************************************************
 *  Bluetooth LE 相關管理類別
 *************************************************/
public class BLEManager {

    /**
     * Shared instance handed out by getSingleton; it is created on the first call, and the context
     * passed to later calls is ignored.
     */
    private static BLEManager gBLEManagerInstance;
    // For BLE
    private BluetoothLeService mBluetoothLeService;
    private Context mContext;
    /**
     * Address that connectCollar connects to; while it is null, connectCollar only logs an error.
     */
    private String mDevMACAddress;
    /**
     * One inner list per discovered GATT service, in the order getSupportedGattServices returned
     * them; the discovery branch reads index 3, then index 1 inside it.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();
    /**
     * Characteristic that currently has notifications enabled, kept so it can be unsubscribed
     * before a new read is issued.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * Status-133 retries allowed; the counter must go above this value before the manager gives
     * up.
     */
    private final int MAX_RETRY_CONNECT_NUMBER = 2;
    /**
     * Consecutive status-133 failures; set back to 0 on a successful connect and on giving up.
     */
    private int iTryConnectDeviceCount = 0;
    /**
     * Becomes true when the final result arrives with an empty petValue, and is cleared at the
     * start of every connect attempt.
     */
    private boolean isNoDataWithConnected = false;

    /**
     * The context is later used to build the service intent and for the network check after data
     * arrives.
     */
    public BLEManager(Context context){
        mContext = context;
    }

    public BLEManager getSingleton(Context context){
        if(gBLEManagerInstance == null){
            gBLEManagerInstance = new BLEManager(context);
        }
        return gBLEManagerInstance;
    }

    /*************************************************
     * connectCollar()
     *************************************************/
    private void connectCollar() {
        // Any exception is logged and swallowed, so the delayed retry runnables that call this
        // method never see a failure.
        try {
            // Connect Bluetooth LE Device...
            if(mDevMACAddress!=null) {
                LogUtils.d("----------------------- connectCollar(): mDevMACAddress!=null, mDevMACAddress="+mDevMACAddress);
                isNoDataWithConnected = false;

                if(mBluetoothLeService!=null){
                    // Resetting the flag, the collected list and petValue before connecting keeps
                    // a previous session's results out of this one; the CONNECTED branch reads an
                    // empty petValue as "no data".
                    mBluetoothLeService.isFinishReadingData = false;
                    mBluetoothLeService.list.clear();
                    mBluetoothLeService.petValue = "";
                    // The boolean result is only logged; the real outcome arrives later as one of
                    // the broadcast actions.
                    boolean isConnected = mBluetoothLeService.connect(mDevMACAddress);

                    LogUtils.d("------------ connectCollar(): mBluetoothLeService.connect(): isConnected=" + isConnected);
                }else {
                    LogUtils.e("-----------------------  connectCollar(): mBluetoothLeService==null, So bind BluetoothLeService(BIND_AUTO_CREATE)");
                    Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
                }
            }else{
                LogUtils.e("###### connectCollar(): mDevMACAddress==null");
            }

        }catch (Exception e){
            LogUtils.e("### Exception: "+e.getMessage(), e);
        }
    }

    /*************************************************
     * BluetoothLeService
     *************************************************/
    // Code to manage Service lifecycle.
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            LogUtils.e("----------------------- ServiceConnection.onServiceConnected()");
            try {
                // The cast expects the binder to be BluetoothLeService.LocalBinder; if it is
                // another type, the ClassCastException is logged and the field keeps its old
                // value.
                mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
                // The reference is kept even when initialize() returns false; only a log line
                // records the failure.
                if (!mBluetoothLeService.initialize()) {
                    LogUtils.e("----------------------- Unable to initialize Bluetooth");
                }
            } catch (Exception e) {
                LogUtils.e("#### Exception: " + e.getMessage(), e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            try {
                LogUtils.e("----------------------- ServiceConnection.onServiceDisconnected()");
                // GATT resources are closed before the reference is dropped; if the field is
                // already null, the resulting exception is caught and logged.
                mBluetoothLeService.close();
                mBluetoothLeService = null;
            } catch (Exception e) {
                LogUtils.e("Exception: " + e.getMessage(), e);
            }
        }

    };

    /*************************************************
     * displayGattServices()
     *************************************************/
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        LogUtils.e("----------------------- displayGattServices()");
        try {
            // A null list returns early and leaves the characteristics from the previous discovery
            // in place.
            if (gattServices == null) {
                LogUtils.e("----------------------- displayGattServices(): GATTServices==null");
                return;
            }
            // A new outer list on each call keeps characteristics from an earlier discovery from
            // mixing with this one.
            mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

            // Loops through available GATT Services.
            for (BluetoothGattService gattService : gattServices) {
                ArrayList<BluetoothGattCharacteristic> gattCharacteristics = new ArrayList<BluetoothGattCharacteristic>();

                // Loops through available Characteristics.
                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                    gattCharacteristics.add(gattCharacteristic);
                }
                mGattCharacteristics.add(gattCharacteristics);
            }
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /*************************************************
     * mGattUpdateReceiver
     *************************************************/
    // Handles various events fired by the Service.
    //      * ACTION_GATT_CONNECTED: connected to a GATT server.
    //      * ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    //      * ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    //      * ACTION_DATA_AVAILABLE: received data from the device.
    //      *   This can be a result of read or notification operations.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                LogUtils.d("----------------------- BroadcastReceiver.onReceive()");
                final String action = intent.getAction();

                if ("com.sample.le.ACTION_GATT_CONNECTED".equals(action)) {
                    LogUtils.i("---- ACTION_GATT_CONNECTED");
                    iTryConnectDeviceCount = 0; // connected: the next status-133 failure gets its retries again

                } else if ("com.sample.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    LogUtils.i("--- ACTION_GATT_DISCONNECTED ");

                    // On disconnect the GATT link is closed but the service reference is kept, so
                    // a later connectCollar can go through the same service.
                    if(mBluetoothLeService!=null) {
                        mBluetoothLeService.close();
                    }
                } else if ("com.sample.le.ACTION_GATT_STATE_133".equals(action)) {
                    // Each status-133 event counts one failed connect. With
                    // MAX_RETRY_CONNECT_NUMBER = 2, the first and second events retry, and the
                    // third closes the GATT link and stops trying. A connection, or giving up,
                    // starts the count again.
                    iTryConnectDeviceCount++;
                    LogUtils.i("#### ACTION_GATT_STATE_133, iTryConnectDeviceCount="+iTryConnectDeviceCount);

                    if(iTryConnectDeviceCount > MAX_RETRY_CONNECT_NUMBER)
                    {
                        iTryConnectDeviceCount = 0;
                        if(mBluetoothLeService!=null) {
                            mBluetoothLeService.close();
                        }
                    }
                    else {
                        LogUtils.d("############ Re-Try Connecting : iTryConnectDeviceCount="+iTryConnectDeviceCount);
                        // The first failure power-cycles the adapter: it is disabled now, enabled
                        // 1.5 s later, and connectCollar runs 3 s after that, about 4.5 s in all.
                        // The second failure reconnects at once without touching the adapter.
                        if(iTryConnectDeviceCount == 1) {
                            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            try {
                                LogUtils.d("############ ======================= Power off/on Bluetooth for workaround");
                                if (bluetoothAdapter != null) {
                                    bluetoothAdapter.disable();

                                    // Each Handler is tied to the looper of the thread that
                                    // creates it, so both runnables run on the thread that
                                    // delivered this broadcast.
                                    new Handler().postDelayed(new Runnable(){
                                        public void run() {
                                            bluetoothAdapter.enable();

                                            new Handler().postDelayed(new Runnable(){
                                                public void run() {
                                                    connectCollar();
                                                }}, 3*1000);

                                        }}, 1500);
                                }
                            } catch (Exception e) {
                                LogUtils.e("### Exception: " + e.getMessage(), e);
                                // If disabling or scheduling throws, the adapter is switched back
                                // on so Bluetooth is not left off, but no reconnect is scheduled
                                // for this failure.
                                if (bluetoothAdapter != null) {
                                    bluetoothAdapter.enable();
                                }
                            }
                        }else {
                            connectCollar();
                        }
                    }

                } else if ("com.sample.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action) && mBluetoothLeService != null) {
                    LogUtils.i("---- ACTION_GATT_SERVICES_DISCOVERED");
                    displayGattServices(mBluetoothLeService.getSupportedGattServices());

                    ArrayList<BluetoothGattCharacteristic> gattCharacteristicList = null;
                    // If discovery returns fewer than four services, or the fourth has fewer than
                    // two characteristics, the else branch closes the connection.
                    if(mGattCharacteristics!=null && mGattCharacteristics.size()>3) {
                        gattCharacteristicList = mGattCharacteristics.get(3);
                    }

                    if (gattCharacteristicList != null && gattCharacteristicList.size() > 1)
                    {
                        // This is the same element as gattCharacteristicList.get(1), for example
                        // the second characteristic of the fourth discovered service.
                        final BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(3).get(1);
                        final int charaProp = characteristic.getProperties();

                        // Read Command
                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                            LogUtils.d("----- PROPERTY_READ");
                            // If there is an active notification on a characteristic, clear it first.
                            if (mNotifyCharacteristic != null) {
                                // The old subscription is turned off before the field is cleared,
                                // so no stale notifications keep arriving for a characteristic
                                // that is no longer tracked.
                                mBluetoothLeService.setCharacteristicNotification(mNotifyCharacteristic, false);
                                mNotifyCharacteristic = null;
                            }
                            mBluetoothLeService.readCharacteristic(characteristic);
                        }

                        // Notification Command
                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            LogUtils.d("---- PROPERTY_NOTIFY");
                            mNotifyCharacteristic = characteristic;
                            mBluetoothLeService.setCharacteristicNotification(characteristic, true);
                        }
                    }
                    else{
                        LogUtils.d("------------ 檢測到手機藍牙異常，請重新開啟手機藍牙後重試");
                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.close();
                        }
                    }

                } else if ("com.sample.le.ACTION_DATA_AVAILABLE".equals(action)) {
                    // The payload is only logged here; the value that decides the outcome is
                    // petValue, which the CONNECTED branch reads.
                    String strExtraData = intent.getStringExtra("com.sample.le.EXTRA_DATA");
                    LogUtils.i("----------------------- ACTION_DATA_AVAILABLE, strExtraData="+strExtraData);

                } else if ("com.sample.le.CONNECTED".equals(action) && mBluetoothLeService != null) {
                    LogUtils.i("---------------------- ACTIO_GATT_RESULT");

                    // "".equals(...) also accepts null, so a null petValue counts as data present
                    // and takes this branch, while only an exactly empty string counts as no data.
                    if (!"".equals(mBluetoothLeService.petValue)) {
                        LogUtils.i("----------------------- Collar Got Data !, mBluetoothLeService.petValue=" + mBluetoothLeService.petValue);

                        // Collected data leads to a network status check with the stored context;
                        // the GATT link is not closed on this path.
                        UI_Utils.checkNetworkConnectStatus(mContext);

                    }else{
                        // The flag records that the device connected but delivered nothing, and
                        // closing the link ends this session until the next connectCollar.
                        isNoDataWithConnected = true;
                        LogUtils.i("----------------------- mBluetoothLeService.close");

                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.close();
                        }

                        LogUtils.i("----------------------- No new Data, please wait 15 minutes again !");
                    }
                }
            } catch (Resources.NotFoundException e) {
                LogUtils.e("### Exception: " + e.getMessage(), e);
            }
        }
    };

    /*************************************************
     * makeGattUpdateIntentFilter()
     *************************************************/
    private static IntentFilter makeGattUpdateIntentFilter() {
        // A new filter is built on each call; its six actions match the six branches of
        // mGattUpdateReceiver, including the status-133 action used for retries.
        final IntentFilter intentFilter = new IntentFilter();
        try {
            intentFilter.addAction("com.sample.le.ACTION_GATT_STATE_133");
            intentFilter.addAction("com.sample.le.ACTION_GATT_CONNECTED");
            intentFilter.addAction("com.sample.le.ACTION_GATT_DISCONNECTED");
            intentFilter.addAction("com.sample.le.ACTION_GATT_SERVICES_DISCOVERED");
            intentFilter.addAction("com.sample.le.ACTION_DATA_AVAILABLE");
            intentFilter.addAction("com.sample.le.CONNECTED");
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
        return intentFilter;
    }

}
