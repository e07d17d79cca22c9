// Stand-in for the vendor's servers, which cannot be had here: the version check
// (mappgapi.vendor.example), the event log and the Notification API (api.example). One HTTPS server
// on port 443 of the address that stubs/hosts gives those names (127.0.0.1), with the self-signed
// certificate of stubs/standin.p12; the tests' JVM reaches it through that hosts file and trust
// store (surefire's argLine), not through the app's code. It records every request it reads, for
// the tests and the start command to look at.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each answered request gets status 200 with a JSON body whose errorCode or code field carries the
 * outcome. handle decodes every path segment, then takes the server's lock, which also guards the
 * version table and the request list behind publish, received and clear, and sends the path to the
 * notification, log or version-check handler. A version check is recorded even when nothing is
 * published, a log only when its path has one of two accepted shapes, and a notification call only
 * for three known operations with a parsable body, a non-blank Authorization header and a
 * non-empty token.
 */
public class VendorStandInServer {
    private static VendorStandInServer running;

    private final Properties versions = new Properties();
    private final List<Map<String, String>> received = new ArrayList<>();

    /**
     * Starts the server once for this JVM and gives it back on later calls.
     */
    public static synchronized VendorStandInServer start() throws Exception {
        if (running == null) running = new VendorStandInServer();
        return running;
    }

    private VendorStandInServer() throws Exception {
        try (InputStream in = new FileInputStream("stubs/standin/versions.properties")) {
            versions.load(in);
        }
        char[] password = System.getProperty("standin.password", "standin").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/standin.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Publishes a version of an app for a platform, as the data file does. */
    public synchronized void publish(String app, String platform, int version, int force) {
        versions.setProperty(app + "/" + platform, version + " " + force);
    }

    /** What the server has read so far, oldest first: each request's kind and fields. */
    public synchronized List<Map<String, String>> received() {
        return new ArrayList<>(received);
    }

    /** The requests of one kind. */
    public synchronized List<Map<String, String>> received(String kind) {
        List<Map<String, String>> ofKind = new ArrayList<>();
        for (Map<String, String> request : received) {
            if (kind.equals(request.get("kind"))) ofKind.add(request);
        }
        return ofKind;
    }

    public synchronized void clear() {
        received.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().split("/", -1);
        for (int i = 0; i < path.length; i++) path[i] = URLDecoder.decode(path[i], "UTF-8");
        String answer;
        synchronized (this) {
            if (path.length > 2 && path[1].equals("notapi")) {
                answer = notificationApi(exchange, String.join("/", java.util.Arrays.copyOfRange(path, 3, path.length)));
            } else if (path.length > 3 && path[3].equals("log")) {
                answer = log(path);
            } else if (path.length == 8 && path[5].equals("version") && path[6].equals("check")) {
                answer = versionCheck(path[3], path[4]);
            } else {
                answer = "{\"errorCode\":404}";
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // /v1/app/<app>/<platform>/version/check/<key>
    private String versionCheck(String app, String platform) {
        record("version-check", "app", app, "platform", platform);
        String published = versions.getProperty(app + "/" + platform);
        if (published == null) return "{\"errorCode\":404}";
        String[] versionAndForce = published.trim().split("\\s+");
        JsonObject data = new JsonObject();
        data.addProperty("configString", "");
        data.addProperty("name", app);
        data.addProperty("platform", platform);
        data.addProperty("version", Integer.parseInt(versionAndForce[0]));
        data.addProperty("force", Integer.parseInt(versionAndForce[1]));
        JsonObject answer = new JsonObject();
        answer.addProperty("errorCode", 200);
        answer.addProperty("ts", String.valueOf(System.currentTimeMillis()));
        answer.add("data", data);
        answer.add("config", new JsonObject());
        return answer.toString();
    }

    // /v1/app/log/<app>/<platform>/<token>/vapp/<version>/<type>/<time>/<label>/<key>, or for a
    // proximity alert .../vapp/<version>/lat/<lat>/lng/<lng>/GF_IN/<time>/proximity/<count>/<key>
    private String log(String[] p) {
        if (p.length == 13 && p[7].equals("vapp")) {
            record("log", "app", p[4], "platform", p[5], "token", p[6], "version", p[8], "type", p[9], "time", p[10], "label", p[11]);
        } else if (p.length == 18 && p[7].equals("vapp") && p[9].equals("lat") && p[11].equals("lng") && p[15].equals("proximity")) {
            record("proximity-log", "app", p[4], "platform", p[5], "token", p[6], "version", p[8], "lat", p[10], "lng", p[12], "type", p[13], "time", p[14], "count", p[16]);
        } else {
            return "{\"errorCode\":400}";
        }
        return "{\"errorCode\":200}";
    }

    // POST /notapi/v1/<operation> with a JSON object that holds the device's token
    private String notificationApi(HttpExchange exchange, String operation) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> fields = new LinkedHashMap<>();
        try {
            JsonObject body = JsonParser.parseString(read(exchange.getRequestBody())).getAsJsonObject();
            for (String name : body.keySet()) fields.put(name, body.get(name).getAsString());
        } catch (RuntimeException e) {
            return "{\"code\":400,\"msg\":\"Unreadable request body\"}";
        }
        if (authorization == null || authorization.trim().isEmpty()) return "{\"code\":401,\"msg\":\"Missing authorization\"}";
        if (fields.get("token") == null || fields.get("token").isEmpty()) return "{\"code\":402,\"msg\":\"Missing token\"}";
        switch (operation) {
            case "device/register":
            case "device/externalids":
            case "notification/opened":
                fields.put("kind", operation);
                received.add(fields);
                return "{\"code\":0,\"msg\":\"OK\"}";
            default:
                return "{\"code\":404,\"msg\":\"Unknown operation\"}";
        }
    }

    private void record(String kind, String... namesAndValues) {
        Map<String, String> request = new LinkedHashMap<>();
        request.put("kind", kind);
        for (int i = 0; i < namesAndValues.length; i += 2) request.put(namesAndValues[i], namesAndValues[i + 1]);
        received.add(request);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
