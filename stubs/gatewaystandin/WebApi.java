// Stands in for the gateway device: its HTTP web API with digest auth (/cgi-bin, /sp-cgi-bin, /admin/info.json, /cover, /sdcard, access-point setup).
package gatewaystandin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** The web API of one gateway. The same handler serves the P2P tunnel, 127.0.0.1:80 and the access point port. */
final class WebApi implements HttpHandler {
    static final String REALM = "Gateway";
    /** config.cgi keys the device reports but the app cannot write. */
    static final List<String> READ_ONLY = Arrays.asList("sd_status", "event_end_time", "is_recording",
            "is_night_light_on", "is_alert_light_on", "tz");

    interface Endpoint {
        Object run(Map<String, Object> body, HttpExchange ex) throws IOException;
    }

    private final Gateway gw;
    private final Map<String, Endpoint> table = new HashMap<>();
    private final Set<String> nonces = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final SecureRandom random = new SecureRandom();
    private byte[] cover;

    WebApi(Gateway gw) {
        this.gw = gw;
        table.put("/admin/info.json", (b, ex) -> gw.info());
        table.put("/cgi-bin/info.cgi", this::infoCgi);
        table.put("/cgi-bin/config.cgi", this::config);
        table.put("/cgi-bin/status.cgi", (b, ex) -> status());
        table.put("/cgi-bin/network.cgi", this::network);
        table.put("/", this::network);
        table.put("/cgi-bin/time.cgi", (b, ex) -> time());
        table.put("/cgi-bin/ota.cgi", this::ota);
        table.put("/cgi-bin/setpwd.cgi", this::setpwd);
        table.put("/cgi-bin/reboot.cgi", (b, ex) -> reboot());
        table.put("/cgi-bin/clean.cgi", this::clean);
        table.put("/cgi-bin/format_sd.cgi", this::formatSd);
        table.put("/cgi-bin/storage.cgi", this::storage);
        table.put("/cgi-bin/wifi_check.cgi", (b, ex) -> wifiCheck());
        table.put("/sp-cgi-bin/unreg.cgi", this::unreg);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] raw = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            String text = new String(raw, StandardCharsets.UTF_8);
            GatewayStandIn.log(gw.did + " http " + ex.getRequestMethod() + " " + path
                    + (text.isEmpty() ? "" : " " + text));
            if (path.equals("/description.xml")) {
                send(ex, 200, "text/xml", description().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!authorized(ex)) {
                String nonce = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                nonces.add(nonce);
                ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\""
                        + nonce + "\", opaque=\"" + md5(gw.did) + "\", algorithm=MD5");
                send(ex, 401, "text/html", "<html><body>401 Unauthorized</body></html>".getBytes(StandardCharsets.UTF_8));
                GatewayStandIn.log(gw.did + " http -> 401");
                return;
            }
            if (path.equals("/cover/small.jpg")) {
                send(ex, 200, "image/jpeg", cover());
                return;
            }
            if (path.startsWith("/sdcard/")) {
                sdcard(ex, path);
                return;
            }
            Endpoint e = table.get(path);
            if (e == null) {
                send(ex, 404, "text/html", "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.UTF_8));
                GatewayStandIn.log(gw.did + " http -> 404");
                return;
            }
            Map<String, Object> body;
            try {
                body = text.trim().isEmpty() ? new HashMap<>() : Json.obj(text);
            } catch (RuntimeException bad) {
                body = new HashMap<>();
            }
            Object answer;
            synchronized (gw) {
                answer = e.run(body, ex);
            }
            String json = Json.write(answer);
            GatewayStandIn.log(gw.did + " http -> " + json);
            send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            GatewayStandIn.log(gw.did + " http error: " + e);
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- auth

    private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    /** The password this device expects for a user name, or null for an unknown user. */
    private String passwordFor(String user) {
        String prefix = gw.userPrefix();
        synchronized (gw) {
            if (user.equals(prefix) || user.equals(prefix.replace(' ', '_'))) return gw.password;
            if (user.equals(prefix + "_" + gw.mac.substring(6, 12))) return md5(prefix + ":" + gw.did + ":" + gw.mac);
        }
        return null;
    }

    private boolean authorized(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null) return false;
        if (h.regionMatches(true, 0, "Basic ", 0, 6)) {
            String up = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
            int c = up.indexOf(':');
            if (c < 0) return false;
            String user = up.substring(0, c), pw = up.substring(c + 1);
            String expected = passwordFor(user);
            return expected != null && (pw.equals(expected) || pw.equals(md5(user + ":media:" + expected)));
        }
        if (!h.regionMatches(true, 0, "Digest ", 0, 7)) return false;
        Map<String, String> p = new HashMap<>();
        Matcher m = PARAM.matcher(h.substring(7));
        while (m.find()) p.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
        String user = p.getOrDefault("username", "");
        String pw = passwordFor(user);
        if (pw == null || !nonces.contains(p.getOrDefault("nonce", ""))) return false;
        // HA1 is built from the realm the client sends, falling back to REALM, whereas RFC 7616
        // has the server use its own realm.
        String ha1 = md5(user + ":" + p.getOrDefault("realm", REALM) + ":" + pw);
        // HA2 takes the uri the client sends without comparing it to the request path, where the
        // digest RFCs have the server check that it names the requested resource.
        String ha2 = md5(ex.getRequestMethod() + ":" + p.getOrDefault("uri", ""));
        String expect = p.containsKey("qop")
                ? md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2)
                : md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
        return expect.equalsIgnoreCase(p.getOrDefault("response", ""));
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- endpoints

    private Object infoCgi(Map<String, Object> b, HttpExchange ex) {
        if (b.get("d_name") != null) gw.deviceName = Json.str(b.get("d_name"), gw.deviceName);
        if (b.get("m_uuid") != null) {
            gw.phones.put(Json.str(b.get("m_uuid"), ""), Json.str(b.get("m_name"), "") + " push="
                    + Json.str(b.get("push_enable"), "") + " " + Json.str(b.get("push_platform"), ""));
            gw.unregistered = false;
        }
        if (b.get("unixtime") != null) gw.clockOffset = Json.lnum(b.get("unixtime"), 0) - System.currentTimeMillis() / 1000;
        if (b.get("timezone") != null) {
            gw.timezone = Json.str(b.get("timezone"), gw.timezone);
            gw.config.put("tz", gw.timezone);
        }
        return gw.info();
    }

    private Object config(Map<String, Object> b, HttpExchange ex) {
        String oldPush = Json.str(gw.config.get("event_push"), "");
        for (Map.Entry<String, Object> e : b.entrySet()) {
            if (!READ_ONLY.contains(e.getKey())) gw.config.put(e.getKey(), e.getValue());
        }
        if (b.containsKey("night_mode")) {
            boolean on = Json.str(b.get("night_mode"), "off").equals("on");
            boolean was = Json.num(gw.config.get("is_night_light_on"), 0) == 1;
            gw.config.put("is_night_light_on", on ? 1 : 0);
            if (on && !was) gw.event(Json.map("e", "event", "m", "EVENT_NIGHT_LIGHT"));
        }
        String push = Json.str(gw.config.get("event_push"), "");
        if (!push.equals(oldPush)) gw.event(Json.map("e", "event", "m", push.equals("on") ? "EVENT_ENABLE" : "EVENT_DISABLE"));
        return gw.config;
    }

    private Object status() {
        gw.station();
        return Json.map("status", "succeed", "data", Json.map("staInfo", Json.map("state", gw.staState, "essid", gw.staEssid)));
    }

    private Object network(Map<String, Object> b, HttpExchange ex) {
        String cmd = Json.str(b.get("command"), "");
        switch (cmd) {
            case "getScan": {
                List<Object> d = new ArrayList<>();
                for (Gateway.Wifi w : gw.wifis) d.add(Json.map("essid", w.essid, "bssid", w.bssid, "flag", w.flag));
                return Json.map("status", "succeed", "data", d);
            }
            case "getInfo":
                gw.station();
                return Json.map("status", "succeed", "data", Json.map("wanInfo", Json.map("ipaddr",
                        gw.staState.equals("connect") ? "127.0.0.1" : "0.0.0.0"), "staInfo",
                        Json.map("state", gw.staState, "essid", gw.staEssid)));
            case "setInfo": {
                Map<?, ?> data = b.get("data") instanceof Map ? (Map<?, ?>) b.get("data") : new HashMap<>();
                Map<?, ?> sta = data.get("staInfo") instanceof Map ? (Map<?, ?>) data.get("staInfo") : new HashMap<>();
                gw.staEssid = Json.str(sta.get("essid"), "");
                gw.staPassword = Json.str(sta.get("password"), "");
                gw.staState = "connecting";
                gw.staSetAt = System.currentTimeMillis();
                return Json.map("status", "succeed");
            }
            default:
                return Json.map("status", "failed");
        }
    }

    static ZoneId zone(String tz) {
        try {
            String t = tz.replace("GMT", "").trim();
            if (t.isEmpty()) return ZoneOffset.UTC;
            return ZoneOffset.ofHours(-Integer.parseInt(t.replace("+", "")));
        } catch (RuntimeException e) {
            return ZoneOffset.UTC;
        }
    }

    private Object time() {
        ZonedDateTime t = Instant.ofEpochSecond(System.currentTimeMillis() / 1000 + gw.clockOffset).atZone(zone(gw.timezone));
        return Json.map("status", "succeed", "data", Json.map("cur_datetime", String.format("%04d-%02d-%02d-%02d-%02d-%02d",
                t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond())));
    }

    private Object ota(Map<String, Object> b, HttpExchange ex) {
        int step = Json.num(b.get("step"), 1);
        boolean available = !gw.fwnew.isEmpty() && !gw.fwnew.equals(gw.fwver);
        gw.otaStep = step;
        if (step == 1) return available ? Json.map("result", "ok", "new", gw.fwnew) : Json.map("result", "latest");
        if (!available) return Json.map("result", "latest");
        final String to = gw.fwnew;
        Thread t = new Thread(() -> {
            try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
            synchronized (gw) {
                gw.fwver = to;
                gw.otaStep = 0;
                GatewayStandIn.log(gw.did + " firmware updated to " + to);
            }
        });
        t.setDaemon(true);
        t.start();
        return Json.map("result", "ok", "step", 2);
    }

    private Object setpwd(Map<String, Object> b, HttpExchange ex) {
        String pwd = Json.str(b.get("pwd"), "");
        if (pwd.isEmpty()) return Json.map("result", "error");
        gw.password = pwd;
        return Json.map("result", "ok");
    }

    /** Its sessions end once this answer is on its way; it takes none until the reboot is over. */
    private Object reboot() {
        GatewayStandIn.log(gw.did + " reboots (state kept)");
        gw.rebootUntil = System.currentTimeMillis() + Gateway.REBOOT_MS;
        Thread t = new Thread(() -> {
            try { Thread.sleep(500); } catch (InterruptedException e) { return; }
            for (Socket s : gw.sessions) {
                try { s.close(); } catch (IOException e) { }
            }
        }, "reboot-" + gw.did);
        t.setDaemon(true);
        t.start();
        return Json.map("status", "succeed");
    }

    private Object clean(Map<String, Object> b, HttpExchange ex) {
        if (!"1".equals(Json.str(b.get("clean"), ""))) return Json.map("result", "error");
        String keepTz = gw.timezone;
        gw.config.clear();
        gw.deviceName = gw.friendlyName;
        gw.password = gw.presetPassword;
        gw.phones.clear();
        gw.groups.clear();
        gw.scenes.clear();
        gw.alarms.clear();
        gw.groupAlarms.clear();
        gw.timers.clear();
        gw.timezone = keepTz;
        gw.initConfig();
        return Json.map("result", "ok");
    }

    private Object formatSd(Map<String, Object> b, HttpExchange ex) {
        if (Json.num(gw.config.get("sd_status"), 0) != 1) return Json.map("result", "error");
        gw.sdFormatted = true;
        gw.event(Json.map("e", "event", "m", "SD_UNMOUNT"));
        gw.event(Json.map("e", "event", "m", "SD_MOUNT"));
        return Json.map("result", "ok");
    }

    private Object storage(Map<String, Object> b, HttpExchange ex) {
        if (!"listFile".equals(Json.str(b.get("command"), ""))) return Json.map("status", "failed");
        String path = Json.str(b.get("data"), "");
        File dir = new File(gw.sdcard, path);
        if (gw.sdFormatted || path.contains("..") || !dir.isDirectory()) return Json.map("status", "failed");
        List<Object> d = new ArrayList<>();
        String[] names = dir.list();
        Arrays.sort(names);
        for (String n : names) {
            File f = new File(dir, n);
            if (f.isDirectory()) d.add(Json.map("type", "directory", "name", n));
            else if (!n.endsWith("_s.jpg")) d.add(Json.map("type", "file", "name", n, "size", f.length()));
        }
        return Json.map("status", "succeed", "data", d);
    }

    private Object wifiCheck() {
        gw.station();
        int err = gw.staState.equals("connect") ? 0 : gw.staState.equals("connecting") ? 1 : 2;
        return Json.map("err", err);
    }

    private Object unreg(Map<String, Object> b, HttpExchange ex) {
        gw.phones.remove(Json.str(b.get("m_uuid"), ""));
        gw.unregistered = gw.phones.isEmpty();
        return Json.map("result", "ok");
    }

    // ---------------------------------------------------------------- files and pictures

    private void sdcard(HttpExchange ex, String path) throws IOException {
        String rel = path.substring("/sdcard/".length());
        File f = new File(gw.sdcard, rel);
        byte[] data = null;
        if (!gw.sdFormatted && !rel.contains("..")) {
            if (f.isFile()) {
                data = Files.readAllBytes(f.toPath());
            } else if (rel.endsWith("_s.jpg") && new File(gw.sdcard, rel.substring(0, rel.length() - 6) + ".mp4").isFile()) {
                data = picture(160, 90, new Color(60, 90, 140), f.getName());
            }
        }
        if (data == null) {
            GatewayStandIn.log(gw.did + " http -> 404");
            send(ex, 404, "text/html", "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        GatewayStandIn.log(gw.did + " http -> " + data.length + " bytes");
        send(ex, 200, rel.endsWith(".mp4") ? "video/mp4" : "image/jpeg", data);
    }

    private synchronized byte[] cover() throws IOException {
        if (cover == null) cover = picture(320, 180, new Color(200, 170, 90), gw.friendlyName);
        return cover;
    }

    static byte[] picture(int w, int h, Color c, String label) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", o);
        return o.toByteArray();
    }

    String description() {
        String udn = "uuid:" + gw.did.toUpperCase() + "-" + gw.mac.toUpperCase();
        return "<?xml version=\"1.0\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "<device>\n"
                + "<deviceType>urn:schemas-upnp-org:device:EmbeddedNetDevice:1</deviceType>\n"
                + "<friendlyName>" + gw.friendlyName + "</friendlyName>\n"
                + "<manufacturer>Gateway stand-in</manufacturer>\n"
                + "<modelName>" + gw.userPrefix() + "</modelName>\n"
                + "<serialNumber>" + gw.did + "</serialNumber>\n"
                + "<UDN>" + udn + "</UDN>\n"
                + "<serviceList><service>\n"
                + "<serviceType>urn:schemas-upnp-org:service:EmbeddedNetDeviceControl:1</serviceType>\n"
                + "<serviceId>urn:upnp-org:serviceId:EmbeddedNetDeviceControl1</serviceId>\n"
                + "<SCPDURL>/description.xml</SCPDURL><controlURL>/cgi-bin/info.cgi</controlURL><eventSubURL></eventSubURL>\n"
                + "</service></serviceList>\n"
                + "<presentationURL>/admin/info.json</presentationURL>\n"
                + "</device>\n"
                + "</root>\n";
    }

    // ---------------------------------------------------------------- plumbing

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int r;
        while ((r = in.read(buf)) > 0) o.write(buf, 0, r);
        return o.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
        ex.sendResponseHeaders(code, head ? -1 : data.length);
        if (!head) {
            OutputStream o = ex.getResponseBody();
            o.write(data);
            o.flush();
        }
    }
}
