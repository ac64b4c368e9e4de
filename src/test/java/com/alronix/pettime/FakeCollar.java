package com.alronix.pettime;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.alronix.pettime.utils.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BluetoothGattCharacteristicBuilder;
import org.robolectric.shadows.BluetoothGattServiceBuilder;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.UUID;

/**
 * A collar for the tests, over Robolectric's Bluetooth shadows: it advertises (scanRecord), answers
 * the app's connections, offers the GATT services of BluetoothLeService's protocol, answers the
 * read with its battery packet and, once its notifications are on, sends the day's counts. Also
 * the phone's side (Bluetooth and location on) and collars bound to pets on the server.
 */
public final class FakeCollar {

    public final String address;
    public final BluetoothDevice device;
    /** The 4th service's 2nd characteristic, which carries the collar's packets. */
    public final BluetoothGattCharacteristic data;
    /** The connection the app opened last. */
    public BluetoothGatt gatt;
    /** GATT statuses the next connections are answered with (0 connects; 133 fails). */
    public final Deque<Integer> answers = new ArrayDeque<>();
    /** How many of its services (the first ones) the collar offers; fewer than 4: not the app's kind. */
    public int servicesOffered = 4;
    private final BluetoothGattService[] services = new BluetoothGattService[4];

    /**
     * Turns on what the collar and treasure jobs check (Bluetooth LE and location present, Bluetooth,
     * GPS and network location on), and lets the app bind BluetoothLeService as the system would.
     * The location permissions are not granted yet: see allowLocation.
     */
    public static void turnOnBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        // As on a phone, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** The user grants the location permissions. */
    public static void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static int collars;

    /** A new collar address, one no other test has used. */
    public static String newAddress() {
        long n = (System.nanoTime() & 0xFFFFFFL) << 16 | (++collars & 0xFFFF);
        StringBuilder address = new StringBuilder("A0");
        for (int shift = 32; shift >= 0; shift -= 8) {
            address.append(String.format(":%02X", (n >> shift) & 0xFF));
        }
        return address.toString();
    }

    /** The did_no of a new collar (see newAddress), as the app sends it to the server. */
    public static String newCollarId() {
        return didNo(newAddress());
    }

    /** The collar's did_no on the server: its address without colons. */
    public String didNo() {
        return didNo(address);
    }

    private static String didNo(String address) {
        return address.replace(":", "");
    }

    /** A collar at this address ("A1:B2:C3:D4:E5:F6") advertising this name, with this battery level. */
    public FakeCollar(String address, String name, int battery) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        for (int i = 0; i < 4; i++) {
            services[i] = BluetoothGattServiceBuilder.newBuilder()
                    .setUuid(i == 3 ? BluetoothLeService.UUID_COLLAR_SERVICE : UUID.randomUUID())
                    .setServiceType(BluetoothGattService.SERVICE_TYPE_PRIMARY).build();
            services[i].addCharacteristic(BluetoothGattCharacteristicBuilder.newBuilder()
                    .setUuid(UUID.randomUUID()).setProperties(BluetoothGattCharacteristic.PROPERTY_READ).build());
        }
        data = BluetoothGattCharacteristicBuilder.newBuilder().setUuid(BluetoothLeService.UUID_COLLAR_DATA)
                .setProperties(BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY).build();
        data.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.UUID_CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        data.setValue(new byte[]{BluetoothLeService.PACKET_BATTERY, (byte) battery});
        services[3].addCharacteristic(data);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            // The app finds the data characteristic by the services' order, which Robolectric's
            // HashSet of discoverable services would lose.
            try {
                Field discoverable = ShadowBluetoothGatt.class.getDeclaredField("discoverableServices");
                discoverable.setAccessible(true);
                discoverable.set(shadowOf(newGatt), new LinkedHashSet<>(Arrays.asList(services).subList(0, servicesOffered)));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(newGatt).allowCharacteristicNotification(data);
            int status = answers.isEmpty() ? 0 : answers.poll();
            // The link comes up (or fails) a moment later, as on a phone.
            new Handler(Looper.getMainLooper()).postDelayed(() -> shadowOf(newGatt).getGattCallback()
                    .onConnectionStateChange(newGatt, status, status == 0
                            ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED), 100);
        });
    }

    /** Binds this collar to the pet with the app's own request (as CollarScanActivity does). */
    public void bindTo(Context context, String petId) throws IOException {
        bind(context, petId, didNo());
    }

    /** Binds the collar of that did_no to the pet with the app's own request. */
    public static void bind(Context context, String petId, String collarId) throws IOException {
        if (!AppSupport.api(context).bindCollarWithPet(petId, collarId, AppSupport.token(context)).execute().body().result.success) {
            throw new IllegalStateException("the collar was not bound");
        }
    }

    /** The collar icon the pet's screen shows (its drawable; 0 for none). */
    public static int collarIcon(Activity myPet) {
        Drawable icon = myPet.findViewById(R.id.collar).getBackground();
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }

    /** The scan record: the version at byte 15, the model's 4 ASCII characters backwards at bytes 17-20. */
    private static byte[] scanRecord(int version, String model) {
        byte[] record = new byte[31];
        record[15] = (byte) version;
        for (int i = 0; i < 4; i++) {
            record[20 - i] = (byte) model.charAt(i);
        }
        return record;
    }

    /** Advertises once to the app's scan. */
    public void advertise(int version, String model) {
        for (BluetoothAdapter.LeScanCallback callback
                : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, scanRecord(version, model));
        }
    }

    /** Waits until the app has switched the collar's notifications on. */
    public void waitForNotifications() {
        AppSupport.waitUntil(() -> gatt != null && Arrays.equals(shadowOf(gatt).getLatestWrittenBytes(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
    }

    /** Once notified, sends the counts of the slots from 0 on (9 a packet), then the end packet. */
    public void sendCounts(int... counts) {
        waitForNotifications();
        for (int start = 0; start < counts.length; start += 9) {
            int n = Math.min(9, counts.length - start);
            byte[] packet = new byte[2 + 2 * n];
            packet[0] = BluetoothLeService.PACKET_COUNTS;
            packet[1] = (byte) start;
            for (int i = 0; i < n; i++) {
                packet[2 + 2 * i] = (byte) counts[start + i];
                packet[3 + 2 * i] = (byte) (counts[start + i] >> 8);
            }
            notify(packet);
        }
        notify(new byte[]{BluetoothLeService.PACKET_END});
    }

    /** The link drops (out of range). */
    public void drop() {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** What the app wrote to the collar last. */
    public byte[] lastWritten() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    private void notify(byte[] packet) {
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, packet);
    }
}
