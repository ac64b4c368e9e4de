package com.alronix.pettime.utils;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.alronix.pettime.ui.MyPetActivity;
import com.alronix.pettime.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Talks to the pet's collar over Bluetooth LE: connects to it, reads the battery level and the
 * day's activity counts, and tells the collar to clear what was synced. Bound by
 * CollarDataActivity and CollarManagementActivity, which hear of its progress through the
 * com.sample.le.* broadcasts.
 *
 * The collar protocol (defined here):
 * - The 4th GATT service (UUID_COLLAR_SERVICE) holds, as its 2nd characteristic, the data
 *   characteristic UUID_COLLAR_DATA (read, write, notify; notifications are switched on through
 *   its descriptor UUID_CLIENT_CONFIG). The screens pick it by that position.
 * - Every packet read or notified from it starts with its type byte:
 *   PACKET_BATTERY [0x01, level]: the battery level, 0 to 100. A read returns this packet.
 *   PACKET_COUNTS  [0x02, start, lo, hi, lo, hi, ...]: activity counts (unsigned 16-bit, little
 *                  endian) of the quarter-hour slots start, start+1, ... of today (slot 0 =
 *                  00:00-00:15, slot 95 = 23:45-24:00), at most 9 per packet.
 *   PACKET_END     [0x03]: the collar has no more counts to send.
 * - The read of the counts ends with PACKET_END or once slot 95 has come. petValue is then the
 *   96 slots joined by commas ("0,12,40,..."; slots not sent are 0), or "" when no counts came.
 * - CMD_CLEAR [0x10] written to the data characteristic makes the collar erase the counts it has
 *   sent, so the next sync carries only newer slots.
 */
public class BluetoothLeService extends Service {

    public static final UUID UUID_COLLAR_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_COLLAR_DATA = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final byte PACKET_BATTERY = 0x01;
    public static final byte PACKET_COUNTS = 0x02;
    public static final byte PACKET_END = 0x03;
    public static final byte CMD_CLEAR = 0x10;

    public static final int SLOTS_PER_DAY = 96;
    /** GATT status of a failed connection attempt (GATT_ERROR), retried by the screens. */
    public static final int GATT_STATUS_133 = 133;

    public static final String ACTION_GATT_CONNECTED = "com.sample.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.sample.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.sample.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_GATT_STATE_133 = "com.sample.le.ACTION_GATT_STATE_133";
    public static final String ACTION_DATA_AVAILABLE = "com.sample.le.ACTION_DATA_AVAILABLE";
    /** The read is finished: petValue holds the day's counts, or "" when there is nothing new. */
    public static final String ACTION_READ_FINISHED = "com.sample.le.CONNECTED";
    public static final String EXTRA_DATA = "com.sample.le.EXTRA_DATA";

    /** Set when the read has ended; callers reset it before connecting. */
    public boolean isFinishReadingData = false;
    /** The counts received so far, by slot. */
    public List<Integer> list = new ArrayList<Integer>();
    /** The result of the read, see the class comment. */
    public String petValue = "";

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    // A notification switch that could not be written while the read was pending.
    private BluetoothGattDescriptor mPendingDescriptor;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // No screen is bound any more, so the connection is released.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Returns false when the phone has no Bluetooth adapter.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (mBluetoothAdapter == null) {
            LogUtils.e("### initialize(): no BluetoothAdapter");
            return false;
        }
        return true;
    }

    /**
     * Starts connecting to the collar with this address ("AA:BB:CC:DD:EE:FF"). The result comes
     * later as a broadcast. Returns false when the connection cannot be started.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            LogUtils.w("### connect(): not initialized or no address");
            return false;
        }
        try {
            close();
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
            LogUtils.d("--- connect(): address=" + address + ", gatt=" + mBluetoothGatt);
            return mBluetoothGatt != null;
        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Drops the connection. The screens ask for it themselves, so no DISCONNECTED is broadcast.
     */
    public void disconnect() {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null) {
            return;
        }
        mBluetoothGatt = null; // the callback ignores a dropped gatt
        gatt.disconnect();
        gatt.close();
    }

    /**
     * Releases the connection; may be called any number of times.
     */
    public void close() {
        mPendingDescriptor = null;
        if (mBluetoothGatt == null) {
            return;
        }
        BluetoothGatt gatt = mBluetoothGatt;
        mBluetoothGatt = null;
        gatt.close();
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            return null;
        }
        return mBluetoothGatt.getServices();
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null) {
            LogUtils.w("### readCharacteristic(): not connected");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null) {
            LogUtils.w("### setCharacteristicNotification(): not connected");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // Only one GATT request runs at a time: if the read is still pending, the switch is
            // written when it ends.
            if (!mBluetoothGatt.writeDescriptor(descriptor)) {
                mPendingDescriptor = descriptor;
            }
        }
    }

    /**
     * Tells the collar to erase the counts it has sent (CMD_CLEAR).
     */
    public void GATT_SendClearData() {
        if (mBluetoothGatt == null) {
            LogUtils.w("### GATT_SendClearData(): not connected");
            return;
        }
        BluetoothGattService service = mBluetoothGatt.getService(UUID_COLLAR_SERVICE);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID_COLLAR_DATA);
        if (characteristic == null) {
            LogUtils.e("### GATT_SendClearData(): no collar data characteristic");
            return;
        }
        characteristic.setValue(new byte[]{CMD_CLEAR});
        boolean isSent = mBluetoothGatt.writeCharacteristic(characteristic);
        LogUtils.d("--- GATT_SendClearData(): isSent=" + isSent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtils.d("--- onConnectionStateChange(): status=" + status + ", newState=" + newState);
            if (gatt != mBluetoothGatt) {
                return; // a connection already dropped or replaced
            }
            if (status == GATT_STATUS_133) {
                close();
                broadcastUpdate(ACTION_GATT_STATE_133);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // After a finished read the collar may drop the link; that is no failure.
                if (!isFinishReadingData) {
                    broadcastUpdate(ACTION_GATT_DISCONNECTED);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtils.d("--- onServicesDiscovered(): status=" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            onReadDone(gatt, characteristic, value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onReadDone(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            handlePacket(characteristic, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            handlePacket(characteristic, characteristic.getValue());
        }
    };

    private void onReadDone(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            handlePacket(characteristic, value);
        }
        if (mPendingDescriptor != null && gatt == mBluetoothGatt) {
            gatt.writeDescriptor(mPendingDescriptor);
            mPendingDescriptor = null;
        }
    }

    /**
     * Takes one packet of the data characteristic, see the class comment.
     */
    private void handlePacket(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!UUID_COLLAR_DATA.equals(characteristic.getUuid()) || value == null || value.length == 0) {
            return;
        }
        LogUtils.d("--- handlePacket(): " + Utils.bytes2Hex(value));
        if (value[0] == PACKET_BATTERY && value.length >= 2) {
            MyPetActivity.battery_collar = String.valueOf(value[1] & 0xFF);
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            intent.putExtra(EXTRA_DATA, "battery");
            sendBroadcast(intent);
        } else if (isFinishReadingData) {
            LogUtils.w("### handlePacket(): the read has already ended");
        } else if (value[0] == PACKET_COUNTS && value.length >= 2) {
            int slot = value[1] & 0xFF;
            for (int i = 2; i + 1 < value.length && slot < SLOTS_PER_DAY; i += 2, slot++) {
                while (list.size() <= slot) {
                    list.add(0);
                }
                list.set(slot, (value[i] & 0xFF) | ((value[i + 1] & 0xFF) << 8));
            }
            if (list.size() >= SLOTS_PER_DAY) {
                finishReading();
            }
        } else if (value[0] == PACKET_END) {
            finishReading();
        }
    }

    private void finishReading() {
        StringBuilder sb = new StringBuilder();
        if (!list.isEmpty()) {
            for (int slot = 0; slot < SLOTS_PER_DAY; slot++) {
                if (slot > 0) {
                    sb.append(',');
                }
                sb.append(slot < list.size() ? list.get(slot) : 0);
            }
        }
        petValue = sb.toString();
        isFinishReadingData = true;
        LogUtils.d("--- finishReading(): petValue=" + petValue);
        broadcastUpdate(ACTION_READ_FINISHED);
    }

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }
}
