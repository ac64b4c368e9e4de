package com.alronix.pettime.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alronix.pettime.AppSupport;
import com.alronix.pettime.FakeCollar;
import com.alronix.pettime.R;
import com.alronix.pettime.utils.BluetoothLeService;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CollarDataActivityTest {

    private static final int DEEP = 0xFFF6DB14, LIGHT = 0xFFF49A31, AWAKE = 0xFFFFFFFF;

    private Activity splash;
    private FakeCollar collar;
    private String petId;
    private ActivityController<MyPetActivity> myPet;

    @Before
    public void setUp() throws Exception {
        splash = AppSupport.startSignedIn("Amy", "US");
        FakeCollar.turnOnBluetooth();
        collar = new FakeCollar(FakeCollar.newAddress(), "alronix PT01", 87);
        petId = FakeCollar.newPet(splash, "Rex");
        collar.bindTo(splash, petId);
    }

    /** Opens the pet as Home does, taps its collar, and lets the data screen open and start its sync. */
    private CollarDataActivity openCollarData() {
        myPet = Robolectric.buildActivity(MyPetActivity.class,
                new Intent(splash, MyPetActivity.class).putExtra("petID", petId).putExtra("username", "Amy")).setup();
        TextView petName = myPet.get().findViewById(R.id.petname);
        AppSupport.waitUntil(() -> "Rex".contentEquals(petName.getText()));
        myPet.get().findViewById(R.id.collar).performClick();
        CollarDataActivity screen = (CollarDataActivity) AppSupport.nextScreen(myPet.get());
        AppSupport.advance(Duration.ofSeconds(1)); // the sync starts by itself after 500 ms
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static XYSeries bars(Activity screen) throws Exception {
        LinearLayout showlay = screen.findViewById(R.id.showlay);
        assertEquals(1, showlay.getChildCount());
        Field dataset = GraphicalView.class.getDeclaredField("dataset");
        dataset.setAccessible(true);
        return ((XYMultipleSeriesDataset) dataset.get(showlay.getChildAt(0))).getSeriesAt(0);
    }

    private static int sleepColour(Activity screen, int slot) {
        View column = ((LinearLayout) screen.findViewById(R.id.sleep)).getChildAt(slot);
        return ((ColorDrawable) column.getBackground()).getColor();
    }

    @Test
    public void syncUploadsTheCollarsDayClearsTheCollarAndShowsTheDay() throws Exception {
        int[] counts = new int[96];
        for (int slot = 32; slot < 53; slot++) {
            counts[slot] = slot < 40 ? 10 : slot < 48 ? 50 : 150; // 2 h light sleep, 2 h walking, 1:15 h running
        }
        CollarDataActivity screen = openCollarData();
        collar.sendCounts(counts);
        AppSupport.waitUntil(() -> text(screen, R.id.totalbushu).equals("1230"));

        assertArrayEquals(new byte[]{BluetoothLeService.CMD_CLEAR}, collar.lastWritten());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hastongbulay).getVisibility());
        XYSeries bars = bars(screen);
        assertEquals(96, bars.getItemCount());
        for (int slot = 0; slot < 96; slot++) {
            assertEquals(slot + 1, bars.getX(slot), 0);
            assertEquals(counts[slot], bars.getY(slot), 0);
        }
        assertEquals(96, ((LinearLayout) screen.findViewById(R.id.sleep)).getChildCount());
        assertEquals(DEEP, sleepColour(screen, 0));
        assertEquals(LIGHT, sleepColour(screen, 32));
        assertEquals(AWAKE, sleepColour(screen, 40));
        assertEquals("1 15", text(screen, R.id.ju_hour) + " " + text(screen, R.id.ju_fen));
        assertEquals("2 0", text(screen, R.id.pu_hour) + " " + text(screen, R.id.pu_fen));
        assertEquals("18 45", text(screen, R.id.shendusleeph) + " " + text(screen, R.id.shendusleepf));
        assertEquals("2 0", text(screen, R.id.qiandusleeph) + " " + text(screen, R.id.qiandusleepf));
        assertEquals("20 45", text(screen, R.id.sleephourtxt) + " " + text(screen, R.id.sleepfentxt));
        assertEquals("62", text(screen, R.id.activityConsumptiontxt));
        assertEquals("76", text(screen, R.id.moodscoretxt));
        assertEquals("Happy", text(screen, R.id.moodsummarytxt));
    }
}
