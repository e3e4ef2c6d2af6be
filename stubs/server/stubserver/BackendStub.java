/*
 * Test stand-in for the app's backend. One HTTPS server on 127.0.0.1:443 answers for every host
 * the app talks to, telling them apart by the Host header:
 *   service-gateway.example  auth/login, devicestatus, servicestatus, didyouknow,
 *                            insurancesertificaterequest2/post, logindetailsrequest/post,
 *                            buyadevicerequest/post, valueaddedoptionrequest; admin under /_stub/
 *   metrics-gateway.example  stats
 *   www.promo-site.example   promotions feed and the competition images it links to
 *   auth-gateway.example     refreshtoken
 *   push-gateway.example     push-registration server under /pushservice (src/main/assets/mix.properties)
 * Every answer is computed from backend-data.json and from the request. The test JVM reaches it
 * through stubs/server/hosts (-Djdk.net.hosts.file) and trusts target/stub-tls.p12, which is also
 * this server's key store. Replies go out gzipped to clients that accept gzip. Prints one line per
 * request: method, host, path, status.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves every host the app calls from one HTTPS listener. exchange turns each request into a
 * Request, sends /_stub/ paths to admin, and sends the rest through route, which picks a handler
 * by host, lowercased path and method. Handlers answer from the Data read once in start and from
 * two pieces of shared state, the request log and the registered push devices; both are
 * synchronized collections that admin reads and clears. Session tokens and JWTs are both
 * HMAC-SHA256 keyed with jwtSecret, so login, refreshToken and customerOf agree across restarts.
 */
public final class BackendStub {

    public static final int PORT = 443;
    static final String SERVICE = "service-gateway.example";
    static final String METRICS = "metrics-gateway.example";
    static final String PROMO = "www.promo-site.example";
    static final String AUTH = "auth-gateway.example";
    static final String PUSH = "push-gateway.example";
    static final String PUSH_PATH = "/pushservice";
    static final String FEED_PATH = "/wp-content/themes/site/_feed/mobi-promotions.php";

    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    static final Pattern CELL = Pattern.compile("\\+?\\d{9,15}");
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /* The data file, read once at start. */
    static final class Data {
        String jwtSecret;
        long accessTokenSeconds;
        long refreshTokenSeconds;
        Guest guest;
        List<User> users = List.of();
        List<Customer> customers = List.of();
        List<String> facts = List.of();
        List<Competition> competitions = List.of();
    }

    static final class Guest { String token; String customerId; }

    static final class User { String username; String password; String email; String cell; String customerId; }

    static final class Customer { String customerId; List<Unit> units = List.of(); }

    static final class Unit { String regno; String tuc; String batterystatus; String beamestatus; }

    static final class Competition {
        String competitionid, competitiontitle, competitiondetails, competitiontypedescription,
                competitiondescription, image, closes;
    }

    record Request(String method, String host, String path, String query, Map<String, String> params,
                   String body, String authorization, String contentType) {
        boolean is(String m) { return method.equals(m); }
        String param(String name) { return params.getOrDefault(name, ""); }
    }

    record Reply(int status, String contentType, byte[] body) {}

    interface Handler { Reply handle(Request r) throws Exception; }

    private final Data data;
    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-stub");
        t.setDaemon(true);
        return t;
    });
    private final List<JsonObject> log = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, JsonObject> devices = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile String statusMode = "ok";
    private volatile long slowMillis = 3000;

    private BackendStub(Data data, HttpsServer server) {
        this.data = data;
        this.server = server;
    }

    /** Starts the stand-in on 127.0.0.1:port with the data file and key store named by system properties. */
    public static BackendStub start(int port) throws Exception {
        Data data;
        try (Reader in = Files.newBufferedReader(Path.of(System.getProperty("stub.data", "stubs/server/backend-data.json")))) {
            data = GSON.fromJson(in, Data.class);
        }
        // The test JVM's trust store is the same PKCS12 file: it holds the key entry served here.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "stubtls").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore", "target/stub-tls.p12")))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        // Without TCP_NODELAY every small reply waits ~40 ms for a delayed ACK.
        if (System.getProperty("sun.net.httpserver.nodelay") == null) System.setProperty("sun.net.httpserver.nodelay", "true");
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        BackendStub stub = new BackendStub(data, server);
        server.createContext("/", stub::exchange);
        server.setExecutor(stub.pool);
        server.start();
        System.out.println("BackendStub listening on https://127.0.0.1:" + port);
        return stub;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
    }

    // ---------------------------------------------------------------- request handling

    private void exchange(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            // Drops any port and lowercases, so "Service-Gateway.example:443" becomes
            // "service-gateway.example"; with no Host header String.valueOf yields "null", which
            // matches no route and ends in 404.
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            // Trailing slashes go, so "/stats/" routes like "/stats"; the root "/" is kept as is.
            String path = uri.getRawPath().length() > 1 ? uri.getRawPath().replaceFirst("/+$", "") : uri.getRawPath();
            String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Request r = new Request(ex.getRequestMethod(), host, path, query, form(query), body,
                    ex.getRequestHeaders().getFirst("Authorization"), ex.getRequestHeaders().getFirst("Content-Type"));
            Reply reply;
            try {
                reply = path.startsWith("/_stub/") ? admin(r) : route(r);
            } catch (Exception e) {
                reply = json(500, error(e.toString()));
            }
            // Admin calls stay out of the log, so /_stub/log shows only app traffic; because
            // recording happens after the handler ran, a request never counts itself.
            if (!path.startsWith("/_stub/")) record(r, reply.status());
            ex.getResponseHeaders().set("Content-Type", reply.contentType());
            byte[] content = reply.body();
            // Compressed as a real server does when the client asks for gzip.
            if (content.length > 0 && String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
                ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
                    out.write(content);
                }
                content = gzipped.toByteArray();
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            ex.sendResponseHeaders(reply.status(), content.length == 0 ? -1 : content.length);
            if (content.length > 0) ex.getResponseBody().write(content);
            System.out.println(r.method() + " " + host + " " + path + " " + reply.status());
        } finally {
            ex.close();
        }
    }

    private Reply route(Request r) throws Exception {
        String key = r.host() + r.path().toLowerCase(Locale.ROOT);
        if (key.startsWith(PROMO + "/images/") && key.endsWith(".png")) return only("GET", r, this::image);
        return switch (key) {
            case SERVICE + "/auth/login" -> only("POST", r, this::login);
            case AUTH + "/refreshtoken" -> only("GET", r, this::refreshToken);
            case SERVICE + "/devicestatus" -> only("GET", r, this::deviceStatus);
            case SERVICE + "/servicestatus" -> only("GET", r, this::serviceStatus);
            case SERVICE + "/didyouknow" -> only("GET", r, this::didYouKnow);
            case METRICS + "/stats" -> only("POST", r, this::stats);
            case SERVICE + "/insurancesertificaterequest2/post" -> only("POST", r, this::insuranceCertificate);
            case SERVICE + "/logindetailsrequest/post" -> only("POST", r, this::loginDetails);
            case SERVICE + "/buyadevicerequest/post" -> only("POST", r, this::buyDevice);
            case SERVICE + "/valueaddedoptionrequest" -> only("POST", r, this::valueAddedOption);
            case PROMO + FEED_PATH -> only("GET", r, this::promotions);
            case PUSH + PUSH_PATH + "/registerdevice" -> only("POST", r, this::registerDevice);
            case PUSH + PUSH_PATH + "/unregisterdevice" -> only("POST", r, this::unregisterDevice);
            case PUSH + PUSH_PATH + "/confirmregistration" -> only("POST", r, this::confirmRegistration);
            case PUSH + PUSH_PATH + "/confirmregistrationwithserial/get" -> only("POST", r, this::confirmWithSerial);
            default -> json(404, error("no such endpoint: " + r.host() + r.path()));
        };
    }

    private static Reply only(String method, Request r, Handler h) throws Exception {
        return r.is(method) ? h.handle(r) : json(405, error(r.method() + " not allowed, use " + method));
    }

    // ---------------------------------------------------------------- auth

    /** POST {"username","password"} -> the session fields LoginActivity stores, or 401. */
    private Reply login(Request r) {
        JsonObject b = body(r);
        User u = user(text(b, "username"));
        if (u == null || u.password == null || !u.password.equals(text(b, "password"))) return json(401, error("invalid credentials"));
        JsonObject o = new JsonObject();
        o.addProperty("token", sessionToken(u));
        o.addProperty("username", u.username);
        o.addProperty("email", u.email);
        o.addProperty("customerid", u.customerId);
        o.addProperty("jwt", jwt(u, "access", data.accessTokenSeconds));
        o.addProperty("jwtrefresh", jwt(u, "refresh", data.refreshTokenSeconds));
        return json(200, o);
    }

    /** GET, Authorization = refresh token -> {"jwt": new access token}, or 401. */
    private Reply refreshToken(Request r) {
        JsonObject claims = verifyJwt(String.valueOf(r.authorization()).replaceFirst("(?i)^Bearer\\s+", ""));
        User u = claims == null ? null : user(text(claims, "sub"));
        // An access token fails here because its use claim is "access"; a refresh token passes
        // only while exp is still ahead of now.
        if (u == null || !"refresh".equals(text(claims, "use")) || claims.get("exp").getAsLong() <= Instant.now().getEpochSecond())
            return json(401, error("refresh token not valid"));
        JsonObject o = new JsonObject();
        o.addProperty("jwt", jwt(u, "access", data.accessTokenSeconds));
        return json(200, o);
    }

    /** A user's session token: 32 hex characters of an HMAC of the user name, so it outlives restarts. */
    private String sessionToken(User u) {
        StringBuilder hex = new StringBuilder();
        // Takes the first 16 bytes of the HMAC of "session:" plus the user name, as 32 hex digits;
        // it changes only if jwtSecret or the name does.
        for (byte b : hmac("session:" + u.username)) hex.append(String.format("%02x", b));
        return hex.substring(0, 32);
    }

    /** The customer a ?token= stands for: a session token from login, or the guest token. */
    private String customerOf(Request r) {
        String token = r.param("token");
        if (data.guest != null && data.guest.token.equals(token)) return data.guest.customerId;
        for (User u : data.users) if (sessionToken(u).equals(token)) return u.customerId;
        return null;
    }

    private String jwt(User u, String use, long ttlSeconds) {
        long now = Instant.now().getEpochSecond();
        JsonObject p = new JsonObject();
        p.addProperty("sub", u.username);
        p.addProperty("customerid", u.customerId);
        p.addProperty("use", use);
        p.addProperty("iat", now);
        p.addProperty("exp", now + ttlSeconds);
        p.addProperty("jti", UUID.randomUUID().toString());
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String signed = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(p.toString().getBytes(StandardCharsets.UTF_8));
        return signed + "." + b64.encodeToString(hmac(signed));
    }

    /** The payload of a JWT signed here with HS256, or null. */
    private JsonObject verifyJwt(String token) {
        try {
            String[] part = token.split("\\.", -1);
            Base64.Decoder b64 = Base64.getUrlDecoder();
            JsonObject header = GSON.fromJson(new String(b64.decode(part[0]), StandardCharsets.UTF_8), JsonObject.class);
            // The signature is recomputed over header.payload and compared in constant time; bad
            // Base64 or JSON throws a RuntimeException, which the catch turns into null.
            if (part.length != 3 || !"HS256".equals(text(header, "alg"))
                    || !MessageDigest.isEqual(hmac(part[0] + "." + part[1]), b64.decode(part[2]))) return null;
            JsonObject payload = GSON.fromJson(new String(b64.decode(part[1]), StandardCharsets.UTF_8), JsonObject.class);
            return payload.has("exp") ? payload : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(data.jwtSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- service gateway

    /** GET ?token= -> {"beamestatuses":[{regno,tuc,batterystatus,beamestatus}]} of the token's customer. */
    private Reply deviceStatus(Request r) {
        String customer = customerOf(r);
        if (customer == null) return json(401, error("unknown token"));
        JsonObject o = new JsonObject();
        o.add("beamestatuses", GSON.toJsonTree(units(customer)));
        return json(200, o);
    }

    /** GET -> {"status":"ok","time":...}; mode slow waits first, mode down answers 503. */
    private Reply serviceStatus(Request r) throws InterruptedException {
        if (statusMode.equals("down")) return json(503, error("service down"));
        if (statusMode.equals("slow")) Thread.sleep(slowMillis);
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        o.addProperty("time", Instant.now().toString());
        return json(200, o);
    }

    /** GET ?token= -> {"beamedidyouknow":[{"DidYouKnow":...}]}. */
    private Reply didYouKnow(Request r) {
        if (customerOf(r) == null) return json(401, error("unknown token"));
        JsonArray facts = new JsonArray();
        for (String fact : data.facts) {
            JsonObject f = new JsonObject();
            f.addProperty("DidYouKnow", fact);
            facts.add(f);
        }
        JsonObject o = new JsonObject();
        o.add("beamedidyouknow", facts);
        return json(200, o);
    }

    /** POST "un=..&pn=2&ua=..&sn=.." (recorded in the log) -> {"recorded": number of stats posts so far}. */
    private Reply stats(Request r) {
        long count;
        synchronized (log) {
            // Counts earlier logged requests to the same metrics path and adds one for this one,
            // which is not logged yet: right after /_stub/reset the first post answers 1, the next
            // 2.
            count = log.stream().filter(e -> text(e, "host").equals(METRICS) && text(e, "path").equals(r.path())).count() + 1;
        }
        JsonObject o = new JsonObject();
        o.addProperty("recorded", count);
        return json(200, o);
    }

    /** POST ?token= {"insurancemailadress","unitnumber"} -> "true" when the unit is the customer's and the e-mail is valid. */
    private Reply insuranceCertificate(Request r) {
        String customer = customerOf(r);
        if (customer == null) return json(401, error("unknown token"));
        JsonObject b = body(r);
        String unit = text(b, "unitnumber");
        boolean ok = EMAIL.matcher(text(b, "insurancemailadress").trim()).matches()
                && units(customer).stream().anyMatch(u -> u.tuc.equals(unit));
        return json(200, result("PostInsuranceCertificateRequestIndividually2Result", ok));
    }

    /** POST {"contactdetails1".."contactdetails4"} -> {"result":"true"} when field 2 or 3 holds a cell number or e-mail. */
    private Reply loginDetails(Request r) {
        JsonObject b = body(r);
        return json(200, result("result", isContact(text(b, "contactdetails2")) || isContact(text(b, "contactdetails3"))));
    }

    /** POST {"buyabeamecontactdetails"} -> {"result":"true"} when it holds a cell number or e-mail. */
    private Reply buyDevice(Request r) {
        return json(200, result("result", isContact(text(body(r), "buyabeamecontactdetails"))));
    }

    /** POST ?token= {"valueaddedoptionscontactdetails"} -> {"result":"true"} when it holds a cell number or e-mail. */
    private Reply valueAddedOption(Request r) {
        if (customerOf(r) == null) return json(401, error("unknown token"));
        return json(200, result("result", isContact(text(body(r), "valueaddedoptionscontactdetails"))));
    }

    private List<Unit> units(String customerId) {
        List<Unit> units = new ArrayList<>();
        for (Customer c : data.customers) if (c.customerId.equals(customerId)) units.addAll(c.units);
        return units;
    }

    /** True when the text contains an e-mail address or a cell number (9 to 15 digits, spaces, dashes and brackets ignored). */
    static boolean isContact(String text) {
        // Brackets, spaces and dashes are stripped before the digit check, so "(082) 555-1234"
        // becomes "0825551234", ten digits, and matches; find lets the number sit anywhere in
        // longer text.
        return EMAIL.matcher(text).find() || CELL.matcher(text.replaceAll("[\\s()\\-]", "")).find();
    }

    // ---------------------------------------------------------------- promotions

    /** GET -> {"beamecompetitions":[...]} of the competitions not yet closed, images served here. */
    private Reply promotions(Request r) {
        JsonArray list = new JsonArray();
        for (Competition c : data.competitions) {
            // A competition whose closes date is today is still listed; one with no closes date
            // never drops out.
            if (c.closes != null && LocalDate.parse(c.closes).isBefore(LocalDate.now())) continue;
            JsonObject o = new JsonObject();
            o.addProperty("competitionid", c.competitionid);
            o.addProperty("competitiontitle", c.competitiontitle);
            o.addProperty("competitiondetails", c.competitiondetails);
            o.addProperty("competitiontypedescription", c.competitiontypedescription);
            o.addProperty("locationofimage", "https://" + PROMO + "/images/" + c.image + ".png");
            o.addProperty("competitiondescription", c.competitiondescription);
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("beamecompetitions", list);
        return json(200, o);
    }

    /** GET /images/NAME.png -> a generated 64x64 PNG for a competition image name, else 404. */
    private Reply image(Request r) throws IOException {
        // Cuts "/images/" and ".png" from the path as sent, so "/images/Cup.png" gives "Cup",
        // matched case-sensitively against the image names, although route accepted the path in
        // any case.
        String name = r.path().substring("/images/".length(), r.path().length() - ".png".length());
        if (data.competitions.stream().noneMatch(c -> name.equals(c.image))) return json(404, error("no image " + name));
        return new Reply(200, "image/png", png(name, 64));
    }

    /** An RGB PNG: a disc in a colour taken from the name's hash on a white ground. */
    static byte[] png(String name, int size) throws IOException {
        int rgb = name.hashCode() & 0x7F7F7F;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                z.write(0);
                for (int x = 0; x < size; x++) {
                    // Doubled coordinates centred on the image: for size 64 they run from -63 to
                    // 63 in steps of 2, and a pixel is coloured when its centre lies within 32
                    // pixels of the image centre, so the disc touches all four edges.
                    int dx = 2 * x - size + 1, dy = 2 * y - size + 1;
                    int c = dx * dx + dy * dy <= size * size ? rgb : 0xFFFFFF;
                    z.write(c >> 16);
                    z.write(c >> 8);
                    z.write(c);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[] {8, 2, 0, 0, 0});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(content);
        d.writeInt(content.length);
        d.writeBytes(type);
        d.write(content);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- push registration server

    /** POST ClientInfo {"ApplicationName","CommsId","DebugInformation","DeviceType","OsVersion","UserName"}: stores the device. */
    private Reply registerDevice(Request r) {
        JsonObject b = body(r);
        String commsId = text(b, "CommsId");
        if (commsId.isBlank()) return json(400, error("CommsId missing"));
        JsonObject device = new JsonObject();
        device.addProperty("commsId", commsId);
        device.addProperty("userName", text(b, "UserName"));
        device.addProperty("applicationName", text(b, "ApplicationName"));
        device.addProperty("deviceType", text(b, "DeviceType"));
        device.addProperty("osVersion", text(b, "OsVersion"));
        device.add("debugInformation", b.has("DebugInformation") ? b.get("DebugInformation") : new JsonArray());
        device.addProperty("registeredAt", Instant.now().toString());
        device.add("confirmationKey", null);
        devices.put(commsId, device);
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("CommsId", commsId);
        o.addProperty("UserName", text(b, "UserName"));
        return json(200, o);
    }

    /** POST ClientInfo: removes the device; success tells whether it was registered. */
    private Reply unregisterDevice(Request r) {
        String commsId = text(body(r), "CommsId");
        if (commsId.isBlank()) return json(400, error("CommsId missing"));
        return json(200, success(devices.remove(commsId) != null));
    }

    /** POST ConfirmationRequest {"username","commsId","applicationId","lng","lat","confirmationKey"}:
     *  records the key on the device; success when that device is registered to that user. */
    private Reply confirmRegistration(Request r) {
        JsonObject b = body(r);
        String key = text(b, "confirmationKey");
        boolean ok;
        // Taken on the synchronized map's own lock, so /_stub/devices never serialises a
        // half-updated device and remove or clear waits for the update.
        synchronized (devices) {
            JsonObject device = devices.get(text(b, "commsId"));
            ok = device != null && !key.isBlank() && text(device, "userName").equalsIgnoreCase(text(b, "username"));
            if (ok) {
                device.addProperty("confirmationKey", key);
                device.addProperty("applicationId", text(b, "applicationId"));
                device.addProperty("lat", text(b, "lat"));
                device.addProperty("lng", text(b, "lng"));
            }
        }
        return json(200, success(ok));
    }

    /** POST {"username","serialno","applicationId"} -> {"success": true when the user name is known}. */
    private Reply confirmWithSerial(Request r) {
        return json(200, success(user(text(body(r), "username")) != null));
    }

    // ---------------------------------------------------------------- admin for tests

    /**
     * GET  /_stub/log[?host=H][&path=P]  recorded requests, one JSON object a line
     * GET  /_stub/devices                registered push devices, a JSON array
     * POST /_stub/reset                  clears log and devices, status mode back to ok
     * POST /_stub/servicestatus?mode=ok|slow|down[&millis=N]   (GET shows the mode)
     * GET  /_stub/token?user=U[&use=access|refresh][&ttl=seconds]   a JWT as login issues, any lifetime
     */
    private Reply admin(Request r) {
        switch (r.path()) {
            case "/_stub/log": {
                StringBuilder lines = new StringBuilder();
                synchronized (log) {
                    for (JsonObject e : log) {
                        if (!r.param("host").isEmpty() && !text(e, "host").equals(r.param("host"))) continue;
                        if (!r.param("path").isEmpty() && !text(e, "path").equalsIgnoreCase(r.param("path"))) continue;
                        lines.append(GSON.toJson(e)).append('\n');
                    }
                }
                return new Reply(200, "application/x-ndjson; charset=utf-8", lines.toString().getBytes(StandardCharsets.UTF_8));
            }
            case "/_stub/devices": {
                synchronized (devices) {
                    return json(200, GSON.toJsonTree(devices.values()));
                }
            }
            case "/_stub/reset": {
                if (!r.is("POST")) break;
                log.clear();
                devices.clear();
                statusMode = "ok";
                slowMillis = 3000;
                return json(200, success(true));
            }
            case "/_stub/servicestatus": {
                if (r.is("POST")) {
                    String mode = r.param("mode");
                    if (!List.of("ok", "slow", "down").contains(mode)) return json(400, error("mode must be ok, slow or down"));
                    statusMode = mode;
                    slowMillis = r.param("millis").isEmpty() ? 3000 : Long.parseLong(r.param("millis"));
                }
                JsonObject o = new JsonObject();
                o.addProperty("mode", statusMode);
                o.addProperty("millis", slowMillis);
                return json(200, o);
            }
            case "/_stub/token": {
                User u = user(r.param("user"));
                if (u == null) return json(404, error("no such user"));
                String use = r.param("use").isEmpty() ? "access" : r.param("use");
                // Without ttl the data file's lifetime for that use applies; an explicit ttl is
                // taken as given, so ttl=-1 gives a token already past exp that refreshToken turns
                // away.
                long ttl = r.param("ttl").isEmpty() ? (use.equals("refresh") ? data.refreshTokenSeconds : data.accessTokenSeconds)
                        : Long.parseLong(r.param("ttl"));
                JsonObject o = new JsonObject();
                o.addProperty("jwt", jwt(u, use, ttl));
                o.addProperty("token", sessionToken(u));
                return json(200, o);
            }
            default:
                break;
        }
        return json(404, error("no such admin endpoint: " + r.method() + " " + r.path()));
    }

    private void record(Request r, int status) {
        JsonObject e = new JsonObject();
        e.addProperty("method", r.method());
        e.addProperty("host", r.host());
        e.addProperty("path", r.path());
        e.addProperty("query", r.query());
        e.addProperty("authorization", r.authorization());
        e.addProperty("contentType", r.contentType());
        e.addProperty("body", r.body());
        e.addProperty("status", status);
        e.addProperty("time", Instant.now().toString());
        log.add(e);
    }

    // ---------------------------------------------------------------- helpers

    private User user(String name) {
        // Names match after trimming and ignoring case, so " Demo " finds user "demo"; the first
        // match in the data file wins.
        for (User u : data.users) if (u.username.equalsIgnoreCase(name.trim())) return u;
        return null;
    }

    /** The body as a JSON object; an empty or non-JSON body gives an empty object. */
    private static JsonObject body(Request r) {
        try {
            JsonElement e = GSON.fromJson(r.body(), JsonElement.class);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static JsonObject result(String key, boolean value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, String.valueOf(value));
        return o;
    }

    private static JsonObject success(boolean value) {
        JsonObject o = new JsonObject();
        o.addProperty("success", value);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
