package com.alronix.pettime.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.alronix.pettime.model.NearPointResult;
import com.alronix.pettime.model.UserBag;
import com.alronix.pettime.model.UserBagByPartResult;
import com.alronix.pettime.utils.APIClient;
import com.alronix.pettime.utils.UI_Utils;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the treasure hunt's tests share: a phone that can play (Bluetooth LE, location), a pet with
 * a bound collar, and the server's side of the hunt (chests dug, the bag, digs left) through the
 * app's own requests.
 */
final class TreasureSupport {

    /** Where the player stands. */
    static final LatLng HERE = new LatLng(25.0330, 121.5654);
    private static final AtomicInteger collars = new AtomicInteger();

    private TreasureSupport() {
    }

    /** Bluetooth LE and location present and on (location's permission is not granted yet). */
    static void phoneCanPlay() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** A collar id no other test has used, in the form the app sends (the address without colons). */
    static String newCollar() {
        return String.format(Locale.ROOT, "A0B1C2%06X", collars.incrementAndGet() + (System.nanoTime() & 0xFFF000));
    }

    /** The collar's Bluetooth address. */
    static String address(String collar) {
        return collar.replaceAll("(..)(?!$)", "$1:");
    }

    /** Adds a pet and binds the collar to it, with the app's requests; returns the pet's id. */
    static String petWithCollar(Activity activity, String name, String collar) throws Exception {
        APIClient.APIService api = APIClient.getServiceInstance(activity);
        String petId = api.createPetData(name, "2019-05-01", "M", "", "", "", "", "work", token(activity), "0")
                .execute().body().petData.id;
        api.bindCollarWithPet(petId, collar, token(activity)).execute();
        return petId;
    }

    static String token(Context context) {
        return UI_Utils.getUserInfoInPreferencesByName("token", context);
    }

    /** The chests near the player, as the map asks for them. */
    static List<NearPointResult.NearPointData> chestsHere(Activity activity, String collar) throws Exception {
        return APIClient.getServiceInstance(activity).getNearPointChest(token(activity), collar,
                "" + HERE.longitude, "" + HERE.latitude, "1000").execute().body().data;
    }

    /**
     * Digs chests near the player on the server, the farthest first, with the collar's digs: one
     * per prize id given, each drawing that prize ("none": an empty chest).
     */
    static void digOnServer(Activity activity, String collar, String... prizeIds) throws Exception {
        List<NearPointResult.NearPointData> chests = chestsHere(activity, collar);
        chests.sort((a, b) -> Double.compare(distance(b), distance(a)));
        for (int i = 0; i < prizeIds.length; i++) {
            NearPointResult.NearPointData chest = chests.get(i);
            System.setProperty("stub.draw", prizeIds[i]);
            try {
                APIClient.getServiceInstance(activity).getRandomChest(chest.id, chest.chest_id, token(activity), collar).execute();
            } finally {
                System.clearProperty("stub.draw");
            }
        }
    }

    static double distance(NearPointResult.NearPointData chest) {
        return FakeGoogleMap.distance(HERE, new LatLng(chest.latitude, chest.longitude));
    }

    /** The collar's digs left today, on the server. */
    static int digsLeft(Activity activity, String collar, String petId) throws Exception {
        return Integer.parseInt(APIClient.getServiceInstance(activity).getLeftDigCount(token(activity), collar, petId)
                .execute().body().data);
    }

    /** Everything in the user's bag on the server. */
    static List<UserBag> bag(Activity activity) throws Exception {
        UserBagByPartResult.UserBagByPart parts = APIClient.getServiceInstance(activity)
                .getUserBagByPart(token(activity)).execute().body().data;
        List<UserBag> all = new ArrayList<>();
        all.addAll(parts.real);
        all.addAll(parts.head);
        all.addAll(parts.neck);
        all.addAll(parts.body);
        all.addAll(parts.fourleg);
        return all;
    }
}
