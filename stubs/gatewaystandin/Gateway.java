// Stands in for the gateway device: one gateway's state (info, lights, groups, scenes, alarms, web settings) and its service ports.
package gatewaystandin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import com.sun.net.httpserver.HttpServer;

/** One gateway the stand-in plays. Its fields are guarded by the object's own lock. */
final class Gateway {
    static final int PORT_WEB = 80, PORT_LISTEN = 5050, PORT_SEND = 5051, PORT_MIC = 5052, PORT_RTSP = 43794;
    /** How long a reboot keeps the gateway off the network. */
    static final long REBOOT_MS = 5000;

    /** A mesh light (or sensor, remote, switch ...) of this gateway. */
    static final class Node {
        int id, type, lux, mode, r = 255, g = 255, b = 255, ct = 50, cycle = 5, wmode, alert, marked, pattern;
        boolean on, online = true;
        String name, mac, fw;
        int ota;
        int[] wparam = {0, 0, 0, 0};
        int[] ch5 = {0, 0, 0, 0, 0};
        int[] motor = {0, 0, 0};
        int[] keyGroup = {0, 0, 0, 0};
        List<int[]> keys14 = new ArrayList<>();
        List<int[]> keys = new ArrayList<>();
        Map<String, int[]> sensor = new HashMap<>();

        int status() {
            return !online ? 0 : (on ? 2 : 1);
        }

        int brightness() {
            return on ? lux : 0;
        }

        /**
         * Remotes and switches start with no key bound (-1): 4 keys of 2 halves each as the app's
         * remote screens hold them; a WS switch's key list has 2 entries ahead of its up to 4 keys.
         */
        void initKeys() {
            for (int k = 0; k < 8; k++) keys14.add(new int[]{-1, -1, -1});
            for (int k = 0; k < 6; k++) keys.add(new int[]{-1, -1, -1});
        }
    }

    static final class Group {
        int gid;
        String name;
        List<Integer> members = new ArrayList<>();
        boolean on;
        int lux = 100, mode, r, g, b, ct = 50, cycle = 5;
    }

    static final class Scene {
        int id;
        String name;
        /** Rows as sceEdit sends them: owner, brightness, mode, r, g, b, ct, cycleTime. */
        List<int[]> rows = new ArrayList<>();
    }

    static final class Alarm {
        int id, enable, op, owner, week, sceneId;
        long dt;
        String name;
        boolean fired;
    }

    static final class Timer {
        int id, isGroup, enable, owner, startWeek, endWeek;
        long startDt, endDt;
        String name;
    }

    static final class Wifi {
        String essid, bssid, flag, password;
    }

    // identity
    String did, mac, friendlyName, type, hwver, password, presetPassword, fwver, blegwver, blefwver, bleuid, reach, fwnew;
    // mesh state
    final TreeMap<Integer, Node> nodes = new TreeMap<>();
    final Map<String, Node> unpaired = new LinkedHashMap<>();
    final TreeMap<Integer, Group> groups = new TreeMap<>();
    final Map<Integer, List<Scene>> scenes = new HashMap<>();
    final TreeMap<Integer, Alarm> alarms = new TreeMap<>();
    final TreeMap<Integer, Alarm> groupAlarms = new TreeMap<>();
    final TreeMap<Integer, Timer> timers = new TreeMap<>();
    final Map<Integer, String> otaCodes = new TreeMap<>();
    boolean pairMode;
    int otaCode = -1, otaProgress = -1;
    int nextSceneId = 1, nextAlarmId = 1, nextTimerId = 1;
    // web state
    String deviceName;
    final List<Wifi> wifis = new ArrayList<>();
    String staEssid = "", staPassword = "", staState = "disconnect";
    long staSetAt, rebootUntil;
    final Map<String, Object> config = new LinkedHashMap<>();
    long clockOffset;
    String timezone = "GMT0";
    final Map<String, String> phones = new LinkedHashMap<>();
    int otaStep;
    boolean unregistered, sdFormatted;
    long voiceBytes;
    File sdcard;

    // service ports
    final Map<Integer, Integer> internalPorts = new HashMap<>();
    final CopyOnWriteArrayList<OutputStream> listeners = new CopyOnWriteArrayList<>();
    /** The P2P sessions the gateway serves, ended by a reboot. */
    final CopyOnWriteArrayList<Socket> sessions = new CopyOnWriteArrayList<>();
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    HttpServer web;
    Mesh mesh;
    WebApi webApi;

    /** The gateway's info object, as /admin/info.json and info.cgi give it. */
    synchronized Map<String, Object> info() {
        return Json.map("MAC", mac, "DID", did, "BLEHWTYPE", type, "FWVER", fwver, "HWVER", hwver,
                "BLEGWVER", blegwver, "BLEFWVER", blefwver, "BLEUID", bleuid, "NAME", deviceName);
    }

    /** The model part of the friendly name, as the app uses it for the digest user name. */
    String userPrefix() {
        int u = friendlyName.indexOf('_');
        return u < 0 ? friendlyName : friendlyName.substring(0, u);
    }

    /** After setInfo the station joins for a few seconds; a wrong key ends in wait_for_key. */
    synchronized String station() {
        // Joining a network is only simulated. Once 3000 ms have passed since setInfo, the result
        // depends only on whether the wifis list holds the ESSID and whether that entry's password
        // is empty or equals the one set. If several entries share the ESSID, the last one
        // decides. No radio is used.
        if (!staState.equals("connecting") || System.currentTimeMillis() - staSetAt < 3000) return staState;
        Wifi w = null;
        for (Wifi x : wifis) if (x.essid.equals(staEssid)) w = x;
        if (w == null) staState = "disconnect";
        else if (w.password.isEmpty() || w.password.equals(staPassword)) staState = "connect";
        else staState = "wait_for_key";
        GatewayStandIn.log(did + " station '" + staEssid + "': " + staState);
        return staState;
    }

    /** True while the P2P peer accepts sessions for this gateway: its station is on a network and it is not rebooting. */
    synchronized boolean online() {
        if (System.currentTimeMillis() < rebootUntil) return false;
        String st = station();
        return st.equals("connect") || (st.equals("connecting") && !reach.equals("ap"));
    }

    static List<Gateway> load(File file, File sdRoot) throws IOException {
        List<Gateway> list = new ArrayList<>();
        Gateway cur = null;
        Node light = null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int sp = line.indexOf(' ');
            String kind = sp < 0 ? line : line.substring(0, sp);
            Map<String, String> f = new HashMap<>();
            for (String part : (sp < 0 ? "" : line.substring(sp + 1)).split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) f.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
            switch (kind) {
                case "gateway":
                    cur = new Gateway();
                    cur.did = f.get("did");
                    cur.mac = f.get("mac");
                    cur.friendlyName = f.get("name");
                    cur.type = f.getOrDefault("type", "0");
                    cur.hwver = f.getOrDefault("hwver", "1");
                    cur.password = f.getOrDefault("password", "12345678");
                    cur.presetPassword = cur.password;
                    cur.fwver = f.getOrDefault("fwver", "1.0.20240101");
                    cur.blegwver = f.getOrDefault("blegwver", "1.0.0");
                    cur.blefwver = f.getOrDefault("blefwver", "1.0.0");
                    cur.bleuid = f.getOrDefault("bleuid", "meshname00000000");
                    cur.reach = f.getOrDefault("reach", "p2p");
                    cur.fwnew = f.getOrDefault("fwnew", "");
                    cur.deviceName = cur.friendlyName;
                    if (!cur.reach.equals("ap")) {
                        cur.staState = "connect";
                        cur.staEssid = "";
                    }
                    cur.sdcard = new File(sdRoot, cur.did);
                    cur.initConfig();
                    list.add(cur);
                    break;
                case "node":
                case "unpaired": {
                    Node n = new Node();
                    n.id = Integer.parseInt(f.getOrDefault("id", "0"));
                    n.type = Integer.parseInt(f.getOrDefault("type", "1"));
                    n.name = f.getOrDefault("name", "Light");
                    n.on = "1".equals(f.get("on"));
                    n.lux = Integer.parseInt(f.getOrDefault("lux", "100"));
                    n.wmode = Integer.parseInt(f.getOrDefault("wmode", "0"));
                    n.wparam[0] = n.wmode;
                    n.online = !"0".equals(f.get("online"));
                    n.mac = f.getOrDefault("mac", "000000000000");
                    n.fw = f.getOrDefault("fw", "1.0.0");
                    n.ota = Integer.parseInt(f.getOrDefault("ota", String.valueOf(n.type)));
                    n.initKeys();
                    if (kind.equals("node")) cur.nodes.put(n.id, light = n);
                    else cur.unpaired.put(n.mac, n);
                    break;
                }
                case "scene": {
                    Scene s = new Scene();
                    s.id = Integer.parseInt(f.getOrDefault("id", "1"));
                    s.name = f.getOrDefault("name", "Scene " + s.id);
                    s.rows.add(new int[]{0, Integer.parseInt(f.getOrDefault("lux", "100")), 0, 255, 255, 255,
                            Integer.parseInt(f.getOrDefault("ct", "50")), 5});
                    cur.scenes.computeIfAbsent(light.id, k -> new ArrayList<>()).add(s);
                    cur.nextSceneId = Math.max(cur.nextSceneId, s.id + 1);
                    break;
                }
                case "wifi": {
                    Wifi w = new Wifi();
                    w.essid = f.getOrDefault("essid", "");
                    w.bssid = f.getOrDefault("bssid", "");
                    w.flag = f.getOrDefault("flag", "");
                    w.password = f.getOrDefault("password", "");
                    cur.wifis.add(w);
                    if (!cur.reach.equals("ap") && cur.staEssid.isEmpty()) {
                        cur.staEssid = w.essid;
                        cur.staPassword = w.password;
                    }
                    break;
                }
                case "ota":
                    cur.otaCodes.put(Integer.parseInt(f.get("code")), f.getOrDefault("version", "1.0.0"));
                    break;
                default:
                    throw new IOException("unknown record: " + line);
            }
        }
        return list;
    }

    void initConfig() {
        config.put("rec_mode", "full");
        config.put("night_mode", "off");
        config.put("night_light_level", 50);
        config.put("event_push", "on");
        config.put("event_light", "off");
        config.put("night_auto_off_h", 6);
        config.put("night_auto_off_m", 0);
        config.put("sd_status", type.equals("2") ? 1 : 0);
        config.put("event_end_time", 0);
        config.put("is_recording", type.equals("2") ? 1 : 0);
        config.put("is_night_light_on", 0);
        config.put("is_alert_light_on", 0);
        config.put("tz", timezone);
        config.put("force_day_night_mode", 0);
        config.put("tip_voice", 1);
        config.put("len_v_direct", 0);
        config.put("len_h_degree", 0);
    }

    /** Starts the in-process handlers for the remote ports the P2P tunnel opens. */
    void start() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        mesh = new Mesh(this);
        webApi = new WebApi(this);
        // The web API listens only on the loopback address at a free port, not on port 80 as the
        // gateway's own web server does; internalPorts maps the remote port 80 the P2P tunnel asks
        // for to this local port, and the other service ports are mapped the same way.
        web = HttpServer.create(new InetSocketAddress(lo, 0), 16);
        web.createContext("/", webApi);
        web.start();
        internalPorts.put(PORT_WEB, web.getAddress().getPort());
        internalPorts.put(PORT_SEND, serve(lo, "send", s -> mesh.serveSend(s)));
        internalPorts.put(PORT_LISTEN, serve(lo, "listen", s -> mesh.serveListener(s)));
        internalPorts.put(PORT_MIC, serve(lo, "mic", this::serveVoice));
        // The RTSP port accepts each connection and closes it at once without a reply, so a player
        // sees its stream end straight away; a camera gateway would serve video here.
        internalPorts.put(PORT_RTSP, serve(lo, "rtsp", s -> {
            GatewayStandIn.log(did + " rtsp: connection accepted and closed (no video here)");
            s.close();
        }));
        Thread t = new Thread(this::pushEvents, "events-" + did);
        t.setDaemon(true);
        t.start();
    }

    interface Conn {
        void serve(Socket s) throws IOException;
    }

    private int serve(InetAddress lo, String what, Conn c) throws IOException {
        ServerSocket ss = new ServerSocket(0, 16, lo);
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = ss.accept();
                    Thread w = new Thread(() -> {
                        try {
                            c.serve(s);
                        } catch (IOException e) {
                            // the connection ended
                        } finally {
                            try { s.close(); } catch (IOException e) { }
                        }
                    }, what + "-" + did);
                    w.setDaemon(true);
                    w.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "accept-" + what + "-" + did);
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    private void serveVoice(Socket s) throws IOException {
        GatewayStandIn.log(did + " voice: connection opened");
        byte[] buf = new byte[4096];
        long n = 0;
        int r;
        // The talk-back audio is only counted and logged and is never played, so a client hears
        // nothing back from this port.
        while ((r = s.getInputStream().read(buf)) > 0) {
            // Logged at the first bytes and then about once a second of G711 audio (8000 bytes).
            if (n / 8000 != (n + r) / 8000 || n == 0) {
                GatewayStandIn.log(did + " voice: " + (n + r) + " bytes received");
            }
            n += r;
            synchronized (this) { voiceBytes += r; }
        }
        GatewayStandIn.log(did + " voice: connection closed after " + n + " bytes (total " + voiceBytes + ")");
    }

    /** Queues one event object for every listener connection. */
    void event(Map<String, Object> ev) {
        events.add(Json.write(ev));
    }

    /** Writes queued events, each in its own write ending in '\n', spaced so the app reads them apart. */
    private void pushEvents() {
        while (true) {
            try {
                String ev = events.take();
                byte[] data = (ev + "\n").getBytes(StandardCharsets.UTF_8);
                GatewayStandIn.log(did + " event -> " + listeners.size() + " listener(s): " + ev);
                for (OutputStream o : listeners) {
                    try {
                        o.write(data);
                        o.flush();
                    } catch (IOException e) {
                        listeners.remove(o);
                    }
                }
                Thread.sleep(80);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static BufferedReader reader(Socket s) throws IOException {
        return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
    }
}
