// Stands in for the gateway device: its SSDP answer to the app's M-SEARCH (LOCATION serves the description XML).
package gatewaystandin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** Answers M-SEARCH datagrams, unicast to the sender, once for every gateway that is on the LAN. */
final class Ssdp {
    static final String ST = "urn:schemas-upnp-org:service:EmbeddedNetDeviceControl1";

    private final List<Gateway> gateways;
    /** Where each LAN gateway's description XML is served (port on 127.0.0.1). */
    private final Map<Gateway, Integer> descriptionPorts;

    Ssdp(List<Gateway> gateways, Map<Gateway, Integer> descriptionPorts) {
        this.gateways = gateways;
        this.descriptionPorts = descriptionPorts;
    }

    void start(int port) throws IOException {
        DatagramSocket sock = new DatagramSocket(null);
        sock.setReuseAddress(true);
        sock.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (true) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    sock.receive(p);
                    String req = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                    String st = header(req, "ST");
                    GatewayStandIn.log("ssdp " + req.split("\r?\n")[0] + " ST=" + st + " from " + p.getSocketAddress());
                    if (!req.startsWith("M-SEARCH") || !req.contains("ssdp:discover")) continue;
                    if (!(st.equals(ST) || st.startsWith("urn:schemas-upnp-org:service:EmbeddedNetDeviceControl")
                            || st.equals("ssdp:all") || st.equals("upnp:rootdevice"))) continue;
                    for (Gateway g : gateways) {
                        Integer at = descriptionPorts.get(g);
                        if (at == null || !g.online()) continue;
                        String udn = "uuid:" + g.did.toUpperCase() + "-" + g.mac.toUpperCase();
                        String answer = "HTTP/1.1 200 OK\r\n"
                                + "CACHE-CONTROL: max-age=1800\r\n"
                                + "EXT:\r\n"
                                + "LOCATION: http://127.0.0.1:" + at + "/description.xml\r\n"
                                + "SERVER: Linux UPnP/1.0 GatewayStandIn/1.0\r\n"
                                + "ST: " + st + "\r\n"
                                + "USN: " + udn + "::" + st + "\r\n\r\n";
                        byte[] b = answer.getBytes(StandardCharsets.UTF_8);
                        // Replies at once and reads no MX header, where UPnP has a device wait a
                        // random time of up to MX seconds before replying.
                        sock.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                        GatewayStandIn.log("ssdp -> " + p.getSocketAddress() + ": " + g.friendlyName + " at http://127.0.0.1:" + at + "/description.xml");
                    }
                } catch (IOException e) {
                    GatewayStandIn.log("ssdp: " + e);
                }
            }
        }, "ssdp");
        t.setDaemon(true);
        t.start();
        GatewayStandIn.log("SSDP on udp 127.0.0.1:" + port);
    }

    private static String header(String req, String name) {
        for (String l : req.split("\r?\n")) {
            int c = l.indexOf(':');
            if (c > 0 && l.substring(0, c).trim().equalsIgnoreCase(name)) return l.substring(c + 1).trim();
        }
        return "";
    }
}
