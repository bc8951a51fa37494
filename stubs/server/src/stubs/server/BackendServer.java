// Stand-in for the bars' management backend (not the real service): answers the calls of
// the backend, as the README describes, over HTTP from stubs/server/data.json, checks sign, sessionKey, the password
// signature and the SMS code, serves the update package and the splash picture, and arms the RFB
// stand-in (RfbServer) on sendRedisChannelMsg. It prints every call it receives.
package stubs.server;

import com.example.maintenancemaster.AppConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Collections;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class BackendServer {

    /** Salt RemoteRequest appends to the sorted params before md5Utf8. */
    static final String SIGN_SALT = "YOUR_SIGN_SALT";
    /** Key SignUtils appends in sign(...). */
    static final String KIT = "KESN Kit Framework";
    static final String CODE_PENDING = "验证码5分钟内有效。";
    static final long CODE_VALIDITY_MS = 5 * 60 * 1000L;
    /** Zone of the time getExtendsInfo reports (NetworkManager reads it as Asia/Shanghai). */
    static final TimeZone SERVER_ZONE = TimeZone.getTimeZone("Asia/Shanghai");

    /** Every call received ("name {params}"), oldest first, for the tests that check what the app asked. */
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<String>());

    private final int port;
    private final File dataFile;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, String[]> codes = new HashMap<>(); // user -> {code, issued ms}
    private final Set<String> synced = new HashSet<>(); // callers that got the server time
    private JsonObject data;
    private HttpServer http;
    private ExecutorService executor;
    private RfbServer rfb;

    public BackendServer(int port) {
        this(port, defaultDataFile());
    }

    public BackendServer(int port, File dataFile) {
        this.port = port;
        this.dataFile = dataFile;
    }

    static File defaultDataFile() {
        String p = System.getProperty("stubs.server.data");
        if (p != null) return new File(p);
        File f = new File("stubs/server/data.json");
        return f.exists() ? f : new File("data.json");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8083;
        BackendServer server = args.length > 1 ? new BackendServer(port, new File(args[1])) : new BackendServer(port);
        RfbServer rfb = new RfbServer(5700);
        rfb.start();
        server.setRfbServer(rfb);
        server.start();
        System.out.println("[server] backend stand-in on port " + port + ", RFB stand-in on port 5700, data " + server.dataFile);
    }

    public synchronized void start() throws IOException {
        try (Reader r = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor = Executors.newCachedThreadPool());
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
        }
        http = null;
    }

    public int getPort() {
        return port;
    }

    /** The RFB stand-in sendRedisChannelMsg arms (null: none). */
    public synchronized void setRfbServer(RfbServer rfb) {
        this.rfb = rfb;
    }

    /** The live data (read from data.json at start; calls that change something change it). */
    public synchronized JsonObject data() {
        return data;
    }

    /** The last SMS code issued to a user, or null. */
    public synchronized String lastCode(String username) {
        String[] c = codes.get(username);
        return c == null ? null : c[0];
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && serveFile(ex, path)) return;
            String name = path.substring(1);
            Map<String, String> params = new TreeMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            System.out.println("[server] " + name + " " + params);
            RECEIVED.add(name + " " + params);
            String host = ex.getRequestHeaders().getFirst("Host");
            JsonObject reply;
            synchronized (this) {
                reply = call(name, params, ex.getRemoteAddress().getAddress().getHostAddress(),
                        host != null ? host : "localhost:" + port);
            }
            if (reply == null) {
                send(ex, 404, "text/plain", ("no such call: " + name).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json;charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean serveFile(HttpExchange ex, String path) throws IOException {
        if (path.equals("/splash.png")) {
            BufferedImage img = new BufferedImage(180, 320, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0x1E88E5));
            g.fillRect(0, 0, 180, 320);
            g.setColor(Color.WHITE);
            g.fillOval(50, 120, 80, 80);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            System.out.println("[server] GET " + path);
            send(ex, 200, "image/png", out.toByteArray());
            return true;
        }
        if (path.equals(URI.create(AppConfig.UPDATE_URL).getPath()) || path.equals(URI.create(AppConfig.DOWNLOAD_URL).getPath())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("stand-in.txt"));
                zip.write("update package of the backend stand-in".getBytes(StandardCharsets.UTF_8));
            }
            System.out.println("[server] GET " + path);
            send(ex, 200, "application/vnd.android.package-archive", out.toByteArray());
            return true;
        }
        if (path.startsWith("/router/")) {
            System.out.println("[server] GET " + path);
            send(ex, 200, "text/html;charset=utf-8",
                    "<html><body><h3>路由器管理</h3><p>stand-in page</p></body></html>".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        return false;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    // ---------------------------------------------------------------- calls

    private static JsonObject reply(int status, String message, JsonElement object) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.addProperty("message", message);
        r.add("object", object == null ? JsonNull.INSTANCE : object);
        return r;
    }

    private static JsonObject ok(JsonElement object) {
        return reply(200, "成功", object);
    }

    private JsonObject call(String name, Map<String, String> p, String caller, String host) {
        String sign = p.remove("sign");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        if (sign == null || !sign.equals(md5(sb.append(SIGN_SALT).toString()))) {
            return isKnown(name) ? reply(403, "签名错误", null) : null;
        }
        switch (name) {
            case "getExtendsInfo": {
                JsonObject o = new JsonObject();
                o.addProperty("ip", caller);
                o.addProperty("dateFormat", format(new Date(), "yyyy-MM-dd HH:mm:ss", SERVER_ZONE));
                o.addProperty("timestamp", System.currentTimeMillis());
                synced.add(caller);
                return ok(o);
            }
            case "searchLatestVersion": {
                JsonObject v = data.getAsJsonObject("version").deepCopy();
                v.addProperty("url", "http://" + host + "/splash.png");
                return ok(v);
            }
            case "validateUser":
                return validateUser(p);
        }
        if (!isKnown(name)) return null;
        JsonObject user = findUser(p.get("username"));
        if (user == null || !str(user, "sessionKey").equals(p.get("sessionKey"))) {
            return reply(401, "登录已失效，请重新登录", null);
        }
        switch (name) {
            case "ackFromScanApp":
            case "sendRedisValidateMsg":
            case "sendConnectInfo":
                return ok(null);
            case "getBarGroupInfo": {
                JsonArray a = new JsonArray();
                for (JsonElement ge : data.getAsJsonArray("groups")) {
                    JsonObject g = ge.getAsJsonObject().deepCopy();
                    int active = 0, max = 0;
                    for (JsonElement b : data.getAsJsonArray("bars")) {
                        if (b.getAsJsonObject().get("groupId").equals(g.get("groupId"))) {
                            max++;
                            if (onlineHosts(b.getAsJsonObject()) > 0) active++;
                        }
                    }
                    g.addProperty("activeCnt", active);
                    g.addProperty("maxCnt", max);
                    a.add(g);
                }
                return ok(a);
            }
            case "getBarListByGroupId":
            case "getBarListBySearchName": {
                JsonArray a = new JsonArray();
                for (JsonElement be : data.getAsJsonArray("bars")) {
                    JsonObject b = be.getAsJsonObject();
                    if (name.equals("getBarListByGroupId") ? str(b, "groupId").equals(p.get("groupId"))
                            : str(b, "barName").contains(p.getOrDefault("searchKey", ""))) {
                        JsonObject o = new JsonObject();
                        o.add("barId", b.get("barId"));
                        o.add("barName", b.get("barName"));
                        o.addProperty("barServerOnLineCnt", onlineHosts(b));
                        o.addProperty("barServerCnt", b.getAsJsonArray("hosts").size());
                        o.addProperty("groupName", groupName(b));
                        o.addProperty("passportName", p.get("username"));
                        o.add("type", b.get("type"));
                        a.add(o);
                    }
                }
                return ok(a);
            }
            case "getBarServiceListByBarId": {
                JsonObject b = findBar(p.get("barId"));
                if (b == null) return reply(404, "网吧不存在", null);
                JsonObject o = new JsonObject();
                JsonArray hosts = new JsonArray();
                for (JsonElement h : b.getAsJsonArray("hosts")) hosts.add(hostInfo(h.getAsJsonObject()));
                JsonArray routes = new JsonArray();
                for (JsonElement re : b.getAsJsonArray("routes")) {
                    JsonObject r = re.getAsJsonObject().deepCopy();
                    r.remove("access");
                    routes.add(r);
                }
                o.add("listAppbsinfo", hosts);
                o.add("listAppRemoting", routes);
                o.add("bcInfo", b.get("bcInfo"));
                return ok(o);
            }
            case "getRemotingRouteInfo": {
                JsonObject b = findBar(p.get("barId"));
                if (b != null) for (JsonElement re : b.getAsJsonArray("routes")) {
                    JsonObject r = re.getAsJsonObject();
                    if (str(r, "autoRemotingConfigId").equals(p.get("autoRemotingConfigId"))) {
                        JsonObject acc = r.getAsJsonObject("access").deepCopy();
                        if (str(acc, "url").startsWith("/")) acc.addProperty("url", "http://" + host + str(acc, "url"));
                        return ok(acc);
                    }
                }
                return reply(404, "路由不存在", null);
            }
            case "checkBarServerIsActive": {
                JsonObject h = findHost(p.get("bsFlag"));
                return ok(new JsonPrimitive(h == null ? 0 : h.get("online").getAsInt()));
            }
            case "sendRedisChannelMsg": {
                // <id>;<user>;<barNo>;<hostFlag>;<remoteKey>;<pppoe>;<mode>;<timeout>;<serverAddr>
                String[] f = p.getOrDefault("channelMsg", "").split(";", -1);
                if (f.length < 9) return reply(500, "channelMsg格式错误", null);
                // VncConnectHelper.dailyHash(flag + shortHash(user)): the network date when the app
                // has synced it from getExtendsInfo, its local date otherwise.
                TimeZone zone = synced.contains(caller) ? SERVER_ZONE : TimeZone.getDefault();
                String sha = f[3] + md5(f[1]).substring(0, 8);
                String password = md5(sha + format(new Date(), "yyyyMMdd", zone)).substring(0, 8);
                System.out.println("[server] RFB password for " + f[3] + ": " + password);
                if (rfb != null) rfb.arm(password);
                return ok(null);
            }
            case "getBarClientListByBarId": {
                JsonObject b = findBar(p.get("barId"));
                return b == null ? reply(404, "网吧不存在", null) : ok(b.get("clients"));
            }
            // ------------------------------------------------ monitor side
            case "getWarningInfoByPassportName": {
                JsonObject o = new JsonObject();
                int monitoring = 0, today = 0;
                for (JsonElement be : data.getAsJsonArray("bars")) {
                    JsonObject b = be.getAsJsonObject();
                    if (monitorCount(b, true) > 0) monitoring++;
                    if (!warnings(b, null, null, true).isEmpty()) today++;
                }
                o.addProperty("allBarCnt", monitoring);
                o.addProperty("todayBarCnt", today);
                JsonArray groups = new JsonArray();
                for (JsonElement g : data.getAsJsonArray("groups")) {
                    JsonObject t = new JsonObject();
                    t.add("groupId", g.getAsJsonObject().get("groupId"));
                    t.add("groupName", g.getAsJsonObject().get("groupName"));
                    groups.add(t);
                }
                o.add("listGroup", groups);
                Set<String> types = new LinkedHashSet<>();
                for (JsonElement w : data.getAsJsonArray("warnings")) types.add(str(w.getAsJsonObject(), "monitorType"));
                JsonArray ta = new JsonArray();
                for (String t : types) ta.add(t);
                o.add("listMonitorType", ta);
                return ok(o);
            }
            case "getWarningInfoByGroupName": {
                JsonArray a = new JsonArray();
                for (JsonElement be : data.getAsJsonArray("bars")) {
                    JsonObject b = be.getAsJsonObject();
                    int n = warnings(b, null, null, false).size();
                    if (str(b, "groupId").equals(p.get("groupId")) && n > 0) {
                        JsonObject o = barRef(b);
                        o.addProperty("monitorCnt", n);
                        a.add(o);
                    }
                }
                return ok(a);
            }
            case "getWarningInfoByMonitorType": {
                Map<String, Set<String>> hostsByType = new LinkedHashMap<>();
                for (JsonElement we : data.getAsJsonArray("warnings")) {
                    JsonObject w = we.getAsJsonObject();
                    String t = str(w, "monitorType");
                    String want = p.getOrDefault("monitorType", "");
                    if (want.isEmpty() || want.equals(t)) {
                        hostsByType.computeIfAbsent(t, k -> new HashSet<>()).add(str(w, "computerFlag"));
                    }
                }
                JsonArray a = new JsonArray();
                for (Map.Entry<String, Set<String>> e : hostsByType.entrySet()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("monitorType", e.getKey());
                    o.addProperty("monitorCnt", e.getValue().size());
                    a.add(o);
                }
                return ok(a);
            }
            case "getAllBarListByPassportName":
            case "searchBarListByPassportName": {
                JsonArray a = new JsonArray();
                for (JsonElement be : data.getAsJsonArray("bars")) {
                    JsonObject b = be.getAsJsonObject();
                    int all = monitorCount(b, false);
                    if (all > 0 && (name.equals("getAllBarListByPassportName")
                            || str(b, "barName").contains(p.getOrDefault("searchKey", "")))) {
                        JsonObject o = barRef(b);
                        o.addProperty("allActive", monitorCount(b, true));
                        o.addProperty("allServerCnt", all);
                        a.add(o);
                    }
                }
                return ok(a);
            }
            case "searchBarServerListByBarId": {
                JsonObject b = findBar(p.get("barId"));
                JsonArray a = new JsonArray();
                if (b != null) for (JsonElement he : b.getAsJsonArray("hosts")) {
                    JsonObject h = he.getAsJsonObject();
                    if (!h.has("monitorJson")) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("barId", Integer.parseInt(str(b, "barId")));
                    o.add("barName", b.get("barName"));
                    o.add("monitorStatus", h.get("monitorStatus"));
                    o.add("computerFlag", h.get("flag"));
                    o.add("appbsinfo", hostInfo(h));
                    o.addProperty("monitorJson", gson.toJson(h.get("monitorJson")));
                    a.add(o);
                }
                return ok(a);
            }
            case "updateMonitorStatusByFlag": {
                JsonObject h = findHost(p.get("computerFlag"));
                if (h == null || !h.has("monitorJson")) return reply(404, "监控对象不存在", null);
                h.addProperty("monitorStatus", Integer.parseInt(p.get("monitorStatus")));
                return ok(null);
            }
            case "getTodayMonitorInfoByPassportName": {
                JsonArray a = new JsonArray();
                for (JsonElement be : data.getAsJsonArray("bars")) {
                    JsonObject b = be.getAsJsonObject();
                    JsonArray ws = warnings(b, null, null, true);
                    if (ws.isEmpty()) continue;
                    Set<String> hosts = new HashSet<>();
                    int read = 1;
                    for (JsonElement w : ws) {
                        hosts.add(str(w.getAsJsonObject(), "computerFlag"));
                        if (w.getAsJsonObject().get("isRead").getAsInt() == 0) read = 0;
                    }
                    JsonObject o = barRef(b);
                    o.addProperty("isRead", read);
                    o.addProperty("monitorCnt", hosts.size());
                    a.add(o);
                }
                return ok(a);
            }
            case "updateIsReadByPasssportName":
                for (JsonElement w : data.getAsJsonArray("warnings")) {
                    if (w.getAsJsonObject().get("daysAgo").getAsInt() == 0) w.getAsJsonObject().addProperty("isRead", 1);
                }
                return ok(null);
            case "getTodayBarServerInfoByBarId":
            case "getMonitorServerByBarId": {
                JsonObject b = findBar(p.get("barId"));
                JsonArray a = new JsonArray();
                if (b != null) for (JsonElement he : b.getAsJsonArray("hosts")) {
                    JsonObject h = he.getAsJsonObject();
                    JsonArray ws = warnings(b, str(h, "flag"), null, name.startsWith("getToday"));
                    if (ws.isEmpty()) continue;
                    int read = 1;
                    for (JsonElement w : ws) if (w.getAsJsonObject().get("isRead").getAsInt() == 0) read = 0;
                    JsonObject o = new JsonObject();
                    o.add("appbsinfo", hostInfo(h));
                    o.add("computerFlag", h.get("flag"));
                    o.add("computerName", h.get("nickName"));
                    o.addProperty("isRead", read);
                    o.addProperty("monitorCnt", ws.size());
                    a.add(o);
                }
                return ok(a);
            }
            case "getTodayMonitorByFlag":
            case "getMonitorByFlag":
            case "getMonitorListByMonitorTypeAndFlag": {
                JsonArray a = new JsonArray();
                JsonObject b = barOfHost(p.get("computerFlag"));
                if (b != null) for (JsonElement w : warnings(b, p.get("computerFlag"), p.get("monitorType"),
                        name.startsWith("getToday"))) {
                    a.add(detail(w.getAsJsonObject()));
                }
                return ok(a);
            }
            case "getBarServerListByMonitorType": {
                JsonArray a = new JsonArray();
                Set<String> seen = new HashSet<>();
                for (JsonElement we : data.getAsJsonArray("warnings")) {
                    JsonObject w = we.getAsJsonObject();
                    String flag = str(w, "computerFlag");
                    JsonObject h = findHost(flag);
                    if (h != null && str(w, "monitorType").equals(p.get("monitorType")) && seen.add(flag)) {
                        JsonObject o = new JsonObject();
                        o.add("appbsinfo", hostInfo(h));
                        o.addProperty("computerFlag", flag);
                        a.add(o);
                    }
                }
                return ok(a);
            }
        }
        return null;
    }

    private static final Set<String> CALLS = new HashSet<>(java.util.Arrays.asList(
            "getExtendsInfo", "searchLatestVersion", "validateUser", "ackFromScanApp", "sendRedisValidateMsg",
            "getBarGroupInfo", "getBarListByGroupId", "getBarListBySearchName", "getBarServiceListByBarId",
            "getRemotingRouteInfo", "checkBarServerIsActive", "sendRedisChannelMsg", "sendConnectInfo",
            "getBarClientListByBarId", "getWarningInfoByPassportName", "getWarningInfoByGroupName",
            "getWarningInfoByMonitorType", "getAllBarListByPassportName", "searchBarListByPassportName",
            "searchBarServerListByBarId", "updateMonitorStatusByFlag", "getTodayMonitorInfoByPassportName",
            "updateIsReadByPasssportName", "getTodayBarServerInfoByBarId", "getMonitorServerByBarId",
            "getTodayMonitorByFlag", "getMonitorByFlag", "getBarServerListByMonitorType",
            "getMonitorListByMonitorTypeAndFlag"));

    private static boolean isKnown(String name) {
        return CALLS.contains(name);
    }

    private JsonObject validateUser(Map<String, String> p) {
        String username = p.get("username");
        JsonObject user = findUser(username);
        if (user == null || !passwordMatches(user, p.get("password"))) {
            return reply(500, "用户名或密码错误", null);
        }
        String flag = p.getOrDefault("flag", "");
        long now = System.currentTimeMillis();
        String[] code = codes.get(username);
        boolean codeLive = code != null && now - Long.parseLong(code[1]) < CODE_VALIDITY_MS;
        if (flag.equals("0")) {
            if (codeLive) return reply(500, CODE_PENDING, null);
            String c = String.format("%06d", new Random().nextInt(1000000));
            codes.put(username, new String[]{c, String.valueOf(now)});
            System.out.println("[server] SMS code for " + username + ": " + c);
            return ok(null);
        }
        if (flag.equals("1")) {
            if (!codeLive || !code[0].equals(p.get("code"))) return reply(500, "验证码错误或已失效", null);
            codes.remove(username);
        } else if (!flag.equals("2")) {
            return reply(500, "参数错误", null);
        }
        JsonObject u = new JsonObject();
        for (String k : new String[]{"remoteKey", "passportState", "passportType", "sessionKey", "passportName", "flag"}) {
            u.add(k, user.get(k));
        }
        return ok(u);
    }

    /**
     * SignUtils.signWithTime(SignUtils.sign(plain), username) for the current or the previous hour,
     * of the zone getExtendsInfo reports or (an app that has not synced yet) of the local zone.
     */
    private static boolean passwordMatches(JsonObject user, String password) {
        if (password == null) return false;
        String key = md5(str(user, "password") + KIT);
        long now = System.currentTimeMillis();
        for (TimeZone zone : new TimeZone[]{SERVER_ZONE, TimeZone.getDefault()}) {
            for (long t : new long[]{now, now - 3600 * 1000L}) {
                String hour = format(new Date(t), "yyyy-MM-dd HH", zone);
                if (password.equals(md5(key + str(user, "passportName") + hour + KIT))) return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- data helpers

    private JsonObject findUser(String name) {
        for (JsonElement u : data.getAsJsonArray("users")) {
            if (str(u.getAsJsonObject(), "passportName").equals(name)) return u.getAsJsonObject();
        }
        return null;
    }

    private JsonObject findBar(String barId) {
        for (JsonElement b : data.getAsJsonArray("bars")) {
            if (str(b.getAsJsonObject(), "barId").equals(barId)) return b.getAsJsonObject();
        }
        return null;
    }

    private JsonObject barOfHost(String flag) {
        for (JsonElement b : data.getAsJsonArray("bars")) {
            for (JsonElement h : b.getAsJsonObject().getAsJsonArray("hosts")) {
                if (str(h.getAsJsonObject(), "flag").equals(flag)) return b.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject findHost(String flag) {
        JsonObject b = barOfHost(flag);
        if (b != null) for (JsonElement h : b.getAsJsonArray("hosts")) {
            if (str(h.getAsJsonObject(), "flag").equals(flag)) return h.getAsJsonObject();
        }
        return null;
    }

    private String groupName(JsonObject bar) {
        for (JsonElement g : data.getAsJsonArray("groups")) {
            if (g.getAsJsonObject().get("groupId").equals(bar.get("groupId"))) return str(g.getAsJsonObject(), "groupName");
        }
        return "";
    }

    private static int onlineHosts(JsonObject bar) {
        int n = 0;
        for (JsonElement h : bar.getAsJsonArray("hosts")) n += h.getAsJsonObject().get("online").getAsInt() != 0 ? 1 : 0;
        return n;
    }

    /** Hosts of a bar under monitoring: all of them, or only those whose monitoring is on. */
    private static int monitorCount(JsonObject bar, boolean activeOnly) {
        int n = 0;
        for (JsonElement he : bar.getAsJsonArray("hosts")) {
            JsonObject h = he.getAsJsonObject();
            if (h.has("monitorJson") && (!activeOnly || h.get("monitorStatus").getAsInt() != 0)) n++;
        }
        return n;
    }

    /** Host as model BarChildModel (without the stand-in's monitor fields). */
    private static JsonObject hostInfo(JsonObject host) {
        JsonObject h = host.deepCopy();
        h.remove("monitorStatus");
        h.remove("monitorJson");
        return h;
    }

    private static JsonObject barRef(JsonObject bar) {
        JsonObject o = new JsonObject();
        o.add("barId", bar.get("barId"));
        o.add("barName", bar.get("barName"));
        return o;
    }

    /** Warnings of a bar's hosts, optionally of one host, one type, today only. */
    private JsonArray warnings(JsonObject bar, String computerFlag, String monitorType, boolean todayOnly) {
        Set<String> flags = new HashSet<>();
        for (JsonElement h : bar.getAsJsonArray("hosts")) flags.add(str(h.getAsJsonObject(), "flag"));
        JsonArray a = new JsonArray();
        for (JsonElement we : data.getAsJsonArray("warnings")) {
            JsonObject w = we.getAsJsonObject();
            if (flags.contains(str(w, "computerFlag"))
                    && (computerFlag == null || computerFlag.equals(str(w, "computerFlag")))
                    && (monitorType == null || monitorType.equals(str(w, "monitorType")))
                    && (!todayOnly || w.get("daysAgo").getAsInt() == 0)) {
                a.add(w);
            }
        }
        return a;
    }

    /** Warning as model WarningHostDetail; reportDate is daysAgo days before today at takeTime. */
    private static JsonObject detail(JsonObject w) {
        String[] t = str(w, "takeTime").split(":");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -w.get("daysAgo").getAsInt());
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(t[1]));
        c.set(Calendar.SECOND, Integer.parseInt(t[2]));
        c.set(Calendar.MILLISECOND, 0);
        JsonObject o = new JsonObject();
        o.add("monitorType", w.get("monitorType"));
        o.add("monitorContent", w.get("monitorContent"));
        o.addProperty("reportDate", c.getTimeInMillis());
        o.add("statusValue", w.get("statusValue"));
        o.add("takeTime", w.get("takeTime"));
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String format(Date date, String pattern, TimeZone zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(zone);
        return f.format(date);
    }

    /** Lower-case hex MD5 of the UTF-8 bytes (Md5Utils.md5Utf8, SignUtils.sign). */
    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
