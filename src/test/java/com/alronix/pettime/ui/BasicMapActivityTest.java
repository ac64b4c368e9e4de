/*
 * Drives the treasure-dig map for a signed-in user whose pet is bound to a simulated collar. Each
 * test opens the map activity with the collar's DID and the pet's id, hands it a FakeGoogleMap
 * through onMapReady, and feeds a GPS fix at HERE through the shadow LocationManager. It then taps
 * chest pins and plays the collar's Bluetooth advertisement. Results are checked on screen
 * (digs-left label, pin icons, hint, dialogs, toasts) and on the server through TreasureSupport
 * (bag and digs left). The stub.draw property chooses what a dig yields: "1" gives prize 1 (Party
 * hat) and "none" an empty chest.
 */
package com.alronix.pettime.ui;

import static com.alronix.pettime.AppSupport.text;
import static com.alronix.pettime.ui.TreasureSupport.HERE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.FakeCollar;
import com.alronix.pettime.PetSupport;
import com.alronix.pettime.R;
import com.alronix.pettime.model.NearPointResult;
import com.alronix.pettime.model.PrizeData;
import com.alronix.pettime.model.UserBag;
import com.alronix.pettime.view.DigChestDialog;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The dig map: digs left, the chests near the player, the nearest one's way, and digging one. */
@RunWith(RobolectricTestRunner.class)
public class BasicMapActivityTest {

    /**
     * Activity returned by sign-in; serves as the context for server calls and for building the
     * map's intent.
     */
    private Activity splash;
    private FakeCollar collar;
    private String petId;
    private BasicMapActivity screen;
    private FakeGoogleMap map;

    /**
     * Each test starts with Bluetooth on and a new pet bound to a fresh collar; binding needs the
     * pet's id, so the pet is made first.
     */
    @Before
    public void petWithCollarAndAPhoneThatCanPlay() throws Exception {
        splash = AppSupport.startSignedIn("Mei", "TW");
        FakeCollar.turnOnBluetooth();
        collar = new FakeCollar(FakeCollar.newAddress(), "alronix PT01", 87);
        petId = PetSupport.newPet(splash, "Rex", "male").id;
        collar.bindTo(splash, petId);
    }

    /**
     * System properties outlive a single test in the same JVM, so a prize choice set by one test
     * would otherwise leak into the next.
     */
    @After
    public void drawAsUsual() {
        System.clearProperty("stub.draw");
    }

    /** Opens the map as the entry screen does, on a phone that lets it use its location. */
    private void openMap() {
        // Granting location before setup means the screen skips the permission request that the
        // first-visit test covers.
        FakeCollar.allowLocation();
        screen = Robolectric.buildActivity(BasicMapActivity.class, mapIntent()).setup().get();
        mapReady();
        // phoneIsHere waits on map.pins, so the fake map has to be handed over before the fix is
        // sent.
        phoneIsHere();
    }

    private Intent mapIntent() {
        // The server-side digs-left checks later use the same collar DID and pet id that go into
        // these extras.
        return new Intent(splash, BasicMapActivity.class).putExtra("collarID", collar.didNo()).putExtra("petID", petId);
    }

    /** Google Play services has the map ready (a phone's map calls this once it is drawn). */
    private void mapReady() {
        // A new fake map on each call, so pins and camera state never carry over from an earlier
        // screen.
        map = new FakeGoogleMap();
        screen.onMapReady(map.map);
    }

    /** The phone finds where it is; the chests near and the nearest one's way are shown. */
    private void phoneIsHere() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(HERE.latitude);
        location.setLongitude(HERE.longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // The fix is 5 m accurate and timestamped now; the wait ends only once pins are placed and
        // the distance label is filled.
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        AppSupport.waitUntil(() -> map.pins.size() > 0 && text(screen, R.id.distance).length() > 0);
    }

    private FakeGoogleMap.Pin nearestChest() {
        // Several tests rely on this pin lying within the 50 m dig range; the first-visit test
        // asserts 15 to 45 m.
        return map.nearest(HERE);
    }

    /** The screen of that kind the app started last (the splash may have started its own). */
    private Intent started(Class<?> type) {
        Intent found = null;
        // Drains the whole queue and keeps the last match, because intents started earlier, such
        // as by the splash, sit ahead of it; the queue is left empty.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(type.getName())) {
                found = next;
            }
        }
        assertNotNull(type.getSimpleName() + " not started", found);
        return found;
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the string exactly;
     * used where the message view's id is not known.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * ShadowDialog tracks every dialog, not only AlertDialogs, which is how the DigChestDialog is
     * found.
     */
    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aFirstVisitAsksForTheLocationThenShowsDigsLeftTheChestsNearAndTheNearestOnesWay() throws Exception {
        screen = Robolectric.buildActivity(BasicMapActivity.class, mapIntent()).setup().get();
        // Without a grant, setup asks for fine location before anything loads.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        mapReady();
        // The user allows it while the map is already up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // The shadow never answers a permission request by itself, so the grant is delivered by
        // calling onRequestPermissionsResult with the same permissions.
        screen.onRequestPermissionsResult(101, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        phoneIsHere();

        // A collar that has not dug has three digs; the label is the resource string followed by
        // the count.
        assertEquals(screen.getString(R.string.basic_map_dig_treasure_remain_times1) + "3", text(screen, R.id.wabaocounttxt));
        List<NearPointResult.NearPointData> chests = TreasureSupport.chestsHere(splash, collar.didNo());
        // Equal counts, plus a pin within 0.01 m of each chest, mean no chest is missing or
        // doubled.
        assertEquals(chests.size(), map.pins.size());
        for (NearPointResult.NearPointData chest : chests) {
            FakeGoogleMap.Pin pin = map.nearest(new LatLng(chest.latitude, chest.longitude));
            assertEquals(0, FakeGoogleMap.distance(pin.position, new LatLng(chest.latitude, chest.longitude)), 0.01);
            assertEquals(R.drawable.chest_1_normal, pin.icon);
        }
        assertEquals(HERE, map.cameraTarget);
        View hint = screen.findViewById(R.id.chest_indicator_linearlayout);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertTrue(text(screen, R.id.distance).startsWith(screen.getString(R.string.basic_map_dig_treasure_from_the_next_chest1)));
        // Keeps only digits and dots, so a label ending in "23.4 m" parses to 23.4; it may differ
        // from the computed distance by 1 m.
        double metres = Double.parseDouble(text(screen, R.id.distance).replaceAll("[^0-9.]", ""));
        assertEquals(FakeGoogleMap.distance(HERE, nearestChest().position), metres, 1);
        assertTrue(metres >= 15 && metres <= 45);
        assertTrue(shadowOf(screen.findViewById(R.id.img_arraw_inditcator).getBackground()).getCreatedFromResId() != 0);

        // The hint hides itself after 3 seconds, and the compass button brings it back.
        AppSupport.advance(Duration.ofSeconds(3));
        assertEquals(View.GONE, hint.getVisibility());
        screen.findViewById(R.id.btn_compass).performClick();
        assertEquals(View.VISIBLE, hint.getVisibility());

        assertTrue(map.tap(nearestChest()));
        assertTrue(latestDialog() instanceof DigChestDialog && latestDialog().isShowing());
    }

    @Test
    public void diggingAChestInRangeWithTheCollarNearWinsAPrizeAndOpensTheShareScreen() throws Exception {
        openMap();
        // Set after opening, just before the dig, so this dig yields prize 1.
        System.setProperty("stub.draw", "1");

        assertTrue(map.tap(nearestChest()));
        Dialog digging = latestDialog();
        assertTrue(digging instanceof DigChestDialog && digging.isShowing());
        // The dig dialog waits for the pet's collar; this advertisement from the bound collar lets
        // its scan find it.
        collar.advertise(0x01, "PT01");

        // Waits specifically for the alert holding chesttxt, the prize popup, since other alerts
        // may already exist.
        AppSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.chesttxt) != null);
        AlertDialog prize = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Party hat", ((TextView) prize.findViewById(R.id.chesttxt)).getText().toString());
        assertFalse(digging.isShowing());
        // Closing the prize popup is what starts the share screen checked next.
        prize.findViewById(R.id.pop_close).performClick();

        Intent share = started(ShareActivity.class);
        assertEquals("1", ((PrizeData) share.getSerializableExtra("baowudata")).id);
        assertEquals(petId, share.getStringExtra("petID"));
        List<UserBag> bag = TreasureSupport.bag(splash);
        assertEquals(1, bag.size());
        assertEquals("1", bag.get(0).prize_id);
        // One dig spent: 3 becomes 2, and the bag holds only the prize won.
        assertEquals(2, TreasureSupport.digsLeft(splash, collar.didNo(), petId));
    }

    @Test
    public void anEmptyChestSaysSoAndUsesADig() throws Exception {
        openMap();
        System.setProperty("stub.draw", "none");

        map.tap(nearestChest());
        collar.advertise(0x01, "PT01");

        AppSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.content) != null);
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The chest was empty. Better luck next time!", ((TextView) empty.findViewById(R.id.content)).getText().toString());
        empty.findViewById(R.id.pop_close).performClick();
        assertFalse(empty.isShowing());
        assertTrue(TreasureSupport.bag(splash).isEmpty());
        // An empty chest still costs a dig (3 becomes 2) while the bag stays empty.
        assertEquals(2, TreasureSupport.digsLeft(splash, collar.didNo(), petId));
    }

    @Test
    public void onlyChestsWithin50MetresCanBeDug() throws Exception {
        openMap();
        // Linear scan for the pin farthest from HERE; on a tie the earlier pin is kept.
        FakeGoogleMap.Pin farthest = map.pins.get(0);
        for (FakeGoogleMap.Pin pin : map.pins) {
            if (FakeGoogleMap.distance(HERE, pin.position) > FakeGoogleMap.distance(HERE, farthest.position)) {
                farthest = pin;
            }
        }
        // Precondition: the test data must place at least one chest beyond 50 m.
        assertTrue(FakeGoogleMap.distance(HERE, farthest.position) > 50);

        map.tap(farthest);

        assertEquals(screen.getString(R.string.basic_map_dig_treasure_range_limit), AppSupport.dialogMessage());
        assertFalse(latestDialog() instanceof DigChestDialog);
        // No Bluetooth LE scan callback is registered, so the collar was never sought for the
        // out-of-range chest.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void withNoDigsLeftTheChestsAreGreyedAndADigShowsTheNoDigsDialog() throws Exception {
        // All three digs are spent on the server before the map opens, so it starts with zero.
        TreasureSupport.digOnServer(splash, collar.didNo(), "1", "2", "3");
        openMap();

        assertEquals(screen.getString(R.string.basic_map_dig_treasure_remain_times1) + "0", text(screen, R.id.wabaocounttxt));
        for (FakeGoogleMap.Pin pin : map.pins) {
            assertEquals(R.drawable.chest_disable, pin.icon);
        }
        assertEquals(View.GONE, screen.findViewById(R.id.chest_indicator_linearlayout).getVisibility());
        assertTrue(FakeGoogleMap.distance(HERE, nearestChest().position) <= 50);

        map.tap(nearestChest());

        AlertDialog noDigs = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(noDigs.isShowing());
        // The no-digs message has no known view id, so the dialog's whole view tree is searched
        // for it.
        assertTrue(shows(noDigs.getWindow().getDecorView(), screen.getString(R.string.basic_map_no_digs_left)));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        noDigs.findViewById(R.id.pop_close).performClick();
        assertFalse(noDigs.isShowing());
    }

    @Test
    public void withoutThePetsCollarNearWithin10SecondsNothingIsDug() throws Exception {
        openMap();

        map.tap(nearestChest());
        Dialog digging = latestDialog();
        // A second collar with a new address but the same name; the map must ignore it because it
        // is not bound to the pet.
        new FakeCollar(FakeCollar.newAddress(), "alronix PT01", 87).advertise(0x01, "PT01"); // another collar
        // After ten seconds without the bound collar, the dialog closes, a retry toast gives the
        // reason, the scan stops and no dig is spent.
        AppSupport.advance(Duration.ofSeconds(10));

        assertFalse(digging.isShowing());
        assertEquals(screen.getString(R.string.retry_again) + "\n(" + screen.getString(R.string.basic_map_collar_not_exist_cannot_dig) + ")",
                ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertEquals(3, TreasureSupport.digsLeft(splash, collar.didNo(), petId));
    }

    @Test
    public void theMapAsksForBluetoothThenGpsAndLoadsNothingWithoutThem() throws Exception {
        // With Bluetooth off, setup asks the user to turn it on; a second screen then tries with
        // Bluetooth on but GPS off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        screen = Robolectric.buildActivity(BasicMapActivity.class, mapIntent()).setup().get();
        assertEquals(screen.getString(R.string.open_mobile_bluetooth), AppSupport.dialogMessage());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        screen = Robolectric.buildActivity(BasicMapActivity.class, mapIntent()).setup().get();
        assertEquals(screen.getString(R.string.basic_map_open_gps_and_reenter_dig_treasure), AppSupport.dialogMessage());

        AppSupport.advance(Duration.ofSeconds(1));
        // After a second the label still shows only the title, and no location request was made,
        // so nothing was loaded.
        assertEquals(screen.getString(R.string.find_prize_title), text(screen, R.id.wabaocounttxt));
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void aNetworkLostWhileDiggingClosesTheDigDialog() throws Exception {
        openMap();
        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        // The connected NetworkInfo is kept so it can be restored; setting null makes the phone
        // look offline.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        System.setProperty("stub.draw", "1");

        // Lost before the collar is found: no chest is opened.
        map.tap(nearestChest());
        Dialog digging = latestDialog();
        network.setActiveNetworkInfo(null);
        collar.advertise(0x01, "PT01");
        assertEquals(screen.getString(R.string.open_mobile_newwork), AppSupport.dialogMessage());
        assertFalse(digging.isShowing());
        assertEquals(3, TreasureSupport.digsLeft(splash, collar.didNo(), petId));

        // Lost while the chest is opened, before its prize is looked up.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        network.setActiveNetworkInfo(online);
        map.tap(nearestChest());
        collar.advertise(0x01, "PT01");
        network.setActiveNetworkInfo(null);
        assertEquals(screen.getString(R.string.open_mobile_newwork), AppSupport.dialogMessage());
        assertFalse(digging.isShowing());
    }

    @Test
    public void anInterruptedLocationRequestClosesTheMapAsADenialDoes() {
        screen = Robolectric.buildActivity(BasicMapActivity.class, mapIntent()).setup().get();

        // Empty arrays are what the system delivers when a permission request is interrupted; the
        // screen finishes just as on a denial.
        screen.onRequestPermissionsResult(101, new String[0], new int[0]);

        assertTrue(screen.isFinishing());
    }
}
