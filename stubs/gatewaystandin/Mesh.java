// Stands in for the gateway device: its JSON line protocol on the send (5051) and listener (5050) sockets, answered from its mesh state.
package gatewaystandin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One command a line on the send socket, one reply (with "err") for each, in order. State changes
 * are pushed as events ("e") on every listener socket of the gateway.
 */
final class Mesh {
    /** err codes as the app reads them. */
    static final int OK = 0, NOT_FOUND_CMD = 1, PAIR_MODE = 2, FULL = 3, OFFLINE = 4, OTA_MODE = 5;
    /** Node types that are not lights: remote, motion sensor, repeater, wireless switch, X-key. */
    static final List<Integer> NOT_LIGHTS = Arrays.asList(12, 13, 16, 21, 28);
    /** Commands refused while the gateway is in pair mode (err 2) or running a mesh OTA (err 5). */
    static final List<String> BUSY_REFUSED = Arrays.asList("nodeSet", "nodeSetPOW", "nodeSetLUX", "nodeSetCT",
            "nodeSetRGB", "nodeSetPattern", "nodeSet5CH", "nodeSetMotor", "nodeSetWMode", "sceLoad", "sceEdit",
            "sceAdd", "gListAdd", "gListEdit", "gListDel", "kickout");
    /** Sensor settings: get command, set command, stored key, number of values, defaults. */
    static final Object[][] SENSORS = {
            {"nodeGetMotionSensor", "nodeSetMotionSensor", "motion", new int[]{0, 1, 50, 30, 0, 10, 100, 0, 18, 0, 0, 6, 0}},
            {"nodeGetMotionSensorV2", "nodeSetMotionSensorV2", "motionV2", new int[]{0, 1, 50, 30, 0, 100, 10, 50, 0, 3, 1}},
            {"nodeGetMMWaveSensor", "nodeSetMMWaveSensor", "mmwave", new int[]{1, 0, 50, 30}},
            {"nodeGetMMWavePh13Sensor", "nodeSetMMWavePh13Sensor", "ph13", new int[]{0, 0, 1, 1, 50, 5, 1, 50, 30, 10, 100, 0, 0}},
    };

    interface Command {
        Map<String, Object> run(Map<String, Object> c);
    }

    private final Gateway gw;
    private final Map<String, Command> table = new HashMap<>();

    Mesh(Gateway gw) {
        this.gw = gw;
        table.put("list", this::list);
        table.put("nodeGet", this::nodeGet);
        table.put("nodeSet", c -> set(c, (n, d) -> n.name = Json.str(c.get("n"), n.name), false));
        table.put("nodeSetPOW", c -> set(c, (n, d) -> n.on = Json.num(d, 0) != 0, true));
        table.put("nodeSetLUX", c -> set(c, (n, d) -> {
            int v = Json.num(d, 0);
            if (v <= 0) n.on = false; else n.lux = Math.min(v, 100);
        }, true));
        table.put("nodeSetCT", c -> set(c, (n, d) -> { n.ct = Json.num(d, n.ct); n.mode = 1; n.pattern = 0; }, true));
        table.put("nodeSetRGB", c -> set(c, (n, d) -> {
            List<Object> a = Json.arr(d);
            n.r = Json.num(a.get(0), n.r); n.g = Json.num(a.get(1), n.g); n.b = Json.num(a.get(2), n.b);
            n.mode = 0; n.pattern = 0;
        }, true));
        table.put("nodeSetPattern", c -> set(c, (n, d) -> {
            List<Object> a = Json.arr(d);
            n.pattern = Json.num(a.get(0), 1); n.cycle = Json.num(a.get(1), n.cycle); n.mode = 2;
        }, true));
        table.put("nodeSet5CH", c -> set(c, (n, d) -> {
            List<Object> a = Json.arr(d);
            for (int k = 0; k < 5 && k < a.size(); k++) n.ch5[k] = Json.num(a.get(k), 0);
            n.r = n.ch5[0]; n.g = n.ch5[1]; n.b = n.ch5[2]; n.ct = n.ch5[3]; n.cycle = n.ch5[4];
            n.mode = 3; n.pattern = 0;
        }, true));
        table.put("nodeSetMotor", c -> set(c, (n, d) -> {
            List<Object> a = Json.arr(d);
            for (int k = 0; k < 3 && k < a.size(); k++) n.motor[k] = Json.num(a.get(k), 0);
            n.r = n.motor[0]; // the app reads the motor position from the light's red value
        }, true));
        table.put("nodeSetShow", this::nodeSetShow);
        table.put("nodeSetWMode", c -> set(c, (n, d) -> {
            List<Object> a = Json.arr(d);
            for (int k = 0; k < 4 && k < a.size(); k++) n.wparam[k] = Json.num(a.get(k), 0);
            n.wmode = n.wparam[0];
        }, false));
        table.put("pairStart", this::pairStart);
        table.put("pairRescan", this::pairRescan);
        table.put("pairStop", this::pairStop);
        table.put("pairAdd", this::pairAdd);
        table.put("kickout", this::kickout);
        table.put("gList", this::gList);
        table.put("gListAdd", this::gListAdd);
        table.put("gListEdit", this::gListEdit);
        table.put("gListDel", this::gListDel);
        table.put("sceList", this::sceList);
        table.put("sceAdd", this::sceAdd);
        table.put("sceEdit", this::sceEdit);
        table.put("sceLoad", this::sceLoad);
        table.put("sceDel", this::sceDel);
        table.put("timerGet", this::timerGet);
        table.put("timerSet", this::timerSet);
        table.put("timerDel", c -> reply(gw.timers.remove(Json.num(c.get("tid"), -1)) == null ? FULL : OK));
        table.put("alarmGet", c -> alarmGet(c, gw.alarms, "aid", "nid"));
        table.put("alarmSet", c -> alarmSet(c, gw.alarms, "aid", "nid"));
        table.put("alarmDel", c -> reply(gw.alarms.remove(Json.num(c.get("aid"), -1)) == null ? FULL : OK));
        table.put("gAlarmGet", c -> alarmGet(c, gw.groupAlarms, "gaid", "gid"));
        table.put("gAlarmSet", c -> alarmSet(c, gw.groupAlarms, "gaid", "gid"));
        table.put("gAlarmDel", c -> reply(gw.groupAlarms.remove(Json.num(c.get("gaid"), -1)) == null ? FULL : OK));
        table.put("nodeGetRemoteKeyGroup", c -> get(c, n -> reply(OK, "d", n.keyGroup)));
        table.put("nodeSetRemoteKeyGroup", c -> get(c, n -> {
            List<Object> a = Json.arr(c.get("d"));
            for (int k = 0; k < 4 && k < a.size(); k++) n.keyGroup[k] = Json.num(a.get(k), 0);
            return reply(OK);
        }));
        table.put("nodeGetRemote14Key", c -> get(c, n -> reply(OK, "d", rows(n.keys14))));
        table.put("nodeSetRemote14Key", c -> get(c, n -> { n.keys14 = keyRows(c.get("d")); return reply(OK); }));
        table.put("nodeGetRemoteKey", c -> get(c, n -> reply(OK, "d", rows(n.keys))));
        table.put("nodeSetRemoteKey", c -> get(c, n -> { n.keys = keyRows(c.get("d")); return reply(OK); }));
        for (Object[] s : SENSORS) {
            final String key = (String) s[2];
            final int[] dflt = (int[]) s[3];
            table.put((String) s[0], c -> get(c, n -> reply(OK, "d", n.sensor.computeIfAbsent(key, k -> sensorDefault(n, key, dflt)))));
            table.put((String) s[1], c -> get(c, n -> {
                List<Object> a = Json.arr(c.get("d"));
                int[] v = n.sensor.computeIfAbsent(key, k -> sensorDefault(n, key, dflt)).clone();
                for (int k = 0; k < v.length && k < a.size(); k++) v[k] = Json.num(a.get(k), v[k]);
                if (key.equals("mmwave")) v[1] = n.sensor.get(key)[1];
                n.sensor.put(key, v);
                return reply(OK);
            }));
        }
        table.put("otaList", this::otaList);
        table.put("otaStart", this::otaStart);
        table.put("otaCancel", this::otaCancel);
        table.put("otaRenewInfo", c -> get(c, n -> reply(OK)));
        Thread t = new Thread(this::alarmClock, "alarms-" + gw.did);
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- sockets

    void serveSend(Socket s) throws IOException {
        GatewayStandIn.log(gw.did + " send socket: opened");
        BufferedReader in = Gateway.reader(s);
        OutputStream out = s.getOutputStream();
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String answer = Json.write(handle(line));
            GatewayStandIn.log(gw.did + " cmd " + line + " -> " + answer);
            out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        GatewayStandIn.log(gw.did + " send socket: closed");
    }

    void serveListener(Socket s) throws IOException {
        GatewayStandIn.log(gw.did + " listener socket: opened");
        OutputStream out = s.getOutputStream();
        gw.listeners.add(out);
        try {
            byte[] buf = new byte[256];
            while (s.getInputStream().read(buf) >= 0) {
                // the app never writes here
            }
        } finally {
            gw.listeners.remove(out);
            GatewayStandIn.log(gw.did + " listener socket: closed");
        }
    }

    Map<String, Object> handle(String line) {
        Map<String, Object> c;
        try {
            c = Json.obj(line);
        } catch (RuntimeException e) {
            return reply(NOT_FOUND_CMD, "msg", "CMD_NOT_FOUND");
        }
        String name = Json.str(c.get("c"), "");
        Command cmd = table.get(name);
        if (cmd == null) return reply(NOT_FOUND_CMD, "msg", "CMD_NOT_FOUND");
        synchronized (gw) {
            if (BUSY_REFUSED.contains(name)) {
                if (gw.pairMode) return reply(PAIR_MODE);
                if (gw.otaCode >= 0) return reply(OTA_MODE);
            }
            try {
                return cmd.run(c);
            } catch (RuntimeException e) {
                GatewayStandIn.log(gw.did + " bad command " + line + ": " + e);
                return reply(FULL);
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, Object> reply(int err, Object... kv) {
        Map<String, Object> m = Json.map("err", err);
        m.putAll(Json.map(kv));
        return m;
    }

    interface NodeChange {
        void apply(Gateway.Node n, Object d);
    }

    interface NodeRead {
        Map<String, Object> run(Gateway.Node n);
    }

    /** The nodes a dest names: a node, 255 (the gateway's light), 256 (all lights) or 1000+gid (a group). */
    private List<Gateway.Node> targets(int dest) {
        List<Gateway.Node> l = new ArrayList<>();
        if (dest == 256) {
            for (Gateway.Node n : gw.nodes.values()) if (!NOT_LIGHTS.contains(n.type)) l.add(n);
        } else if (dest > 1000) {
            Gateway.Group g = gw.groups.get(dest - 1000);
            if (g == null) return null;
            for (int id : g.members) if (gw.nodes.containsKey(id)) l.add(gw.nodes.get(id));
        } else {
            Gateway.Node n = gw.nodes.get(dest);
            if (n == null) return null;
            l.add(n);
        }
        return l;
    }

    /** Applies a change to every online target, then pushes the listChg/valChg (or nodeChg) events. */
    private Map<String, Object> set(Map<String, Object> c, NodeChange change, boolean values) {
        int dest = Json.num(c.get("dest"), -1);
        List<Gateway.Node> l = targets(dest);
        if (l == null) return reply(FULL);
        List<Gateway.Node> done = new ArrayList<>();
        for (Gateway.Node n : l) {
            if (!n.online) continue;
            change.apply(n, c.get("d"));
            done.add(n);
        }
        if (done.isEmpty() && dest < 256) return reply(OFFLINE);
        if (dest > 1000) {
            Gateway.Group g = gw.groups.get(dest - 1000);
            Gateway.Node probe = new Gateway.Node();
            probe.on = g.on; probe.lux = g.lux; probe.mode = g.mode; probe.r = g.r; probe.g = g.g; probe.b = g.b;
            probe.ct = g.ct; probe.cycle = g.cycle;
            change.apply(probe, c.get("d"));
            g.on = probe.on; g.lux = probe.lux; g.mode = probe.mode; g.r = probe.r; g.g = probe.g; g.b = probe.b;
            g.ct = probe.ct; g.cycle = probe.cycle;
        }
        if (values) {
            changed(done);
            if (dest > 1000) {
                Gateway.Group g = gw.groups.get(dest - 1000);
                gw.event(Json.map("e", "valChg", "d", Json.list(Json.list(dest, g.mode, g.r, g.g, g.b, g.ct, g.cycle, 0))));
                gw.event(Json.map("e", "gListChg"));
            }
        } else {
            for (Gateway.Node n : done) gw.event(Json.map("e", "nodeChg", "d", Json.list(n.id, n.name)));
        }
        return reply(OK);
    }

    /**
     * Lights of the BLE stand-in (stubs/com/telink) that rebooted after a firmware update over BLE:
     * the BLE stand-in adds a line "mac version" to this file (ble-air.txt next to the classes) for
     * each. The gateway holding a light of that MAC sees it leave the mesh and join it again, and
     * pushes listChg offline, then its state. Lines written before the start are skipped.
     */
    static void watchAir(List<Gateway> gateways, java.io.File air) {
        Thread t = new Thread(() -> {
            long read = air.length();
            while (true) {
                try {
                    Thread.sleep(200);
                    if (air.length() <= read) continue;
                    byte[] b;
                    try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(air, "r")) {
                        b = new byte[(int) (f.length() - read)];
                        f.seek(read);
                        f.readFully(b);
                    }
                    read += b.length;
                    for (String line : new String(b, StandardCharsets.UTF_8).split("\n")) {
                        String mac = line.trim().split(" ")[0];
                        for (Gateway gw : gateways) {
                            for (Gateway.Node n : gw.nodes.values()) {
                                if (!n.online || !mac.equalsIgnoreCase(n.mac)) continue;
                                GatewayStandIn.log(gw.did + " light " + n.mac + " (" + n.name + ") rebooted: " + line.trim());
                                gw.event(Json.map("e", "listChg", "d", Json.list(Json.list(n.id, 0, n.alert, 0))));
                                Thread.sleep(300);
                                gw.mesh.changed(Arrays.asList(n));
                            }
                        }
                    }
                } catch (IOException e) {
                    // no file yet
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "ble-air");
        t.setDaemon(true);
        t.start();
    }

    /** Pushes the state of changed nodes: listChg (status, brightness) and valChg (mode, colour). */
    void changed(List<Gateway.Node> nodes) {
        if (nodes.isEmpty()) return;
        List<Object> list = new ArrayList<>(), val = new ArrayList<>();
        for (Gateway.Node n : nodes) {
            list.add(Json.list(n.id, n.status(), n.alert, n.brightness()));
            val.add(Json.list(n.id, n.mode, n.r, n.g, n.b, n.ct, n.cycle, n.alert));
        }
        gw.event(Json.map("e", "listChg", "d", list));
        gw.event(Json.map("e", "valChg", "d", val));
    }

    private Map<String, Object> get(Map<String, Object> c, NodeRead read) {
        Gateway.Node n = gw.nodes.get(Json.num(c.get("dest"), -1));
        if (n == null) return reply(FULL);
        return read.run(n);
    }

    private static List<Object> rows(List<int[]> l) {
        return new ArrayList<>(l);
    }

    private static List<int[]> keyRows(Object d) {
        List<int[]> l = new ArrayList<>();
        for (Object row : Json.arr(d)) {
            List<Object> a = Json.arr(row);
            l.add(new int[]{Json.num(a.get(0), -1), Json.num(a.get(1), -1), Json.num(a.get(2), -1)});
        }
        return l;
    }

    private static int[] sensorDefault(Gateway.Node n, String key, int[] dflt) {
        int[] v = dflt.clone();
        v[key.equals("mmwave") || key.equals("ph13") ? 1 : 0] = n.id;
        return v;
    }

    private static List<Object> listRow(Gateway.Node n) {
        return Json.list(n.id, n.name, n.marked, n.status(), n.alert, n.type, n.brightness(), n.wmode);
    }

    // ---------------------------------------------------------------- nodes

    private Map<String, Object> list(Map<String, Object> c) {
        int mtype = Json.num(c.get("mtype"), 0);
        List<Object> d = new ArrayList<>();
        if (mtype == 0) {
            for (Gateway.Node n : gw.nodes.values()) d.add(listRow(n));
        } else {
            Gateway.Group g = gw.groups.get(groupId(Json.num(c.get("mid"), 0)));
            if (g == null) return reply(FULL);
            for (int id : g.members) if (gw.nodes.containsKey(id)) d.add(listRow(gw.nodes.get(id)));
        }
        return reply(OK, "d", d);
    }

    private Map<String, Object> nodeGet(Map<String, Object> c) {
        return get(c, n -> reply(OK, "d", Json.list(n.name, n.brightness(), n.mode, n.r, n.g, n.b, n.ct, n.wmode,
                n.pattern != 0 ? 1 : 0, n.cycle, 0, n.fw, String.valueOf(n.ota), "0", "0", n.mac)));
    }

    private Map<String, Object> nodeSetShow(Map<String, Object> c) {
        String mac = Json.str(c.get("mac"), null);
        Gateway.Node n = mac != null ? gw.unpaired.get(mac) : gw.nodes.get(Json.num(c.get("dest"), -1));
        if (n == null && mac != null) {
            for (Gateway.Node p : gw.nodes.values()) if (p.mac.equals(mac)) n = p;
        }
        if (n == null) return reply(FULL);
        // No light actually flashes here: the command only logs the request and answers OK, while
        // a real gateway makes the light blink.
        GatewayStandIn.log(gw.did + " light " + n.mac + " (" + n.name + ") blinks to show itself");
        return reply(OK);
    }

    // ---------------------------------------------------------------- pairing

    private Map<String, Object> pairStart(Map<String, Object> c) {
        if (gw.otaCode >= 0) return reply(OTA_MODE);
        if (gw.pairMode) return reply(PAIR_MODE);
        gw.pairMode = true;
        final int timeout = Json.num(c.get("timeout"), 300);
        final long started = System.nanoTime();
        gw.event(Json.map("e", "pairStart"));
        scan();
        Thread t = new Thread(() -> {
            try { Thread.sleep(timeout * 1000L); } catch (InterruptedException e) { return; }
            synchronized (gw) {
                if (gw.pairMode && pairStarted == started) {
                    gw.pairMode = false;
                    gw.event(Json.map("e", "pairStop"));
                }
            }
        });
        pairStarted = started;
        t.setDaemon(true);
        t.start();
        return reply(OK);
    }

    private long pairStarted;

    /**
     * No radio scan takes place: the lights offered are the ones listed as unpaired in the data
     * file, and all three pairing events are sent at once.
     */
    private void scan() {
        List<Object> d = new ArrayList<>();
        for (Gateway.Node n : gw.unpaired.values()) d.add(Json.list(0, n.type, n.mac, "*" + n.name));
        gw.event(Json.map("e", "pairBroadcastStart"));
        gw.event(Json.map("e", "pairNode", "d", d));
        gw.event(Json.map("e", "pairBroadcastStop"));
    }

    private Map<String, Object> pairRescan(Map<String, Object> c) {
        if (!gw.pairMode) return reply(PAIR_MODE);
        scan();
        return reply(OK);
    }

    private Map<String, Object> pairStop(Map<String, Object> c) {
        if (!gw.pairMode) return reply(PAIR_MODE);
        gw.pairMode = false;
        gw.event(Json.map("e", "pairStop"));
        return reply(OK);
    }

    private Map<String, Object> pairAdd(Map<String, Object> c) {
        if (!gw.pairMode) return reply(PAIR_MODE);
        List<Object> d = new ArrayList<>();
        List<Gateway.Node> added = new ArrayList<>();
        for (Object o : Json.arr(c.get("d"))) {
            String mac = Json.str(o, "");
            Gateway.Node n = gw.unpaired.get(mac);
            int id = freeId();
            if (n == null || id < 0) {
                d.add(Json.list(mac, n == null ? 3 : 2));
                continue;
            }
            gw.unpaired.remove(mac);
            n.id = id;
            n.on = true;
            n.online = true;
            if (n.lux == 0) n.lux = 100;
            gw.nodes.put(id, n);
            added.add(n);
            d.add(Json.list(mac, 0));
        }
        changed(added);
        return reply(OK, "d", d);
    }

    private int freeId() {
        for (int id = 1; id < 255; id++) if (!gw.nodes.containsKey(id)) return id;
        return -1;
    }

    private Map<String, Object> kickout(Map<String, Object> c) {
        List<Object> d = new ArrayList<>();
        List<Object> gone = new ArrayList<>();
        for (Object o : Json.arr(c.get("d"))) {
            int id = Json.num(o, -1);
            List<Integer> ids = new ArrayList<>();
            if (id == 0) {
                for (int k : gw.nodes.keySet()) if (k != 255) ids.add(k);
            } else {
                ids.add(id);
            }
            for (int k : ids) {
                Gateway.Node n = k == 255 ? null : gw.nodes.remove(k);
                if (n == null) {
                    d.add(Json.list(k, 3));
                    continue;
                }
                for (Gateway.Group g : gw.groups.values()) g.members.remove((Integer) k);
                gw.scenes.remove(k);
                gw.alarms.values().removeIf(a -> a.owner == k);
                n.id = 0;
                gw.unpaired.put(n.mac, n);
                d.add(Json.list(k, 0));
                gone.add(Json.list(k, -1, 0, 0));
            }
        }
        if (!gone.isEmpty()) gw.event(Json.map("e", "listChg", "d", gone));
        return reply(OK, "d", d);
    }

    // ---------------------------------------------------------------- groups

    /** Group commands carry either the raw gid (right after gListAdd) or 1000+gid. */
    private static int groupId(int v) {
        return v > 1000 ? v - 1000 : v;
    }

    private Map<String, Object> gList(Map<String, Object> c) {
        List<Object> d = new ArrayList<>();
        for (Gateway.Group g : gw.groups.values()) {
            boolean online = false, on = false;
            for (int id : g.members) {
                Gateway.Node n = gw.nodes.get(id);
                if (n != null && n.online) online = true;
                if (n != null && n.online && n.on) on = true;
            }
            d.add(Json.list(g.gid, g.name, g.members.size(), online ? 1 : 0, on ? 1 : 0, 0));
        }
        return reply(OK, "d", d);
    }

    private Map<String, Object> gListAdd(Map<String, Object> c) {
        int gid = 1;
        while (gw.groups.containsKey(gid)) gid++;
        if (gid > 16) return reply(FULL);
        Gateway.Group g = new Gateway.Group();
        g.gid = gid;
        g.name = Json.str(c.get("n"), "Group " + gid);
        gw.groups.put(gid, g);
        gw.event(Json.map("e", "gListChg"));
        return reply(OK, "gid", gid);
    }

    private Map<String, Object> gListEdit(Map<String, Object> c) {
        Gateway.Group g = gw.groups.get(groupId(Json.num(c.get("gid"), 0)));
        if (g == null) return reply(FULL);
        if (c.get("n") != null) g.name = Json.str(c.get("n"), g.name);
        for (Object o : Json.arr(c.get("d"))) {
            List<Object> row = Json.arr(o);
            Integer id = Json.num(row.get(0), -1);
            if (Json.num(row.get(1), 0) == 1) {
                if (gw.nodes.containsKey(id) && !g.members.contains(id)) g.members.add(id);
            } else {
                g.members.remove(id);
            }
        }
        gw.event(Json.map("e", "gListChg"));
        return reply(OK, "d", Json.list(Json.list(1000 + g.gid, 0)));
    }

    private Map<String, Object> gListDel(Map<String, Object> c) {
        int gid = groupId(Json.num(c.get("gid"), 0));
        if (gw.groups.remove(gid) == null) return reply(FULL);
        gw.scenes.remove(1000 + gid);
        gw.groupAlarms.values().removeIf(a -> a.owner == 1000 + gid || a.owner == gid);
        gw.event(Json.map("e", "gListChg"));
        return reply(OK);
    }

    // ---------------------------------------------------------------- scenes

    private Map<String, Object> sceList(Map<String, Object> c) {
        int dest = Json.num(c.get("dest"), -1);
        List<Gateway.Scene> l = gw.scenes.getOrDefault(dest, new ArrayList<>());
        List<Object> d = new ArrayList<>();
        for (Gateway.Scene s : l) {
            int[] own = s.rows.isEmpty() ? new int[]{0, 100, 0, 255, 255, 255, 50, 5} : s.rows.get(0);
            d.add(Json.list(s.id, s.name, own[1], own[2], own[7], own[3], own[4], own[5], own[6]));
            for (int[] r : s.rows) {
                if (r[0] != 0 && r != own) d.add(Json.list(r[0], "", r[1], r[2], r[7], r[3], r[4], r[5], r[6]));
            }
        }
        d.add(Json.list(0, "", 0, 0, 0, 0, 0, 0, 0));
        return reply(OK, "sce_id", l.size(), "d", d);
    }

    private Map<String, Object> sceAdd(Map<String, Object> c) {
        int dest = Json.num(c.get("dest"), -1);
        if (dest != 255 && targets(dest) == null) return reply(PAIR_MODE);
        List<Gateway.Scene> l = gw.scenes.computeIfAbsent(dest, k -> new ArrayList<>());
        if (l.size() >= 5) return reply(FULL);
        Gateway.Scene s = new Gateway.Scene();
        s.id = gw.nextSceneId++;
        s.name = Json.str(c.get("n"), "Scene " + s.id);
        l.add(s);
        return reply(OK, "sce_id", s.id);
    }

    private Gateway.Scene scene(int dest, int id) {
        for (Gateway.Scene s : gw.scenes.getOrDefault(dest, new ArrayList<>())) if (s.id == id) return s;
        return null;
    }

    private Map<String, Object> sceEdit(Map<String, Object> c) {
        int dest = Json.num(c.get("dest"), -1);
        Gateway.Scene s = scene(dest, Json.num(c.get("sce_id"), -1));
        if (s == null) return reply(FULL);
        if (c.get("n") != null) s.name = Json.str(c.get("n"), s.name);
        s.rows.clear();
        for (Object o : Json.arr(c.get("d"))) {
            List<Object> a = Json.arr(o);
            int[] r = new int[8];
            for (int k = 0; k < 8 && k < a.size(); k++) r[k] = Json.num(a.get(k), 0);
            s.rows.add(r);
        }
        return reply(OK);
    }

    private Map<String, Object> sceLoad(Map<String, Object> c) {
        int dest = Json.num(c.get("dest"), -1);
        Gateway.Scene s = scene(dest, Json.num(c.get("sce_id"), -1));
        if (s == null) return reply(FULL);
        load(dest, s);
        return reply(OK);
    }

    /** Applies a scene's rows: owner 0 is the dest itself, other owners are single nodes. */
    void load(int dest, Gateway.Scene s) {
        List<Gateway.Node> done = new ArrayList<>();
        for (int[] r : s.rows) {
            List<Gateway.Node> l = r[0] == 0 ? targets(dest) : targets(r[0]);
            if (l == null) continue;
            for (Gateway.Node n : l) {
                if (!n.online) continue;
                n.on = r[1] > 0;
                if (r[1] > 0) n.lux = r[1];
                n.mode = r[2];
                n.r = r[3]; n.g = r[4]; n.b = r[5];
                n.ct = r[6];
                n.cycle = r[7];
                if (!done.contains(n)) done.add(n);
            }
        }
        changed(done);
    }

    private Map<String, Object> sceDel(Map<String, Object> c) {
        int dest = Json.num(c.get("dest"), -1);
        Gateway.Scene s = scene(dest, Json.num(c.get("sce_id"), -1));
        if (s == null) return reply(FULL);
        gw.scenes.get(dest).remove(s);
        return reply(OK);
    }

    // ---------------------------------------------------------------- timers and alarms

    private static final String[] DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    private String weekText(int week) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < 7; k++) {
            if ((week & (1 << k)) != 0) b.append(b.length() > 0 ? "," : "").append(DAYS[k]);
        }
        return b.toString();
    }

    /** A time as the app writes it, year/month/day hour:minute unpadded: "2026/3/7 9:5:00". */
    private String timeText(long dt) {
        ZonedDateTime t = Instant.ofEpochSecond(dt).atZone(WebApi.zone(gw.timezone));
        return String.format("%d/%d/%d %d:%d:00", t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute());
    }

    private Map<String, Object> timerGet(Map<String, Object> c) {
        int from = Json.num(c.get("tid"), 0);
        List<Object> d = new ArrayList<>();
        for (Gateway.Timer t : gw.timers.tailMap(from).values()) {
            d.add(Json.list(t.id, t.name, t.isGroup, t.enable, t.owner, t.startWeek, weekText(t.startWeek), t.startDt,
                    timeText(t.startDt), t.endWeek, weekText(t.endWeek), t.endDt, timeText(t.endDt)));
        }
        return reply(OK, "d", d);
    }

    private Map<String, Object> timerSet(Map<String, Object> c) {
        int id = Json.num(c.get("tid"), 0);
        Gateway.Timer t = gw.timers.get(id);
        if (t == null) {
            t = new Gateway.Timer();
            t.id = gw.nextTimerId++;
            gw.timers.put(t.id, t);
        }
        t.name = Json.str(c.get("n"), "");
        t.enable = Json.num(c.get("is_en"), 1);
        t.isGroup = Json.num(c.get("is_g"), 0);
        t.owner = Json.num(c.get("mid"), 0);
        t.startWeek = Json.num(c.get("s_week"), 0);
        t.startDt = Json.lnum(c.get("s_dt"), 0);
        t.endWeek = Json.num(c.get("e_week"), 0);
        t.endDt = Json.lnum(c.get("e_dt"), 0);
        return reply(OK, "tid", t.id);
    }

    private Map<String, Object> alarmGet(Map<String, Object> c, Map<Integer, Gateway.Alarm> all, String idKey, String ownerKey) {
        int from = Json.num(c.get(idKey), 0);
        int owner = Json.num(c.get(ownerKey), -1);
        List<Object> d = new ArrayList<>();
        for (Gateway.Alarm a : all.values()) {
            if (a.id < from || a.owner != owner) continue;
            d.add(Json.list(a.id, a.name, a.enable, a.op, a.sceneId, a.week, weekText(a.week), a.dt, timeText(a.dt)));
        }
        return reply(OK, "d", d);
    }

    private Map<String, Object> alarmSet(Map<String, Object> c, Map<Integer, Gateway.Alarm> all, String idKey, String ownerKey) {
        int owner = Json.num(c.get(ownerKey), -1);
        if (ownerKey.equals("nid") ? targets(owner) == null : gw.groups.get(groupId(owner)) == null) return reply(FULL);
        int id = Json.num(c.get(idKey), 0);
        Gateway.Alarm a = all.get(id);
        if (a == null) {
            a = new Gateway.Alarm();
            a.id = gw.nextAlarmId++;
            all.put(a.id, a);
        }
        a.name = Json.str(c.get("n"), "");
        a.enable = Json.num(c.get("is_en"), 1);
        a.op = Json.num(c.get("op"), 1);
        a.owner = owner;
        a.week = Json.num(c.get("week"), 0);
        a.dt = Json.lnum(c.get("dt"), 0);
        a.sceneId = Json.num(c.get("sce_id"), 0);
        a.fired = false;
        return reply(OK, idKey, a.id);
    }

    /** Runs due alarms: op 0 turns the owner off, 1 on, 2 loads its scene. */
    private void alarmClock() {
        while (true) {
            try { Thread.sleep(15000); } catch (InterruptedException e) { return; }
            synchronized (gw) {
                long now = System.currentTimeMillis() / 1000 + gw.clockOffset;
                ZonedDateTime t = Instant.ofEpochSecond(now).atZone(WebApi.zone(gw.timezone));
                List<Gateway.Alarm> due = new ArrayList<>();
                for (Map<Integer, Gateway.Alarm> all : Arrays.asList(gw.alarms, gw.groupAlarms)) {
                    for (Gateway.Alarm a : all.values()) {
                        if (a.enable == 0) continue;
                        if (a.week == 0) {
                            if (!a.fired && a.dt <= now) due.add(a);
                        } else {
                            ZonedDateTime at = Instant.ofEpochSecond(a.dt).atZone(WebApi.zone(gw.timezone));
                            boolean today = (a.week & (1 << (t.getDayOfWeek().getValue() % 7))) != 0;
                            boolean minute = at.getHour() == t.getHour() && at.getMinute() == t.getMinute();
                            if (today && minute && !a.fired) due.add(a);
                            if (!minute) a.fired = false;
                        }
                    }
                }
                for (Gateway.Alarm a : due) {
                    a.fired = true;
                    int dest = gw.groupAlarms.containsValue(a) && a.owner <= 1000 ? 1000 + a.owner : a.owner;
                    GatewayStandIn.log(gw.did + " alarm " + a.id + " '" + a.name + "' fires on " + dest + " op " + a.op);
                    if (a.op == 2) {
                        Gateway.Scene s = scene(dest, a.sceneId);
                        if (s != null) load(dest, s);
                    } else {
                        List<Gateway.Node> l = targets(dest);
                        if (l == null) continue;
                        for (Gateway.Node n : l) n.on = a.op != 0;
                        changed(l);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- mesh OTA

    private Map<String, Object> otaList(Map<String, Object> c) {
        List<Object> codes = new ArrayList<>();
        for (Map.Entry<Integer, String> e : gw.otaCodes.entrySet()) codes.add(Json.list(e.getKey(), e.getValue()));
        List<Object> d = new ArrayList<>();
        // The app compares the fourth field with the offered codes: it is the node's OTA code.
        for (Gateway.Node n : gw.nodes.values()) d.add(Json.list(n.id, n.name, n.type, n.ota, n.fw, 0));
        return reply(OK, "codes", codes, "d", d);
    }

    private Map<String, Object> otaStart(Map<String, Object> c) {
        if (gw.otaCode >= 0) return reply(OTA_MODE);
        if (gw.pairMode) return reply(PAIR_MODE);
        final int code = Json.num(c.get("code"), -1);
        if (!gw.otaCodes.containsKey(code)) return reply(FULL);
        gw.otaCode = code;
        gw.otaProgress = 0;
        // The firmware update is only simulated. No image is sent to any light; progress rises by
        // 10 each second. At 100, each online node carrying this OTA code takes the new version
        // string.
        Thread t = new Thread(() -> {
            while (true) {
                try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
                synchronized (gw) {
                    if (gw.otaCode != code) return;
                    gw.otaProgress = Math.min(100, gw.otaProgress + 10);
                    if (gw.otaProgress < 100) {
                        gw.event(Json.map("e", "ota", "code", code, "progress", gw.otaProgress));
                        continue;
                    }
                    for (Gateway.Node n : gw.nodes.values()) if (n.ota == code && n.online) n.fw = gw.otaCodes.get(code);
                    gw.event(Json.map("e", "ota", "code", code, "progress", 100));
                    gw.event(Json.map("e", "ota", "code", code, "progress", 101));
                    gw.otaCode = -1;
                    gw.otaProgress = -1;
                    return;
                }
            }
        }, "ota-" + gw.did);
        t.setDaemon(true);
        t.start();
        gw.event(Json.map("e", "ota", "code", code, "progress", 0));
        return reply(OK);
    }

    private Map<String, Object> otaCancel(Map<String, Object> c) {
        if (gw.otaCode < 0) return reply(OTA_MODE);
        gw.event(Json.map("e", "ota", "code", gw.otaCode, "progress", 102));
        gw.otaCode = -1;
        gw.otaProgress = -1;
        return reply(OK);
    }
}
