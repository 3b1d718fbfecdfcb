// Stand-in for the vendor's cloud (AppConstants.SERVER_URL: JSON bodies {"CID": n, "SID": ..., "PL": ...}
// answered with {"RC": n, "SID": ..., "PL": {...}}) and for its app store (AppConstants.BASE_URL: the app
// and firmware upgrade files, the WeChat partner config, the text config list and the files they name).
// Also WeChat's OAuth host (system property light.wechat.url): the codes the WeChat stand-in asks for
// (/sns/oauth2/authorize), the access token and user info for them, and the user's avatar.
// A small HTTP server on a free loopback port; the state and the answer to each CID are in CloudState.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public class CloudServer {

    private final HttpServer http;
    private final ExecutorService executor;
    private final CloudState state = new CloudState();

    // What the app store publishes.
    private int appVersionCode = 1;
    private String appVersionName = "1.0";
    private byte[] appPackage = new byte[0];
    private String firmwareVersion;
    private byte[] firmwareImage = new byte[0];
    private final Map<String, JsonObject> configs = new LinkedHashMap<String, JsonObject>();

    private CloudServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-standin");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/svc", this::handleCommand);
        http.createContext("/wx", this::handleCommand);
        http.createContext("/store/", this::handleStore);
        http.createContext("/sns/", this::handleWeChat);
    }

    /** Starts the server and points the app at it (light.server.url, light.store.url, light.wechat.url). */
    public static CloudServer start() {
        try {
            CloudServer server = new CloudServer();
            // Started from a daemon thread, whose status the server's dispatcher thread inherits, so a
            // run that forgets stop() still ends.
            Thread starter = new Thread(server.http::start, "cloud-standin-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.setProperty("light.server.url", server.url());
            System.setProperty("light.store.url", server.storeUrl());
            System.setProperty("light.wechat.url", server.base());
            return server;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("cannot start the cloud stand-in", e);
        }
    }

    public String url() {
        return base() + "/svc";
    }

    public String storeUrl() {
        return base() + "/store/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The last code issued to a phone ("+86-138...", or its local number) or e-mail, or null. */
    public String lastCode(String phoneOrEmail) {
        synchronized (state) {
            return state.lastCode(phoneOrEmail);
        }
    }

    /** Publishes an insurance policy of the programme, to be verified by its number and ID card. */
    public void addPolicy(String policyId, String idCard, String name, String sex, String dateOfBirth,
                          String deviceMac) {
        synchronized (state) {
            state.addPolicy(policyId, idCard, name, sex, dateOfBirth, deviceMac);
        }
    }

    /** The app version the store offers (code as in the manifest) and its package. */
    public synchronized void setAppVersion(int versionCode, String versionName, byte[] apk) {
        appVersionCode = versionCode;
        appVersionName = versionName;
        appPackage = apk;
    }

    /** The bracelet firmware the store offers; null publishes none. */
    public synchronized void setFirmwareVersion(String version, byte[] image) {
        firmwareVersion = version;
        firmwareImage = image;
    }

    /** Publishes a text config (e.g. "hulk_level_cfg") of the given version in tips_config.json. */
    public synchronized void publishConfig(String key, int version, String content) {
        JsonObject entry = new JsonObject();
        entry.addProperty("version", version);
        entry.addProperty("content", content);
        configs.put(key, entry);
    }

    private String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void handleCommand(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, new byte[0], "text/plain");
                return;
            }
            InputStream in = ex.getRequestBody();
            String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
            if (enc != null && enc.contains("gzip")) {
                in = new GZIPInputStream(in);
            }
            JsonObject request;
            try {
                request = JsonParser.parseString(new String(readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                send(ex, 400, new byte[0], "text/plain");
                return;
            }
            byte[] answer;
            synchronized (state) {
                try {
                    answer = json(state.answer(request));
                } catch (RuntimeException e) { // a PL the commands cannot read
                    e.printStackTrace();
                    answer = "{\"RC\":-11}".getBytes(StandardCharsets.UTF_8);
                }
            }
            send(ex, 200, answer, "application/json; charset=utf-8");
        } finally {
            ex.close();
        }
    }

    private void handleStore(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring("/store/".length());
            byte[] body = null;
            String type = "application/json; charset=utf-8";
            synchronized (this) {
                if (name.equals("light_upgrade.json")) {
                    body = json(appUpgrade());
                } else if (name.startsWith("v2/light_upgrade_device.") && name.endsWith(".json")) {
                    String current = name.substring("v2/light_upgrade_device.".length(), name.length() - 5);
                    body = json(firmwareUpgrade(current));
                } else if (name.equals("wx_partner_config.json")) {
                    JsonObject wx = new JsonObject();
                    for (String cid : new String[] {"20511", "20531", "20541"}) {
                        wx.addProperty(cid, base() + "/wx");
                    }
                    body = json(wx);
                } else if (name.equals("tips_config.json")) {
                    JsonArray list = new JsonArray();
                    for (Map.Entry<String, JsonObject> e : configs.entrySet()) {
                        JsonObject item = new JsonObject();
                        item.addProperty("key", e.getKey());
                        item.add("version", e.getValue().get("version"));
                        item.addProperty("url", storeUrl() + "config/" + e.getKey() + ".json");
                        list.add(item);
                    }
                    body = json(list);
                } else if (name.startsWith("config/") && name.endsWith(".json")) {
                    JsonObject entry = configs.get(name.substring(7, name.length() - 5));
                    if (entry != null) {
                        body = entry.get("content").getAsString().getBytes(StandardCharsets.UTF_8);
                    }
                } else if (name.equals(appFileName())) {
                    body = appPackage;
                    type = "application/vnd.android.package-archive";
                } else if (firmwareVersion != null && name.startsWith("light_") && name.endsWith("_" + firmwareVersion + ".bin")) {
                    body = firmwareImage;
                    type = "application/octet-stream";
                }
            }
            sendFound(ex, body, type);
        } finally {
            ex.close();
        }
    }

    private void handleWeChat(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = new LinkedHashMap<String, String>();
            String raw = ex.getRequestURI().getQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
            byte[] body = null;
            String type = "application/json; charset=utf-8";
            synchronized (state) {
                if (path.equals("/sns/oauth2/authorize")) {
                    body = state.weChatAuthorize(query.get("scope")).getBytes(StandardCharsets.UTF_8);
                    type = "text/plain; charset=utf-8";
                } else if (path.equals("/sns/oauth2/access_token")) {
                    // Only the code is read here: appid, secret and grant_type are ignored,
                    // whereas WeChat requires them for this call and refuses a mismatched appid or
                    // secret.
                    body = json(state.weChatToken(query.get("code")));
                } else if (path.equals("/sns/userinfo")) {
                    body = json(state.weChatUserInfo(query.get("access_token"), query.get("openid"),
                            base() + "/sns/avatar/"));
                } else if (path.startsWith("/sns/avatar/") && state.isWeChatUser(path.substring(12))) {
                    body = avatar(path.substring(12));
                    type = "image/png";
                }
            }
            sendFound(ex, body, type);
        } finally {
            ex.close();
        }
    }

    /** A WeChat user's avatar: a square in a colour of their own. */
    private static byte[] avatar(String openId) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                image.setRGB(x, y, openId.hashCode() & 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private JsonObject appUpgrade() {
        JsonObject o = new JsonObject();
        o.addProperty("versionCode", String.valueOf(appVersionCode));
        o.addProperty("versionName", appVersionName);
        o.addProperty("downloadUrl", storeUrl() + appFileName());
        o.addProperty("description", appFileName());
        o.addProperty("crc32", crc32(appPackage));
        o.addProperty("updateContent", "Version " + appVersionName);
        return o;
    }

    /** versionCode: the published firmware, the current one when they agree, or "no_update". */
    private JsonObject firmwareUpgrade(String current) {
        JsonObject o = new JsonObject();
        if (firmwareVersion == null) {
            o.addProperty("versionCode", "no_update");
            return o;
        }
        String file = "light_" + current + "_" + firmwareVersion + ".bin";
        o.addProperty("versionCode", firmwareVersion);
        o.addProperty("downloadUrl", storeUrl() + file);
        o.addProperty("description", file);
        o.addProperty("crc32", crc32(firmwareImage));
        o.addProperty("updateContent", "Firmware " + firmwareVersion);
        return o;
    }

    private String appFileName() {
        return "light_" + appVersionCode + ".apk";
    }

    private static String crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return Long.toHexString(crc.getValue());
    }

    private static byte[] json(JsonElement e) {
        return e.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Long answers go out gzipped when the client accepts it, as HttpClient.readResponse expects. */
    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip") && body.length > 512) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(buf);
            gz.write(body);
            gz.close();
            body = buf.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** The body with 200, or 404 when there is none. */
    private static void sendFound(HttpExchange ex, byte[] body, String type) throws IOException {
        if (body == null) {
            send(ex, 404, new byte[0], "text/plain");
        } else {
            send(ex, 200, body, type);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
