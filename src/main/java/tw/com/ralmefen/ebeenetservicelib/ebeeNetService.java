/*
 * Tunnels TCP connections from local apps to ports on a remote device over a PPCS peer-to-peer
 * session. The constructor starts the native library once, and connect or connDevice opens a
 * session and starts a reader thread that polls four channels. openPort binds a loopback
 * ServerSocket. For each client it accepts, openPort sends an open request, waits until the reader
 * marks the slot as accepted, then starts a thread that frames socket bytes for the device. The
 * reader parses the device's 0xCC frames and writes their payloads into the matching local socket.
 * Both sides share static per-slot arrays and a socket map indexed by a 6-bit slot id, and report
 * progress as Handler messages.
 */
package tw.com.ralmefen.ebeenetservicelib;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_NetInfo;
import com.p2p.pppp_api.st_PPCS_Session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ebeeNetService {
    private final String TAG = "ebeeNetService";
    /**
     * Library init string; getBytes() keeps the trailing NUL, so the terminator is part of the
     * bytes handed to PPCS_Initialize.
     */
    private final String P2P_INITSTR = "EBGJFNBBKKJFGJJBEEHOFEEOGGNFHFMDHMFNBEDLAEJHKHKIDLBDDMPKHOKLIMKABENJLFCOPNNAAI:<CRC_KEY>\0";

    /**
     * Maximum bytes read per call on channel P2P_CH_1, which carries the short control frames.
     */
    public static final int P2P_RW_DATA_CMD_SIZE = 32;
    /**
     * Maximum bytes read per call on the other channels, which is also the largest value the
     * 16-bit frame length field can hold.
     */
    public static final int P2P_RW_DATA_SIZE = 65535;
    /**
     * Reassembly buffer size: room for a leftover partial frame plus one full read of
     * P2P_RW_DATA_SIZE bytes.
     */
    public static final int P2P_RW_DATA_BUF_SIZE = (P2P_RW_DATA_SIZE * 2);
    /**
     * Bytes read from a local TCP socket per frame; the frame buffer adds 6 bytes for the 5-byte
     * header and the end byte.
     */
    public static final int TCP_RW_DATA_SIZE = 4096;


    /**
     * Values placed in Message.what; the code itself passes the literals 0 for log text and -1 for
     * errors.
     */
    public static final int MSG_LOG = 0;
    public static final int MSG_ERROR = -1;
    public static final int MSG_NET_CONNECTING = 1;
    public static final int MSG_NET_CONNECTED = 2;
    public static final int MSG_NET_DISCONNECTED = 3;
    public static final int MSG_AUTH_OK = 4;
    public static final int MSG_AUTH_FAILD = 5;

    /**
     * Mode argument given to PPCS_Connect; P2P_CH_2 reuses this same value of 1.
     */
    public static final Byte P2P_NET_SEARCH_MODE = 1;
    /**
     * Channel numbers 0 to 3; the number also fills the top two bits of the control byte in every
     * frame, e.g. channel 2 with slot 5 gives 0x85.
     */
    public static final Byte P2P_CH_1 = 0;
    public static final Byte P2P_CH_2 = P2P_NET_SEARCH_MODE;
    public static final Byte P2P_CH_3 = 2;
    public static final Byte P2P_CH_4 = 3;

    /**
     * Next loopback port openPort will try; it is shared by all instances and advances on every
     * bind attempt, failed ones included.
     */
    private static int _serverSocketCurrentEmptyPort = 60000;
    /**
     * ServerSockets created by openPort; closePort searches this list by local port.
     */
    private static ArrayList _serverSockets = new ArrayList();
    /**
     * Local client sockets keyed by the slot id as a decimal string, e.g. slot 5 is stored under
     * "5"; synchronized because the reader, accept and pump threads all touch it.
     */
    private static Map<String, Socket> _clientSockets = Collections.synchronizedMap(new HashMap<String, Socket>());
    /**
     * Slot state: 0 free, 1 open request sent and awaiting the device, 2 device accepted. There
     * are 64 entries because ids are masked with 0x3F.
     */
    private static short[] _clientSocketsIsUsed = new short[64];
    /**
     * Device-side port taken from the device's open reply for each slot.
     */
    private static int[] _clientRemoteSocketsPort = new int[64];
    /**
     * Loopback port of the ServerSocket each slot's client came through; used for HTTP host
     * rewriting and by closePort.
     */
    private static int[] _clientSocketsPort = new int[64];
    private static int[] _clientSocketsProto = new int[64];
    /**
     * Session that owns each slot, so that a session's reader can close only its own sockets when
     * it stops.
     */
    private static int[] _clientSocketsSession = new int[64];
    /**
     * Last slot id handed out; findEmptySocket increments it before testing, so the search starts
     * after the previous slot.
     */
    private static int P2P_TCP_ID = 1;
    private static Lock P2PS_LOCK = new ReentrantLock();
    /**
     * The first constructed instance; its construction is what initializes the native library.
     */
    private static ebeeNetService _INSTANCE = null;

    private Handler _HANDLER = null;

    /**
     * Only the first construction initializes the library and starts network detection; later ones
     * just store their handler. _INSTANCE is set before init, so a failed init still blocks
     * re-init until deInit clears it.
     */
    public ebeeNetService(Handler handler) {
        _HANDLER = handler;
        if (_INSTANCE == null) {
            _INSTANCE = this;
            if (_p2p_init() < 0) {
                _handler_send_msg(0, "P2P INIT ERROR");
                _handler_send_msg(-1, "P2P INIT ERROR");
                return;
            }
            // Network detection runs on its own thread, and its results reach the caller only as
            // log messages through the handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    _p2p_network_detect();
                }
            }).start();
        }
    }

    /**
     * Wraps type and text in a new Message; does nothing when no handler was given. It is called
     * from worker threads, and the Handler delivers each message on its own looper.
     */
    private void _handler_send_msg(int msg_type, String msg_content) {
        if (_HANDLER == null)
            return;
        Message m = new Message();
        m.what = msg_type;
        m.obj = msg_content;
        _HANDLER.sendMessage(m);
    }

    /**
     * Runs PPCS_NetworkDetect into a fresh st_PPCS_NetInfo and posts a readable report; each flag
     * counts as YES only when it equals 1.
     */
    private void _p2p_network_detect() {
        st_PPCS_NetInfo p2p_netInfo = new st_PPCS_NetInfo();
        PPCS_APIs.PPCS_NetworkDetect(p2p_netInfo, 0);
        String msg = "";
        _handler_send_msg(0, "----------Start-NetInfo---------");
        msg = String.format("Internet Reachable        : %s", (p2p_netInfo.getbFlagInternet() == 1 ? "YES" : "NO"));
        _handler_send_msg(0, msg);
        msg = String.format("P2P Server IP resolved : %s", (p2p_netInfo.getbFlagHostResolved() == 1 ? "YES" : "NO"));
        _handler_send_msg(0, msg);
        msg = String.format("P2P Server Hello Ack    : %s", (p2p_netInfo.getbFlagServerHello() == 1 ? "YES" : "NO"));
        _handler_send_msg(0, msg);
        int nat_result = p2p_netInfo.getNAT_Type();
        // NAT codes 0 to 3 map to names; any other code leaves msg unchanged, so the previous
        // Hello Ack line is posted again.
        switch (nat_result) {
            case 1:
                msg = "Local NAT Type              : IP-Restricted Cone";
                break;
            case 2:
                msg = "Local NAT Type              : Port-Restricted Cone";
                break;
            case 3:
                msg = "Local NAT Type              : Symmetric";
                break;
            case 0:
                msg = "Local NAT Type              : Unknow";
                break;
        }
        _handler_send_msg(0, msg);
        msg = "My Wan IP             : " + p2p_netInfo.getMyWanIP();
        _handler_send_msg(0, msg);
        msg = "My Lan IP             : " + p2p_netInfo.getMyLanIP();
        _handler_send_msg(0, msg);
        _handler_send_msg(0, "------------------------------");

    }

    /**
     * Returns the PPCS_Initialize result, which is negative on failure; the constructor skips
     * network detection in that case.
     */
    private int _p2p_init() {
        int ver = PPCS_APIs.PPCS_GetAPIVersion();
        // The version is packed one part per byte, high byte first; for example 0x04020100 is
        // logged as 4.2.1.0.
        int b4 = (ver >> 24) & 0xFF;
        int b3 = (ver >> 16) & 0xFF;
        int b2 = (ver >> 8) & 0x0FF;
        int b1 = (ver) & 0x0FF;
        Log.d(TAG, "_p2p_init: P2P API VER: " + String.format("%d.%d.%d.%d", b4, b3, b2, b1));
        // De-initializes before initializing, so the library starts fresh even if a previous
        // instance left it initialized.
        PPCS_APIs.PPCS_DeInitialize();
        int init_result = PPCS_APIs.PPCS_Initialize(P2P_INITSTR.getBytes());
        if (init_result < 0) {
            Log.e(TAG, "_p2p_init: P2P INIT ERR: " +
                    _p2p_get_error_msg(init_result));
        }
        return init_result;
    }

    /**
     * Returns the static first instance, not necessarily the object this is called on.
     */
    public ebeeNetService getInstance() {
        return _INSTANCE;
    }

    /**
     * Closes the PPCS session handle returned by connect; it returns true whatever PPCS_Close
     * reports.
     */
    public static boolean disconnect(int p2pID) {
        PPCS_APIs.PPCS_Close(p2pID);
        return true;
    }
    /**
     * Claims a connection id on the given client object and marks it used with 1. Starting after
     * conn_current_id it tries ids up to 63; on reaching 64 it wraps to 1 and checks only that id
     * before returning 0. Example: current 62 with 63 and 1 taken → tries 63, wraps to 1, then
     * returns 0.
     */
    private int _p2p_find_empty_conn_id(p2p_client p2p_c) {
        boolean is_find_twice = false;
        do {
            p2p_c.conn_current_id++;
            if (p2p_c.conn_current_id == 64 && !is_find_twice) {
                is_find_twice = true;
                p2p_c.conn_current_id = 1;
            } else {
                if (is_find_twice)
                    return 0;
            }
        }
        while (p2p_c.conns_is_used[p2p_c.conn_current_id] != 0);
        p2p_c.conns_is_used[p2p_c.conn_current_id] = 1;
        return p2p_c.conn_current_id;
    }

    /**
     * Reads once from one channel, appends the bytes to that channel's reassembly buffer and
     * handles each complete frame. Returns 1 when the read timed out empty, 0 when the session
     * failed, and 2 after data. recvBufDataSize[0] carries the leftover byte count between calls.
     */
    private short _p2p_reciver_task(final int p2pID, final byte ch, byte[] recv_buf, byte[] recvBufData, int[] recvBufDataSize) {
        int i = 0;
        // In/out size: the call passes the maximum to read and PPCS_Read writes back the count
        // actually read.
        int[] recv_buf_size = {(ch == P2P_CH_1 ? P2P_RW_DATA_CMD_SIZE : P2P_RW_DATA_SIZE)};
        // Only the last channel in the poll order gets a nonzero timeout, so one round over the
        // four channels waits there instead of on each channel.
        int read_timeout = (ch == P2P_CH_4) ? 50 : 0;
        int nreads = recvBufDataSize[0];
        int _state = PPCS_APIs.PPCS_Read(p2pID, ch, recv_buf, recv_buf_size, read_timeout);
        // An error counts only when nothing was read; -3 is the library's timeout code, meaning no
        // data yet, so the caller moves on to the next channel.
        if (recv_buf_size[0] < 1 && _state < 0) {
            if (_state == -3)
                return 1;
            _handler_send_msg(0, "DISCONNECTED P2PID=" + p2pID);
            return 0;
        }
        // If leftover plus new data would exceed 131070 bytes, the leftover is dropped and the new
        // data is written from index 0; e.g. 70000 kept plus 65535 read would overflow.
        if ((recv_buf_size[0] + recvBufDataSize[0]) > P2P_RW_DATA_BUF_SIZE)
            nreads = 0;
        Log.w("[EL]", "ch=" + ch + " recvBufDataSize=" + nreads + " nreads=" + recv_buf_size[0]);
        // New bytes go right after the kept partial frame, so a frame split across reads is
        // rebuilt in place.
        System.arraycopy(recv_buf, 0, recvBufData, nreads, recv_buf_size[0]);
        // end_i is the total valid byte count; cur_i marks the first byte not yet consumed by a
        // finished frame, and everything from cur_i onward is kept for the next call.
        int end_i = nreads + recv_buf_size[0];
        int cur_i = 0;
        // frame: 0xCC, cmd, ctrl_bits (channel << 6 | socket id), length hi, length lo, data, end byte
        frames:
        for (; i < end_i; ) {
            // Resynchronizes by skipping bytes until the 0xCC start marker.
            if (recvBufData[i++] != (byte)0xCC)
                continue;
            // The header needs cmd, control and two length bytes; without them the scan stops and
            // the bytes from cur_i wait for more data.
            if (i + 4 > end_i)
                break;
            byte cmd = recvBufData[i++];
            byte ctrl_bits = recvBufData[i++];
            // The low 6 bits select the slot; the top 2 bits give the channel.
            int connID = ctrl_bits & 0x3F;
            // Big-endian 16-bit payload length; the mask removes sign extension from the high
            // byte, e.g. bytes 0x01,0x2C give 300.
            nreads = ((recvBufData[i++] << 8) & 0xffff) | (recvBufData[i++] & 0x00ff);
            Log.w("[EL/FOR]", "ch=" + ch + " i=" + i + " nread=" + nreads);
            // The payload and its trailing end byte at i+nreads must both be present, otherwise
            // the frame waits for the next read.
            if ((i + nreads) >= end_i) {
                break;
            }
            // Handles 0x11 and 0x21 (device replies to an open request), 0x13 (data for a slot)
            // and 0x15 (close a slot); other commands are skipped and scanning continues.
            switch (cmd) {
                case 0x11: {
                    // The first payload byte is the reply code: 0 closed, 1 opened (followed by a
                    // 2-byte port), 2 full, 3 port error, 4 cancel.
                    cmd = recvBufData[i++];
                    if (cmd == 0x00) {
                        connID = ctrl_bits & 0x3F;
                        int chID = ctrl_bits >> 6;
                        _handler_send_msg(0, "CLIENT REQ CH=" + chID + " ID=" + connID + " CLOSED");
                        if (_clientSockets.containsKey("" + connID)) {
                            try {
                                _clientSockets.get("" + connID).close();
                            } catch (Exception e) {
                            }
                        }
                        // Setting the slot back to 0 also lets openPort's wait loop, which polls
                        // for state 1, close the waiting client.
                        _clientSocketsIsUsed[connID] = 0;
                        _clientRemoteSocketsPort[connID] = 0;
                    } else if (cmd == 0x01) {
                        // The opened reply needs its two port bytes present, or the scan stops
                        // until more data arrives.
                        if (i + 2 > end_i)
                            break frames;
                        int tmp = 0;
                        tmp |= (recvBufData[i++] & 0x00FF) << 8;
                        tmp |= (recvBufData[i++] & 0x00FF);
                        connID = ctrl_bits & 0x3F;
                        int chID = ctrl_bits >> 6;
                        // State 2 is what releases openPort's wait loop, which then registers the
                        // socket and starts its pump thread.
                        _clientSocketsIsUsed[connID] = 2;
                        _clientRemoteSocketsPort[connID] = tmp;
                        _handler_send_msg(0, "CLIENT REQ CH=" + chID + " ID=" + connID + " OPENED RPORT=" + tmp);
                    } else if (cmd == 0x02) {
                        connID = ctrl_bits & 0x3F;
                        int chID = ctrl_bits >> 6;
                        _handler_send_msg(0, "CLIENT REQ CH=" + chID + " ID=" + connID + " FULL");
                        if (_clientSockets.containsKey("" + connID)) {
                            try {
                                _clientSockets.get("" + connID).close();
                            } catch (Exception e) {
                            }
                        }
                        _clientSocketsIsUsed[connID] = 0;
                        _clientRemoteSocketsPort[connID] = 0;
                    } else if (cmd == 0x03) {
                        connID = ctrl_bits & 0x3F;
                        int chID = ctrl_bits >> 6;
                        _handler_send_msg(0, "CLIENT REQ CH=" + chID + " ID=" + connID + " PORT ERROR");
                        if (_clientSockets.containsKey("" + connID)) {
                            try {
                                _clientSockets.get("" + connID).close();
                            } catch (Exception e) {
                            }
                        }
                        _clientSocketsIsUsed[connID] = 0;
                        _clientRemoteSocketsPort[connID] = 0;
                    } else if (cmd == 0x04) {
                        connID = ctrl_bits & 0x3F;
                        int chID = ctrl_bits >> 6;
                        _handler_send_msg(0, "CLIENT REQ CH=" + chID + " ID=" + connID + " CANCEL");
                        if (_clientSockets.containsKey("" + connID)) {
                            try {
                                _clientSockets.get("" + connID).close();
                            } catch (Exception e) {
                            }
                        }
                        _clientSocketsIsUsed[connID] = 0;
                        _clientRemoteSocketsPort[connID] = 0;
                    }
                    // Steps over the byte after the parsed fields, which is the end byte when the
                    // payload holds only those fields, and marks the frame consumed.
                    i++;
                    cur_i = i;
                }
                break;
                // Data for a local socket; a zero length is treated as the device ending the
                // stream.
                case 0x13: {
                    if (nreads > 0) {
                        // A missing 0x55 end byte at i+nreads marks a false start; scanning
                        // resumes after it without consuming anything.
                        if ((i + nreads) + 1 > end_i || recvBufData[i + nreads] != 0x55) {
                            i++;
                            continue;
                        }
                        connID = ctrl_bits & 0x3F;
                        if (_clientSockets.containsKey("" + connID)) {
                            try {
                                // Payload for a slot with no connected socket is still consumed
                                // but discarded.
                                if (_clientSockets.get("" + connID).isConnected()) {
                                    byte[] socket_data = Arrays.copyOfRange(recvBufData, i, (i + nreads));
                                    byte[] device_ip_target = ("127.0.0.1:" + _clientRemoteSocketsPort[connID]).getBytes("UTF-8");
                                    byte[] local_ip = ("127.0.0.1:" + _clientSocketsPort[connID]).getBytes("UTF-8");
                                    // HTTP response: replace the device's host:port with the local one
                                    if (socket_data.length > 3 && socket_data[0] == (byte)0x48 &&
                                            socket_data[1] == (byte)0x54 &&
                                            socket_data[2] == (byte)0x54 &&
                                            socket_data[3] == (byte)0x50) {
                                        InputStream inputs = new ReplacingInputStream (
                                                new ByteArrayInputStream (socket_data),
                                                device_ip_target,
                                                local_ip);
                                        // Drains the replacing stream a byte at a time, because
                                        // the rewritten payload can differ in length from the
                                        // original.
                                        int oneByte;
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        while (-1 != (oneByte = inputs.read())) {
                                            baos.write(oneByte);
                                        }
                                        socket_data = baos.toByteArray();
                                    }
                                    // Write errors are logged and the frame is still consumed, so
                                    // one broken socket does not stall parsing for the others.
                                    BufferedOutputStream buf_out = new BufferedOutputStream(_clientSockets.get("" + connID).getOutputStream());
                                    buf_out.write(socket_data, 0, socket_data.length);
                                    buf_out.flush();
                                }
                            } catch (Exception e) {
                                Log.e("[EL/WRITE]", "err:" + e.toString());
                            }
                        }
                        // Skips the payload plus its end byte.
                        i += nreads + 1;
                        cur_i = i;
                    } else {
                        connID = ctrl_bits & 0x3F;
                        if (_clientSockets.containsKey("" + connID)) {
                            try {
                                // Closing the socket makes the pump thread's blocked read throw,
                                // and that thread then sends its close frame and frees the slot.
                                _clientSockets.get("" + connID).close();
                            } catch (Exception e) {
                            }
                        }
                        i++;
                        cur_i = i;
                    }
                    continue;
                }
                case 0x15: {
                    // For this command the slot comes from the first payload byte, not from the
                    // control byte.
                    connID = recvBufData[i++] & 0x3F;
                    if (_clientSockets.containsKey("" + connID)) {
                        try {
                            _clientSockets.get("" + connID).close();
                        } catch (Exception e) {
                        }
                    }
                    // Skips the end byte after the one-byte payload.
                    i++;
                    cur_i = i;
                }
                break;
                case 0x21: {
                    // Reply code and a 2-byte port must be present; unlike 0x11, the port is read
                    // for every reply code.
                    if (i + 3 > end_i)
                        break frames;
                    cmd = recvBufData[i++];
                    // Big-endian port, e.g. 0x1F,0x90 gives 8080.
                    int remote_port = ((recvBufData[i++] & 0x00FF) << 8) | (recvBufData[i++] & 0x00FF);
                    if (cmd == 0x00) {
                        connID = ctrl_bits & 0x3F;
                        int chID = ctrl_bits >> 6;
                        _handler_send_msg(0, "CLIENT REQ CH=" + chID + " ID=" + connID + " CLOSED");
                        if (_clientSockets.containsKey("" + connID)) {
                            try {
                                _clientSockets.get("" + connID).close();
                            } catch (Exception e) {
                            }
                        }
                        _clientSocketsIsUsed[connID] = 0;
                        _clientRemoteSocketsPort[connID] = 0;
                    } else if (cmd == 0x01) {
                        connID = ctrl_bits & 0x3F;
                        int chID = ctrl_bits >> 6;
                        _handler_send_msg(0, "CLIENT REQ CH=" + chID + " ID=" + connID + " OPENED");
                        _clientSocketsIsUsed[connID] = 2;
                        _clientRemoteSocketsPort[connID] = remote_port;
                    } else if (cmd == 0x02) {
                        connID = ctrl_bits & 0x3F;
                        int chID = ctrl_bits >> 6;
                        _handler_send_msg(0, "CLIENT REQ CH=" + chID + " ID=" + connID + " FULL");
                        if (_clientSockets.containsKey("" + connID)) {
                            try {
                                _clientSockets.get("" + connID).close();
                            } catch (Exception e) {
                            }
                        }
                        _clientSocketsIsUsed[connID] = 0;
                        _clientRemoteSocketsPort[connID] = 0;
                    } else if (cmd == 0x03) {
                        connID = ctrl_bits & 0x3F;
                        int chID = ctrl_bits >> 6;
                        _handler_send_msg(0, "CLIENT REQ CH=" + chID + " ID=" + connID + " PORT ERROR");
                        if (_clientSockets.containsKey("" + connID)) {
                            try {
                                _clientSockets.get("" + connID).close();
                            } catch (Exception e) {
                            }
                        }
                        _clientSocketsIsUsed[connID] = 0;
                        _clientRemoteSocketsPort[connID] = 0;
                    } else if (cmd == 0x04) {
                        connID = ctrl_bits & 0x3F;
                        int chID = ctrl_bits >> 6;
                        _handler_send_msg(0, "CLIENT REQ CH=" + chID + " ID=" + connID + " CANCEL");
                        if (_clientSockets.containsKey("" + connID)) {
                            try {
                                _clientSockets.get("" + connID).close();
                            } catch (Exception e) {
                            }
                        }
                        _clientSocketsIsUsed[connID] = 0;
                        _clientRemoteSocketsPort[connID] = 0;
                    }
                    i++;
                    cur_i = i;
                }
                break;
            }
        }
        // Moves the unconsumed tail to the front so the next read appends to it; e.g. end_i 100
        // and cur_i 60 moves 40 bytes to index 0.
        if (cur_i < end_i) {
            Log.w("[EL/COPY]", "Y BUF cur_i=" + cur_i + " recvBufDataSize=" + end_i);
            byte[] tmp_recv_buf = Arrays.copyOfRange(recvBufData, cur_i, end_i);
            nreads = end_i - cur_i;
            System.arraycopy(tmp_recv_buf, 0, recvBufData, 0, nreads);
        } else {
            Log.w("[EL/COPY]", "N BUF cur_i=" + cur_i + " recvBufDataSize=" + end_i);
            nreads = 0;
        }
        recvBufDataSize[0] = nreads;
        // 2 tells the reader loop that data was handled, so it restarts polling from channel
        // P2P_CH_1.
        return 2;
    }

    /**
     * Opens a session to the given id, checks it and starts its reader; returns the session
     * handle, or 0 on any failure.
     */
    public int connDevice(String lan_ip, String prefix, String init_string) {
        int p2pID = PPCS_APIs.PPCS_Connect((lan_ip), P2P_NET_SEARCH_MODE, 0);
        if (p2pID < 0) {
            _handler_send_msg(0, "CONNECT ERROR. " + _p2p_get_error_msg(p2pID));
            _handler_send_msg(-1, "CONNECT DID=" + lan_ip + " ERROR. " + _p2p_get_error_msg(p2pID));
            PPCS_APIs.PPCS_Close(p2pID);
            return 0;
        }
        final int session_id = p2pID;
        st_PPCS_Session Sinfo = new st_PPCS_Session();
        // PPCS_Check returns 0 for a live session; mode 0 is reported as direct P2P, anything else
        // as relay.
        if (PPCS_APIs.PPCS_Check(session_id, Sinfo) == 0) {
            _handler_send_msg(0, String.format("Remote Address=%s:%d", Sinfo.getRemoteIP(), Sinfo.getRemotePort()));
            String msg = "";
            msg += String.format("Mode= %s", Sinfo.getMode() == 0 ? "P2P" : "RLY");
            _handler_send_msg(0, msg);
            _p2p_start_reader(session_id);
        } else {
            PPCS_APIs.PPCS_Close(session_id);
            p2pID = 0;
        }
        return p2pID;
    }


    /**
     * Opens a session to the device id and starts the reader thread for it. The returned handle is
     * what openPort and disconnect expect, and 0 means failure.
     */
    public int connect(String device_id, String prefix, String init_str) {
        int p2pID = PPCS_APIs.PPCS_Connect((device_id), P2P_NET_SEARCH_MODE, 0);
        if (p2pID < 0) {
            _handler_send_msg(0, "CONNECT ERROR. " + _p2p_get_error_msg(p2pID));
            _handler_send_msg(-1, "CONNECT DID=" + device_id + " ERROR. " + _p2p_get_error_msg(p2pID));
            PPCS_APIs.PPCS_Close(p2pID);
            return 0;
        }
        final int session_id = p2pID;
        st_PPCS_Session Sinfo = new st_PPCS_Session();
        if (PPCS_APIs.PPCS_Check(session_id, Sinfo) == 0) {
            _handler_send_msg(0, String.format("Remote Address=%s:%d", Sinfo.getRemoteIP(), Sinfo.getRemotePort()));
            String msg = "";
            msg += String.format("Mode= %s", Sinfo.getMode() == 0 ? "P2P" : "RLY");
            _handler_send_msg(0, msg);
        } else {
            PPCS_APIs.PPCS_Close(session_id);
            return 0;
        }
        _p2p_start_reader(p2pID);
        _handler_send_msg(0, "P2P Connected Session ID " + p2pID);
        return p2pID;
    }

    /**
     * Starts one reader thread per session; it runs until a channel reports failure.
     */
    private void _p2p_start_reader(final int p2pID) {
        final int session_id = p2pID;
        new Thread(new Runnable() {
            @Override
            public void run() {
                //READ
                byte[] _device_read_data_buf1 = new byte[P2P_RW_DATA_SIZE];
                // One accumulation buffer and leftover count per channel, so partial frames from
                // different channels never mix. The first, smaller buffer is only scratch space,
                // because each call copies its bytes out before returning.
                byte[] _device_read_data_buf2 = new byte[P2P_RW_DATA_BUF_SIZE];
                int[] _device_read_data_buf_ex2 = new int[] {0};
                byte[] _device_read_data_buf3 = new byte[P2P_RW_DATA_BUF_SIZE];
                int[] _device_read_data_buf_ex3 = new int[] {0};
                byte[] _device_read_data_buf4 = new byte[P2P_RW_DATA_BUF_SIZE];
                int[] _device_read_data_buf_ex4 = new int[] {0};
                byte[] _device_read_data_buf5 = new byte[P2P_RW_DATA_BUF_SIZE];
                int[] _device_read_data_buf_ex5 = new int[] {0};


                _handler_send_msg(0, "P2P READ THREAD START P2PID=" + p2pID);
                // Channel P2P_CH_1 is read first, and the next channel is polled only when the
                // previous one timed out; data on any channel restarts from P2P_CH_1, so control
                // frames are served first. A 0 from any channel ends the loop.
                while (true) {
                    short read_rtn_ch1  = _p2p_reciver_task(session_id, P2P_CH_1, _device_read_data_buf1, _device_read_data_buf2, _device_read_data_buf_ex2);

                    if (read_rtn_ch1 == 1) {
                        short read_rtn_ch2  = _p2p_reciver_task(session_id, P2P_CH_2, _device_read_data_buf1, _device_read_data_buf3, _device_read_data_buf_ex3);

                        if (read_rtn_ch2 == 1) {
                            short read_rtn_ch3  = _p2p_reciver_task(session_id, P2P_CH_3, _device_read_data_buf1, _device_read_data_buf4, _device_read_data_buf_ex4);

                            if (read_rtn_ch3 == 1) {
                                short read_rtn_ch4  = _p2p_reciver_task(session_id, P2P_CH_4, _device_read_data_buf1, _device_read_data_buf5, _device_read_data_buf_ex5);
                                if (read_rtn_ch4 == 0) {
                                    break;
                                }
                            } else {
                                if (read_rtn_ch3 == 0) {
                                    break;
                                }
                            }
                        } else {
                            if (read_rtn_ch2 == 0) {
                                break;
                            }
                        }
                    } else {
                        if (read_rtn_ch1 == 0) {
                            break;
                        }
                    }
                }

                // Closes this session's client sockets in slots 1 to 63; their pump threads free
                // the slots when their reads fail.
                for (int i=1; i<64; i++) {
                    if (_clientSocketsIsUsed[i] != 0 && _clientSocketsSession[i] == session_id)
                        try {
                            _clientSockets.get(i+"").close();
                        } catch (Exception e) {}
                }

                // Posts the ending session id as text so the app can tell which connection
                // dropped.
                _handler_send_msg(MSG_NET_DISCONNECTED, session_id + "");
                _handler_send_msg(0, "P2P READ THREAD STOP P2PID=" + p2pID);
            }
        }).start();
    }

    /**
     * Synchronized because several accept threads may claim slots at once. It uses the same wrap
     * rule as _p2p_find_empty_conn_id and returns 0 when no slot is found; the claimed slot is
     * marked 1, meaning open pending.
     */
    private static synchronized int findEmptySocket() {
        boolean is_find_twice = false;
        do {
            P2P_TCP_ID++;
            if (P2P_TCP_ID == 64 && !is_find_twice) {
                is_find_twice = true;
                P2P_TCP_ID = 1;
            } else {
                if (is_find_twice)
                    return 0;
            }
        }
        while (_clientSocketsIsUsed[P2P_TCP_ID] != 0);
        _clientSocketsIsUsed[P2P_TCP_ID] = 1;
        return P2P_TCP_ID;
    }

    public int openTcpPort(int p2pID, int remote_port, int ch, int protocol) {
        return 0;
    }

    /**
     * Binds a loopback listener and bridges each accepted client to remote_port on the device
     * through session p2pID. It tries up to 10 consecutive port numbers and returns the bound
     * port, or 0 if every bind failed.
     */
    public int openPort(final int p2pID, final int remote_port, final int ch, final int protocol) {
        int emptyTcpPort = 10;
        while (emptyTcpPort > 0) {
            try {
                int serverSocketPort = (_serverSocketCurrentEmptyPort ++);
                // Backlog 8, bound to the loopback address only, so only apps on this device can
                // connect.
                ServerSocket tmp_server = new ServerSocket(serverSocketPort, 8, InetAddress.getLoopbackAddress());
                _serverSockets.add(tmp_server);
                final ServerSocket serverSocket = tmp_server;
                // A channel outside 1 to 3, including 0, which carries control frames, becomes 3.
                final int chan = (ch >= 1 && ch <= 3) ? ch : 3;

                final int serverPort = serverSocketPort;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs until closePort closes the listener; accept then throws, the
                        // exception is swallowed, and the loop condition ends the thread.
                        while (!serverSocket.isClosed()) {
                            try {
                                final Socket clientSocket = serverSocket.accept();
                                int tmpClientSocketID = findEmptySocket();
                                if (tmpClientSocketID == 0) {
                                    clientSocket.close();
                                } else {
                                    final int ch = chan;
                                    final int clientSocketID = tmpClientSocketID;
                                    byte[] sendData = {
                                            (byte) 0xCC,    // CONST CMD
                                            (byte) 0x10,    // SK OPEN COMMAND
                                            (byte) ((ch << 6) | clientSocketID),        // SOCKET_ID
                                            0x00,           // DATA_LENGTH_HI
                                            0x03,           // DATA_LENGTH_LO
                                            (byte) (remote_port >> 8), (byte) remote_port,     // REMOTE_PORT
                                            (byte) protocol,                            // CONN_PROTO
                                            (byte) 0x55     // ENDBYTE
                                    };
                                    _handler_send_msg(0, "Open Port " + remote_port + " CH_ID=" + ch + "_" + clientSocketID);
                                    // Open requests always go out on P2P_CH_1, whatever data
                                    // channel the slot will use.
                                    PPCS_APIs.PPCS_Write(p2pID, P2P_CH_1, sendData, sendData.length);
                                    // wait for the device to answer the open request
                                    int countdown = 10000;
                                    // Polls every 1 ms, up to 10000 times, for the reader thread
                                    // to move the slot from 1 to 0 or 2.
                                    while (_clientSocketsIsUsed[clientSocketID] == 1 && countdown > 0) {
                                        try{
                                            Thread.sleep(1);
                                        } catch (Exception e) {}
                                        countdown--;
                                    }
                                    // Still pending after the wait counts as a timeout; freeing
                                    // the slot lets it be reused.
                                    if (_clientSocketsIsUsed[clientSocketID] == 1) {
                                        _clientSocketsIsUsed[clientSocketID] = 0;

                                        _handler_send_msg(0, "REQ DEVICE OPEN TIMEOUT CH_ID=" + clientSocketID);
                                        clientSocket.close();
                                    } else if (_clientSocketsIsUsed[clientSocketID] == 0) {
                                        clientSocket.close();
                                    } else if (_clientSocketsIsUsed[clientSocketID] == 2){
                                        // Stores the slot's session, protocol and local port
                                        // before its data flows, because the reader and closePort
                                        // look them up by slot.
                                        _clientSocketsSession[(clientSocketID & 0x3F)] = p2pID;
                                        _clientSockets.put(clientSocketID + "", clientSocket);
                                        _clientSocketsProto[(clientSocketID & 0x3F)] = protocol;
                                        _clientSocketsPort[(clientSocketID & 0x3F)] = serverPort;
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // ctrl_bits repeats the control byte sent in the
                                                // open request, so the device can match data frames
                                                // to the slot.
                                                int ctrl_bits = (ch << 6) | clientSocketID;
                                                Socket socket = clientSocket;
                                                int session_id = p2pID;
                                                int sock_proto = protocol;
                                                int remote_port = _clientRemoteSocketsPort[(ctrl_bits & 0x3F)];
                                                int local_port = serverPort;

                                                int[] nreads = new int[1];
                                                int[] nwrites = new int[1];

                                                // Frame layout: 0xCC, 0x12 (data to the device),
                                                // control byte, two length bytes, payload from index
                                                // 5, then the 0x55 end byte.
                                                byte[] socket_data = new byte[TCP_RW_DATA_SIZE + 6];
                                                socket_data[0] = (byte)0xCC;
                                                socket_data[1] = (byte)0x12;
                                                socket_data[2] = (byte)ctrl_bits;

                                                try
                                                {
                                                    byte[] device_ip_target = ("127.0.0.1:" + local_port).getBytes("UTF-8");
                                                    byte[] local_ip = ("127.0.0.1:" + remote_port).getBytes("UTF-8");

                                                    BufferedInputStream buf_in = new BufferedInputStream(socket.getInputStream());
                                                    _handler_send_msg(0, "TCP START READ P2PID=" + session_id + " CH_ID=" + (ctrl_bits >> 6) + "_" + (ctrl_bits & 0x3F));

                                                    while (true) {
                                                        try {
                                                            if (!socket.isConnected()) {
                                                                break;
                                                            }
                                                            // A negative result means the session is unusable,
                                                            // so the client is closed.
                                                            if (PPCS_APIs.PPCS_Check_Buffer(session_id, (byte)(ctrl_bits >> 6), nreads, nwrites) < 0) {
                                                                socket.close();
                                                                break;
                                                            }
                                                            // hold back reading while the P2P send buffer is too full
                                                            int c_read = TCP_RW_DATA_SIZE;
                                                            // The threshold is 4096*64*4 = 1048576 bytes; above
                                                            // it the thread sleeps 100 and checks again without
                                                            // reading the socket.
                                                            if (nreads[0] > ((4096 * 64) * 4)) {
                                                                c_read = 0;
                                                                Thread.sleep(100);
                                                                continue;
                                                            }
                                                            // Reads straight into the frame after the 5-byte
                                                            // header, so no extra copy is needed for unmodified
                                                            // data.
                                                            int read_size = buf_in.read(socket_data, 5, c_read);
                                                            Log.w("[EL/READ]", "READ=" + read_size);
                                                            if (read_size > 0) {
                                                                // Protocols 1 and 2 pass through unchanged; any
                                                                // other protocol has its first 7 bytes checked for
                                                                // an HTTP method name.
                                                                if (sock_proto != 1 && sock_proto != 2) {
                                                                    String tmp_string_proto = new String(socket_data, 5, 7);
                                                                    if (tmp_string_proto.startsWith("OPTIONS") ||
                                                                            tmp_string_proto.startsWith("GET") ||
                                                                            tmp_string_proto.startsWith("POST") ||
                                                                            tmp_string_proto.startsWith("HEAD") ||
                                                                            tmp_string_proto.startsWith("PUT") ||
                                                                            tmp_string_proto.startsWith("DELETE") ||
                                                                            tmp_string_proto.startsWith("TRACE") ||
                                                                            tmp_string_proto.startsWith("CONNECT")) {
                                                                        // HTTP request: replace the local host:port with the device's
                                                                        InputStream inputs = new ReplacingInputStream (
                                                                                new ByteArrayInputStream (socket_data, 5, read_size),
                                                                                device_ip_target,
                                                                                local_ip);
                                                                        int oneByte;
                                                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                                        while (-1 != (oneByte = inputs.read())) {
                                                                            baos.write(oneByte);
                                                                        }
                                                                        byte[] replaced_data = baos.toByteArray();
                                                                        read_size = replaced_data.length;
                                                                        // The buffer grows when the rewritten payload plus
                                                                        // header and end byte no longer fits.
                                                                        if (read_size + 6 > socket_data.length)
                                                                            socket_data = Arrays.copyOf(socket_data, read_size + 6);
                                                                        System.arraycopy(replaced_data, 0, socket_data, 5, read_size);
                                                                    }
                                                                }


                                                                // Big-endian length, end byte right after the
                                                                // payload; e.g. 300 bytes gives 0x01,0x2C, the end
                                                                // byte at index 305 and a 306-byte write.
                                                                socket_data[3] = (byte)((read_size & 0xff00) >> 8);
                                                                socket_data[4] = (byte)(read_size & 0xff);
                                                                socket_data[read_size + 5] = (byte)(0x55);
                                                                int write_rtn = PPCS_APIs.PPCS_Write(session_id, (byte)(ctrl_bits >> 6), socket_data, read_size + 6);
                                                                if (write_rtn < 0) {
                                                                    // After this close, the next read throws, and the
                                                                    // catch below sends the 0x14 close frame and ends
                                                                    // the loop.
                                                                    socket.close();
                                                                }
                                                            } else {
                                                                // End of the client stream is sent as an empty 0x12
                                                                // frame, the same zero-length form the reader treats
                                                                // as a close for 0x13.
                                                                socket_data[3] = (byte)(0x00);
                                                                socket_data[4] = (byte)(0x00);
                                                                socket_data[5] = (byte)(0x55);
                                                                PPCS_APIs.PPCS_Write(session_id, (byte)(ctrl_bits >> 6), socket_data, 6);
                                                                socket.close();
                                                                break;
                                                            }
                                                        } catch (Exception e) {
                                                            Log.e("[EL]", "bufInStream error=" + e.getMessage());
                                                            // Any error sends an empty 0x14 frame so the device
                                                            // closes its side of the slot.
                                                            socket_data[1] = (byte)0x14;
                                                            socket_data[2] = (byte)ctrl_bits;
                                                            socket_data[3] = (byte)(0x00);
                                                            socket_data[4] = (byte)(0x00);
                                                            socket_data[5] = (byte)(0x55);
                                                            PPCS_APIs.PPCS_Write(session_id, (byte)(ctrl_bits >> 6), socket_data, 6);
                                                            socket.close();
                                                            break;
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    Log.e("[EL]", "close error=" + e.getMessage());
                                                    socket_data[1] = (byte)0x14;
                                                    socket_data[2] = (byte)ctrl_bits;
                                                    socket_data[3] = (byte)(0x00);
                                                    socket_data[4] = (byte)(0x00);
                                                    socket_data[5] = (byte)(0x55);
                                                    // This close frame goes on channel P2P_CH_1, while
                                                    // the inner handler uses the slot's data channel.
                                                    PPCS_APIs.PPCS_Write(session_id, P2P_CH_1, socket_data, 6);
                                                }
                                                _handler_send_msg(0, "Close Port CH_ID=" + (ctrl_bits >> 6) + "_" + (ctrl_bits & 0x3F));
                                                _handler_send_msg(0, "STOP READ P2PID=" + session_id + " CH_ID=" + (ctrl_bits >> 6) + "_" + (ctrl_bits & 0x3F));
                                                // Removing the socket and freeing the slot lets
                                                // findEmptySocket hand the id out again.
                                                _clientSockets.remove((ctrl_bits & 0x3F)+"");
                                                _clientSocketsIsUsed[(ctrl_bits & 0x3F)] = 0;
                                            }
                                        }).start();


                                    }
                                }
                            } catch (Exception e) { }
                        }
                    }
                }).start();
                _handler_send_msg(0, "Open P2PID=" + p2pID + " Device Port " + remote_port + " <-> Local Port " + (_serverSocketCurrentEmptyPort - 1));
                // The caller gives this local port to apps and later to closePort.
                return serverPort;
            }
            catch (Exception e) {
                // A failed bind, e.g. port in use, costs one attempt; the counter has already
                // moved on, so the next try uses the next number.
                emptyTcpPort--;
            }
        }
        _handler_send_msg(0, "Open ERR P2PID=" + p2pID + " Device Port " + remote_port);
        return 0;
    }

    /**
     * Resets only the library and the singleton, so a later constructor initializes again; server
     * sockets, client sockets and sessions are left as they are.
     */
    public void deInit() {
        PPCS_APIs.PPCS_DeInitialize();
        _INSTANCE = null;
    }

    public void closePort(int local_port) {
        // Walks backwards so that removing an entry does not shift entries not yet visited; every
        // listener on local_port is closed.
        for (int i = _serverSockets.size() - 1; i >= 0; i--) {
            ServerSocket serverSocket = (ServerSocket) _serverSockets.get(i);
            if (serverSocket.getLocalPort() == local_port) {
                try {
                    serverSocket.close();
                } catch (Exception e) {}
                _serverSockets.remove(i);
            }
        }
        // Closes clients that came through that port; each pump thread then frees its own slot.
        for (int i = 1; i < 64; i++) {
            Socket clientSocket = _clientSockets.get(i + "");
            if (clientSocket != null && _clientSocketsPort[i] == local_port)
                try {
                    clientSocket.close();
                } catch (Exception e) {}
        }
    }

    /**
     * Turns negative PPCS result codes into names for log text only; unlisted codes get the
     * default string.
     */
    private String _p2p_get_error_msg(int rtn_code) {
        String rtn_msg = "";
        switch (rtn_code) {
            case 0:
                rtn_msg = "ERROR_PPCS_SUCCESSFUL";
                break;
            case -1:
                rtn_msg = "ERROR_PPCS_NOT_INITIALIZED";
                break;
            case -2:
                rtn_msg = "ERROR_PPCS_ALREADY_INITIALIZED";
                break;
            case -3:
                rtn_msg = "ERROR_PPCS_TIME_OUT";
                break;
            case -4:
                rtn_msg = "ERROR_PPCS_INVALID_ID";
                break;
            case -5:
                rtn_msg = "ERROR_PPCS_INVALID_PARAMETER";
                break;
            case -6:
                rtn_msg = "ERROR_PPCS_DEVICE_NOT_ONLINE";
                break;
            case -7:
                rtn_msg = "ERROR_PPCS_FAIL_TO_RESOLVE_NAME";
                break;
            case -8:
                rtn_msg = "ERROR_PPCS_INVALID_PREFIX";
                break;
            case -9:
                rtn_msg = "ERROR_PPCS_ID_OUT_OF_DATE";
                break;
            case -10:
                rtn_msg = "ERROR_PPCS_NO_RELAY_SERVER_AVAILABLE";
                break;
            case -11:
                rtn_msg = "ERROR_PPCS_INVALID_SESSION_HANDLE";
                break;
            case -12:
                rtn_msg = "ERROR_PPCS_SESSION_CLOSED_REMOTE";
                break;
            case -13:
                rtn_msg = "ERROR_PPCS_SESSION_CLOSED_TIMEOUT";
                break;
            case -14:
                rtn_msg = "ERROR_PPCS_SESSION_CLOSED_CALLED";
                break;
            case -15:
                rtn_msg = "ERROR_PPCS_REMOTE_SITE_BUFFER_FULL";
                break;
            case -16:
                rtn_msg = "ERROR_PPCS_USER_LISTEN_BREAK";
                break;
            case -17:
                rtn_msg = "ERROR_PPCS_MAX_SESSION";
                break;
            case -18:
                rtn_msg = "ERROR_PPCS_UDP_PORT_BIND_FAILED";
                break;
            case -19:
                rtn_msg = "ERROR_PPCS_USER_CONNECT_BREAK";
                break;
            case -20:
                rtn_msg = "ERROR_PPCS_SESSION_CLOSED_INSUFFICIENT_MEMORY";
                break;
            case -21:
                rtn_msg = "ERROR_PPCS_INVALID_APILICENSE";
                break;
            case -22:
                rtn_msg = "ERROR_PPCS_FAIL_TO_CREATE_THREAD";
                break;
            default:
                rtn_msg = "Unknow, something is wrong!";
                break;
        }
        return rtn_msg;
    }
}
