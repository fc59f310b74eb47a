package tw.com.ralmefen.bncblegateway.P2PConnect;

/**
 * The local ports through which one gateway's remote ports are reached, as reported by PORTOPENED
 * events. A port is 0 while it is not open.
 */
public class P2P_Port {
    public String did;
    public int p2pId;
    /** Web API, remote port 80 on channel 1. */
    public int local;
    /** Recording download, remote port 80 on channel 2. */
    public int download;
    /** JSON events, remote port 5050. */
    public int listen;
    /** JSON commands, remote port 5051. */
    public int send;
    /** Voice, remote port 5052. */
    public int mic;
    /** RTSP, remote port 43794. */
    public int rtsp;

    public boolean checkAllPortOpen() {
        return local != 0 && download != 0 && listen != 0 && send != 0 && mic != 0 && rtsp != 0;
    }

    public boolean checkSocketPortOpen() {
        return listen != 0 && send != 0;
    }

    /** The listen and send ports are closed together; both are opened again afterwards. */
    public void socketPortClose() {
        listen = 0;
        send = 0;
    }

    @Override
    public String toString() {
        return "P2P_Port{did=" + did + ", p2pId=" + p2pId + ", local=" + local + ", download=" + download +
                ", listen=" + listen + ", send=" + send + ", mic=" + mic + ", rtsp=" + rtsp + "}";
    }
}
