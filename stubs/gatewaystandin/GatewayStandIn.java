// Stands in for the gateway device (BLE mesh gateway / camera lamp): main class that starts its P2P peer, web API, access point API and SSDP answer on 127.0.0.1.
package gatewaystandin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs until killed (or until "quit" is typed on its standard input). Logs each request on stdout.
 */
public final class GatewayStandIn {
    static final String HELP = "usage: java -cp target/classes gatewaystandin.GatewayStandIn [--data FILE] [--sdcard DIR]"
            + " [--p2p-port N] [--ap-port N] [--ssdp-port N] [--lan-port N]   (defaults: stubs/gatewaystandin/gateways.txt,"
            + " stubs/gatewaystandin/sdcard, P2P 32100 or -Debee.p2p.server=host:port, access point 32180,"
            + " SSDP udp 31900 or -Debee.ssdp.address=host:port, LAN web 80 (0 = off); all on 127.0.0.1; stop with kill or 'quit')";

    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss.SSS");

    static synchronized void log(String msg) {
        if (msg.length() > 500) msg = msg.substring(0, 500) + " ...(" + msg.length() + " chars)";
        System.out.println(TIME.format(new Date()) + " " + msg);
        System.out.flush();
    }

    private static int portOf(String hostPort, int dflt) {
        if (hostPort == null) return dflt;
        int c = hostPort.lastIndexOf(':');
        return Integer.parseInt(c < 0 ? hostPort : hostPort.substring(c + 1));
    }

    public static void main(String[] args) throws Exception {
        String base = "stubs/gatewaystandin";
        File data = new File(System.getProperty("gateway.standin.data", base + "/gateways.txt"));
        File sdcard = new File(base + "/sdcard");
        int p2pPort = portOf(System.getProperty("ebee.p2p.server"), 32100);
        int apPort = 32180;
        int ssdpPort = portOf(System.getProperty("ebee.ssdp.address"), 31900);
        int lanPort = 80;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--help": case "-h":
                    System.out.println(HELP);
                    return;
                case "--data": data = new File(args[++i]); break;
                case "--sdcard": sdcard = new File(args[++i]); break;
                case "--p2p-port": p2pPort = Integer.parseInt(args[++i]); break;
                case "--ap-port": apPort = Integer.parseInt(args[++i]); break;
                case "--ssdp-port": ssdpPort = Integer.parseInt(args[++i]); break;
                case "--lan-port": lanPort = Integer.parseInt(args[++i]); break;
                default:
                    System.err.println("unknown argument " + args[i] + "\n" + HELP);
                    System.exit(2);
            }
        }
        if (!data.isFile()) {
            System.err.println("data file " + data + " not found (run from the project directory or give --data)\n" + HELP);
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        List<Gateway> gateways = Gateway.load(data, sdcard);
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        Map<Gateway, Integer> descriptionAt = new LinkedHashMap<>();
        Gateway lan = null, ap = null;
        for (Gateway g : gateways) {
            g.start();
            if (g.reach.equals("lan") && lan == null) lan = g;
            if (g.reach.equals("ap") && ap == null) ap = g;
            log("gateway " + g.did + " '" + g.friendlyName + "' type " + g.type + " reach " + g.reach + ", " + g.nodes.size()
                    + " lights, service ports " + g.internalPorts);
        }
        if (ap != null) {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress(lo, apPort), 16);
                s.createContext("/", ap.webApi);
                s.start();
                log("access point API of " + ap.did + " on http://127.0.0.1:" + apPort + " (unconfigured until setInfo)");
            } catch (BindException e) {
                log("cannot listen on 127.0.0.1:" + apPort + " (" + e + "); no access point API here");
            }
        }
        if (lan != null) {
            descriptionAt.put(lan, lan.internalPorts.get(Gateway.PORT_WEB));
            if (lanPort > 0) {
                try {
                    HttpServer s = HttpServer.create(new InetSocketAddress(lo, lanPort), 16);
                    s.createContext("/", lan.webApi);
                    s.start();
                    descriptionAt.put(lan, lanPort);
                    log("LAN web API of " + lan.did + " on http://127.0.0.1:" + lanPort);
                } catch (BindException | SecurityException e) {
                    log("cannot listen on 127.0.0.1:" + lanPort + " (" + e + "); the LAN web API stays on port "
                            + descriptionAt.get(lan) + " only");
                }
            }
        }
        new P2PPeer(gateways).start(p2pPort);
        new Ssdp(gateways, descriptionAt).start(ssdpPort);
        Mesh.watchAir(gateways, new File(System.getProperty("java.class.path").split(File.pathSeparator)[0], "../ble-air.txt"));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> log("stopping")));
        log("ready, pid " + ProcessHandle.current().pid() + " (stop with kill or by typing quit)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        try {
            while ((line = in.readLine()) != null) {
                if (line.trim().equals("quit")) System.exit(0);
            }
        } catch (IOException e) {
            // no console
        }
        Thread.currentThread().join();
    }
}
