// Stand-in for the Pet Time app's backend (which can't be had here), part 3: the treasure hunt.
// Chests placed around the player, digs per collar and day, the prize draw from
// data/prizes.json into the user's bag, the bag grouped by part, and the real-prize vouchers
// that the real-prize page converts. State is in memory; callers hold the server's lock.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;
import stubserver.Store.User;

final class Treasure {
    static final int DIGS_PER_DAY = 3;
    static final int CHESTS_PER_AREA = 5;
    static final String NO_DIGS_LEFT = "No digs left today for this collar. Come back tomorrow!";
    static final String[] PARTS = {"real", "head", "neck", "body", "fourleg"};
    private static final double METRES_PER_DEGREE = 111_320.0;

    /** A prize of data/prizes.json: the PrizeData fields, plus its draw weight (not sent). */
    static final class Prize {
        public String createdAt, updatedAt, id, prize, use_day, virtual_part, avatarPath, detail, detail_link;
        public String suffix, note, isActive, company_id;
        transient int weight;
    }

    /** A chest on the map (NearPointData). */
    static final class Chest {
        public String id, name, address, district, zipcode;
        @SerializedName("long") public double lon;
        @SerializedName("lat") public double lat;
        public String chest_id, chest_num, group_id, company_id, isActive, createdAt, updatedAt;
        transient String userId;
    }

    /** Where a user's chests were placed: a new area is made only away from the earlier ones. */
    private static final class Area {
        String id, userId;
        double lon, lat;
        int range;
    }

    /** An item of a user's bag (UserBag). */
    static final class BagItem {
        public String id, user_id, prize_id, limit_prize, exist_num, isActive;
        public Prize prizeData;
    }

    private final StubServer server;
    private final File prizeFile;
    private final Random random = new Random();
    private final List<Prize> prizes = new ArrayList<>();
    private int nothingWeight;
    private String nothingMessage;
    private final List<Area> areas = new ArrayList<>();
    private final Map<String, Chest> chests = new LinkedHashMap<>();
    private final Map<String, Integer> digsUsed = new HashMap<>();   // "DIDNO|yyyy-MM-dd"
    private final Map<String, BagItem> bag = new LinkedHashMap<>();
    private int nextId = 1;

    Treasure(StubServer server, File dataDir) {
        this.server = server;
        this.prizeFile = new File(dataDir, "prizes.json");
    }

    List<Prize> prizes() { return prizes; }

    /**
     * Reads data/prizes.json: {"nothing":{"weight":n,"message":…},"prizes":[PrizeData + "weight"]}.
     * "{base}" in a string stands for this server's https://127.0.0.1:port.
     */
    void loadPrizes() throws IOException {
        String text = new String(Files.readAllBytes(prizeFile.toPath()), StandardCharsets.UTF_8);
        JsonObject all = StubServer.GSON.fromJson(text.replace("{base}", server.base()), JsonObject.class);
        JsonObject nothing = all.getAsJsonObject("nothing");
        nothingWeight = nothing.get("weight").getAsInt();
        nothingMessage = nothing.get("message").getAsString();
        JsonArray list = all.getAsJsonArray("prizes");
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            Prize p = StubServer.GSON.fromJson(o, Prize.class);
            p.weight = o.get("weight").getAsInt();
            prizes.add(p);
        }
    }

    private String newId() { return String.valueOf(nextId++); }

    private static String collar(Req r) {
        String did = r.need("did_no").toUpperCase();
        if (!did.matches("[0-9A-F]{12}")) throw new Fail("1002");
        return did;
    }

    private static double number(Req r, String field) {
        try {
            double v = Double.parseDouble(r.need(field));
            if (Double.isNaN(v) || Double.isInfinite(v)) throw new Fail("1002");
            return v;
        } catch (NumberFormatException e) {
            throw new Fail("1002");
        }
    }

    /** Metres east (x) and north (y) from (lon0, lat0) to (lon, lat), on a local flat map. */
    private static double[] offset(double lon0, double lat0, double lon, double lat) {
        double x = (lon - lon0) * METRES_PER_DEGREE * Math.cos(Math.toRadians(lat0));
        double y = (lat - lat0) * METRES_PER_DEGREE;
        return new double[] {x, y};
    }

    private static double distance(double lon0, double lat0, double lon, double lat) {
        double[] d = offset(lon0, lat0, lon, lat);
        return Math.hypot(d[0], d[1]);
    }

    // ---------------------------------------------------------------- chests

    /**
     * Places CHESTS_PER_AREA chests around (lon, lat) at random bearings: the first 15..45 m
     * away (so one can be dug, the app allows digs within 50 m), the others 60 m..range away.
     */
    private void placeArea(User u, double lon, double lat, int range) {
        Area a = new Area();
        a.id = newId();
        a.userId = u.id;
        a.lon = lon;
        a.lat = lat;
        a.range = range;
        areas.add(a);
        for (int i = 0; i < CHESTS_PER_AREA; i++) {
            double d = i == 0 ? 15 + random.nextDouble() * 30 : 60 + random.nextDouble() * (range - 60);
            double bearing = random.nextDouble() * 2 * Math.PI;
            Chest c = new Chest();
            c.id = newId();
            c.userId = u.id;
            c.lat = lat + d * Math.cos(bearing) / METRES_PER_DEGREE;
            c.lon = lon + d * Math.sin(bearing) / (METRES_PER_DEGREE * Math.cos(Math.toRadians(lat)));
            c.chest_id = String.valueOf(1 + random.nextInt(3));
            c.name = "Treasure chest " + c.id;
            c.address = "";
            c.district = "";
            c.zipcode = "";
            c.chest_num = "1";
            c.group_id = a.id;
            c.company_id = "1";
            c.isActive = Store.WORK;
            c.createdAt = c.updatedAt = Store.now();
            chests.put(c.id, c);
        }
    }

    /** POST getNearPoint: the user's chests within range; places a new area when none is near. */
    Object nearPoints(Req r, User u) {
        double lon = number(r, "long"), lat = number(r, "lat");
        int range = 1000;
        if (r.str("range") != null && !r.str("range").isEmpty()) {
            try {
                range = Math.max(100, Math.min(5000, (int) Double.parseDouble(r.str("range"))));
            } catch (NumberFormatException e) {
                throw new Fail("1002");
            }
        }
        boolean near = false;
        for (Area a : areas) {
            if (a.userId.equals(u.id) && distance(a.lon, a.lat, lon, lat) <= range) near = true;
        }
        if (!near) placeArea(u, lon, lat, range);
        List<Chest> out = new ArrayList<>();
        for (Chest c : chests.values()) {
            if (c.userId.equals(u.id) && distance(lon, lat, c.lon, c.lat) <= range) out.add(c);
        }
        return out;
    }

    /**
     * POST getOnePoint: the user's nearest chest (placing an area first if the user has none),
     * with from_where = E/W/N/S by the larger of the east-west and north-south distances.
     */
    Object onePoint(Req r, User u) {
        double lon = number(r, "long"), lat = number(r, "lat");
        Chest best = nearest(u, lon, lat);
        if (best == null) {
            placeArea(u, lon, lat, 1000);
            best = nearest(u, lon, lat);
        }
        double[] d = offset(lon, lat, best.lon, best.lat);
        String dir = Math.abs(d[0]) >= Math.abs(d[1]) ? (d[0] >= 0 ? "E" : "W") : (d[1] >= 0 ? "N" : "S");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", best.id);
        out.put("long", best.lon);
        out.put("lat", best.lat);
        out.put("range", String.valueOf(Math.round(Math.hypot(d[0], d[1]))));
        out.put("groupby", best.group_id);
        out.put("from_where", dir);
        return out;
    }

    private Chest nearest(User u, double lon, double lat) {
        Chest best = null;
        double bestD = Double.MAX_VALUE;
        for (Chest c : chests.values()) {
            if (!c.userId.equals(u.id)) continue;
            double d = distance(lon, lat, c.lon, c.lat);
            if (d < bestD) {
                bestD = d;
                best = c;
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- digs and prizes

    private int digsLeft(String did, Req r) {
        return DIGS_PER_DAY - digsUsed.getOrDefault(did + "|" + Store.today(r), 0);
    }

    /** POST getCounts: digs left today (the user's day, from user_zone) for the collar. */
    Object digsLeft(Req r, User u) {
        String did = collar(r);
        if (r.str("pet_id") != null && !r.str("pet_id").isEmpty()) server.store.ownPet(r, u, "pet_id");
        return String.valueOf(digsLeft(did, r));
    }

    /**
     * POST getRandom: digs the user's chest point_id (its chest_id must match) with one of the
     * collar's digs. The chest is gone afterwards; a prize drawn goes into the bag. With no digs
     * left it answers success with the message and no returnData, and the chest stays.
     */
    Object dig(Req r, User u) {
        Chest c = chests.get(r.need("point_id"));
        if (c == null || !c.userId.equals(u.id) || !c.chest_id.equals(r.need("chest_id"))) throw new Fail("1002");
        String did = collar(r);
        Map<String, Object> out = new LinkedHashMap<>();
        if (digsLeft(did, r) <= 0) {
            out.put("returnString", NO_DIGS_LEFT);
            out.put("returnData", null);
            return out;
        }
        digsUsed.merge(did + "|" + Store.today(r), 1, Integer::sum);
        chests.remove(c.id);
        Prize p = draw();
        if (p == null) {
            out.put("returnString", nothingMessage);
            out.put("returnData", null);
            return out;
        }
        BagItem b = new BagItem();
        b.id = newId();
        b.user_id = u.id;
        b.prize_id = p.id;
        b.limit_prize = "1";
        b.exist_num = "1";
        b.isActive = Store.WORK;
        b.prizeData = p;
        bag.put(b.id, b);
        out.put("returnString", p.prize);
        out.put("returnData", p.id);
        return out;
    }

    /**
     * Weighted draw over the prizes and "nothing"; null is nothing. The system property
     * stub.draw, while set, names the prize every dig gives ("none": nothing), for tests.
     */
    private Prize draw() {
        String chosen = System.getProperty("stub.draw", "");
        if (!chosen.isEmpty()) return prize(chosen);
        int total = nothingWeight;
        for (Prize p : prizes) total += p.weight;
        int n = random.nextInt(total);
        for (Prize p : prizes) {
            if (n < p.weight) return p;
            n -= p.weight;
        }
        return null;
    }

    /** POST find_prize: [the prize] when the user holds it in the bag. */
    Object findPrize(Req r, User u) {
        String prizeId = r.need("prize_id");
        String userId = r.str("user_id");
        if (userId != null && !userId.isEmpty() && !userId.equals(u.id)) throw new Fail("5001");
        for (BagItem b : bag.values()) {
            if (b.user_id.equals(u.id) && b.prize_id.equals(prizeId)) return List.of(b.prizeData);
        }
        throw new Fail("1002");
    }

    /** GET getBag: the user's bag grouped by the prize's virtual_part. */
    Object bag(User u) {
        Map<String, List<BagItem>> out = new LinkedHashMap<>();
        for (String part : PARTS) out.put(part, new ArrayList<>());
        for (BagItem b : bag.values()) {
            List<BagItem> group = out.get(b.prizeData.virtual_part);
            if (b.user_id.equals(u.id) && group != null) group.add(b);
        }
        return out;
    }

    /** DELETE Map_user_bag: removes the user's bag item "id"; answers [its prize]. */
    Object bagDelete(Req r, User u) {
        BagItem b = bag.get(r.need("id"));
        if (b == null || !b.user_id.equals(u.id)) throw new Fail("1002");
        bag.remove(b.id);
        return List.of(b.prizeData);
    }

    // ---------------------------------------------------------------- real-prize vouchers

    Prize prize(String id) {
        for (Prize p : prizes) if (p.id.equals(id)) return p;
        return null;
    }

    /** "open" (a voucher to take), "taken" (all taken) or "none", for the user and prize. */
    String voucherState(User u, String prizeId) {
        String state = "none";
        for (BagItem b : bag.values()) {
            if (!b.user_id.equals(u.id) || !b.prize_id.equals(prizeId) || !"real".equals(b.prizeData.virtual_part)) continue;
            if (Store.WORK.equals(b.isActive)) return "open";
            state = "taken";
        }
        return state;
    }

    /**
     * Takes the gift of one of the user's open vouchers for the prize. The app tells a
     * converted voucher by isActive != "work" (GridPrizeActivity), so that is what changes.
     */
    boolean takeGift(User u, String prizeId) {
        for (BagItem b : bag.values()) {
            if (b.user_id.equals(u.id) && b.prize_id.equals(prizeId) && "real".equals(b.prizeData.virtual_part)
                    && Store.WORK.equals(b.isActive)) {
                b.isActive = "used";
                b.exist_num = "0";
                return true;
            }
        }
        return false;
    }
}
