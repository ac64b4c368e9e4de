// Stand-in for the Pet Time app's backend (which can't be had here), part 2: the in-memory
// state and rules for accounts and tokens, nations, pet types, version, announcements,
// contact-us messages, pets and collar binding, uploaded files, pet photos, and the collar's
// daily activity records (Pet_mood). Everything is computed from the requests; nothing is kept
// across runs. Callers hold the server's lock, so nothing here is synchronised itself.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer.Blob;
import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

final class Store {
    static final String WORK = "work";
    /** Nation given in the sign-in answer to an account that has none yet ("0"). */
    static final String DEFAULT_NATION = "TW";
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern DAY = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})(T.*)?");
    private static final Pattern COLLAR = Pattern.compile("[0-9A-Fa-f]{12}");

    // ---- records; their public fields are the JSON the app's models read

    static final class User {
        public String id, email, password, name, sex, avatarPath, birthday, tel, nation, address;
        public String isActive = WORK, FBID, GGID;
        public boolean fast_login;
        public String isCompany = "0", isNotification = "1", createdAt, updatedAt;
    }

    static final class Pet {
        public String id, name, sex, weight, pet_type_id, detail, isActive, avatarPath, birthday, ligation;
        public String did_no = "", user_id, createdAt, updatedAt;
    }

    static final class PetPhoto {
        public String createdAt, updatedAt, id, pet_id, pet_photo, platform, upload_time, isActive, user_id;
    }

    static final class Mood {
        public String id, pet_id, data, day, walk, light_sport, heavy_sport, light_sleep_data, heavy_sleep_data;
        public String sleep_time, light_sleep, heavy_sleep, calories, healthy, string_health, multiple;
        public String mood, string_mood, createdAt, updatedAt;
    }

    static final class Announcement {
        public String id, msg, announce_day, announce_nation, isActive, createdAt, updatedAt;
    }

    static final class Contact {
        public String createdAt, updatedAt, id, user_id, name, email, tel, carrier, context, address, mobile, isActive;
    }

    private final StubServer server;
    private final SecureRandom tokenRandom = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> userByEmail = new HashMap<>();    // lower-case e-mail -> id
    private final Map<String, String> userByThird = new HashMap<>();    // "party:id" -> id
    private final Map<String, String> tokens = new HashMap<>();         // token -> user id
    private final Map<String, Pet> pets = new LinkedHashMap<>();
    private final Map<String, PetPhoto> photos = new LinkedHashMap<>();
    private final Map<String, Mood> moods = new LinkedHashMap<>();      // "petId|yyyy-MM-dd"
    private final Map<String, Blob> files = new HashMap<>();            // "/files/n/name"
    private final List<Contact> contacts = new ArrayList<>();
    final List<Announcement> announcements = new ArrayList<>();
    private final List<JsonObject> petTypes = new ArrayList<>();
    private int nextId = 1;

    Store(StubServer server, File dataDir) {
        this.server = server;
        loadPetTypes(new File(dataDir, "pet_types.json"));
        LocalDate today = LocalDate.now();
        announce(today.minusDays(7), "Welcome to Pet Time! Pair your pet's collar to see its daily activity.");
        announce(today, "New treasure chests have been hidden around town. Happy digging!");
    }

    private String newId() { return String.valueOf(nextId++); }

    static String now() { return STAMP.format(Instant.now()); }

    private void announce(LocalDate day, String msg) {
        Announcement a = new Announcement();
        a.id = newId();
        a.msg = msg;
        // midnight of that day, written with the 'Z' the app's pattern expects
        a.announce_day = day + "T00:00:00.000Z";
        a.announce_nation = "ALL";
        a.isActive = WORK;
        a.createdAt = a.updatedAt = now();
        announcements.add(a);
    }

    private void loadPetTypes(File f) {
        try {
            JsonObject file = StubServer.GSON.fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), JsonObject.class);
            for (JsonElement e : file.getAsJsonArray("pet_types")) petTypes.add(e.getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + f.getAbsolutePath() + " (set -Dstub.data)", e);
        }
        // grouped by numType, keeping the file's order inside a group
        petTypes.sort(Comparator.comparingInt(o -> Integer.parseInt(o.get("numType").getAsString())));
    }

    // ---------------------------------------------------------------- helpers

    /** The user of the request's userToken; an unknown or missing token fails with 3001. */
    User auth(Req r) {
        String id = tokens.get(r.str("userToken"));
        User u = id == null ? null : users.get(id);
        if (u == null) throw new Fail("3001");
        return u;
    }

    /** The user's calendar day, from user_zone (hours east of UTC, e.g. "8.0"), else the server's. */
    static LocalDate today(Req r) {
        try {
            String z = r.str("user_zone");
            if (z != null && !z.trim().isEmpty()) {
                int secs = Math.round(Float.parseFloat(z.trim()) * 3600);
                return LocalDate.now(ZoneOffset.ofTotalSeconds(secs));
            }
        } catch (NumberFormatException | DateTimeException ignored) {
            // fall back to the server's zone
        }
        return LocalDate.now(ZoneId.systemDefault());
    }

    /** "2015-6-1", "2015-06-01" or "2015-06-01T…" to a LocalDate; anything else fails with 1002. */
    static LocalDate parseDay(String s) {
        Matcher m = DAY.matcher(s.trim());
        if (!m.matches()) throw new Fail("1002");
        try {
            return LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        } catch (DateTimeException e) {
            throw new Fail("1002");
        }
    }

    /** Birthdays are kept as the app reads them: "yyyy-MM-ddT00:00:00.000Z"; empty stays "". */
    private static String birthday(String s) {
        if (s == null || s.trim().isEmpty()) return "";
        return parseDay(s) + "T00:00:00.000Z";
    }

    private static String or(String v, String dflt) { return v == null ? dflt : v; }

    private String token(User u) {
        byte[] b = new byte[24];
        tokenRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        tokens.put(sb.toString(), u.id);
        return sb.toString();
    }

    private static boolean isCountry(String iso2) {
        if (iso2 == null || iso2.length() != 2) return false;
        for (String c : Locale.getISOCountries()) if (c.equalsIgnoreCase(iso2)) return true;
        return false;
    }

    /** A nation record of the JVM's ISO list; id = its place in that list. */
    private Map<String, Object> nation(int index, String iso2, String lang) {
        Locale country = new Locale("", iso2);
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("createdAt", "2020-01-01T00:00:00.000Z");
        n.put("updatedAt", "2020-01-01T00:00:00.000Z");
        n.put("id", String.valueOf(index + 1));
        n.put("name", country.getDisplayCountry(Locale.forLanguageTag(lang)));
        n.put("iso2", iso2);
        String iso3;
        try {
            iso3 = country.getISO3Country();
        } catch (MissingResourceException e) {
            iso3 = "";
        }
        n.put("iso3", iso3);
        return n;
    }

    /** What a sent mail looks like in the answers of createNew and forgetPwApp. */
    private Map<String, Object> mail(String to) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("from", "no-reply@pettime.invalid");
        envelope.put("to", List.of(to));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("accepted", List.of(to));
        m.put("rejected", List.of());
        m.put("envelope", envelope);
        m.put("messageId", "<" + newId() + "." + System.currentTimeMillis() + "@pettime.invalid>");
        return m;
    }

    // ---------------------------------------------------------------- accounts

    private User newUser(String email, String password, String name, String nation) {
        User u = new User();
        u.id = newId();
        u.email = or(email, "");
        u.password = or(password, "");
        u.name = or(name, "");
        u.sex = "";
        u.avatarPath = "";
        u.birthday = "";
        u.tel = "";
        u.address = "";
        u.nation = isCountry(nation) ? nation.toUpperCase() : "0";
        u.FBID = "";
        u.GGID = "";
        u.createdAt = u.updatedAt = now();
        users.put(u.id, u);
        if (!u.email.isEmpty()) userByEmail.put(u.email.toLowerCase(), u.id);
        return u;
    }

    Object register(Req r) {
        String email = r.need("email");
        String password = r.need("password");
        if (!email.contains("@")) throw new Fail("1002");
        if (userByEmail.containsKey(email.toLowerCase())) throw new Fail("5004");
        newUser(email, password, r.str("name"), r.str("nation"));
        return mail(email);
    }

    Object signIn(Req r) {
        String email = r.need("email");
        String password = r.need("password");
        String id = userByEmail.get(email.toLowerCase());
        User u = id == null ? null : users.get(id);
        if (u == null || !u.password.equals(password)) throw new Fail("3007");
        return signedIn(u, r);
    }

    /** Sign-in by a third party's id; the first one makes the account (or joins the e-mail's). */
    Object thirdSignIn(Req r) {
        String party = r.need("third_party");
        String thirdId = r.need("third_id");
        String key = party + ":" + thirdId;
        User u = users.get(userByThird.get(key));
        if (u == null) {
            String email = r.str("email") == null ? "" : r.str("email").trim();
            u = email.isEmpty() ? null : users.get(userByEmail.get(email.toLowerCase()));
            if (u == null) {
                u = newUser(email, r.str("password"), r.str("name"), r.str("nation"));
                u.fast_login = true;
                String sex = r.str("sex");
                if ("male".equals(sex) || "female".equals(sex)) u.sex = sex;
            }
            if ("fb".equalsIgnoreCase(party)) u.FBID = thirdId;
            else u.GGID = thirdId;
            u.updatedAt = now();
            userByThird.put(key, u.id);
        }
        return signedIn(u, r);
    }

    private Object signedIn(User u, Req r) {
        String iso2 = "0".equals(u.nation) ? DEFAULT_NATION : u.nation;
        List<String> all = List.of(Locale.getISOCountries());
        Map<String, Object> nation = nation(all.indexOf(iso2), iso2, r.lang());
        nation.put("pawbolive_url", "");
        nation.put("ipuppygo_url", server.base().substring("https://".length()));
        nation.put("MQTT_url", "");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("userData", u);
        data.put("userToken", token(u));
        data.put("nationData", nation);
        return data;
    }

    Object forgetPassword(Req r) {
        String email = r.need("email");
        if (!userByEmail.containsKey(email.toLowerCase())) throw new Fail("3007");
        return mail(email);
    }

    Object logout(Req r, User u) {
        tokens.remove(r.str("userToken"));
        return "user " + u.id + " signed out";
    }

    Object userGet(User u) { return List.of(u); }

    /** PUT /api/User: a change of password when "password" is sent, else a profile update. */
    Object userPut(Req r, User u) {
        if (r.params.containsKey("password")) {
            u.password = r.need("password");
        } else {
            String nation = r.str("nation");
            if (nation != null && !nation.isEmpty()) {
                if (!"0".equals(nation) && !isCountry(nation)) throw new Fail("1002");
                u.nation = nation.toUpperCase();
            }
            if (r.str("birthday") != null) u.birthday = birthday(r.str("birthday"));
            u.name = or(r.str("name"), u.name);
            u.tel = or(r.str("tel"), u.tel);
            u.sex = or(r.str("sex"), u.sex);
            u.address = or(r.str("address"), u.address);
            u.avatarPath = or(r.str("avatarPath"), u.avatarPath);
        }
        u.updatedAt = now();
        return List.of(u);
    }

    Object nations(Req r) {
        List<Object> out = new ArrayList<>();
        String[] all = Locale.getISOCountries();
        for (int i = 0; i < all.length; i++) out.add(nation(i, all[i], r.lang()));
        return out;
    }

    Object petTypes(Req r) {
        String id = r.str("id");
        if (id == null || id.isEmpty()) return petTypes;
        for (JsonObject t : petTypes) if (id.equals(t.get("id").getAsString())) return List.of(t);
        throw new Fail("1002");
    }

    Object version() {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", "1");
        v.put("type", "android_version");
        v.put("msg", System.getProperty("stub.appVersion", "1.0.0"));
        v.put("isActive", WORK);
        v.put("nation", "ALL");
        v.put("company_id", "1");
        v.put("createdAt", "2020-01-01T00:00:00.000Z");
        v.put("updatedAt", "2020-01-01T00:00:00.000Z");
        return List.of(v);
    }

    Object announcements() { return announcements; }

    /** POST /api/Contact_us: keeps the message; answers all of this user's messages. */
    Object contactUs(Req r, User u) {
        String context = r.need("context");
        Contact c = new Contact();
        c.id = newId();
        c.user_id = u.id;
        c.name = or(r.str("name"), u.name);
        c.email = or(r.str("email"), u.email);
        c.tel = or(r.str("tel"), u.tel);
        c.context = context;
        c.isActive = WORK;
        c.createdAt = c.updatedAt = now();
        contacts.add(c);
        List<Contact> mine = new ArrayList<>();
        for (Contact x : contacts) if (x.user_id.equals(u.id)) mine.add(x);
        return mine;
    }

    // ---------------------------------------------------------------- pets

    /** The pet named by the field, if it is the user's; otherwise 1002 (1004 if not sent). */
    Pet ownPet(Req r, User u, String field) {
        Pet p = pets.get(r.need(field));
        if (p == null || !p.user_id.equals(u.id)) throw new Fail("1002");
        return p;
    }

    private void checkPetType(String id) {
        if (id == null || id.isEmpty()) return;
        for (JsonObject t : petTypes) if (id.equals(t.get("id").getAsString())) return;
        throw new Fail("1002");
    }

    Object petCreate(Req r, User u) {
        Pet p = new Pet();
        p.name = r.need("name");
        checkPetType(r.str("pet_type_id"));
        p.id = newId();
        p.user_id = u.id;
        p.birthday = birthday(r.str("birthday"));
        p.sex = or(r.str("sex"), "");
        p.pet_type_id = or(r.str("pet_type_id"), "");
        p.detail = or(r.str("detail"), "");
        p.weight = or(r.str("weight"), "");
        p.avatarPath = or(r.str("avatarPath"), "");
        p.isActive = r.str("isActive") == null || r.str("isActive").isEmpty() ? WORK : r.str("isActive");
        p.ligation = or(r.str("ligation"), "0");
        p.createdAt = p.updatedAt = now();
        pets.put(p.id, p);
        return p;
    }

    /** PUT /api/Pet: updates the fields sent; a "did_no" binds that collar ("" unbinds). */
    Object petPut(Req r, User u) {
        Pet p = ownPet(r, u, "id");
        String collar = r.str("did_no");
        if (collar != null) {
            collar = collar.trim().toUpperCase();
            if (!collar.isEmpty()) {
                if (!COLLAR.matcher(collar).matches()) throw new Fail("1002");
                for (Pet other : pets.values()) {
                    if (other != p && collar.equals(other.did_no)) throw new Fail("7011");
                }
            }
        }
        if (r.str("name") != null && r.str("name").trim().isEmpty()) throw new Fail("1004");
        checkPetType(r.str("pet_type_id"));
        if (r.str("birthday") != null) p.birthday = birthday(r.str("birthday"));
        p.name = or(r.str("name"), p.name);
        p.sex = or(r.str("sex"), p.sex);
        p.pet_type_id = or(r.str("pet_type_id"), p.pet_type_id);
        p.detail = or(r.str("detail"), p.detail);
        p.weight = or(r.str("weight"), p.weight);
        p.avatarPath = or(r.str("avatarPath"), p.avatarPath);
        p.isActive = or(r.str("isActive"), p.isActive);
        p.ligation = or(r.str("ligation"), p.ligation);
        if (collar != null) p.did_no = collar;
        p.updatedAt = now();
        return List.of(p);
    }

    /** GET /api/Pet: one pet by "id", else the user's pets (those with the isActive sent). */
    Object petGet(Req r, User u) {
        if (r.str("id") != null) return List.of(ownPet(r, u, "id"));
        String active = r.str("isActive");
        List<Pet> out = new ArrayList<>();
        for (Pet p : pets.values()) {
            if (p.user_id.equals(u.id) && (active == null || active.isEmpty() || active.equals(p.isActive))) out.add(p);
        }
        return out;
    }

    /** DELETE /api/Pet: the pet goes with its photos and collar records (its collar is freed). */
    Object petDelete(Req r, User u) {
        Pet p = ownPet(r, u, "id");
        pets.remove(p.id);
        photos.values().removeIf(ph -> ph.pet_id.equals(p.id));
        moods.values().removeIf(m -> m.pet_id.equals(p.id));
        return List.of(p);
    }

    // ---------------------------------------------------------------- files and photos

    /** POST /api/xfile/upload: keeps the part "uploadFile" and answers the URL that serves it. */
    Object upload(Req r, User u) {
        Blob f = r.files.get("uploadFile");
        if (f == null || f.bytes.length == 0) throw new Fail("1004");
        String name = r.fileNames.get("uploadFile").replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty() || name.startsWith(".")) name = "upload" + name;
        String type = f.contentType;
        if (type == null || type.contains("*") || type.startsWith("application/octet-stream")) {
            type = URLConnection.guessContentTypeFromName(name);
            if (type == null) type = "application/octet-stream";
        }
        String path = "/files/" + newId() + "/" + name;
        files.put(path, new Blob(type, f.bytes));
        return server.base() + path;
    }

    Blob file(String path) { return files.get(path); }

    Object photoCreate(Req r, User u) {
        Pet pet = ownPet(r, u, "pet_id");
        PetPhoto ph = new PetPhoto();
        ph.pet_photo = r.need("pet_photo");
        ph.id = newId();
        ph.pet_id = pet.id;
        ph.user_id = u.id;
        ph.platform = r.str("platform") == null || r.str("platform").isEmpty() ? "app" : r.str("platform");
        ph.isActive = r.str("isActive") == null || r.str("isActive").isEmpty() ? WORK : r.str("isActive");
        ph.createdAt = ph.updatedAt = ph.upload_time = now();
        photos.put(ph.id, ph);
        return ph;
    }

    Object photoList(Req r, User u) {
        return photosOf(ownPet(r, u, "pet_id").id);
    }

    /** DELETE /api/Pet_photo: answers the pet's photos that are left. */
    Object photoDelete(Req r, User u) {
        PetPhoto ph = photos.get(r.need("id"));
        if (ph == null || !ph.user_id.equals(u.id)) throw new Fail("1002");
        photos.remove(ph.id);
        return photosOf(ph.pet_id);
    }

    private List<PetPhoto> photosOf(String petId) {
        List<PetPhoto> out = new ArrayList<>();
        for (PetPhoto ph : photos.values()) if (ph.pet_id.equals(petId)) out.add(ph);
        return out;
    }

    // ---------------------------------------------------------------- collar data (Pet_mood)

    /**
     * POST /api/Pet_mood: "data" is the day's 96 quarter-hour activity counts from 00:00, as
     * comma-separated non-negative integers: those counted since the collar was last cleared,
     * so they are added slot by slot to what that pet and day already has.
     */
    Object moodPost(Req r, User u) {
        Pet pet = ownPet(r, u, "pet_id");
        String day = parseDay(r.need("day")).toString();
        String[] parts = r.need("data").split(",");
        if (parts.length != 96) throw new Fail("1002");
        int[] counts = new int[96];
        for (int i = 0; i < 96; i++) {
            try {
                counts[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                throw new Fail("1002");
            }
            if (counts[i] < 0) throw new Fail("1002");
        }
        String key = pet.id + "|" + day;
        Mood old = moods.get(key);
        if (old != null) {
            String[] before = old.data.split(",");
            for (int i = 0; i < 96; i++) counts[i] += Integer.parseInt(before[i]);
        }
        Mood m = figures(counts);
        m.id = old == null ? newId() : old.id;
        m.createdAt = old == null ? now() : old.createdAt;
        m.updatedAt = now();
        m.pet_id = pet.id;
        m.day = day;
        moods.put(key, m);
        return m.id;
    }

    /** GET /api/Pet_mood: [that day's record], or [] when the day has none. */
    Object moodGet(Req r, User u) {
        Pet pet = ownPet(r, u, "pet_id");
        Mood m = moods.get(pet.id + "|" + parseDay(r.need("day")));
        return m == null ? List.of() : List.of(m);
    }

    /**
     * The day's figures from the 96 counts (one slot = 15 min = 900 s):
     * - a slot with 0 counts is deep sleep (heavy_sleep), 1..29 light sleep, 30..99 light sport,
     *   100 or more heavy sport (the app draws 0 / 1..29 / >=30 the same way);
     * - walk = the sum of all counts (steps), multiple = 1 (counts are not scaled);
     * - sleep_time = light_sleep + heavy_sleep; light/heavy_sleep_data = per-slot 1/0 flags;
     * - calories = 0.05 kcal per step, rounded;
     * - mood (0..100) = activity (50 for 2 h of sport or more, pro rata below)
     *   + rest (50 for 12..16 h of sleep, 5 less per hour outside that, not below 0);
     *   string_mood: >=80 "Very happy", >=60 "Happy", >=40 "Fine", >=20 "Bored", else "Unhappy";
     * - healthy = rest x 2; string_health: "Well rested", "Needs more rest" or "Sleeps a lot".
     */
    static Mood figures(int[] counts) {
        int walk = 0, deep = 0, light = 0, lightSport = 0, heavySport = 0;
        StringBuilder lightFlags = new StringBuilder(), deepFlags = new StringBuilder();
        for (int i = 0; i < counts.length; i++) {
            int c = counts[i];
            walk += c;
            if (c == 0) deep++;
            else if (c < 30) light++;
            else if (c < 100) lightSport++;
            else heavySport++;
            lightFlags.append(i > 0 ? "," : "").append(c > 0 && c < 30 ? 1 : 0);
            deepFlags.append(i > 0 ? "," : "").append(c == 0 ? 1 : 0);
        }
        final int slot = 900;
        Mood m = new Mood();
        m.data = joinCounts(counts);
        m.walk = String.valueOf(walk);
        m.multiple = "1";
        m.heavy_sleep = String.valueOf(deep * slot);
        m.light_sleep = String.valueOf(light * slot);
        m.sleep_time = String.valueOf((deep + light) * slot);
        m.light_sport = String.valueOf(lightSport * slot);
        m.heavy_sport = String.valueOf(heavySport * slot);
        m.light_sleep_data = lightFlags.toString();
        m.heavy_sleep_data = deepFlags.toString();
        m.calories = String.valueOf(Math.round(walk * 0.05));
        double activeMinutes = (lightSport + heavySport) * 15.0;
        double activity = Math.min(50.0, activeMinutes * 50.0 / 120.0);
        double sleepHours = (deep + light) * 0.25;
        double off = sleepHours < 12 ? 12 - sleepHours : sleepHours > 16 ? sleepHours - 16 : 0;
        double rest = Math.max(0.0, 50.0 - 5.0 * off);
        long mood = Math.round(activity + rest);
        m.mood = String.valueOf(mood);
        m.string_mood = mood >= 80 ? "Very happy" : mood >= 60 ? "Happy" : mood >= 40 ? "Fine" : mood >= 20 ? "Bored" : "Unhappy";
        m.healthy = String.valueOf(Math.round(rest * 2));
        m.string_health = sleepHours < 12 ? "Needs more rest" : sleepHours > 16 ? "Sleeps a lot" : "Well rested";
        return m;
    }

    private static String joinCounts(int[] counts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < counts.length; i++) sb.append(i > 0 ? "," : "").append(counts[i]);
        return sb.toString();
    }
}
