package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the servers the app talks to (backend, fleet, licence ...), which can't be reached
 * here: one small HTTP server on this machine that stores what is posted and answers from what it
 * stores. The licence endpoints (adddata.php, lischeck.php) always refuse.
 *
 * The setting {@code quarotec.hosts} (a system property, the server's base URL) points the app's
 * hosts at it: {@link HostRedirect} then sends every https URL the app opens to this server, path
 * and query kept. With the setting unset, the code's own URLs stand.
 */
public class StubServer {

    public static final String HOSTS_SETTING = "quarotec.hosts";

    private static StubServer running;

    private final HttpServer server;
    private final Gson gson = new Gson();
    /** Accounts made through the sign-up page, by email. */
    public final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    /** Emails a password reset was asked for, in order. */
    public final List<String> resets = new ArrayList<>();
    /** Licence check-ins as posted (refused all the same). */
    public final List<JsonObject> checkIns = new ArrayList<>();
    /** Drives uploaded by the fleet's cars, by drive id. */
    public final Map<String, JsonObject> drives = new LinkedHashMap<>();
    /** Drivers registered with the fleet's message centre, by email. */
    public final Map<String, JsonObject> drivers = new LinkedHashMap<>();
    /** Files put by a fleet's web side (or a test), by path: KML layers, ride lists, receipts ... */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Bodies posted to the other endpoints (locations, work records, POIs, receipts ...), by path, in order. */
    public final Map<String, List<String>> posts = new LinkedHashMap<>();

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        DriveHandler.serve(server);
        server.start();
    }

    /** Starts the server once per process and points the app's hosts at it. */
    public static synchronized StubServer start() throws IOException {
        if (running == null) {
            running = new StubServer();
            HostRedirect.install();
        }
        // Each Robolectric sandbox loads this class anew and starts its own server, while the
        // setting is one for the JVM: the server of the sandbox now running takes it (unless the
        // setting was given from outside).
        String current = System.getProperty(HOSTS_SETTING);
        if (current == null || current.equals(System.getProperty(HOSTS_SETTING + ".stub"))) {
            System.setProperty(HOSTS_SETTING, running.baseUrl());
            System.setProperty(HOSTS_SETTING + ".stub", running.baseUrl());
        }
        return running;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String body = read(exchange.getRequestBody());
        JsonObject answer;
        int status = 200;
        if (path.endsWith("/adddata.php")) {
            // Licence check-in: kept, and refused in the answer the app reads: no licence, not
            // unlimited, no free drives
            checkIns.add(JsonParser.parseString(body).getAsJsonObject());
            answer = object("result", 200, "code", 200, "license", "", "unlimited", "false",
                    "forced", "true", "drives", "0", "scver", "");
        } else if (path.endsWith("/lischeck.php")) {
            // Fleet licence check: no licences to use
            answer = object("count", 0, "used", 0);
        } else if (path.endsWith("/register/mobile") && "POST".equals(exchange.getRequestMethod())) {
            answer = register(form(body), query.get("id"));
        } else if (path.endsWith("/api_ci/login_api_ci")) {
            answer = login(JsonParser.parseString(body).getAsJsonObject());
        } else if (path.endsWith("/api_ci/reset_pw")) {
            answer = reset(JsonParser.parseString(body).getAsJsonObject());
        } else if (path.endsWith("/drivers/login.php")) {
            answer = cloudLogin(form(body));
        } else if (path.endsWith("/user/register/format/json")) {
            answer = registerDriver(form(body));
        } else if (path.endsWith("/user/login/format/json")) {
            answer = loginDriver(form(body));
        } else if (path.endsWith("/api/user/update/format/json")) {
            answer = setOnline(form(body), exchange.getRequestHeaders().getFirst("X-API-KEY"));
        } else if (path.endsWith("/drives/create")) {
            answer = addDrive(JsonParser.parseString(body).getAsJsonObject());
        } else if (path.endsWith("/rest/setlocatio") || path.endsWith("/transactions/create")) {
            // A car's position, a card payment: kept, and added
            posts.computeIfAbsent(path, p -> new ArrayList<>()).add(body);
            answer = object("result", 202, "message", "transactionAdded");
        } else if (path.endsWith("/works/create")) {
            // A work-time record: kept, and added (the app reads the drives' message here too)
            posts.computeIfAbsent(path, p -> new ArrayList<>()).add(body);
            answer = object("result", 202, "message", "DriveAdded");
        } else if (path.endsWith("/rest/rides_for_user/")) {
            answer = ridesFor(query.get("fleetid"), query.get("driver"), query.get("status"));
        } else if (path.endsWith("/rest/rides_status_gcm")) {
            answer = setRideStatus(JsonParser.parseString(body).getAsJsonObject());
        } else if ("PUT".equals(exchange.getRequestMethod())) {
            // A fleet's web side puts a file: later GETs of the path answer it
            files.put(path, body.getBytes(StandardCharsets.UTF_8));
            answer = object("result", 200, "code", 200, "success", 1);
        } else if ("GET".equals(exchange.getRequestMethod()) && files.containsKey(path)) {
            byte[] file = files.get(path);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".kml") ? "application/vnd.google-earth.kml+xml" : "application/json");
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
            return;
        } else if ("POST".equals(exchange.getRequestMethod())) {
            // Taxi totals, POIs, receipts: kept, and acknowledged (their tasks read no more)
            posts.computeIfAbsent(path, p -> new ArrayList<>()).add(body);
            answer = object("result", 200, "code", 200);
        } else {
            answer = object("error", "not found");
            status = 404;
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The sign-up page's form: email, password, name; the device id comes in the page's query. */
    private JsonObject register(Map<String, String> form, String deviceId) {
        String email = form.get("email");
        if (email == null || email.isEmpty() || accounts.containsKey(email)) {
            return fieldError("error_71");
        }
        JsonObject account = object("email", email, "password", form.get("password"),
                "name", form.getOrDefault("name", email), "device", deviceId,
                "fleet", "F" + (accounts.size() + 1), "api", Integer.toHexString(email.hashCode()),
                "url", baseUrl() + "/fleet/F" + (accounts.size() + 1));
        accounts.put(email, account);
        return object("field_errors", 0, "success", 1);
    }

    private JsonObject login(JsonObject request) {
        JsonObject account = accounts.get(string(request, "email"));
        if (account == null) {
            return fieldError("error_71");
        }
        if (!string(account, "password").equals(string(request, "password"))) {
            return fieldError("error_29");
        }
        return object("field_errors", 0, "success", 1, "api", string(account, "api"),
                "fleet", string(account, "fleet"), "url", string(account, "url"),
                "name", string(account, "name"));
    }

    /**
     * The rides of one fleet and driver, as the fleet's web side put them under /rest/rides, with
     * the given status; a ride no driver has taken yet is offered to each driver of its fleet.
     */
    private JsonObject ridesFor(String fleetId, String driver, String status) {
        JsonArray data = new JsonArray();
        for (JsonElement ride : rides()) {
            JsonObject stored = ride.getAsJsonObject();
            String rideDriver = string(stored, "driver");
            if (string(stored, "fleetid").equals(fleetId) && (rideDriver.isEmpty() || rideDriver.equals(driver))
                    && string(stored, "status").equalsIgnoreCase(status)) {
                data.add(ride);
            }
        }
        return object("status", "success", "data", data);
    }

    /** A car uploads a drive: stored under its drive id (a new one if it has none yet). */
    private JsonObject addDrive(JsonObject drive) {
        String id = string(drive, "duid");
        if (id.isEmpty() || id.equals("0")) {
            id = "D" + (drives.size() + 1);
            drive.addProperty("duid", id);
        }
        drives.put(id, drive);
        return object("result", 202, "message", "DriveAdded", "duid", id);
    }

    /** The message centre's sign-up of a driver (form: email, password = the device's key, ...). */
    private JsonObject registerDriver(Map<String, String> form) {
        String email = form.getOrDefault("email", "");
        if (drivers.containsKey(email)) {
            return object("status", "fail", "data", "User already registered");
        }
        JsonObject driver = object("email", email, "password", form.get("password"), "name", form.get("name"),
                "gcm_token", form.get("gcm_token"), "user_id", String.valueOf(100 + drivers.size()),
                "key", UUID.randomUUID().toString().replace("-", ""), "is_online", "0");
        drivers.put(email, driver);
        return object("status", "success", "data", driverData(driver));
    }

    private JsonObject loginDriver(Map<String, String> form) {
        JsonObject driver = drivers.get(form.getOrDefault("email", ""));
        if (driver == null || !string(driver, "password").equals(form.get("password"))) {
            return object("status", "fail", "data", "Invalid email or password");
        }
        // A driver who logs in is online, reachable under the push token sent
        driver.addProperty("gcm_token", form.get("gcm_token"));
        driver.addProperty("is_online", "1");
        return object("status", "success", "data", driverData(driver));
    }

    /** A driver goes on- or offline; the driver's key comes in the X-API-KEY header. */
    private JsonObject setOnline(Map<String, String> form, String key) {
        for (JsonObject driver : drivers.values()) {
            if (string(driver, "user_id").equals(form.get("user_id")) && string(driver, "key").equals(key)) {
                driver.addProperty("is_online", form.getOrDefault("is_online", "0"));
                return object("status", "success", "data", driverData(driver));
            }
        }
        return object("status", "fail", "data", "Invalid API key");
    }

    private JsonObject driverData(JsonObject driver) {
        return object("key", string(driver, "key"), "user_id", string(driver, "user_id"),
                "is_online", string(driver, "is_online"));
    }

    /** A driver accepts, completes or cancels a ride (by its message id): the stored ride changes. */
    private JsonObject setRideStatus(JsonObject update) {
        JsonArray rides = rides();
        for (JsonElement ride : rides) {
            JsonObject stored = ride.getAsJsonObject();
            if (string(stored, "cmsgid").equals(string(update, "cmsgid"))) {
                stored.addProperty("status", string(update, "status"));
                if (update.has("driver")) {
                    stored.addProperty("driver", string(update, "driver"));
                }
                files.put("/rest/rides", gson.toJson(rides).getBytes(StandardCharsets.UTF_8));
                return object("result", 200, "status", string(update, "status"));
            }
        }
        return object("result", 404, "status", "");
    }

    private JsonArray rides() {
        byte[] stored = files.get("/rest/rides");
        return stored == null ? new JsonArray() : JsonParser.parseString(new String(stored, StandardCharsets.UTF_8)).getAsJsonArray();
    }

    /** The trip service's cloud login (form: email, password, fun = login or logout, token). */
    private JsonObject cloudLogin(Map<String, String> form) {
        String fun = form.getOrDefault("fun", "");
        JsonObject account = accounts.get(form.get("email"));
        if ("logout".equals(fun)) {
            if (account != null && string(account, "token").equals(form.get("token"))) {
                account.remove("token");
            }
            return object("code", 200, "fun", fun, "token", "0", "uid", "");
        }
        if (account == null || !string(account, "password").equals(form.get("password"))) {
            return object("code", 401, "fun", fun);
        }
        account.addProperty("token", UUID.randomUUID().toString());
        return object("code", 200, "fun", fun, "token", string(account, "token"), "uid", string(account, "api"));
    }

    private JsonObject reset(JsonObject request) {
        String email = string(request, "email");
        if (!accounts.containsKey(email)) {
            return fieldError("error_71");
        }
        resets.add(email);
        return object("field_errors", 0, "success", 1);
    }

    private JsonObject fieldError(String code) {
        return object("field_errors", 1, "success", 0, "fieldErrors", gson.toJson(object("error", code)));
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    private JsonObject object(Object... keysAndValues) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.add((String) keysAndValues[i], gson.toJsonTree(keysAndValues[i + 1]));
        }
        return json;
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return values;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
