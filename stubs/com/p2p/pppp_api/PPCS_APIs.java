// Stand-in for com.p2p.pppp_api.PPCS_APIs of the PPCS P2P library: each session is one TCP connection to the peer named by the system property ebee.p2p.server.
package com.p2p.pppp_api;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Wire format on the TCP connection: the client first sends the DID (or LAN ip) and '\n', the peer
 * answers one byte (0 accepted, 1 no such device). Then frames go both ways: 1 byte channel,
 * 4 bytes big-endian payload length, payload. Closing the session closes the connection.
 */
public class PPCS_APIs {
    private static final int ERROR_PPCS_SUCCESSFUL = 0;
    private static final int ERROR_PPCS_NOT_INITIALIZED = -1;
    private static final int ERROR_PPCS_ALREADY_INITIALIZED = -2;
    private static final int ERROR_PPCS_TIME_OUT = -3;
    private static final int ERROR_PPCS_INVALID_ID = -4;
    private static final int ERROR_PPCS_INVALID_PARAMETER = -5;
    private static final int ERROR_PPCS_DEVICE_NOT_ONLINE = -6;
    private static final int ERROR_PPCS_FAIL_TO_RESOLVE_NAME = -7;
    private static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
    private static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;
    private static final int ERROR_PPCS_SESSION_CLOSED_CALLED = -14;

    /**
     * A fixed number here, whereas the library reports the version it was built as.
     */
    private static final int API_VERSION = 0x01000000;
    private static final int CHANNEL_COUNT = 8;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int DETECT_TIMEOUT_MS = 3000;

    private static boolean initialized = false;
    /** Handles start at 1: ebeeNetService reads a session id of 0 as a failed connect. */
    private static int nextHandle = 1;
    private static final Map<Integer, Session> sessions = new HashMap<>();

    /** The peer's host and port, from ebee.p2p.server (default 127.0.0.1:32100). */
    private static InetSocketAddress serverAddress() throws UnknownHostException {
        String server = System.getProperty("ebee.p2p.server", "127.0.0.1:32100");
        int colon = server.lastIndexOf(':');
        InetAddress host = InetAddress.getByName(server.substring(0, colon));
        return new InetSocketAddress(host, Integer.parseInt(server.substring(colon + 1)));
    }

    public static int PPCS_GetAPIVersion() {
        return API_VERSION;
    }

    /** The parameter (the encoded server string) is not used: the peer comes from the setting. */
    public static synchronized int PPCS_Initialize(byte[] Parameter) {
        if (initialized)
            return ERROR_PPCS_ALREADY_INITIALIZED;
        initialized = true;
        return ERROR_PPCS_SUCCESSFUL;
    }

    /** Closes every session. */
    public static int PPCS_DeInitialize() {
        ArrayList<Session> open;
        synchronized (PPCS_APIs.class) {
            if (!initialized)
                return ERROR_PPCS_NOT_INITIALIZED;
            initialized = false;
            open = new ArrayList<>(sessions.values());
            sessions.clear();
        }
        for (Session session : open)
            session.close();
        return ERROR_PPCS_SUCCESSFUL;
    }

    /**
     * Resolves the peer and tries to reach it with a TCP connection that is closed again at once,
     * before any DID is sent.
     */
    public static int PPCS_NetworkDetect(st_PPCS_NetInfo NetInfo, int UDP_Port) {
        synchronized (PPCS_APIs.class) {
            if (!initialized)
                return ERROR_PPCS_NOT_INITIALIZED;
        }
        InetSocketAddress address;
        try {
            address = serverAddress();
        } catch (Exception e) {
            return ERROR_PPCS_FAIL_TO_RESOLVE_NAME;
        }
        NetInfo.bFlagHostResolved = 1;
        try (Socket socket = new Socket()) {
            socket.connect(address, DETECT_TIMEOUT_MS);
            NetInfo.bFlagInternet = 1;
            NetInfo.bFlagServerHello = 1;
            NetInfo.MyLanIP = socket.getLocalAddress().getHostAddress();
            NetInfo.MyWanIP = NetInfo.MyLanIP;
        } catch (IOException e) {
            NetInfo.bFlagInternet = 0;
            NetInfo.bFlagServerHello = 0;
        }
        // Here the NAT type stays 0 (unknown), the WAN address copies the LAN one and UDP_Port is
        // ignored, whereas the library learns the NAT type and public address from its servers
        // over UDP.
        NetInfo.NAT_Type = 0;
        return ERROR_PPCS_SUCCESSFUL;
    }

    /** Returns the session handle (1 or more) or an error code. */
    public static int PPCS_Connect(String TargetID, byte bEnableLanSearch, int UDP_Port) {
        synchronized (PPCS_APIs.class) {
            if (!initialized)
                return ERROR_PPCS_NOT_INITIALIZED;
        }
        // Only empty ids and ids holding a newline are refused here, whereas the library also
        // refuses a DID whose prefix, serial or check code is malformed.
        if (TargetID == null || TargetID.isEmpty() || TargetID.indexOf('\n') >= 0)
            return ERROR_PPCS_INVALID_ID;
        InetSocketAddress address;
        try {
            address = serverAddress();
        } catch (Exception e) {
            return ERROR_PPCS_FAIL_TO_RESOLVE_NAME;
        }
        // bEnableLanSearch and UDP_Port play no part here, and the session is one TCP connection
        // to the configured peer, whereas the library searches the LAN, tries a direct UDP path
        // and may fall back to a relay.
        Socket socket = new Socket();
        int answer;
        try {
            socket.connect(address, CONNECT_TIMEOUT_MS);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(CONNECT_TIMEOUT_MS);
            socket.getOutputStream().write((TargetID + "\n").getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
            answer = socket.getInputStream().read();
            socket.setSoTimeout(0);
        } catch (IOException e) {
            answer = -1;
        }
        if (answer != 0) {
            try {
                socket.close();
            } catch (IOException e) {
            }
            return answer < 0 ? ERROR_PPCS_TIME_OUT : ERROR_PPCS_DEVICE_NOT_ONLINE;
        }
        Session session;
        try {
            session = new Session(socket);
        } catch (IOException e) {
            return ERROR_PPCS_TIME_OUT;
        }
        int handle;
        synchronized (PPCS_APIs.class) {
            if (!initialized) {
                session.close();
                return ERROR_PPCS_NOT_INITIALIZED;
            }
            handle = nextHandle++;
            sessions.put(handle, session);
        }
        Thread reader = new Thread(session, "PPCS-session-" + handle);
        reader.setDaemon(true);
        reader.start();
        return handle;
    }

    public static int PPCS_Check(int SessionHandle, st_PPCS_Session SInfo) {
        Session session = getSession(SessionHandle);
        if (session == null)
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        synchronized (session) {
            if (session.remoteClosed)
                return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
        SInfo.RemoteIP = session.socket.getInetAddress().getHostAddress();
        SInfo.RemotePort = session.socket.getPort();
        // A direct TCP connection: there is no relay.
        SInfo.Mode = 0;
        return ERROR_PPCS_SUCCESSFUL;
    }

    /**
     * Reads what has arrived on the channel, up to DataSizeToRead[0] bytes, waiting at most
     * TimeOut_ms for the first byte. DataSizeToRead[0] is set to the count read. Returns -3 when
     * nothing came in time, -12 once the peer has closed and the channel is drained.
     */
    public static int PPCS_Read(int SessionHandle, byte Channel, byte[] DataBuf, int[] DataSizeToRead, int TimeOut_ms) {
        Session session = getSession(SessionHandle);
        if (session == null) {
            DataSizeToRead[0] = 0;
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        if (Channel < 0 || Channel >= CHANNEL_COUNT || DataSizeToRead[0] < 0 || DataSizeToRead[0] > DataBuf.length) {
            DataSizeToRead[0] = 0;
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        return session.read(Channel, DataBuf, DataSizeToRead, TimeOut_ms);
    }

    /** Returns the number of bytes written, or an error code. */
    public static int PPCS_Write(int SessionHandle, byte Channel, byte[] DataBuf, int DataSizeToWrite) {
        Session session = getSession(SessionHandle);
        if (session == null)
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        if (Channel < 0 || Channel >= CHANNEL_COUNT || DataSizeToWrite < 0 || DataSizeToWrite > DataBuf.length)
            return ERROR_PPCS_INVALID_PARAMETER;
        // Blocks until the frame is flushed to the connection, whereas the library copies the data
        // into its send buffer and returns at once.
        return session.write(Channel, DataBuf, DataSizeToWrite);
    }

    /**
     * WriteSize[0]: bytes waiting to be sent on the channel (writes go straight to the connection,
     * so 0). ReadSize[0]: bytes received on the channel and not read yet.
     */
    public static int PPCS_Check_Buffer(int SessionHandle, byte Channel, int[] WriteSize, int[] ReadSize) {
        Session session = getSession(SessionHandle);
        if (session == null)
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        if (Channel < 0 || Channel >= CHANNEL_COUNT)
            return ERROR_PPCS_INVALID_PARAMETER;
        synchronized (session) {
            if (session.closedByCall)
                return ERROR_PPCS_SESSION_CLOSED_CALLED;
            if (session.remoteClosed)
                return ERROR_PPCS_SESSION_CLOSED_REMOTE;
            if (WriteSize != null)
                WriteSize[0] = 0;
            if (ReadSize != null)
                ReadSize[0] = session.available[Channel];
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Close(int SessionHandle) {
        Session session;
        synchronized (PPCS_APIs.class) {
            session = sessions.remove(SessionHandle);
        }
        if (session == null)
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        session.close();
        return ERROR_PPCS_SUCCESSFUL;
    }

    private static synchronized Session getSession(int SessionHandle) {
        return sessions.get(SessionHandle);
    }

    /**
     * One connection. Its thread reads frames and queues each payload on its channel; readers wait
     * on the session object.
     */
    private static class Session implements Runnable {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        final ArrayDeque<byte[]>[] queues;
        final int[] available = new int[CHANNEL_COUNT];
        /** Bytes of the first queued payload of each channel already read. */
        final int[] headOffset = new int[CHANNEL_COUNT];
        boolean remoteClosed = false;
        boolean closedByCall = false;

        @SuppressWarnings("unchecked")
        Session(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            queues = new ArrayDeque[CHANNEL_COUNT];
            for (int i = 0; i < CHANNEL_COUNT; i++)
                queues[i] = new ArrayDeque<>();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    int channel = in.read();
                    if (channel < 0)
                        break;
                    int length = in.readInt();
                    if (length < 0)
                        break;
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    if (channel >= CHANNEL_COUNT || length == 0)
                        continue;
                    synchronized (this) {
                        queues[channel].addLast(payload);
                        available[channel] += length;
                        notifyAll();
                    }
                }
            } catch (IOException e) {
            }
            synchronized (this) {
                remoteClosed = true;
                notifyAll();
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        synchronized int read(int channel, byte[] buffer, int[] size, int timeout) {
            long deadline = System.currentTimeMillis() + timeout;
            while (available[channel] == 0 && !remoteClosed && !closedByCall) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0)
                    break;
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (available[channel] == 0 || closedByCall) {
                size[0] = 0;
                if (closedByCall)
                    return ERROR_PPCS_SESSION_CLOSED_CALLED;
                return remoteClosed ? ERROR_PPCS_SESSION_CLOSED_REMOTE : ERROR_PPCS_TIME_OUT;
            }
            int count = 0;
            while (count < size[0] && !queues[channel].isEmpty()) {
                byte[] head = queues[channel].peekFirst();
                int n = Math.min(size[0] - count, head.length - headOffset[channel]);
                System.arraycopy(head, headOffset[channel], buffer, count, n);
                count += n;
                headOffset[channel] += n;
                if (headOffset[channel] == head.length) {
                    queues[channel].removeFirst();
                    headOffset[channel] = 0;
                }
            }
            available[channel] -= count;
            size[0] = count;
            return ERROR_PPCS_SUCCESSFUL;
        }

        int write(int channel, byte[] data, int size) {
            synchronized (this) {
                if (closedByCall)
                    return ERROR_PPCS_SESSION_CLOSED_CALLED;
                if (remoteClosed)
                    return ERROR_PPCS_SESSION_CLOSED_REMOTE;
            }
            synchronized (out) {
                try {
                    out.writeByte(channel);
                    out.writeInt(size);
                    out.write(data, 0, size);
                    out.flush();
                } catch (IOException e) {
                    synchronized (this) {
                        remoteClosed = true;
                        notifyAll();
                    }
                    return ERROR_PPCS_SESSION_CLOSED_REMOTE;
                }
            }
            return size;
        }

        void close() {
            synchronized (this) {
                closedByCall = true;
                notifyAll();
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
