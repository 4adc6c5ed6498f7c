package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the ad server, for tests and the example only. It listens on 127.0.0.1, ports 80 and 8080, and 443 with
 * TLS (the hosts in stubs/hosts point the SDK's server names here), computes each answer from the request, and records every
 * request it gets as "METHOD host/path?query" so that a test can read the hits.
 * App id "nofill" gets a no-fill answer, app id "default" a default (house) ad.
 */
public final class AdServer {

    public static final String NO_FILL_APP_ID = "nofill";
    public static final String DEFAULT_AD_APP_ID = "default";
    /** App id whose banner is a rich-media (MRAID) ad. */
    public static final String RICH_MEDIA_APP_ID = "richmedia";

    /** The MRAID page script: the functions the SDK calls on window.mraid, and the ad's calls through its bridge. */
    private static final String MRAID_SCRIPT = "<script>window.mraid = {"
            + "setCurrentPosition: function(p) { mraid.currentPosition = p; },"
            + "setMraidDefaultPosition: function(p) { mraid.defaultPosition = p; },"
            + "setScreenSize: function(s) { mraid.screenSize = s; },"
            + "setMraidMaxSize: function(s) { mraid.maxSize = s; },"
            + "fireErrorEvent: function(message, action) { console.log(action + ': ' + message); },"
            + "expand: function(url) { MiterixMraidBridge.expand(url || '', false); },"
            + "close: function() { MiterixMraidBridge.close(); },"
            + "open: function(url) { MiterixMraidBridge.open(url); }"
            + "};</script>";

    private static final List<String> HITS = Collections.synchronizedList(new ArrayList<>());
    private static boolean started;

    private AdServer() {
    }

    /** Starts the server once per JVM. */
    public static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        for (int port : new int[] {80, 8080, 443}) {
            HttpServer server = port == 443 ? https() : HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            server.createContext("/", AdServer::handle);
            server.start();
        }
        started = true;
    }

    /** Port 443, with the key in the build's key store, which the tests' JVM trusts (javax.net.ssl.trustStore). */
    private static HttpsServer https() throws IOException {
        try {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            return server;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The requests received so far. */
    public static List<String> hits() {
        synchronized (HITS) {
            return new ArrayList<>(HITS);
        }
    }

    public static void clearHits() {
        HITS.clear();
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        HITS.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + path
                + (rawQuery == null ? "" : "?" + rawQuery));
        Map<String, String> params = query(rawQuery);
        try {
            if (path.endsWith("/actions/createClient")) {
                send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/simpleM2M/")) {
                banner(exchange, params);
            } else if (path.endsWith("/simpleM2M/config")) {
                NativeAds.config(exchange, params);
            } else if (path.endsWith("/simpleM2M/native")) {
                NativeAds.nativeAd(exchange, params);
            } else if (path.startsWith("/img/")) {
                NativeAds.image(exchange, path);
            } else if (path.startsWith("/track/") || path.startsWith("/landing") || exchange.getRequestHeaders().getFirst("Host").startsWith("sdk-analytics.")) {
                send(exchange, 200, "text/plain", new byte[0]);
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    /** An HTML banner of the requested size: rw/rh, else ow/oh, else 320 by 50. */
    private static void banner(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (NO_FILL_APP_ID.equals(params.get("aid"))) {
            exchange.getResponseHeaders().add("X-IA-Error", "NO_FILL");
            send(exchange, 200, "text/html", new byte[0]);
            return;
        }
        int width = size(params, "rw", "ow", 320);
        int height = size(params, "rh", "oh", 50);
        boolean richMedia = RICH_MEDIA_APP_ID.equals(params.get("aid"));
        String html = "<html><head>" + (richMedia ? MRAID_SCRIPT : "") + "</head><body style=\"margin:0\"><div"
                + (richMedia ? " onclick=\"mraid.expand()\"" : "") + " style=\"width:" + width + "px;height:" + height
                + "px;background:#1565c0;color:#ffffff\">Ad " + width + "x" + height + " for " + params.get("aid")
                + "</div></body></html>";
        exchange.getResponseHeaders().add("X-IA-Ad-Width", Integer.toString(width));
        exchange.getResponseHeaders().add("X-IA-Ad-Height", Integer.toString(height));
        exchange.getResponseHeaders().add("X-IA-Ad-Type", DEFAULT_AD_APP_ID.equals(params.get("aid")) ? "default" : "banner");
        exchange.getResponseHeaders().add("X-IA-sdkClickUrl", NativeAds.HOST + "/track/click?aid=" + params.get("aid"));
        network(exchange, params.get("aid"));
        send(exchange, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An app id net-NAME or net-NAME.PLACEMENT names the network that serves the ad, and the placement that its
     * adapter reads under FB (placement-APPID when the app id gives none).
     */
    static void network(HttpExchange exchange, String appId) {
        if (appId != null && appId.startsWith("net-")) {
            String[] network = appId.substring("net-".length()).split("\\.", 2);
            exchange.getResponseHeaders().add("X-IA-SdkAdapterName", network[0]);
            exchange.getResponseHeaders().add("X-IA-SdkAdapterData", "FB=" + (network.length > 1 ? network[1] : "placement-" + appId));
        }
    }

    private static int size(Map<String, String> params, String required, String optional, int fallback) {
        String value = params.containsKey(required) ? params.get(required) : params.get(optional);
        return value == null ? fallback : Integer.parseInt(value);
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
