/*
 * Tests the collar settings screen and the battery text helper under Robolectric. The first test
 * follows the user's path from a bound pet through the collar data screen to settings, lets the
 * FakeCollar advertise until the screen connects once and reads model, battery and version, then
 * unbinds and checks that the pet screen offers a scan again. openSettings opens the screen
 * straight from an Intent carrying the pet id, used for a collar unbound on the server and for a
 * collar lacking the data service. The last test checks the firmware-dependent low-battery
 * threshold.
 */
package com.alronix.pettime.ui;

import static com.alronix.pettime.AppSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.FakeCollar;
import com.alronix.pettime.PetSupport;
import com.alronix.pettime.R;
import com.alronix.pettime.model.PetResult;
import com.alronix.pettime.utils.UI_Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CollarManagementActivityTest {

    @Test
    public void showsTheCollarsInfoAndUnbindingReturnsToThePetWithoutCollar() throws Exception {
        Activity splash = AppSupport.startSignedIn("Amy", "US");
        FakeCollar.turnOnBluetooth();
        FakeCollar.allowLocation();
        FakeCollar collar = new FakeCollar(FakeCollar.newAddress(), "alronix PT01", 87);
        PetResult.PetData rex = PetSupport.newPet(splash, "Rex", "male");
        collar.bindTo(splash, rex.id);
        ActivityController<MyPetActivity> myPet = PetSupport.openPet(splash, rex);
        // Waits until the pet screen shows the bound-collar icon before tapping the collar.
        AppSupport.waitUntil(() -> FakeCollar.collarIcon(myPet.get()) == R.drawable.collar_f);
        myPet.get().findViewById(R.id.collar).performClick();
        // The pet screen is paused and stopped by hand while the screens above it are open, and
        // resumed near the end.
        myPet.pause().stop();
        ActivityController<CollarDataActivity> data = AppSupport.nextScreen(myPet.get(), CollarDataActivity.class);
        AppSupport.advance(Duration.ofSeconds(1));
        collar.sendCounts();
        // The empty sync raises a dialog; its text is read here without being checked.
        AppSupport.dialogMessage();

        data.get().findViewById(R.id.img_collar_settings).performClick();
        data.pause().stop();
        CollarManagementActivity settings = AppSupport.nextScreen(data.get(), CollarManagementActivity.class).get();
        // Waits until the address field shows the collar's didNo, loaded for the pet.
        AppSupport.waitUntil(() -> text(settings, R.id.txt_mac_address).equals(collar.didNo()));
        assertEquals("Rex " + settings.getString(R.string.collar_scan_list_smart_collar), text(settings, R.id.nick_pet));
        // The collar advertises again and again while the screen scans; it connects on a later one,
        // once, whatever it advertises after.
        int connections = shadowOf(collar.device).getBluetoothGatts().size();
        collar.advertise(0x01, "PT01");
        AppSupport.waitUntil(() -> text(settings, R.id.txt_model).equals("PT01"));
        collar.advertise(0x01, "PT01");
        AppSupport.advance(Duration.ofMillis(50));
        collar.advertise(0x01, "PT01");
        AppSupport.advance(Duration.ofMillis(200));
        // "normal" shows the connection read the battery: the collar was built with 87 and reports
        // version "1", above that firmware's limit of 80.
        AppSupport.waitUntil(() -> text(settings, R.id.txt_battery).equals(settings.getString(R.string.normal)));
        assertEquals(connections + 1, shadowOf(collar.device).getBluetoothGatts().size());
        assertEquals("1", text(settings, R.id.txt_version));
        assertEquals("87", MyPetActivity.battery_collar);

        settings.findViewById(R.id.btn_delete_collar).performClick();
        // The confirm dialog's pop_sure button carries out the unbinding.
        ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.pop_sure).performClick();
        assertEquals(settings.getString(R.string.collar_management_unbind_collar_success), AppSupport.dialogMessage());
        // The data screen behind closes as soon as unbinding succeeds, before the success dialog
        // is answered.
        assertTrue(data.get().isFinishing());
        AppSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppSupport.waitUntil(settings::isFinishing);

        myPet.restart().start().resume();
        // After resuming, the pet screen reloads and shows the no-collar icon.
        AppSupport.waitUntil(() -> FakeCollar.collarIcon(myPet.get()) == R.drawable.collar_n);
        myPet.get().findViewById(R.id.collar).performClick();
        // With no collar, the collar button starts the scan screen instead of the data screen.
        assertEquals(CollarScanActivity.class.getName(),
                shadowOf(myPet.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPetWhoseCollarWasUnboundMeanwhileShowsWithoutItsCollar() throws Exception {
        Activity splash = AppSupport.startSignedIn("Amy", "US");
        FakeCollar.turnOnBluetooth();
        PetResult.PetData rex = PetSupport.newPet(splash, "Rex", "male");
        // Rex's collar was unbound on another phone after this one opened its data screen.
        FakeCollar.bind(splash, rex.id, FakeCollar.newCollarId());
        // Binding an empty collar id over the first leaves Rex without a collar on the server.
        FakeCollar.bind(splash, rex.id, "");
        CollarManagementActivity settings = openSettings(splash, rex);

        AppSupport.waitUntil(() -> text(settings, R.id.nick_pet).startsWith("Rex "));
        // With no collar the address is blank and the battery reads not available.
        assertEquals("", text(settings, R.id.txt_mac_address));
        assertEquals(settings.getString(R.string.collar_data_not_available), text(settings, R.id.txt_battery));
    }

    @Test
    public void aCollarWithoutTheDataServiceShowsItsMessage() throws Exception {
        Activity splash = AppSupport.startSignedIn("Amy", "US");
        FakeCollar.turnOnBluetooth();
        FakeCollar collar = new FakeCollar(FakeCollar.newAddress(), "alronix PT01", 87);
        // The same servicesOffered value the data screen test uses for a collar without the data
        // service.
        collar.servicesOffered = 3;
        PetResult.PetData rex = PetSupport.newPet(splash, "Rex", "male");
        collar.bindTo(splash, rex.id);
        CollarManagementActivity settings = openSettings(splash, rex);
        AppSupport.waitUntil(() -> text(settings, R.id.txt_mac_address).equals(collar.didNo()));
        collar.advertise(0x01, "PT01");
        AppSupport.waitUntil(() -> text(settings, R.id.txt_model).equals("PT01"));
        collar.advertise(0x01, "PT01");
        // The second advertisement leads to the connection, which finds no data service and raises
        // the exception message.
        AppSupport.advance(Duration.ofMillis(200));

        assertEquals(settings.getString(R.string.collar_data_bluetooth_exception_reopen_retry), AppSupport.dialogMessage());
    }

    /** The collar settings screen for the pet, as its collar data screen opens it. */
    private static CollarManagementActivity openSettings(Activity from, PetResult.PetData pet) {
        // The screen is given only the pet id, under the "petID" extra.
        return Robolectric.buildActivity(CollarManagementActivity.class,
                new Intent(from, CollarManagementActivity.class).putExtra("petID", pet.id)).setup().get();
    }

    @Test
    public void batteryLevelTextByFirmware() throws Exception {
        Activity screen = AppSupport.startApp();
        String low = screen.getString(R.string.low), normal = screen.getString(R.string.normal);
        String none = screen.getString(R.string.collar_data_not_available);
        // Firmware 1: low up to 80.
        assertEquals(low, UI_Utils.caculateBatteryLevel(screen, "80", "1"));
        assertEquals(normal, UI_Utils.caculateBatteryLevel(screen, "81", "1"));
        assertEquals(none, UI_Utils.caculateBatteryLevel(screen, "", "1"));
        // Other firmware: low up to 40.
        assertEquals(low, UI_Utils.caculateBatteryLevel(screen, "40", "12"));
        assertEquals(normal, UI_Utils.caculateBatteryLevel(screen, "41", "12"));
        assertEquals(none, UI_Utils.caculateBatteryLevel(screen, "", "none"));
    }
}
