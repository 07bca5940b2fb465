/*
 * Stand-ins for the outside servers the app calls, which can't be reached here. One HTTP server on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver) does each one's work from the data files in stubs/data:
 *  - the activation panel, /panel.example/api/v1/activate?mac= : a licence server's stand-in, so it always
 *    refuses ("active":false), as trial or expired for the device codes that panel.json lists;
 *  - the account's streaming server, /player_api.php and /xmltv.php (accounts.json, guide.xml), reached
 *    as http://localhost:PORT like any server an account names;
 *  - the update server, /updates.example/ : the version file (smartplay.json) and the package it names;
 *  - the QR image service, /api.qrserver.com/v1/create-qr-code/ : a PNG QR code of its data parameter;
 *  - the speed-test server list, /www.speedtest.net/api/js/servers (servers.json).
 * The app's own https hosts are routed here: https://HOST/PATH goes to http://127.0.0.1:PORT/HOST/PATH,
 * PORT being the system property standins.port.
 */
package stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public final class StandIns {

    /** Starts the server once for this JVM and routes https to it; gives the account server's address. */
    public static synchronized String start() throws IOException {
        if (System.getProperty("standins.port") == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/panel.example/api/v1/activate", handler(ex -> panel(ex)));
            server.createContext("/player_api.php", handler(ex -> playerApi(ex)));
            server.createContext("/xmltv.php", handler(ex -> send(ex, account(query(ex)) == null ? 403 : 200, data("guide.xml"))));
            server.createContext("/updates.example/", handler(ex -> {
                String name = ex.getRequestURI().getPath().substring("/updates.example/".length());
                File f = new File(dataDir(), name);
                send(ex, f.isFile() ? 200 : 404, f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
            }));
            server.createContext("/api.qrserver.com/v1/create-qr-code/", handler(ex -> qr(ex)));
            server.createContext("/www.speedtest.net/api/js/servers", handler(ex -> send(ex, 200, data("servers.json"))));
            server.start();
            System.setProperty("standins.port", String.valueOf(server.getAddress().getPort()));
            try {
                URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new URLStreamHandler() {
                    @Override protected URLConnection openConnection(URL u) throws IOException {
                        return new URL("http://127.0.0.1:" + System.getProperty("standins.port") + "/" + u.getHost() + u.getFile()).openConnection();
                    }
                } : null);
            } catch (Error alreadySet) {
                // the factory stays from an earlier class loader; it reads the port at each call
            }
        }
        return "http://localhost:" + System.getProperty("standins.port");
    }

    interface Work { void on(HttpExchange ex) throws Exception; }

    static HttpHandler handler(Work work) {
        return ex -> {
            try { work.on(ex); } catch (Exception e) { send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8)); }
        };
    }

    static File dataDir() { return new File(System.getProperty("standins.data", "stubs/data")); }

    static byte[] data(String name) throws Exception { return Files.readAllBytes(new File(dataDir(), name).toPath()); }

    static JSONObject json(String name) throws Exception { return new JSONObject(new String(data(name), StandardCharsets.UTF_8)); }

    static Map<String, String> query(HttpExchange ex) throws Exception {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** Never accepts a device: every answer is "active":false. */
    static void panel(HttpExchange ex) throws Exception {
        JSONObject list = json("panel.json"), res = new JSONObject();
        String mac = query(ex).getOrDefault("mac", "");
        res.put("active", false);
        if (contains(list.getJSONArray("trial"), mac)) {
            res.put("isTrial", true).put("reason", "expired").put("message", list.getString("trialMessage"));
        } else if (contains(list.getJSONArray("expired"), mac)) {
            res.put("reason", "expired").put("message", list.getString("expiredMessage"));
        }
        send(ex, 200, res.toString().getBytes(StandardCharsets.UTF_8));
    }

    static boolean contains(JSONArray a, String value) throws Exception {
        for (int i = 0; i < a.length(); i++) if (a.getString(i).equalsIgnoreCase(value)) return true;
        return false;
    }

    /** The account whose username and password the query gives; null for wrong credentials. */
    static JSONObject account(Map<String, String> q) throws Exception {
        JSONArray users = json("accounts.json").getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("username").equals(q.get("username")) && u.getString("password").equals(q.get("password"))) return u;
        }
        return null;
    }

    static void playerApi(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex);
        JSONObject user = account(q), res = new JSONObject();
        String action = q.get("action");
        if (user == null) {
            res.put("user_info", new JSONObject().put("auth", 0));
        } else if (action != null) {
            String list = "get_live_streams".equals(action) ? "live" : "get_vod_streams".equals(action) ? "movies" : "get_series".equals(action) ? "series" : "";
            send(ex, 200, user.optJSONArray(list) == null ? "[]".getBytes() : user.getJSONArray(list).toString().getBytes(StandardCharsets.UTF_8));
            return;
        } else {
            JSONObject info = new JSONObject().put("username", user.getString("username")).put("auth", 1);
            for (String k : new String[]{"status", "exp_date", "is_trial", "active_cons", "created_at", "max_connections"}) info.put(k, user.getString(k));
            res.put("user_info", info).put("server_info", json("accounts.json").getJSONObject("server_info"));
        }
        // slashes left plain, as in the data files
        send(ex, 200, res.toString().replace("\\/", "/").getBytes(StandardCharsets.UTF_8));
    }

    static void qr(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex);
        int size = Integer.parseInt(q.getOrDefault("size", "300x300").split("x")[0]);
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.MARGIN, Integer.parseInt(q.getOrDefault("margin", "4")));
        BitMatrix m = new QRCodeWriter().encode(q.getOrDefault("data", ""), BarcodeFormat.QR_CODE, size, size, hints);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++) for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        send(ex, 200, png.toByteArray());
    }
}
