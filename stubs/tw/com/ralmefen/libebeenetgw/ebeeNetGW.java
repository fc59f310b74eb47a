// Stand-in for the gateway network library tw.com.ralmefen.libebeenetgw (ebeeNetGW, not in the tree); works over the code's own ebeeNetService.
package tw.com.ralmefen.libebeenetgw;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.FutureTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tw.com.ralmefen.ebeenetservicelib.ebeeNetService;

/**
 * Gateway network library: connects to gateways by DID through ebeeNetService and opens their
 * ports on local ports, reporting everything as status events.
 *
 * The transport carries no login, so a connect tries the user name and password on the gateway's
 * digest web API through the tunnel; a refusal is CONNECT_ERR_AUTH (9). Codes 17 and 18
 * (CONNECTED_RESUME_P2P/RLY) are never sent: a resume reports CONNECT_RESUME.
 *
 * Every call is queued on one handler thread, which also receives ebeeNetService's messages, so the
 * records below are only touched there. A connect blocks, so it runs on a thread of its own and
 * hands its result back to the handler thread. Events reach the listener on the handler thread.
 */
public class ebeeNetGW {
    public static final int eBEENetStatus_INIT_OK = 1;
    public static final int eBEENetStatus_INIT_ERR = 2;
    public static final int eBEENetStatus_DEINIT_OK = 3;
    public static final int eBEENetStatus_CONNECTED_P2P = 4;
    public static final int eBEENetStatus_CONNECTED_RLY = 5;
    public static final int eBEENetStatus_CONNECT_PAUSE = 6;
    public static final int eBEENetStatus_CONNECT_RESUME = 7;
    public static final int eBEENetStatus_CONNECT_ERR_FULL = 8;
    public static final int eBEENetStatus_CONNECT_ERR_AUTH = 9;
    public static final int eBEENetStatus_CONNECT_ERR_EXIST = 10;
    public static final int eBEENetStatus_CONNECT_ERR_OFFLINE = 11;
    public static final int eBEENetStatus_CONNECT_ERR = 12;
    public static final int eBEENetStatus_DISCONNECTED = 13;
    public static final int eBEENetStatus_PORTOPENED = 14;
    public static final int eBEENetStatus_PORTOPEN_ERR = 15;
    public static final int eBEENetStatus_PORTCLOSED = 16;

    public interface ebeeNetGwListener {
        /**
         * did: the gateway's DID ("" for INIT/DEINIT). cid: its session handle. ch, portnum and
         * lportnum: channel, remote port and local port of PORTOPENED, PORTOPEN_ERR and PORTCLOSED.
         */
        int oneBEENetStatusChanged(int eventcode, String did, int cid, int ch, int portnum, int lportnum);
    }

    private static final String TAG = "ebeeNetGW";

    private static volatile ebeeNetGwListener listener;
    private static Handler handler;
    private static ebeeNetService service;
    private static boolean initError;

    /** Connected sessions by handle. */
    private static final Map<Integer, Session> sessions = new HashMap<>();
    /** DIDs whose connect is running. */
    private static final HashSet<String> connecting = new HashSet<>();
    /** Sessions closed by ebeeNetPause, connected again by ebeeNetResume. */
    private static final ArrayList<Session> paused = new ArrayList<>();
    /** Error name from ebeeNetService's "CONNECT DID=... ERROR. ..." message, by DID. */
    private static final Map<String, String> connectErrors = new HashMap<>();

    private static class Session {
        final String did;
        final boolean local;
        final String user;
        final String pwd;
        final ArrayList<Port> ports = new ArrayList<>();

        Session(String did, boolean local, String user, String pwd) {
            this.did = did;
            this.local = local;
            this.user = user;
            this.pwd = pwd;
        }
    }

    private static class Port {
        final int ch;
        final int remotePort;
        final int proto;
        final int localPort;

        Port(int ch, int remotePort, int proto, int localPort) {
            this.ch = ch;
            this.remotePort = remotePort;
            this.proto = proto;
            this.localPort = localPort;
        }
    }

    /** Initialises the transport (again after ebeeNetDeinit): INIT_OK or INIT_ERR. */
    public static synchronized int ebeeNetInit(ebeeNetGwListener gwListener) {
        listener = gwListener;
        if (handler == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    serviceMessage(msg);
                }
            };
        }
        handler.post(() -> {
            initError = false;
            service = new ebeeNetService(handler);
            // Runs after the messages the constructor sent.
            handler.post(() -> event(initError ? eBEENetStatus_INIT_ERR : eBEENetStatus_INIT_OK, "", 0, 0, 0, 0));
        });
        return 0;
    }

    /** Drops every session (DISCONNECTED each) and de-initialises: DEINIT_OK. */
    public static int ebeeNetDeinit() {
        handler.post(() -> {
            for (Integer cid : new ArrayList<>(sessions.keySet())) {
                Session session = endSession(cid);
                event(eBEENetStatus_DISCONNECTED, session.did, cid, 0, 0, 0);
            }
            paused.clear();
            if (service != null) {
                service.deInit();
                service = null;
            }
            event(eBEENetStatus_DEINIT_OK, "", 0, 0, 0, 0);
        });
        return 0;
    }

    /** Connects by DID: CONNECTED_P2P / CONNECTED_RLY with the session handle, or an error. */
    public static int ebeeNetConnect(String did, String user, String pwd) {
        startConnect(did, false, user, pwd, null);
        return 0;
    }

    /** Connects on the local network (the phone is on the gateway's Wi-Fi): as ebeeNetConnect. */
    public static int ebeeNetConnectLoc(String did, String user, String pwd) {
        startConnect(did, true, user, pwd, null);
        return 0;
    }

    /** Closes the session and its ports. No event: DISCONNECTED is only sent for drops. */
    public static int ebeeNetDisconnect(int cid) {
        handler.post(() -> {
            if (sessions.containsKey(cid)) {
                endSession(cid);
            }
        });
        return 0;
    }

    /** Closes every session (CONNECT_PAUSE each); ebeeNetResume connects them again. */
    public static int ebeeNetPause() {
        handler.post(() -> {
            for (Integer cid : new ArrayList<>(sessions.keySet())) {
                Session session = endSession(cid);
                paused.add(session);
                event(eBEENetStatus_CONNECT_PAUSE, session.did, cid, 0, 0, 0);
            }
        });
        return 0;
    }

    /**
     * Connects the paused sessions again: CONNECT_RESUME with the new handle, then their ports are
     * opened again (PORTOPENED with the new local ports).
     */
    public static int ebeeNetResume() {
        handler.post(() -> {
            ArrayList<Session> resumed = new ArrayList<>(paused);
            paused.clear();
            for (Session session : resumed) {
                startConnect(session.did, session.local, session.user, session.pwd, session);
            }
        });
        return 0;
    }

    /** Opens remotePort of the session's gateway on a local port: PORTOPENED or PORTOPEN_ERR. */
    public static int ebeeNetPortOpen(int cid, int ch, int remotePort, int proto) {
        handler.post(() -> openPort(cid, ch, remotePort, proto));
        return 0;
    }

    /** Closes the local port opened by ebeeNetPortOpen: PORTCLOSED. */
    public static int ebeeNetPortClose(int cid, int localPort) {
        handler.post(() -> {
            Session session = sessions.get(cid);
            if (session == null) {
                return;
            }
            for (Port port : session.ports) {
                if (port.localPort == localPort) {
                    service.closePort(localPort);
                    session.ports.remove(port);
                    event(eBEENetStatus_PORTCLOSED, session.did, cid, port.ch, port.remotePort, localPort);
                    return;
                }
            }
        });
        return 0;
    }

    /** resumed: the paused session this connect replaces, or null. */
    private static void startConnect(String did, boolean local, String user, String pwd, Session resumed) {
        handler.post(() -> {
            if (service == null) {
                event(eBEENetStatus_CONNECT_ERR, did, 0, 0, 0, 0);
                return;
            }
            if (connecting.contains(did) || findSession(did) != 0) {
                event(eBEENetStatus_CONNECT_ERR_EXIST, did, findSession(did), 0, 0, 0);
                return;
            }
            connecting.add(did);
            ebeeNetService netService = service;
            new Thread(() -> {
                int cid = local ? netService.connDevice(did, "", "") : netService.connect(did, "", "");
                boolean refused = cid > 0 && refused(netService, cid, user, pwd);
                handler.post(() -> connected(did, local, user, pwd, cid, refused, resumed));
            }, TAG + "-connect").start();
        });
    }

    /** On the handler thread, after every message the connect sent. cid 0: it failed. */
    private static void connected(String did, boolean local, String user, String pwd, int cid, boolean refused, Session resumed) {
        connecting.remove(did);
        st_PPCS_Session info = new st_PPCS_Session();
        // A session that is gone already, or outlived a de-init, counts as a failed connect.
        if (cid > 0 && (service == null || PPCS_APIs.PPCS_Check(cid, info) < 0)) {
            ebeeNetService.disconnect(cid);
            cid = 0;
        }
        if (cid <= 0) {
            String error = connectErrors.remove(did);
            if ("ERROR_PPCS_DEVICE_NOT_ONLINE".equals(error)) {
                event(eBEENetStatus_CONNECT_ERR_OFFLINE, did, 0, 0, 0, 0);
            } else if ("ERROR_PPCS_MAX_SESSION".equals(error)) {
                event(eBEENetStatus_CONNECT_ERR_FULL, did, 0, 0, 0, 0);
            } else {
                event(eBEENetStatus_CONNECT_ERR, did, 0, 0, 0, 0);
            }
            return;
        }
        if (refused) {
            ebeeNetService.disconnect(cid);
            event(eBEENetStatus_CONNECT_ERR_AUTH, did, 0, 0, 0, 0);
            return;
        }
        sessions.put(cid, new Session(did, local, user, pwd));
        if (resumed == null) {
            event(info.getMode() == 0 ? eBEENetStatus_CONNECTED_P2P : eBEENetStatus_CONNECTED_RLY, did, cid, 0, 0, 0);
        } else {
            event(eBEENetStatus_CONNECT_RESUME, did, cid, 0, 0, 0);
            for (Port port : resumed.ports) {
                openPort(cid, port.ch, port.remotePort, port.proto);
            }
        }
    }

    /**
     * Asks the gateway's web API (port 80, channel 1, as the app opens it) for the time with the
     * user name and password, through a local port of its own. Only a 401 answer refuses them; a
     * check that can't be made lets the connect go on.
     */
    private static boolean refused(ebeeNetService netService, int cid, String user, String pwd) {
        FutureTask<Integer> open = new FutureTask<>(() -> netService.openPort(cid, 80, 1, 1));
        handler.post(open);
        int localPort = 0;
        try {
            localPort = open.get();
            if (localPort == 0) {
                return false;
            }
            OkHttpClient client = new OkHttpClient.Builder()
                    .authenticator(new DigestAuthenticator(new Credentials(user, pwd)))
                    .build();
            Request request = new Request.Builder().url("http://127.0.0.1:" + localPort + "/cgi-bin/time.cgi").build();
            try (Response response = client.newCall(request).execute()) {
                return response.code() == 401;
            }
        } catch (Exception e) {
            Log.e(TAG, "login check: " + e);
            return false;
        } finally {
            int port = localPort;
            if (port != 0) {
                handler.post(() -> netService.closePort(port));
            }
        }
    }

    private static void openPort(int cid, int ch, int remotePort, int proto) {
        Session session = sessions.get(cid);
        int localPort = session == null ? 0 : service.openPort(cid, remotePort, ch, proto);
        if (localPort == 0) {
            event(eBEENetStatus_PORTOPEN_ERR, session == null ? "" : session.did, cid, ch, remotePort, 0);
            return;
        }
        session.ports.add(new Port(ch, remotePort, proto, localPort));
        event(eBEENetStatus_PORTOPENED, session.did, cid, ch, remotePort, localPort);
    }

    /** Forgets the session, closes its local ports and the P2P session. */
    private static Session endSession(int cid) {
        Session session = sessions.remove(cid);
        if (service != null) {
            for (Port port : session.ports) {
                service.closePort(port.localPort);
            }
        }
        ebeeNetService.disconnect(cid);
        return session;
    }

    /** The handle of the did's session, or 0. */
    private static int findSession(String did) {
        for (Map.Entry<Integer, Session> entry : sessions.entrySet()) {
            if (entry.getValue().did.equals(did)) {
                return entry.getKey();
            }
        }
        return 0;
    }

    private static void serviceMessage(Message msg) {
        String text = String.valueOf(msg.obj);
        switch (msg.what) {
            case ebeeNetService.MSG_ERROR:
                Log.e(TAG, text);
                if (text.startsWith("P2P INIT ERROR")) {
                    initError = true;
                } else if (text.startsWith("CONNECT DID=")) {
                    int end = text.lastIndexOf(" ERROR. ");
                    connectErrors.put(text.substring("CONNECT DID=".length(), end), text.substring(end + " ERROR. ".length()));
                }
                break;
            case ebeeNetService.MSG_NET_DISCONNECTED:
                // The session's read thread stopped. A session closed on purpose is known no more.
                int cid = Integer.parseInt(text);
                if (sessions.containsKey(cid)) {
                    Session session = endSession(cid);
                    event(eBEENetStatus_DISCONNECTED, session.did, cid, 0, 0, 0);
                }
                break;
            default:
                Log.d(TAG, text);
                break;
        }
    }

    private static void event(int eventcode, String did, int cid, int ch, int portnum, int lportnum) {
        Log.d(TAG, "event " + eventcode + " did=" + did + " cid=" + cid + " ch=" + ch + " port=" + portnum + " lport=" + lportnum);
        ebeeNetGwListener gwListener = listener;
        if (gwListener != null) {
            gwListener.oneBEENetStatusChanged(eventcode, did, cid, ch, portnum, lportnum);
        }
    }
}
