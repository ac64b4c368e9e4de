package com.alronix.pettime.ui;

import static com.alronix.pettime.AppSupport.api;
import static com.alronix.pettime.AppSupport.token;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alronix.pettime.model.NearPointResult;
import com.alronix.pettime.model.UserBag;
import com.alronix.pettime.model.UserBagByPartResult;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * What the treasure hunt's tests share: where the player stands, the server's side of the hunt
 * (chests dug, the bag, digs left) through the app's own requests, and the screens the hunt
 * starts for a result. (The phone and the collar are FakeCollar's, the pet PetSupport's.)
 */
final class TreasureSupport {

    /** Where the player stands. */
    static final LatLng HERE = new LatLng(25.0330, 121.5654);

    private TreasureSupport() {
    }

    /** The chests near the player, as the map asks for them. */
    static List<NearPointResult.NearPointData> chestsHere(Activity activity, String collar) throws Exception {
        return api(activity).getNearPointChest(token(activity), collar,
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
                api(activity).getRandomChest(chest.id, chest.chest_id, token(activity), collar).execute();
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
        return Integer.parseInt(api(activity).getLeftDigCount(token(activity), collar, petId)
                .execute().body().data);
    }

    /** Everything in the user's bag on the server. */
    static List<UserBag> bag(Activity activity) throws Exception {
        UserBagByPartResult.UserBagByPart parts = api(activity).getUserBagByPart(token(activity)).execute().body().data;
        List<UserBag> all = new ArrayList<>();
        all.addAll(parts.real);
        all.addAll(parts.head);
        all.addAll(parts.neck);
        all.addAll(parts.body);
        all.addAll(parts.fourleg);
        return all;
    }

    /** The screen started for a result, by its class name (or the intent's action), passing over others; null if none. */
    static Intent startedForResult(Activity from, String name) {
        for (ShadowActivity.IntentForResult next; (next = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            Intent intent = next.intent;
            if (name.equals(intent.getAction()) || intent.getComponent() != null && name.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
