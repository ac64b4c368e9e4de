// Stand-in for the Pet Time app's REST backend, which can't be had here: a small HTTPS server
// on 127.0.0.1 that answers the calls of the app's APIClient.APIService (plus POST
// /api/Contact_us) from in-memory state, and serves the web pages and files the app opens.
// This file is the transport: TLS set-up, request parsing (query, form, JSON, multipart),
// the route table, the {"result":…,"data":…} envelope and the file/image downloads.
// The logic lives in Store (accounts, pets, photos, collar data, …), Treasure (chests, digs,
// prizes, bag) and Pages (HTML pages, prize images).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    /** JSON out: nulls are written, so an error answer carries "data":null. */
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final String STORE_PASSWORD = "changeit";

    /** A failed call: answered with HTTP 200 and {"result":{"success":false,"message":code}}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;
        Fail(String code) { super(code); this.code = code; }
    }

    /** An uploaded or generated file served back over GET. */
    static final class Blob {
        final String contentType;
        final byte[] bytes;
        Blob(String contentType, byte[] bytes) { this.contentType = contentType; this.bytes = bytes; }
    }

    /** One parsed request: query and body fields merged (first value of a name wins). */
    static final class Req {
        final String method, path;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, Blob> files = new LinkedHashMap<>();
        final Map<String, String> fileNames = new HashMap<>();

        Req(String method, String path) { this.method = method; this.path = path; }

        String str(String name) { return params.get(name); }

        /** A field that must be there and non-empty, else failure 1004. */
        String need(String name) {
            String v = params.get(name);
            if (v == null || v.trim().isEmpty()) throw new Fail("1004");
            return v.trim();
        }

        String lang() { String l = params.get("lang"); return l == null || l.isEmpty() ? "en" : l; }
    }

    /** A JSON route: gets the request and the signed-in user (null on the open routes). */
    interface Api { Object call(Req r, Store.User user) throws Exception; }

    /** A route that writes its own answer (pages, files). */
    interface Raw { Blob call(Req r) throws Exception; }

    private final Object lock = new Object();
    private final Map<String, Api> apis = new HashMap<>();
    private final Map<String, Boolean> apiNeedsToken = new HashMap<>();
    private final Map<String, Raw> raws = new HashMap<>();
    private HttpsServer server;
    private ExecutorService executor;
    private String base;
    final Store store;
    final Treasure treasure;
    final Pages pages;

    private StubServer() {
        File data = new File(System.getProperty("stub.data", "stubs/server/data"));
        store = new Store(this, data);
        treasure = new Treasure(this, data);
        pages = new Pages(this);
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) and returns it running. */
    public static StubServer start(int port) throws Exception {
        StubServer s = new StubServer();
        s.open(port);
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    /** https://127.0.0.1:port — the prefix of every URL the server hands out. */
    String base() { return base; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        StubServer s = start(port);
        System.out.println("Stub server listening on https://127.0.0.1:" + s.port());
        new CountDownLatch(1).await();
    }

    private void open(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        base = "https://127.0.0.1:" + port();
        treasure.loadPrizes();
        pages.makePrizeImages(treasure.prizes());
        routes();
        server.createContext("/", this::handle);
        server.start();
    }

    // ---------------------------------------------------------------- TLS

    /** Loads the PKCS12 key store (system property stub.keystore) that build/keystore.sh makes. */
    private static SSLContext sslContext() throws Exception {
        File ks = new File(System.getProperty("stub.keystore", "target/stub-server.p12"));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- routes

    private void api(String method, String path, boolean needsToken, Api a) {
        apis.put(method + " " + path, a);
        apiNeedsToken.put(method + " " + path, needsToken);
    }

    private void routes() {
        Store s = store;
        Treasure t = treasure;
        // accounts (open: the app sends them before signing in)
        api("POST", "/api/xfile/createNew", false, (r, u) -> s.register(r));
        api("POST", "/api/xfile/common_sign_in", false, (r, u) -> s.signIn(r));
        api("POST", "/api/xfile/third_sign_in", false, (r, u) -> s.thirdSignIn(r));
        api("POST", "/api/xfile/forgetPwApp", false, (r, u) -> s.forgetPassword(r));
        api("GET", "/api/Nation", false, (r, u) -> s.nations(r));
        api("GET", "/api/xfile/pet_type", false, (r, u) -> s.petTypes(r));
        api("POST", "/api/xfile/version", false, (r, u) -> s.version());
        // accounts (signed in)
        api("POST", "/api/xfile/logout", true, (r, u) -> s.logout(r, u));
        api("GET", "/api/User", true, (r, u) -> s.userGet(u));
        api("PUT", "/api/User", true, (r, u) -> s.userPut(r, u));
        api("GET", "/api/Announcement", true, (r, u) -> s.announcements());
        api("POST", "/api/Contact_us", true, (r, u) -> s.contactUs(r, u));
        // pets, photos, uploads, collar data
        api("POST", "/api/Pet", true, (r, u) -> s.petCreate(r, u));
        api("PUT", "/api/Pet", true, (r, u) -> s.petPut(r, u));
        api("GET", "/api/Pet", true, (r, u) -> s.petGet(r, u));
        api("DELETE", "/api/Pet", true, (r, u) -> s.petDelete(r, u));
        api("POST", "/api/xfile/upload", true, (r, u) -> s.upload(r, u));
        api("POST", "/api/Pet_photo", true, (r, u) -> s.photoCreate(r, u));
        api("GET", "/api/Pet_photo", true, (r, u) -> s.photoList(r, u));
        api("DELETE", "/api/Pet_photo", true, (r, u) -> s.photoDelete(r, u));
        api("POST", "/api/Pet_mood", true, (r, u) -> s.moodPost(r, u));
        api("GET", "/api/Pet_mood", true, (r, u) -> s.moodGet(r, u));
        // treasure hunt and bag
        api("POST", "/api/xfile/getNearPoint", true, (r, u) -> t.nearPoints(r, u));
        api("POST", "/api/xfile/getOnePoint", true, (r, u) -> t.onePoint(r, u));
        api("POST", "/api/xfile/getCounts", true, (r, u) -> t.digsLeft(r, u));
        api("POST", "/api/xfile/getRandom", true, (r, u) -> t.dig(r, u));
        api("POST", "/api/xfile/find_prize", true, (r, u) -> t.findPrize(r, u));
        api("GET", "/api/xfile/getBag", true, (r, u) -> t.bag(u));
        api("DELETE", "/api/Map_user_bag", true, (r, u) -> t.bagDelete(r, u));
        // pages and files
        raws.put("GET /view/question", pages::question);
        raws.put("GET /view/announcement", pages::announcement);
        raws.put("GET " + Pages.REAL_PRIZE, pages::realPrize);
        raws.put("GET " + Pages.REAL_PRIZE_TAKE, pages::takeGift);
        raws.put("POST " + Pages.REAL_PRIZE_TAKE, pages::takeGift);
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getRawPath();
            String key = method + " " + path;
            byte[] body = ex.getRequestBody().readAllBytes();
            Api api = apis.get(key);
            Raw raw = raws.get(key);
            Blob file = null;
            if (api == null && raw == null && "GET".equals(method)) {
                synchronized (lock) { file = store.file(path); }
                if (file == null) file = pages.image(path);
            }
            if (api != null && failing(path)) {
                // stub.fail, while set (by tests), makes the API calls fail as a real server or
                // network can: "500" (any HTTP status) answers that status with no JSON; "drop"
                // closes the connection unanswered. A path after a space limits it to the calls
                // whose path holds it, e.g. "500 /api/Pet_photo".
                if (System.getProperty("stub.fail").startsWith("drop")) return;
                int status = Integer.parseInt(System.getProperty("stub.fail").split(" ")[0]);
                send(ex, status, new Blob("text/plain; charset=utf-8",
                        (status == 204 ? "" : "failed").getBytes(StandardCharsets.UTF_8)));
                return;
            }
            if (api == null && raw == null && file == null) {
                send(ex, 404, new Blob("text/plain; charset=utf-8", ("no route " + key).getBytes(StandardCharsets.UTF_8)));
                return;
            }
            if (file != null) {
                send(ex, 200, file);
                return;
            }
            Req req;
            try {
                req = parse(method, path, ex.getRequestURI().getRawQuery(), ex.getRequestHeaders(), body);
            } catch (IllegalArgumentException | JsonParseException bad) {
                if (raw != null) throw bad;
                send(ex, 200, envelope(false, "1002", null));
                return;
            }
            if (raw != null) {
                Blob page;
                synchronized (lock) { page = raw.call(req); }
                send(ex, 200, page);
                return;
            }
            Blob answer;
            synchronized (lock) { // the answer is written from live state, so inside the lock
                try {
                    Store.User user = apiNeedsToken.get(key) ? store.auth(req) : null;
                    answer = envelope(true, "success", api.call(req, user));
                } catch (Fail f) {
                    answer = envelope(false, f.code, null);
                }
            }
            send(ex, 200, answer);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 200, envelope(false, "9006", null));
        } finally {
            ex.close();
        }
    }

    private static boolean failing(String path) {
        String[] fail = System.getProperty("stub.fail", "").split(" ", 2);
        return !fail[0].isEmpty() && (fail.length == 1 || path.contains(fail[1]));
    }

    private static Blob envelope(boolean success, String message, Object data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", success);
        result.put("message", message);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", result);
        answer.put("data", data);
        return new Blob("application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, Blob b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", b.contentType);
        ex.sendResponseHeaders(status, b.bytes.length == 0 ? -1 : b.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b.bytes);
        }
    }

    // ---------------------------------------------------------------- request parsing

    /**
     * Query fields, then the body by the FIRST Content-Type header (the app adds a second
     * "application/json" to every call): form fields, a JSON object's fields, or multipart
     * parts (text parts as fields, parts with a filename as files).
     */
    static Req parse(String method, String path, String rawQuery, Headers headers, byte[] body) {
        Req r = new Req(method, path);
        addForm(r, rawQuery);
        List<String> types = headers.get("Content-Type");
        String type = types == null || types.isEmpty() ? "" : types.get(0).toLowerCase();
        String text = new String(body, StandardCharsets.UTF_8);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            addForm(r, text);
        } else if (type.startsWith("multipart/form-data")) {
            addMultipart(r, types.get(0), body);
        } else if (type.startsWith("application/json") && !text.trim().isEmpty()) {
            JsonObject o = GSON.fromJson(text, JsonObject.class);
            if (o != null) {
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    JsonElement v = e.getValue();
                    if (v.isJsonPrimitive()) r.params.putIfAbsent(e.getKey(), v.getAsString());
                }
            }
        }
        return r;
    }

    private static void addForm(Req r, String encoded) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            r.params.putIfAbsent(name, value);
        }
    }

    /**
     * Form decoding: "+" is a space and %XX a byte (UTF-8). A "%" not followed by two hex digits
     * is kept as it is.
     */
    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < s.length()) {
            if (s.charAt(i) == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 3;
            } else {
                int cp = s.codePointAt(i);
                byte[] b = (cp == '+' ? " " : new String(Character.toChars(cp))).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
                i += Character.charCount(cp);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void addMultipart(Req r, String contentType, byte[] body) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) throw new IllegalArgumentException("no boundary");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = next - 2; // CRLF before the next delimiter
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
            String name = null, fileName = null, partType = "application/octet-stream";
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = headerParam(line, "name");
                    fileName = headerParam(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    partType = line.substring(13).trim();
                }
            }
            if (name != null) {
                if (fileName != null) {
                    r.files.put(name, new Blob(partType, content));
                    r.fileNames.put(name, fileName);
                } else {
                    r.params.putIfAbsent(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String line, String param) {
        for (String p : line.split(";")) {
            p = p.trim();
            if (p.startsWith(param + "=")) return p.substring(param.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
