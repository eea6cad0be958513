/*
 * Stand-in for the status server (https://status.example), which can't be had: a small HTTPS
 * server on this machine's port 443 that answers the app's status request from the users and
 * vehicles in stubs/standin/users.json. Tests start and stop it. The app's URLs stay as they are:
 * the test JVM maps status.example and service.example to 127.0.0.1 (-Djdk.net.hosts.file) and
 * trusts the self-signed certificate that build/android-build.sh makes in target/standin/. A
 * Robolectric test that calls it needs @ConscryptMode(OFF): with Conscrypt first, that trust store
 * is not used and the connection fails.
 * Another path is one more handle(path, handler) line in start(). It also stands in for the beacon
 * server (https://service.example/servlet/beaconLostMarkService): it records the event for the tag.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    static final String KEYSTORE = "target/standin/server.p12";
    static final char[] PASSWORD = "standin".toCharArray();
    static final String USERS = "stubs/standin/users.json";

    private static HttpsServer server;
    private static final List<String> requests = new ArrayList<>();
    private static final Map<String, String> beaconEvents = new HashMap<>();

    private StandInServer() {
    }

    /** Answers one request on a path. */
    public interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** Starts the server on port 443 unless it runs already. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        // The JDK's own TLS, whatever provider Robolectric puts first.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        handle("/tnt/servlet/tntAndroidCurrentStatus", StandInServer::currentStatus);
        handle("/servlet/beaconLostMarkService", StandInServer::beaconLostMark);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        synchronized (requests) {
            requests.clear();
            beaconEvents.clear();
        }
    }

    /** The last event ("found", ...) the beacon server recorded for a tag's MAC address. */
    public static String beaconEvent(String macAddress) {
        synchronized (requests) {
            return beaconEvents.get(macAddress);
        }
    }

    /** The request lines (path?query) served so far, oldest first. */
    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    static void handle(String path, Handler handler) {
        server.createContext(path, exchange -> {
            synchronized (requests) {
                requests.add(exchange.getRequestURI().toString());
            }
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, "{\"status\":\"error\",\"msg\":\"" + e + "\"}");
            }
        });
    }

    /**
     * The user's vehicles changed after the server_ts the app sends back (all of them on its first
     * request), a fresh server_ts and ti, and the user's flags; "invalid_user" for an unknown user.
     */
    static void currentStatus(HttpExchange exchange) throws Exception {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (!query.containsKey("orgid") || !query.containsKey("userid")) {
            reply(exchange, 400, "{\"status\":\"error\",\"msg\":\"orgid and userid are required\"}");
            return;
        }
        JSONObject user = findUser(query.get("orgid"), query.get("userid"));
        if (user == null) {
            reply(exchange, 200, "{\"status\":\"invalid_user\",\"response\":[]}");
            return;
        }
        long since;
        try {
            since = Long.parseLong(query.get("server_ts"));
        } catch (RuntimeException e) {
            since = 0;
        }
        JSONArray changed = new JSONArray();
        JSONArray vehicles = user.getJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            if (vehicles.getJSONObject(i).getLong("updated") > since) {
                changed.put(vehicles.getJSONObject(i));
            }
        }
        long now = System.currentTimeMillis();
        JSONObject answer = new JSONObject(user.getJSONObject("flags").toString());
        answer.put("status", "ok");
        answer.put("server_ts", String.valueOf(now));
        answer.put("ti", String.valueOf(now / 1000));
        answer.put("response", changed);
        reply(exchange, 200, answer.toString());
    }

    /** The beacon server's mark: the form's event recorded for its tag; an error if a field is missing. */
    static void beaconLostMark(HttpExchange exchange) throws Exception {
        Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        for (String field : new String[] {"userIdEncrypt", "orgid", "phoneid", "mac_address", "event"}) {
            if (!form.containsKey(field)) {
                reply(exchange, 400, "{\"status\":\"error\",\"msg\":\"" + field + " is required\"}");
                return;
            }
        }
        synchronized (requests) {
            beaconEvents.put(form.get("mac_address"), form.get("event"));
        }
        reply(exchange, 200, "{\"status\":\"ok\"}");
    }

    static JSONObject findUser(String orgid, String userid) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(USERS)), StandardCharsets.UTF_8);
        JSONArray users = new JSONObject(text).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (orgid.equals(user.getString("orgid")) && userid.equals(user.getString("userid"))) {
                return user;
            }
        }
        return null;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
