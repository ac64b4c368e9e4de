/*
 * Drives the collar pairing flow from start to finish. The test signs in, fakes Bluetooth and
 * location permission, and makes two advertising collars, one of them already bound to another
 * pet. It then opens a new pet's screen and follows the collar tap to the scan screen. There it
 * checks the listed rows, the refusal for the taken collar and the binding of the free one. Last,
 * it checks that the pet screen then opens the collar's data screen with that collar's id.
 */
package com.alronix.pettime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.FakeCollar;
import com.alronix.pettime.PetSupport;
import com.alronix.pettime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CollarScanActivityTest {

    @Test
    public void listsTheAlronixCollarsAndBindsTheChosenOneButNotOneOfAnotherPet() throws Exception {
        Activity splash = AppSupport.startSignedIn("Amy", "US");
        FakeCollar.turnOnBluetooth();
        FakeCollar.allowLocation();
        FakeCollar mine = new FakeCollar(FakeCollar.newAddress(), "alronix PT01", 87);
        FakeCollar taken = new FakeCollar(FakeCollar.newAddress(), "alronix PT01", 87);
        taken.bindTo(splash, PetSupport.newPet(splash, "Max", "male").id);
        ActivityController<MyPetActivity> myPet = PetSupport.openPet(splash, PetSupport.newPet(splash, "Rex", "male"));
        // A pet with no collar shows the collar_n icon.
        assertEquals(R.drawable.collar_n, FakeCollar.collarIcon(myPet.get()));

        myPet.get().findViewById(R.id.collar).performClick();
        // The pet screen is paused and stopped as when the scan screen covers it, and it is
        // restarted later so that it picks up the new binding.
        myPet.pause().stop();
        CollarScanActivity scan = AppSupport.nextScreen(myPet.get(), CollarScanActivity.class).get();
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(phone).setName("Amy's phone");
        // The phone reports an empty advertisement. With the collars' three advertisements, the
        // count of two rows shows that the phone is left out and that the repeated advertisement
        // of mine adds no row.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(phone, -50, new byte[31]);
        taken.advertise(0x12, "PT01");
        mine.advertise(0x12, "PT01");
        mine.advertise(0x12, "PT01");
        ListView rows = scan.findViewById(R.id.list_collars);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("alronix PT01\n" + mine.address, rows.getAdapter().getItem(1));

        // Row 0 is the collar bound to Max, since it advertised first. Choosing it shows error
        // 7011 and leaves the scan screen open.
        shadowOf(rows).performItemClick(0);
        assertEquals(scan.getString(R.string.error_code_7011_pet_collar_paired), AppSupport.dialogMessage());
        assertFalse(scan.isFinishing());
        shadowOf(rows).performItemClick(1);
        AppSupport.waitUntil(scan::isFinishing);

        myPet.restart().start().resume();
        // waitUntil polls because the icon may not switch to collar_f at once.
        AppSupport.waitUntil(() -> FakeCollar.collarIcon(myPet.get()) == R.drawable.collar_f);
        myPet.get().findViewById(R.id.collar).performClick();
        Intent data = shadowOf(myPet.get()).getNextStartedActivity();
        assertEquals(CollarDataActivity.class.getName(), data.getComponent().getClassName());
        assertEquals(mine.didNo(), data.getStringExtra("collarID"));
    }
}
