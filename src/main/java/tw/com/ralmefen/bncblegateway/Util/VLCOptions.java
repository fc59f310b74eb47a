package tw.com.ralmefen.bncblegateway.Util;

import java.util.ArrayList;

/**
 * LibVLC options for the gateway's RTSP stream. The credentials are set by the player before it
 * asks VLCInstance for the library.
 */
public class VLCOptions {

    public static String username;
    public static String password;

    static ArrayList<String> getLibOptions() {
        ArrayList<String> options = new ArrayList<>();
        options.add("--rtsp-tcp");
        options.add("--network-caching=300");
        options.add("--no-drop-late-frames");
        options.add("--no-skip-frames");
        if (username != null) {
            options.add("--rtsp-user=" + username);
        }
        if (password != null) {
            options.add("--rtsp-pwd=" + password);
        }
        return options;
    }
}
