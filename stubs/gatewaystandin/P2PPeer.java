// Stands in for the gateway device: its P2P end (sessions over TCP per the project's PPCS wire format, 0xCC tunnel frames to its service ports).
package gatewaystandin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Session: the client sends "DID\n" (or a LAN ip), the peer answers one byte (0 accepted, 1 no such
 * device); then frames both ways: 1 byte channel, 4 bytes big-endian length, payload. Inside the
 * payloads: 0xCC cmd ctrl lenHi lenLo data 0x55, ctrl = channel << 6 | connection id.
 */
final class P2PPeer {
    static final int OPEN = 0x10, OPEN_RESULT = 0x11, DATA_IN = 0x12, DATA_OUT = 0x13, ABORT = 0x14;

    private final List<Gateway> gateways;

    P2PPeer(List<Gateway> gateways) {
        this.gateways = gateways;
    }

    void start(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 32);
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = ss.accept();
                    Thread w = new Thread(() -> session(s), "p2p-session");
                    w.setDaemon(true);
                    w.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "p2p-accept");
        t.setDaemon(true);
        t.start();
        GatewayStandIn.log("P2P peer on 127.0.0.1:" + port);
    }

    private Gateway find(String id) {
        for (Gateway g : gateways) if (g.did.equalsIgnoreCase(id)) return g;
        if (id.matches("[0-9.]+") || id.equalsIgnoreCase("localhost")) {
            for (Gateway g : gateways) if (g.reach.equals("lan")) return g;
        }
        return null;
    }

    /** One tunnelled connection: the app's local socket on one side, the gateway's service port on the other. */
    private static final class Conn {
        Socket socket;
        int ctrl;
        int remotePort;
    }

    private final class Session {
        final Socket s;
        final OutputStream out;
        final Gateway gw;
        final Map<Integer, Conn> conns = new HashMap<>();
        final Map<Integer, ByteArrayOutputStream> pending = new HashMap<>();

        Session(Socket s, Gateway gw) throws IOException {
            this.s = s;
            this.out = s.getOutputStream();
            this.gw = gw;
        }

        void write(int channel, byte[] payload) throws IOException {
            synchronized (out) {
                byte[] head = {(byte) channel, (byte) (payload.length >>> 24), (byte) (payload.length >>> 16),
                        (byte) (payload.length >>> 8), (byte) payload.length};
                out.write(head);
                out.write(payload);
                out.flush();
            }
        }

        void frame(int channel, int cmd, int ctrl, byte[] data, int len) throws IOException {
            byte[] f = new byte[len + 6];
            f[0] = (byte) 0xCC;
            f[1] = (byte) cmd;
            f[2] = (byte) ctrl;
            f[3] = (byte) (len >>> 8);
            f[4] = (byte) len;
            if (len > 0) System.arraycopy(data, 0, f, 5, len);
            f[len + 5] = 0x55;
            write(channel, f);
        }

        /** Collects a channel's bytes and handles every complete 0xCC frame in them. */
        void received(int channel, byte[] payload) throws IOException {
            ByteArrayOutputStream buf = pending.computeIfAbsent(channel, k -> new ByteArrayOutputStream());
            buf.write(payload);
            byte[] b = buf.toByteArray();
            int i = 0;
            while (i < b.length) {
                if ((b[i] & 0xff) != 0xCC) { i++; continue; }
                if (i + 5 > b.length) break;
                int len = ((b[i + 3] & 0xff) << 8) | (b[i + 4] & 0xff);
                if (i + 6 + len > b.length) break;
                byte[] data = new byte[len];
                System.arraycopy(b, i + 5, data, 0, len);
                command(b[i + 1] & 0xff, b[i + 2] & 0xff, data);
                i += 6 + len;
            }
            buf.reset();
            buf.write(b, i, b.length - i);
        }

        void command(int cmd, int ctrl, byte[] data) throws IOException {
            int id = ctrl & 0x3F;
            switch (cmd) {
                case OPEN: {
                    int port = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
                    int proto = data.length > 2 ? data[2] & 0xff : 0;
                    close(id, false);
                    Integer internal = gw.internalPorts.get(port);
                    if (internal == null) {
                        GatewayStandIn.log(gw.did + " p2p open port " + port + " conn " + (ctrl >> 6) + "_" + id + ": no such port");
                        frame(0, OPEN_RESULT, ctrl, new byte[]{3}, 1);
                        return;
                    }
                    Conn c = new Conn();
                    c.ctrl = ctrl;
                    c.remotePort = port;
                    try {
                        c.socket = new Socket(InetAddress.getByName("127.0.0.1"), internal);
                    } catch (IOException e) {
                        frame(0, OPEN_RESULT, ctrl, new byte[]{3}, 1);
                        return;
                    }
                    synchronized (conns) { conns.put(id, c); }
                    GatewayStandIn.log(gw.did + " p2p open port " + port + " proto " + proto + " conn " + (ctrl >> 6) + "_" + id);
                    frame(0, OPEN_RESULT, ctrl, new byte[]{1, (byte) (port >> 8), (byte) port}, 3);
                    Thread t = new Thread(() -> pump(id, c), "tunnel-" + gw.did + "-" + port);
                    t.setDaemon(true);
                    t.start();
                    return;
                }
                case DATA_IN: {
                    Conn c;
                    synchronized (conns) { c = conns.get(id); }
                    if (c == null) return;
                    if (data.length == 0) {
                        close(id, false);
                        return;
                    }
                    try {
                        c.socket.getOutputStream().write(data);
                        c.socket.getOutputStream().flush();
                    } catch (IOException e) {
                        close(id, true);
                    }
                    return;
                }
                case ABORT:
                    close(id, false);
                    return;
                default:
                    GatewayStandIn.log(gw.did + " p2p unknown frame 0x" + Integer.toHexString(cmd));
            }
        }

        /** Carries the service's bytes to the app; the service closing ends the tunnel with an empty data frame. */
        void pump(int id, Conn c) {
            try {
                Thread.sleep(50); // lets the app file its socket under this id before data arrives
                InputStream in = c.socket.getInputStream();
                byte[] buf = new byte[4096];
                int r;
                while ((r = in.read(buf)) > 0) frame(c.ctrl >> 6, DATA_OUT, c.ctrl, buf, r);
            } catch (IOException | InterruptedException e) {
                // closed
            }
            boolean mine;
            synchronized (conns) { mine = conns.get(id) == c; }
            if (mine) close(id, true);
        }

        void close(int id, boolean tellApp) {
            Conn c;
            synchronized (conns) { c = conns.remove(id); }
            if (c == null) return;
            try { c.socket.close(); } catch (IOException e) { }
            GatewayStandIn.log(gw.did + " p2p close port " + c.remotePort + " conn " + (c.ctrl >> 6) + "_" + id);
            if (tellApp) {
                try { frame(c.ctrl >> 6, DATA_OUT, c.ctrl, new byte[0], 0); } catch (IOException e) { }
            }
        }

        void closeAll() {
            Integer[] ids;
            synchronized (conns) { ids = conns.keySet().toArray(new Integer[0]); }
            for (int id : ids) close(id, false);
        }
    }

    private void session(Socket s) {
        Session ses = null;
        try {
            s.setTcpNoDelay(true);
            InputStream in = s.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) >= 0 && c != '\n') line.write(c);
            String id = new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
            Gateway gw = find(id);
            if (gw == null || !gw.online()) {
                GatewayStandIn.log("p2p session for '" + id + "': refused (" + (gw == null ? "no such device" : "not on the network yet") + ")");
                s.getOutputStream().write(1);
                s.getOutputStream().flush();
                return;
            }
            GatewayStandIn.log("p2p session for '" + id + "': accepted as " + gw.did);
            s.getOutputStream().write(0);
            s.getOutputStream().flush();
            ses = new Session(s, gw);
            gw.sessions.add(s);
            DataInputStream din = new DataInputStream(in);
            while (true) {
                int ch = din.read();
                if (ch < 0) break;
                int len = din.readInt();
                byte[] payload = new byte[len];
                din.readFully(payload);
                ses.received(ch, payload);
            }
        } catch (IOException e) {
            // session ended
        } finally {
            if (ses != null) {
                ses.gw.sessions.remove(s);
                ses.closeAll();
                GatewayStandIn.log(ses.gw.did + " p2p session closed");
            }
            try { s.close(); } catch (IOException e) { }
        }
    }
}
