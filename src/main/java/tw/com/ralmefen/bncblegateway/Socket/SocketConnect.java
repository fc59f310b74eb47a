/*
 * Keeps two TCP connections to a gateway, one for commands and their replies and one for
 * unsolicited events, and copies their data into NODES, GROUPS and sceneItems. Send methods build
 * single-quoted JSON strings and queue them. The queue drains on mHandler at one command per 500
 * ms, and each sent command's name goes onto jsonCommands. A reply carries only an error code and
 * data, so it is matched to the oldest pending name. Reader threads post raw chunks to mHandler,
 * where they are split into objects and passed to parsers that update the lists and notify the
 * callback. Many parsers read fields such as meshId, listCommand or setTimer, which the matching
 * send method set.
 */
package tw.com.ralmefen.bncblegateway.Socket;

import android.app.Activity;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.UI.BltcDialogConfirm;
import tw.com.ralmefen.bncblegateway.UI.BltcFWUpdateCheck;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.BltcNodeTimer;
import tw.com.ralmefen.bncblegateway.model.BltcScene;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.OTAInfo;
import tw.com.ralmefen.bncblegateway.model.Remote14Key;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * The reader threads do no parsing. They post each chunk to mHandler, so the parsers, the send
 * queue and the timeouts all run on the handler's thread and touch the shared lists one at a time.
 */
public class SocketConnect {
    /**
     * Marks which half of a start/end alarm pair is in flight. The alarm send methods store it in
     * alarmSet. The alarmSet, gAlarmSet, alarmDel and gAlarmDel reply handlers read it to decide
     * whether the end half must still be sent.
     */
    private static final int ALARM_END=2;
    public static final int ALARM_START=1;
    private static Activity _Activity=null;
    /**
     * Receives every notification. Each call site checks for null, so events that arrive before
     * set_SocketConnectInst are dropped, not queued.
     */
    private OnSocketConnectCallback _SocketConnectInterface  = null;

    /**
     * SendClient carries commands and their replies on sendPort; ListenerClient only receives
     * events on listenerPort.
     */
    private Socket ListenerClient,SendClient;
    /**
     * read reads the listener socket and readSend reads replies on the send socket.
     * startReadSendThread flushes a written command and starts readSend, and t runs connectServer.
     */
    private Thread read,readSend,startReadSendThread,t;

    private BufferedReader sendBr;
    private BufferedWriter sendBw;

    private BufferedReader listenBr;
    private BufferedWriter listenBw;

    /**
     * Set from SendClient.isConnected() whenever a send socket is created. While it is false, the
     * queue drain reconnects the send socket instead of writing.
     */
    private boolean isSendClient;
    /**
     * Parsed form of the command at the head of the queue, kept until the next send.
     */
    private JSONObject sendCommandobj;
    /**
     * The "dest" of the last nodeGet sent. Its reply carries no id, and commands sent after it
     * must not change the node the reply is stored on.
     */
    private int nodeGetDest;

    /**
     * True until the first list reply from a type "0" gateway or the first nodeGet reply, and the
     * close paths set it back. While it is true, a connect adds the self entry 255 and sends the
     * "{}" probe, and a CMD_NOT_FOUND reply triggers the first full load.
     */
    private boolean firstInitial=true;

    /**
     * Address both sockets connect to. The constructor sets it to loopback and reConnect sets it
     * to the given host.
     */
    private InetAddress serverIp;
    private int sendPort,listenerPort;
    /**
     * True once both sockets are up; the close runnables do nothing while it is false.
     */
    private boolean connected;

    /**
     * The mtype of the last list request, read by getList when the reply comes. With 0 the reply
     * rebuilds NODES; with 1 it fills the members of GROUPS at groupPoint; with 11 it collects
     * members into GROUPMEMBERS without changing which nodes NODES holds.
     */
    private int listCommand;
    private String gatewayName;

    /**
     * itmp is the character count of the send-socket chunk that returnMessage is about to parse.
     * groupPoint is the index in GROUPS that the pending mtype 1 list request belongs to; it
     * advances as each member reply arrives and returns to 0 after the last group.
     */
    private int itmp,groupPoint=0;

    /**
     * alarmSet holds ALARM_START or ALARM_END for the alarm write in flight. isMeshRedChange is
     * the id of the last node whose red value changed in the latest valChg event, or -1.
     */
    private int alarmSet,isMeshRedChange;
    /**
     * True while getList walks GROUPS, requesting each group's members after a gList reply.
     */
    private boolean gList=false;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private boolean reConnected;
    private boolean timeoutListener;
    /**
     * Supplies the ports, the name, the gateway type mType ("0" or another value) and the data the
     * firmware version checks read.
     */
    private GatewayItem gatewayItem;
    private boolean timeoutConnection;
    private BltcDialogConfirm dialogConfirm;
    /**
     * Target id of the last command that set it. Replies that carry no id (sceList, alarmGet,
     * timerSet, remote key and sensor replies) are applied to this node or group. A later send
     * that changes it before such a reply arrives therefore changes where the reply lands. Group
     * ids are 1000 or more, because getGList adds 1000 to each gateway group id.
     */
    private int meshId;
    /**
     * Name given to sendSceneAdd, reused by the sceEdit that follows the sceAdd reply.
     */
    private String sceName;
    /**
     * Reason strings passed to onDisconnected. The callback also receives the m text of event and
     * sys events and "MASTER_CHANGE" through the same method.
     */
    public static final String CLOSE_CONNECT="Close connect";
    public static final String TIMEOUT="Timeout";
    public static final String TIMEOUT_CHECK="Timeout check";
    public static final int SOCKET_CHECK_TIMEOUT=20000;
    /**
     * Milliseconds to wait. 60 s after a send with no reply, the send timeout reports TIMEOUT. 60
     * s after the latest send or reply, if names are still pending, jsonCommands is cleared.
     */
    public static final int SOCKET_RETURN_TIMEOUT=60000;
    public static final String COMMAND_NOT_COMPLETE="Command not complete";
    public static final String FULL="Full";
    public static final String IN_PAIR_MODE="In Pair Mode";
    public static final String OFFLINE="Offline";
    public static final String ADD_FAILED="Add Light Failed";
    public static final String GROUP_FULL="Group Full";
    public static final String NOT_FOUND="Not found device";
    /**
     * sendCommandRunnable is the queue drain loop and is null while the loop is idle; the timeout
     * runnables are created once and reposted.
     */
    private Runnable sendCommandRunnable,checkSocketRunnable,listenerCommandTimeout,sendCommandTimeout;
    /**
     * Scene data held by sendSceneAdd until the sceAdd reply supplies a scene id. scenesList takes
     * precedence and is cleared after use.
     */
    private BltcScene scenes;
    private ArrayList<BltcScene> scenesList;

    /**
     * Scenes from the last sceList reply, replaced with a new list at the start of each such
     * reply.
     */
    public ArrayList<BltcScene> sceneItems;
    /**
     * Node list. It holds the self entry with meshId 255 added by addSelfLight; getList,
     * getKickOut and getListChg add, replace and remove entries.
     */
    public ArrayList<NodeItem> NODES;
    /**
     * Members collected from the current list reply when listCommand is 1 or 11; recreated at the
     * start of each list reply.
     */
    private ArrayList<NodeItem> GROUPMEMBERS;
    /**
     * Group list keyed by groupId, which is the gateway's group id plus 1000.
     */
    public ArrayList<GroupItem> GROUPS;
    /**
     * Timer last passed to the node or group alarm writes. Its start and end fields decide what
     * follows each alarm reply.
     */
    private BltcNodeTimer setTimer,setGTimer;
    /**
     * Node ids from the last sendGListEdit, added to the edited group when the reply arrives.
     */
    private ArrayList<Integer> deviceIds;
    /**
     * Taken in returnMessage around reading and removing jsonCommands entries.
     */
    private final ReentrantLock socket_lock=new ReentrantLock();

    /**
     * The connection thread starts before the constructor returns. The first attempt goes to the
     * loopback address on the item's ports; reConnect is the path to any other host. The
     * gateway's firmware version, as it stands when a reply comes, decides whether nodeGet replies
     * are read past index 10 and how otaList codes are filtered.
     */
    public SocketConnect(GatewayItem gatewayItem) {
        this.sendPort = gatewayItem.mSendPort;
        this.listenerPort=gatewayItem.mListenerPort;
        this.gatewayName=gatewayItem.mName;
        this.gatewayItem=gatewayItem;
        try {
            // On UnknownHostException serverIp stays null and only the stack trace is printed.
            this.serverIp=InetAddress.getByName("127.0.0.1");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        this.reConnected=false;
        this.timeoutConnection=false;
        this.timeoutListener=false;
        firstInitial=true;
        // Field initializers, including mHandler and connectServer, run before this body, so both
        // exist when this thread starts.
        t=new Thread(connectServer);
        t.start();
    }

    /**
     * Registers the receiver of every notification; a replacement takes effect from the next
     * notification.
     */
    public void set_SocketConnectInst(OnSocketConnectCallback activity){
        this._SocketConnectInterface = activity;
    }

    private void lock(){
        this.socket_lock.lock();
    }

    /**
     * Escapes a user string so it fits inside the single-quoted literals the command builders
     * produce. Backslash, both quote kinds, CR, LF and tab get backslash forms. For example It's
     * becomes It\'s. A null input returns null, which string concatenation then writes as the text
     * null.
     */
    private static String escapeJsonString(String value){
        if (value==null){
            return null;
        }
        StringBuilder sb=new StringBuilder(value.length());
        for (int i=0;i<value.length();i++){
            char ch=value.charAt(i);
            switch (ch){
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    // Other control characters, such as 0x01, become a six-character hex escape
                    // ending in 0001.
                    if (ch<0x20){
                        sb.append(String.format("\\u%04x",(int)ch));
                    }else {
                        sb.append(ch);
                    }
                    break;
            }
        }
        return sb.toString();
    }
    private void unlock(){
        this.socket_lock.unlock();
    }

    /**
     * Closes a socket if there is one; a failure to close is only printed.
     */
    private static void closeSocket(Socket socket){
        if (socket!=null){
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the current connection and starts a new connectServer for the given host and ports.
     * The thread fields are cleared before the sockets close. Interrupting does not wake a thread
     * blocked in a socket read, but closing the socket does. The old listener reader then fails
     * its Thread.currentThread()==read test and ends without calling closeConnected.
     */
    public void reConnect(String HOST,int SEND_PORT,int LISTENER_PORT){
        ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" reConnect connected: "+connected);
        if (read!=null){
            read.interrupt();
            read=null;
        }
        if (readSend!=null){
            readSend.interrupt();
            readSend=null;
        }
        if (startReadSendThread!=null){
            startReadSendThread.interrupt();
            startReadSendThread=null;
        }
        if (t!=null){
            t.interrupt();
            t=null;
        }
        closeSocket(SendClient);
        closeSocket(ListenerClient);
        // Re-arms close and closeConnected, which act once per arming.
        closeconnected=false;
        // Created before serverIp and the ports change but started after, so the new thread
        // connects with the new values.
        this.t= new Thread(connectServer);
        // Kept so connectServer can retry the same host if a socket reports that it is not
        // connected.
        this.ip= HOST;
        try {
            serverIp=InetAddress.getByName(HOST);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        this.sendPort = SEND_PORT;
        this.listenerPort=LISTENER_PORT;
        if (t!=null){
            t.start();
        }
    }

    /**
     * Reopens only the send socket, through connectSendServer. The queue drain calls it while
     * isSendClient is false.
     */
    public void reConnectSend(){
        new Thread(connectSendServer).start();
    }

    /**
     * Host from the last reConnect call; null before the first one.
     */
    private String ip;
    /**
     * Runs on thread t. It opens the send socket, then the listener socket, sets up their readers
     * and writers, and starts the listener reader. Any exception closes both sockets and leaves
     * connected false, including a refused listener connection after the send socket opened. No
     * retry is scheduled here.
     */
    private Runnable connectServer=new Runnable() {
        @Override
        public void run() {
            try{
                SendClient=new Socket(serverIp,sendPort);
                ListenerClient=new Socket(serverIp,listenerPort);
                ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" connectServer");
                isSendClient=SendClient.isConnected();
                sendBr=new BufferedReader(new InputStreamReader(SendClient.getInputStream()));
                sendBw=new BufferedWriter(new OutputStreamWriter(SendClient.getOutputStream()));

                listenBr=new BufferedReader(new InputStreamReader((ListenerClient.getInputStream())));
                listenBw=new BufferedWriter(new OutputStreamWriter((ListenerClient.getOutputStream())));
                // The listener reader starts before connected is set, so events can arrive while
                // connected is still false.
                if (SendClient.isConnected() && ListenerClient.isConnected()){
                    timeoutListener=false;
                    timeoutConnection=false;
                    // Any earlier reader is dropped first, so only the new thread matches read.
                    if (read!=null){
                        read.interrupt();
                        read=null;
                    }
                    read=new Thread(listenerJsonCommand);
                    read.start();

                    // On a first connection the lists are created if missing and kept if present.
                    // The self entry 255 is then appended to NODES as it stands.
                    if (firstInitial){
                        if (NODES==null){
                            NODES=new ArrayList<>();
                        }
                        if (GROUPS==null){
                            GROUPS=new ArrayList<>();
                        }
                        addSelfLight();
                        // The probe is posted rather than called, so the send queue is touched on
                        // the handler thread. A CMD_NOT_FOUND reply to it starts the first full
                        // load in returnMessage.
                        mHandler.post(()->sendCheckCommand());
                    }
                    connected=true;
                }else {
                    // Retries with the host from reConnect and the current ports.
                    reConnect(ip,sendPort,listenerPort);
                }
            }catch (Exception e) {
                e.printStackTrace();
                closeSocket(SendClient);
                closeSocket(ListenerClient);
                reConnected=true;
                connected=false;
            }

        }
    };

    /**
     * Reopens the send socket only and starts a new listener reader as read. An earlier reader no
     * longer matches read, so its end does not call closeConnected. On a first connection it
     * replaces NODES and GROUPS with fresh lists, adds the self entry and sends list directly
     * instead of the probe.
     */
    private Runnable connectSendServer=new Runnable() {
        @Override
        public void run() {
            try{
                SendClient=new Socket(serverIp,sendPort);
                isSendClient=SendClient.isConnected();
                sendBr=new BufferedReader(new InputStreamReader(SendClient.getInputStream()));
                sendBw=new BufferedWriter(new OutputStreamWriter(SendClient.getOutputStream()));
                if (SendClient.isConnected()){
                    read=new Thread(listenerJsonCommand);
                    read.start();

                    if (firstInitial){
                        NODES=new ArrayList<>();
                        addSelfLight();
                        GROUPS=new ArrayList<>();
                        mHandler.post(()->sendList());
                    }
                    connected=true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                connected=false;
            }

        }
    };

    private Runnable connectListenerServer=new Runnable() {
        @Override
        public void run() {
            try {
                ListenerClient=new Socket(serverIp,listenerPort);
                listenBr=new BufferedReader(new InputStreamReader(ListenerClient.getInputStream()));
                listenBw=new BufferedWriter(new OutputStreamWriter(ListenerClient.getOutputStream()));
                if (ListenerClient.isConnected()){
                    read=new Thread(listenerJsonCommand);
                    read.start();

                    connected=true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                connected=false;
            }
        }
    };
    //添加自己為燈號(255)
    private void addSelfLight(){
        NodeItem mNI=new NodeItem();
        mNI.meshId = 255;
        NODES.add(mNI);
    }
    /**
     * Guard shared by close and closeConnected. The first call sets it and starts the closing
     * thread; later calls do nothing until reConnect clears it. It is set even when nothing is
     * connected, in which case the thread does nothing.
     */
    private boolean closeconnected=false;
    /**
     * Closes both sockets on a new thread and resets the state a fresh connectServer expects. It
     * stops the reader and helper threads, cancels the send timeout and reports CLOSE_CONNECT. The
     * reader threads call it on end of stream. It returns false in every case. An IOException
     * while closing skips the remaining steps and leaves connected true.
     */
    public boolean closeConnected(){
        ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" closeConnected connected: "+closeconnected);
        Runnable closeSocket=()->{
            try{
                if (connected) {
                    // Streams close before their socket; closing the socket wakes any reader
                    // blocked on it.
                    sendBr.close();
                    sendBw.close();
                    SendClient.close();

                    listenBr.close();
                    listenBw.close();
                    ListenerClient.close();

                    // firstInitial goes back to true, so the next connection repeats the probe and
                    // the first load.
                    firstInitial=true;
                    connected=false;
                    timeoutConnection=false;
                    timeoutListener=false;
                    if (read!=null){
                        read.interrupt();
                        read=null;
                    }
                    if (readSend!=null){
                        readSend.interrupt();
                        readSend=null;
                    }
                    if (startReadSendThread!=null){
                        startReadSendThread.interrupt();
                        startReadSendThread=null;
                    }
                    if (t!=null){
                        t.interrupt();
                        t=null;
                    }
                    if (sendCommandTimeout!=null){
                        mHandler.removeCallbacks(sendCommandTimeout);
                    }

                    if (_SocketConnectInterface !=null){
                        ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" _SocketConnectInterface.onDisconnected(CLOSE_CONNECT);");
                        _SocketConnectInterface.onDisconnected(CLOSE_CONNECT);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        };
        Thread change=new Thread(closeSocket);
        if (!closeconnected){
            ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" close.start();");
            closeconnected=true;
            change.start();
        }
        return false;
    }

    /**
     * Same shutdown as closeConnected, but without the CLOSE_CONNECT notification. The two share
     * the closeconnected guard, so whichever runs first is the only one to act until reConnect.
     */
    public boolean close(){
        ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" close");
        Runnable closeSocket=()->{
            try{
                if (connected) {
                ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" close socket");
                sendBr.close();
                sendBw.close();
                SendClient.close();

                listenBr.close();
                listenBw.close();
                ListenerClient.close();

                firstInitial=true;
                connected=false;
                timeoutConnection=false;
                timeoutListener=false;
                if (read!=null){
                    read.interrupt();
                    read=null;
                }
                if (readSend!=null){
                    readSend.interrupt();
                    readSend=null;
                }
                if (startReadSendThread!=null){
                    startReadSendThread.interrupt();
                    startReadSendThread=null;
                }
                if (t!=null){
                    t.interrupt();
                    t=null;
                }
                if (sendCommandTimeout!=null){
                    mHandler.removeCallbacks(sendCommandTimeout);
                }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        };
        Thread change=new Thread(closeSocket);
        if (!closeconnected){
            closeconnected=true;
            change.start();
        }
        return false;
    }

    /**
     * Outgoing commands, oldest first; setSendCommand() writes and removes the head.
     */
    private ArrayList<String> sendCommands=new ArrayList<>();

    /**
     * Appends a command and starts the drain loop if it is idle. The loop sends the head and
     * reposts itself every 500 ms while commands remain. Once the queue is empty it sets
     * sendCommandRunnable to null, so the next call starts a new loop. Three commands queued
     * together go out at about 0, 500 and 1000 ms.
     */
    private void setSendCommand(String sendCommand){
        sendCommands.add(sendCommand);
        ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" setSendCommand: " +
                "\nsendCommands.size: "+sendCommands.size()+", sendCommands: "+sendCommands+
                "\nsendCommandRunnable: "+sendCommandRunnable);
        // A null sendCommandRunnable is the idle test; a call made while the loop runs only
        // appends.
        if (sendCommands.size()>0 &&sendCommandRunnable==null){
            sendCommandRunnable=new Runnable() {
                @Override
                public void run() {
                    setSendCommand();
                    if (sendCommands.size()>0){
                        mHandler.postDelayed(sendCommandRunnable,500);
                    }else {
                        sendCommandRunnable=null;
                    }
                }
            };
            // Posted, not run, so even the first command is written on the handler thread.
            mHandler.post(sendCommandRunnable);
        }
    }

    /**
     * Writes the head of the queue. While isSendClient is false nothing is removed and
     * reConnectSend runs instead. Each 500 ms tick then starts another connect attempt until a
     * send socket connects.
     */
    private void setSendCommand(){
        if(isSendClient){
            if (sendCommands.size()>0){
                try {
                    try {
                        // The command is parsed only to learn its name, so its reply can be
                        // matched later. org.json accepts the single-quoted form these builders
                        // produce. The "{}" probe has no "c" key, so it is recorded as "{}"
                        // itself. A nodeGet's "dest" is kept for getNodeGet.
                        sendCommandobj=new JSONObject(sendCommands.get(0));
                        if (sendCommands.get(0).equals("{}")){
                            jsonCommands.add("{}");
                        }else{
                            jsonCommands.add(sendCommandobj.getString("c"));
                            if (sendCommandobj.getString("c").equals("nodeGet")){
                                nodeGetDest=sendCommandobj.getInt("dest");
                            }
                        }
                        // Created once. Each send reposts it, so every pending name is cleared
                        // SOCKET_RETURN_TIMEOUT after the latest send and later replies are not
                        // matched to names whose replies never came.
                        if (jsonCommandDelRunnable==null){
                            jsonCommandDelRunnable=()->{
                                if (jsonCommands.size()>0){
                                    jsonCommands.clear();
                                }
                            };
                        }
                        mHandler.removeCallbacks(jsonCommandDelRunnable);
                        mHandler.postDelayed(jsonCommandDelRunnable,SOCKET_RETURN_TIMEOUT);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    comString=sendCommands.get(0);
                    // The CRLF ends the command. The write goes into the BufferedWriter; the flush
                    // that puts it on the socket runs on startReadSendThread.
                    sendBw.write(sendCommands.get(0)+"\r\n");
                    // Logged before removal, so the log shows the command being sent.
                    ShowMessenge.DbgLogError(getClass().getSimpleName(),gatewayName+" sendCommands.remove(0): "+sendCommands.get(0));
                    // Removed only after the write returns. If the write throws, the catch below
                    // leaves the command at the head for the next tick, and its name, already
                    // pushed, is pushed again on that retry.
                    sendCommands.remove(0);

                    // Runs off the handler thread: flushes the command, arms the send timeout and
                    // starts a new reply reader.
                    startReadSendRunnable=new Runnable() {
                        @Override
                        public void run() {
                            try {
                                sendBw.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (sendCommandTimeout==null){
                                sendCommandTimeout=new Runnable() {
                                    @Override
                                    public void run() {
                                        ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" send command timeout");
                                        if (_SocketConnectInterface!=null){
                                            _SocketConnectInterface.onDisconnected(TIMEOUT);
                                        }
                                    }
                                };
                            }
                            if (listenerCommandTimeout==null){
                                listenerCommandTimeout=new Runnable() {
                                    @Override
                                    public void run() {
                                        ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" listener command timeout");
                                        if (_SocketConnectInterface!=null){
                                            _SocketConnectInterface.onDisconnected(TIMEOUT);
                                        }
                                    }
                                };
                            }
                            // Posted once per command without removing earlier posts. When any
                            // reply arrives, returnMessage's removeCallbacks cancels every pending
                            // copy.
                            mHandler.postDelayed(sendCommandTimeout,SOCKET_RETURN_TIMEOUT);
                            // interrupt does not end a read already blocked on sendBr; the
                            // reference is only replaced.
                            if (readSend!=null){
                                readSend.interrupt();
                                readSend=null;
                            }
                            readSend=new Thread(sendJsonCommand);
                            readSend.start();
                        }
                    };
                    startReadSendThread=new Thread(startReadSendRunnable);
                    startReadSendThread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else {
            reConnectSend();
        }
    }

    private Runnable startReadSendRunnable;
    /**
     * Last chunk read from the send socket, handed to returnMessage through the posted lambda.
     */
    private char[] tmp = new char[4096];

    /**
     * Blocks on the send socket and posts each chunk, with its length, to mHandler for
     * returnMessage. Each read gets a new 4096-char array, so a later read cannot overwrite a
     * chunk still waiting in the handler queue. A reply longer than 4096 chars arrives as several
     * chunks that are parsed separately. isConnected stays true after the peer closes. The loop
     * therefore ends on a -1 read, which calls closeConnected, or on an IOException, which does
     * not.
     */
    private Runnable sendJsonCommand=new Runnable() {
        @Override
        public void run() {
            try {
                while (SendClient.isConnected() ) {
                    char[] chunk = new char[4096];
                    int count = sendBr.read(chunk, 0, 4096);
                    if (count!=-1) {
                        mHandler.post(()->{
                            tmp=chunk;
                            itmp=count;
                            returnMessage.run();
                        });
                    }else {
                        break;
                    }
                }
                closeConnected();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    private String comString;
    /**
     * Created on the thread that builds this object and bound to that thread's Looper; the
     * parsers, the send queue and all timeouts run there.
     */
    public Handler mHandler=new Handler();
    public Handler mCheckHandler=new Handler();

    /**
     * Parses one send-socket chunk. It splits the chunk into top-level objects, matches each to
     * the oldest pending command name and acts on its err code. Code 0 goes to getReturnJsonData.
     * Other codes become callback notifications whose meaning depends on the command name.
     */
    private Runnable returnMessage=new Runnable() {
        @Override
        public void run() {
            if (itmp>0){
                try {
                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" itmp="+itmp);
                    // The chunk's last character is dropped: a 10-char chunk holding a 9-char
                    // object and a newline yields just the object.
                    String str=new String(tmp,0,itmp-1);
                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" Send Return str: "+str);
                    // Any reply cancels every pending send timeout, whichever command it answers.
                    mHandler.removeCallbacks(sendCommandTimeout);
                    //region Get String
                    char []c=str.toCharArray();
                    ArrayList<String> commands=new ArrayList<>();
                    // Counts braces. start marks the first '{' at depth 0, and each return to
                    // depth 0 closes one object, so {"err":0}{"err":1} yields two strings. Braces
                    // inside string values are counted as well.
                    int depth=0;
                    int start=-1;
                    for (int i=0;i<c.length;i++){
                        // COMMAND_NOT_COMPLETE is reported when depth is not 0 on reaching the
                        // last character. An object that never closes is not added.
                        if (i==c.length-1 && depth!=0){
                            ShowMessenge.DbgLogInfo(getClass().getSimpleName(),"socket command not finished");
                            if (_SocketConnectInterface!=null){
                                _SocketConnectInterface.onDisconnected(COMMAND_NOT_COMPLETE);
                            }
                        }
                        if (c[i]=='{'){
                            depth++;
                            if (start==-1){
                                start=i;
                            }
                        }else if (c[i]=='}' && --depth==0){
                            commands.add(str.substring(start,i+1));
                            start=-1;
                        }
                    }
                    //endregion
                    boolean getList=false;
                    // Replies are taken to arrive in send order: each object is paired with the
                    // head of jsonCommands. With no pending names the remaining objects are
                    // ignored. An object without err throws, and the catch drops the rest of the
                    // chunk.
                    for (int i=0;i<commands.size();i++){
                        JSONObject jsonObject=new JSONObject(commands.get(i));
                        int err=jsonObject.getInt("err");
                        ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" returnMessage jsonCommands: "+String.valueOf(jsonCommands));
                        if (jsonCommands.size()==0){
                            break;
                        }
                        lock();
                        String commandString=jsonCommands.get(0);
                        unlock();
                        switch (err){
                            case 0:
                                getReturnJsonData(jsonObject,commandString);
                                break;
                            case 1:
                                // Any CMD_NOT_FOUND text in the chunk is reported as onConnected,
                                // not as an error. On a first connection it also sets getList, so
                                // the first full load is requested below.
                                if (str.contains("CMD_NOT_FOUND")){
                                    if (firstInitial){
                                        getList=true;
                                    }
                                    if (_SocketConnectInterface!=null){
                                        _SocketConnectInterface.onConnected();
                                    }
                                }else {
                                    if (_SocketConnectInterface!=null){
                                        _SocketConnectInterface.notifyError();
                                    }
                                    ShowMessenge.DbgLog(getClass().getSimpleName(),gatewayName+" Send return error");
                                }
                                break;
                            // Code 2 depends on the command. A failed pairAdd is ADD_FAILED,
                            // pairStop and pairRescan are only logged, sceAdd is an error, and any
                            // other command reports pair mode as on.
                            case 2:
                                switch (commandString){
                                    case "pairAdd":
                                        ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" NOT_IN_PAIR_MODE");
                                        if (_SocketConnectInterface!=null){
                                            _SocketConnectInterface.onDisconnected(ADD_FAILED);
                                        }
                                        break;
                                    case "pairStop":
                                    case "pairRescan":
                                        ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" NOT_IN_PAIR_MODE");
                                        break;
                                    case "sceAdd":
                                        ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" NO_DEST");
                                        if (_SocketConnectInterface!=null){
                                            _SocketConnectInterface.notifyError();
                                        }
                                        break;
                                    default:
                                        ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" In Pair Mode");
                                        if (_SocketConnectInterface!=null){
                                            _SocketConnectInterface.notifyPairMode(true);
                                        }
                                        break;
                                }
                                break;
                            // Code 3: sceAdd means FULL, gListAdd means GROUP_FULL, and anything
                            // else means NOT_FOUND.
                            case 3:
                                switch (commandString){
                                    case "sceAdd":
                                        if (_SocketConnectInterface!=null){
                                            _SocketConnectInterface.onDisconnected(FULL);
                                        }
                                        break;
                                    case "gListAdd":
                                        if (_SocketConnectInterface!=null){
                                            _SocketConnectInterface.onDisconnected(GROUP_FULL);
                                        }
                                        break;
                                    default:
                                        if (_SocketConnectInterface!=null){
                                            _SocketConnectInterface.onDisconnected(NOT_FOUND);
                                        }
                                        break;
                                }
                                break;
                            case 4:
                                if (_SocketConnectInterface !=null){
                                    _SocketConnectInterface.onDisconnected(OFFLINE);
                                }
                                break;
                            // Code 5 reports OTA mode as off for otaCancel and as on for any other
                            // command.
                            case 5:
                                if (commandString.equals("otaCancel")){
                                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" NOT_IN_OTA_MODE");
                                    if (_SocketConnectInterface!=null){
                                        _SocketConnectInterface.notifyOTAMode(false);
                                    }
                                }else {
                                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" IN_OTA_MODE");
                                    if (_SocketConnectInterface!=null){
                                        _SocketConnectInterface.notifyOTAMode(true);
                                    }
                                }
                                break;
                            default:
                                ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" Default");
                                break;
                        }
                        // The answered command is no longer pending
                        lock();
                        // The first match is the head itself, so each handled object pops exactly
                        // one pending name.
                        for (int j=0;j<jsonCommands.size();j++){
                            if (jsonCommands.get(j).equals(commandString)){
                                jsonCommands.remove(j);
                                break;
                            }
                        }
                        unlock();
                        // Requested after the pop, so the new name queues behind any still
                        // pending. A type "0" gateway loads the full list; any other type reads
                        // node 255.
                        if (getList){
                            if (gatewayItem.mType.equals("0")){
                                sendList();
                            }else {
                                sendNodeGet(255);
                            }
                            getList=false;
                        }
                    }
                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" jsonCommands: "+String.valueOf(jsonCommands));
                    // The clear timer restarts only while names remain pending.
                    mHandler.removeCallbacks(jsonCommandDelRunnable);
                    lock();
                    if (jsonCommands.size()>0){
                        mHandler.postDelayed(jsonCommandDelRunnable,SOCKET_RETURN_TIMEOUT);
                    }
                    unlock();
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    // After each chunk the reply reader reference is dropped; the next send starts
                    // a new one.
                    if (readSend!=null){
                        readSend.interrupt();
                        readSend=null;
                    }
                }
            }
        }
    };

    /**
     * Same role as tmp and itmp, for chunks from the listener socket.
     */
    private char[] receiveTmp = new char[4096];
    private int receiveItmp;
    /**
     * pairMode follows the pairStart and pairStop replies.
     */
    private boolean add=false,pairMode=false;
    /**
     * Counts of pairAdd results. addUnpairNodes resets them, and they accumulate over every
     * pairAdd reply after that.
     */
    private int addLights,addFailedLights;
    /**
     * Parses one listener chunk with the same brace split as returnMessage, then dispatches each
     * object by its "e" name. Events are not paired with jsonCommands and do not cancel the send
     * timeout. An object without "e" throws, and the catch drops the rest of the chunk; unknown
     * names are ignored.
     */
    private Runnable receiveMessage=new Runnable() {
        @Override
        public void run() {
            try {
                if (receiveItmp>0){
                    // As in returnMessage, the chunk's last character is dropped.
                    String str=new String(receiveTmp,0,receiveItmp-1);
                    mHandler.removeCallbacks(listenerCommandTimeout);
                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" Receive str: "+str+"\nreceiveItmp="+receiveItmp);
                    //region Get String
                    char []c=str.toCharArray();
                    ArrayList<String> commands=new ArrayList<>();
                    int depth=0;
                    int start=-1;
                    for (int i=0;i<c.length;i++){
                        if (c[i]=='{'){
                            depth++;
                            if (start==-1){
                                start=i;
                            }
                        }else if (c[i]=='}' && --depth==0){
                            commands.add(str.substring(start,i+1));
                            start=-1;
                        }
                    }
                    //endregion
                    //region Get JSON Command
                    for (int i=0;i<commands.size();i++){
                        JSONObject jsonObject=new JSONObject(commands.get(i));
                        String JSONCommand=jsonObject.getString("e");
                        switch (JSONCommand){
                            case "valChg":
                                getValChg(jsonObject);
                                break;
                            case "nodeChg":
                                getNodeChg(jsonObject);
                                break;
                            case "listChg":
                                getListChg(jsonObject);
                                break;
                            case "gListChg":
                                getGListChg(jsonObject);
                                break;
                            case "pairNode":
                                getPairNode(jsonObject);
                                break;
                            case "event":
                                getEvent(jsonObject);
                                break;
                            case "sys":
                                getSys(jsonObject);
                                break;
                            case "pairStart":
                                if (_SocketConnectInterface!=null){
                                    _SocketConnectInterface.notifyPairMode(true);
                                }
                                break;
                            case "pairStop":
                                if (_SocketConnectInterface!=null){
                                    _SocketConnectInterface.notifyPairMode(false);
                                }
                                break;
                            case "ota":
                                getOTA(jsonObject);
                                break;
                            case "pairBroadcastStart":
                                if (_SocketConnectInterface!=null){
                                    _SocketConnectInterface.notifyBroadcast(true);
                                }
                                break;
                            case "pairBroadcastStop":
                                if (_SocketConnectInterface!=null){
                                    _SocketConnectInterface.notifyBroadcast(false);
                                }
                                break;
                            default:

                                break;
                        }
                    }
                    //endregion
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Blocks in read on the listener socket and posts each chunk to the handler. A read of -1 at
     * end of stream is not posted. End of stream or an IOException ends the thread and, for the
     * current reader, closes the connection.
     */
    private Runnable listenerJsonCommand=new Runnable() {
        public void run() {
            try {
                receiveItmp=0;
                while (ListenerClient.isConnected()) {
                    if (!timeoutListener){
                        timeoutListener=false;
                    }
                    char[] chunk = new char[4096];
                    int count = listenBr.read(chunk, 0, 4096);
                    if (count!=-1) {
                        mHandler.post(()->{
                            receiveTmp=chunk;
                            receiveItmp=count;
                            receiveMessage.run();
                        });
                    }else {
                        break;
                    }
                }if (Thread.currentThread()==read){
                    closeConnected();
                }
            } catch (IOException e) {
                if (Thread.currentThread()==read){
                    closeConnected();
                }
            }
        }
    };
    /**
     * Delayed full-list request that getListChg reposts.
     */
    private Runnable sendListRunnable;
    /**
     * Returns the first NODES entry with the id. An unknown id gets a new item with meshId 256 and
     * typeId 5 that is not added to NODES, so changes made to it reach only whoever holds the
     * reference.
     */
    public NodeItem getNodeItem(int id){
        for (NodeItem NI: NODES){
            if (NI.meshId ==id){
                return NI;
            }
        }
        NodeItem _NI=new NodeItem();
        _NI.meshId =256;
        _NI.typeId=5;
        return _NI;
    }
    /**
     * Index of the first node with the id, or -1.
     */
    private int getNodePosition(int id){
        for (int i=0;i<NODES.size();i++){
            if (NODES.get(i).meshId ==id){
                return i;
            }
        }
        return -1;
    }

    /**
     * First node whose name equals the argument exactly, or null.
     */
    public NodeItem getNodeByName(String name){
        for (NodeItem NI: NODES){
            if (NI.nodeName.equals(name)){
                return NI;
            }
        }
        return null;
    }
    /**
     * First group with the id, or null. Ids here carry the 1000 offset added by getGList.
     */
    public GroupItem getGroupItem(int groupId){
        for (GroupItem GI: GROUPS){
            if (GI.groupId ==groupId){
                return GI;
            }
        }
        return null;
    }
    /**
     * First group with exactly this name, or null.
     */
    public GroupItem getGroupByName(String groupName){
        for (GroupItem GI: GROUPS){
            if (GI.groupName.equals(groupName)){
                return GI;
            }
        }
        return null;
    }
    /**
     * Index of the first group with the id, or -1.
     */
    private int getGroupPosition(int id){
        for (int i=0;i<GROUPS.size();i++){
            if (GROUPS.get(i).groupId ==id){
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact, case-sensitive match against every group name.
     */
    public boolean isGroupNameExist(String name){
        boolean isTrue=false;
        for (int i=0;i<GROUPS.size();i++){
            if (GROUPS.get(i).groupName.equals(name)){
                isTrue=true;
                break;
            }
        }
        return isTrue;
    }

    /**
     * Replaces the first group with the same groupId; an id not in GROUPS changes nothing.
     */
    public void setGroupItem(GroupItem item){
        for (int i=0;i<GROUPS.size();i++){
            if (GROUPS.get(i).groupId ==item.groupId){
                GROUPS.set(i,item);
                break;
            }
        }
    }

    /**
     * Reports whether any node of a type "0" gateway is powered on, skipping the self entry 255
     * and the listed typeIds. On any other gateway type the result is false. It returns at the
     * first powered node, so with node 3 off and node 7 on it stops at 7.
     */
    public boolean getAllPower(){
        boolean power=false;
        for (int i=0;i<NODES.size();i++){
            if (NODES.get(i).typeId!=13 && NODES.get(i).typeId!=12 &&
                    NODES.get(i).typeId!=28 && NODES.get(i).typeId!=17 &&
                    NODES.get(i).typeId!=21 && NODES.get(i).typeId!=16 &&
                    NODES.get(i).typeId!=20 && NODES.get(i).typeId!=38){
                ShowMessenge.DbgLog(getClass().getSimpleName(),"NODES.get(i).name: "+NODES.get(i).nodeName+", NODES.get(i).isPowerOn: "+NODES.get(i).isPowerOn);
                if (gatewayItem.mType.equals("0")){
                    if (NODES.get(i).meshId!=255){
                        if (NODES.get(i).isPowerOn){
                            power=true;
                            return power;
                        }
                    }
                }
            }
        }

        return power;
    }

    /**
     * Copies ct, mode, cycleTime, brightness and color into every NODES entry with that meshId, in
     * place; nothing is sent to the gateway.
     */
    public void setNodeItem(int selectNode, NodeItem item){
        for (int i=0;i<NODES.size();i++){
            if (selectNode==NODES.get(i).meshId){
                NodeItem nodeItem=NODES.get(i);
                nodeItem.ct=item.ct;
                nodeItem.mode=item.mode;
                nodeItem.cycleTime=item.cycleTime;
                nodeItem.brightness=item.brightness;
                nodeItem.color=item.color;
                NODES.set(i,nodeItem);
                ShowMessenge.DbgLog(getClass().getSimpleName(),gatewayName+" node: "+NODES.get(i).toString());
            }
        }
    }

    /**
     * Clears all pending names; setSendCommand shows when it is posted.
     */
    private Runnable jsonCommandDelRunnable=null;
    /**
     * Names of sent commands still awaiting a reply, oldest first; the probe is recorded as "{}".
     */
    private ArrayList<String> jsonCommands=new ArrayList<>();
    private String socketCommand="";

    /**
     * Dispatches an err 0 reply by the name of the command it answers, not by anything in the
     * reply. Any exception from a handler, such as an index out of range, is caught here, so the
     * remaining objects of the chunk are still processed.
     */
    private void getReturnJsonData(JSONObject jsonObject,String JSONCommand){
        try{
            switch (JSONCommand){
                case "list":
                    getList(jsonObject);
                    break;
                case "pairStart":
                    pairMode=true;
                    break;
                // A finished pair session also drops the candidate list built from pairNode
                // events.
                case "pairStop":
                    pairMode=false;
                    pairNodes=new ArrayList<>();
                    if (_SocketConnectInterface !=null){
                        _SocketConnectInterface.notifyTrigger();
                    }
                    break;
                case "pairAdd":
                    getPairAdd(jsonObject);
                    break;
                case "kickout":
                    getKickOut(jsonObject);
                    break;
                case "nodeGet":
                    getNodeGet(jsonObject);
                    break;
                case "gList":
                    getGList(jsonObject);
                    break;
                case "gListAdd":
                    getGListAdd(jsonObject);
                    break;
                case "gListEdit":
                    getGListEdit(jsonObject);
                    break;
                case "gListDel":
                    if (_SocketConnectInterface !=null){
                        _SocketConnectInterface.notifyGroupDel();
                    }
                    break;
                case "sceList":
                    getSceList(jsonObject);
                    break;
                case "sceAdd":
                    getSceAdd(jsonObject);
                    break;
                // After an edit or a delete, the scene list of meshId is fetched again.
                case "sceEdit":
                case "sceDel":
                    sendSceneList(meshId);
                    break;
                case "timerGet":
                    getTimerGet(jsonObject);
                    break;
                case "timerSet":
                    getTimerSet(jsonObject);
                    break;
                case "alarmGet":
                    getAlarmGet(jsonObject);
                    break;
                case "alarmSet":
                    getAlarmSet(jsonObject);
                    break;
                // alarmDel ends the same way as an alarmSet reply. The timers are reported if the
                // end half was the last write or setTimer has no end action; otherwise the end
                // alarm of setTimer is written next.
                case "alarmDel":
                    if (alarmSet==ALARM_END){
                        if (_SocketConnectInterface !=null){
                            _SocketConnectInterface.notifyTriggerTimer(NODES);
                        }
                    }else if (setTimer==null || setTimer.mEndOp==-1){
                        if (_SocketConnectInterface !=null){
                            _SocketConnectInterface.notifyTriggerTimer(NODES);
                        }
                    }else {
                        sendAlarmSetEnd(setTimer);
                    }
                    break;
                case "gAlarmGet":
                    getGAlarmGet(jsonObject);
                    break;
                case "gAlarmSet":
                    getGAlarmSet(jsonObject);
                    break;
                // Group form of the case above, using setGTimer.
                case "gAlarmDel":
                    if (alarmSet==ALARM_END){
                        if (_SocketConnectInterface !=null){
                            _SocketConnectInterface.notifyTriggerTimer(GROUPS);
                        }
                    }else if (setGTimer==null || setGTimer.mEndOp==-1){
                        if (_SocketConnectInterface !=null){
                            _SocketConnectInterface.notifyTriggerTimer(GROUPS);
                        }
                    }else {
                        sendGAlarmSetEnd(setGTimer);
                    }
                    break;
                case "nodeGetRemoteKeyGroup":
                    getNodeGetRemoteKeyGroup(jsonObject);
                    break;
                case "nodeGetRemoteKey":
                    getNodeGetRemoteKey(jsonObject);
                    break;
                // Set commands whose reply carries nothing to store; the callback only learns that
                // they succeeded.
                case "nodeSetRemote14Key":
                case "nodeSetWMode":
                case "nodeSetMMWaveSensor":
                case "nodeSetRemoteKeyGroup":
                case "nodeSetRemoteKey":
                case "otaStart":
                case "otaCancel":
                case "otaRenewInfo":
                    if (_SocketConnectInterface!=null){
                        _SocketConnectInterface.notifyTrigger(true);
                    }
                    break;
                case "nodeGetRemote14Key":
                    getNodeGetRemote14Key(jsonObject);
                    break;
                case "otaList":
                    getOTAList(jsonObject);
                    break;
                // Sensor writes report the node of meshId, the value the sender left there.
                case "nodeSetMotionSensor":
                case "nodeSetMotionSensorV2":
                case "nodeSetMMWavePh13Sensor":
                    if (_SocketConnectInterface!=null){
                        _SocketConnectInterface.notifyNodeGetMotion(getNodeItem(meshId));
                    }
                    break;
                case "nodeGetMotionSensor":
                    getNodeGetMotionSensor(jsonObject);
                    break;
                case "nodeGetMMWaveSensor":
                    getNodeGetMMWaveSensorConfigure(jsonObject);
                    break;
                case "nodeGetMMWavePh13Sensor":
                    getNodeGetMMWavePh13Sensor(jsonObject);
                    break;
                case "nodeGetMotionSensorV2":
                    getNodeGetMotionSensorV2(jsonObject);
                    break;
                default:
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Queues the "{}" probe, whose name is recorded as "{}" so the reply can be paired.
     */
    public void sendCheckCommand(){
        ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" sendCheckCommand");
        setSendCommand("{}");
    }
    /**
     * Removes the first "{}" still waiting in the queue, reports TIMEOUT_CHECK and cancels the
     * send timeout. A probe already sent keeps its pending name.
     */
    public void checktimeout(){
        sendCommands.remove("{}");
        ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" send command check socket");
        if (_SocketConnectInterface!=null){
            _SocketConnectInterface.onDisconnected(TIMEOUT_CHECK);
        }
        if (sendCommandTimeout!=null){
            mHandler.removeCallbacks(sendCommandTimeout);
        }
    }
    //region Node Settings
    public void sendList(){
        listCommand=0;
        setSendCommand("{'c':'list','mtype':0,'mid':0}");
    }
    /**
     * Requests a filtered list; mtype 1 with a group id lists that group's members. listCommand
     * changes even when the id is above 1016 and nothing is sent, so a request for 1020 sends
     * nothing and no reply follows.
     */
    public void sendList(int type,int id){
        listCommand =type;
        if (id <= 1016) {
            setSendCommand("{'c':'list','mtype':"+type+",'mid':"+id+"}");
        }
    }

    /**
     * Starts pairing with the timeout field fixed at 300 and v set to time. Candidates from
     * earlier pairNode events are dropped first.
     */
    public void enterPairMode(int time){
        pairNodes =new ArrayList<>();
        setSendCommand("{'c':'pairStart','timeout':300,'v':"+time+"}");
    }

    /**
     * Rescans for candidates after dropping the current list.
     */
    public void sendPairRescan() {
        pairNodes =new ArrayList<>();
        setSendCommand("{'c':'pairRescan'}");
    }

    /**
     * Rescan variant that adds focus 1.
     */
    public void sendPairRescanNew() {
        pairNodes =new ArrayList<>();
        setSendCommand("{'c':'pairRescan', 'focus':1}");
    }

    /**
     * Returns pairMode as it stands. It changes only when the pairStop reply is parsed, so the
     * result is the state before this stop.
     */
    public boolean exitPairMode() {
        setSendCommand("{'c':'pairStop'}");
        return pairMode;
    }

    /**
     * d is inserted unescaped into the array, so the caller supplies ready-formed JSON elements.
     * Both counters restart, so getPairAdd counts only this request.
     */
    public void addUnpairNodes(String d){
        String order="{'c':'pairAdd','d':["+d+"]}";
        addLights=0;
        addFailedLights=0;
        setSendCommand(order);
    }
    /**
     * Forced kickout of one id; the reply handler removes the ids it reports with status 0.
     */
    public void removeNode( int id){
        setSendCommand("{'c':'kickout','force':1,'d':["+id+"]}");
    }
    /**
     * Sends the kickout with id 0.
     */
    public void removeAllNode(){
        removeNode(0);
    }

    /**
     * Deletes every group known now, one gListDel per 500 ms through removeGroup, and returns true
     * at once, before any reply.
     */
    public boolean removeAllGroup(){
        ArrayList<Integer> ids=new ArrayList<>();
        for (int i=0;i<GROUPS.size();i++){
            ids.add(GROUPS.get(i).groupId);
        }
        removeGroup(ids,0);
        return true;
    }

    /**
     * Sends gListDel for ids[position] and schedules the next position 500 ms later. For ids 1001,
     * 1002 and 1003 the deletes are queued at about 0, 500 and 1000 ms; an empty list sends
     * nothing. GROUPS is not changed here.
     */
    private void removeGroup(ArrayList<Integer> ids,int position){
        Runnable removeGroup=()->{
            if (ids.size()>0){
                sendGListDel(ids.get(position));
                if (position+1<ids.size()){
                    mHandler.postDelayed(()->{
                        removeGroup(ids,position+1);
                    },500);
                }
            }
        };
        mHandler.post(removeGroup);
    }

    /**
     * meshId changes now, but the reply is stored on the node in nodeGetDest, which is taken when
     * the command is actually written.
     */
    public void sendNodeGet(int id) {
        meshId=id;
        setSendCommand("{'c':'nodeGet','dest':"+id+"}");
    }
    /**
     * Renames a node; the name is escaped.
     */
    public void setNodeSet(int id, String name) {
        setSendCommand("{'c':'nodeSet','dest':"+id+",'n':'"+escapeJsonString(name)+"'}");
    }
    /**
     * Power on is sent as 1 and off as 0.
     */
    public void setNodePOW(int id, boolean pow) {
        setSendCommand("{'c':'nodeSetPOW','dest':"+id+",'d':"+(pow?1:0)+"}");
    }
    /**
     * An empty mac leaves the mac key out of the command.
     */
    public void setNodeShow(int id, String mac) {
        if (mac.equals("")){
            setSendCommand("{'c':'nodeSetShow','dest':"+id+"}");
        }else {
            setSendCommand("{'c':'nodeSetShow','dest':"+id+", 'mac':'"+escapeJsonString(mac)+"'}");
        }
    }
    /**
     * Sends the three channels as given, with no range check here.
     */
    public void setNodeRGB(int id, int red, int green, int blue) {
        setSendCommand("{'c':'nodeSetRGB','dest':"+id+",'d':["+red+","+green+","+blue+"]}");
    }
    public void setNodeCT(int id, int value) {
        setSendCommand("{'c':'nodeSetCT','dest':"+id+",'d':"+value+"}");
    }
    public void setNodeLUX(int id, int value) {
        setSendCommand("{'c':'nodeSetLUX','dest':"+id+",'d':"+value+"}");
    }
    /**
     * A second of 0 is replaced by the app's RGB_CYCLE_DEFAULT_SECOND resource before sending.
     */
    public void setNodeSetPattern(int id, int type, int second) {
        if (second==0){
            second=eBEEApplication.getAppContext().getResources().getInteger(R.integer.RGB_CYCLE_DEFAULT_SECOND);
        }
        setSendCommand("{'c':'nodeSetPattern','dest':"+id+",'d':["+type+","+second+"]}");
    }
    //endregion

    //region Group Settings
    public void sendGList() {
        setSendCommand("{'c':'gList'}");
    }
    /**
     * With -1, the gList reply notifies at once instead of fetching each group's members; the
     * default is 0.
     */
    private int gCommand;
    /**
     * Fetches groups without their members, as gCommand describes.
     */
    public void sendGListNoMember() {
        gCommand=-1;
        setSendCommand("{'c':'gList'}");
    }

    /**
     * Last gListAdd command text, parsed again by getGListAdd.
     */
    private String gListAddCommand;
    public void sendGListAdd(String name) {
        gListAddCommand="{'c':'gListAdd','n':'"+escapeJsonString(name)+"'}";
        setSendCommand(gListAddCommand);
    }
    /**
     * Sets a group's name and members. Each id becomes an [id,type] pair, so ids 3 and 7 with type
     * 1 give [[3,1],[7,1]]. The ids are kept in deviceIds for the reply handler.
     */
    public void sendGListEdit(int groupId, String name, ArrayList<Integer> ids, int type) {
        String deviceList="";
        for (int i=0;i<ids.size();i++){
            deviceList=deviceList+"["+String.valueOf(ids.get(i))+","+type +"]";
            if (i<ids.size()-1){
                deviceList=deviceList+",";
            }
        }
        ArrayList<NodeItem> groupNodeItems=new ArrayList<>();
        this.deviceIds=ids;
        setSendCommand("{'c':'gListEdit','gid':"+groupId+",'n':'"+escapeJsonString(name)+"','d':["+deviceList+"]}");
    }
    /**
     * Renames only; without d the members are unchanged.
     */
    public void sendGListEditName(int groupId, String name) {
        setSendCommand("{'c':'gListEdit','gid':"+groupId+",'n':'"+escapeJsonString(name)+"'}");
    }
    public void sendGListDel(int groupId) {
        setSendCommand("{'c':'gListDel','gid':"+groupId+"}");
    }
    //endregion

    //region Scene Settings
    public void sendSceneList(int dest) {
        meshId=dest;
        setSendCommand("{'c':'sceList','dest':"+dest+"}");
    }
    /**
     * First step of a scene add, which sends only the name. getSceAdd answers the reply's sce_id
     * with a sceEdit carrying the scene held here.
     */
    public void sendSceneAdd(int dest, String name,BltcScene scenes){
        String order="{'c':'sceAdd','dest':"+dest+",'n':'"+escapeJsonString(name)+"'}";
        meshId=dest;
        sceName=name;
        this.scenes=scenes;
        setSendCommand(order);
    }
    /**
     * List form: the scenes are copied into scenesList, which getSceAdd prefers and then clears.
     */
    public void sendSceneAdd(int dest, String name,ArrayList<BltcScene> scenes){
        String order="{'c':'sceAdd','dest':"+dest+",'n':'"+escapeJsonString(name)+"'}";
        meshId=dest;
        sceName=name;
        this.scenesList=new ArrayList<>();
        this.scenesList.addAll(scenes);
        setSendCommand(order);
    }
    /**
     * Single-scene edit: one entry with owner 0 holding brightness, mode, red, green, blue, color
     * temperature and cycle time.
     */
    public void sendSceneEdit(int dest,int sceId,String name,BltcScene scenes){
        meshId=dest;
        String d="[0,"+ scenes.brightness +","+ (int) scenes.mode +","+
                Color.red(scenes.color)+","+Color.green(scenes.color)+","+Color.blue(scenes.color)+","+
                scenes.colorTemperature+","+scenes.cycleTime+"],";
        String order="{'c':'sceEdit','dest':"+dest+",'sce_id':"+sceId+",'n':'"+escapeJsonString(name)+"','d':["+d+"]}";
        setSendCommand(order);
    }
    /**
     * Each entry's first field is chosen per scene. A negative ownerId is kept, index 0 is written
     * as 0, an ownerId above 1000 becomes 0, and any other ownerId is kept. Owner ids 5, 1003 and
     * 7 give first fields 0, 0 and 7.
     */
    public void sendSceneEdit(int dest,int sceId,String name,ArrayList<BltcScene> scenes){
        meshId=dest;
        String d="";
        for (int i=0;i<scenes.size();i++){
            ShowMessenge.DbgLogWarm(getClass().getSimpleName(),gatewayName+" ownerId "+scenes.get(i).ownerId);
            if (scenes.get(i).ownerId<0){
                d=d+"["+ scenes.get(i).ownerId +","+ scenes.get(i).brightness +","+ (int) scenes.get(i).mode +","+
                        Color.red(scenes.get(i).color)+","+Color.green(scenes.get(i).color)+","+Color.blue(scenes.get(i).color)+","+
                        scenes.get(i).colorTemperature+","+scenes.get(i).cycleTime+"]";
            }else if (i==0){
                d=d+"["+i+","+ scenes.get(i).brightness +","+ (int) scenes.get(i).mode +","+
                        Color.red(scenes.get(i).color)+","+Color.green(scenes.get(i).color)+","+Color.blue(scenes.get(i).color)+","+
                        scenes.get(i).colorTemperature+","+scenes.get(i).cycleTime+"]";
            }else if (scenes.get(i).ownerId>1000){
                d=d+"[0"+","+ scenes.get(i).brightness +","+ (int) scenes.get(i).mode +","+
                        Color.red(scenes.get(i).color)+","+Color.green(scenes.get(i).color)+","+Color.blue(scenes.get(i).color)+","+
                        scenes.get(i).colorTemperature+","+scenes.get(i).cycleTime+"]";
            }else {
                d=d+"["+ scenes.get(i).ownerId +","+ scenes.get(i).brightness +","+ (int) scenes.get(i).mode +","+
                        Color.red(scenes.get(i).color)+","+Color.green(scenes.get(i).color)+","+Color.blue(scenes.get(i).color)+","+
                        scenes.get(i).colorTemperature+","+scenes.get(i).cycleTime+"]";
            }
            if (i<scenes.size()-1){
                d=d+",";
            }
        }
        String order="{'c':'sceEdit','dest':"+dest+",'sce_id':"+sceId+",'n':'"+escapeJsonString(name)+"','d':["+d+"]}";
        setSendCommand(order);
    }
    /**
     * Recalls scene id on the node; the reply is not parsed.
     */
    public void setSceLoad(int node, int id) {
        setSendCommand("{'c':'sceLoad','dest':"+node+",'sce_id':"+id+"}");
    }
    /**
     * Deletes a scene. The sceDel reply fetches the list for meshId again, and this method does
     * not set meshId.
     */
    public void setSceDel(int node, int id) {
        setSendCommand("{'c':'sceDel','dest':"+node+",'sce_id':"+id+"}");
    }
    //endregion

    //region Timer Settings
    public void sendTimerGet(int id) {
        setSendCommand("{'c':'timerGet','tid':"+id+"}");
    }
    /**
     * meshId decides, when the reply comes, whether NODES (ids below 1000) or GROUPS is reported.
     */
    public void sendTimerSet(BltcNodeTimer NT) {
        meshId = NT.mMeshId;
        int group=NT.mIsGroup?1:0;
        int enable=NT.mEnable?1:0;
        setSendCommand("{'c':'timerSet','tid':"+NT.mTimerId+", 'n':'"+escapeJsonString(NT.mTimerName)+"','is_en':"+enable+
                ",'is_g':"+group+",'mid':"+NT.mMeshId+
                ",'s_week':"+(int) NT.mStartW+",'s_dt':"+NT.mStartUnixtime+",'e_week':"+(int) NT.mEndW+",'e_dt':"+NT.mEndUnixtime+"}");
    }
    /**
     * The timerDel reply is not parsed.
     */
    public void sendTimerDel(BltcNodeTimer NT) {
        meshId = NT.mMeshId;
        setSendCommand("{'c':'timerDel','tid':"+NT.mTimerId+"}");
    }
    /**
     * aid is the start index. The reply rows are merged into the timers of node dest through
     * meshId.
     */
    public void sendAlarmGet(int dest,int start) {
        meshId=dest;
        setSendCommand("{'c':'alarmGet','aid':"+start+",'nid':"+dest+"}");
    }
    /**
     * Writes the start alarm of a timer and keeps the timer so the reply can chain the end alarm.
     * A timer with no start action (mStartOp -1) goes straight to the end write. With both actions
     * set, the sequence is alarmSet start, its reply, alarmSet end, its reply, then
     * notifyTriggerTimer.
     */
    public void sendAlarmSetStart(BltcNodeTimer NT) {
        meshId = NT.mMeshId;
        setTimer=NT;
        alarmSet=ALARM_START;
        int enable=NT.mEnable?1:0;
        if (NT.mStartOp==-1){
            sendAlarmSetEnd(NT);
        }else {
            setSendCommand("{'c':'alarmSet','aid':"+NT.mStartAlarmId+", 'n':'"+escapeJsonString(NT.mTimerName)+"','is_en':"+enable+
                    ",'op':"+NT.mStartOp+",'nid':"+NT.mMeshId+
                    ",'week':"+(int) NT.mStartW+",'dt':"+NT.mStartUnixtime+",'sce_id':"+NT.mSceId+"}");
        }
    }
    /**
     * End half of the alarm pair. alarmSet becomes ALARM_END, so its reply finishes the sequence.
     */
    private void sendAlarmSetEnd(BltcNodeTimer NT){
        meshId = NT.mMeshId;
        setTimer=NT;
        alarmSet=ALARM_END;
        int enable=NT.mEnable?1:0;
        setSendCommand("{'c':'alarmSet','aid':"+NT.mEndAlarmId+", 'n':'"+escapeJsonString(NT.mTimerName)+"','is_en':"+enable+
                ",'op':"+NT.mEndOp+",'nid':"+NT.mMeshId+
                ",'week':"+(int) NT.mEndW+",'dt':"+NT.mEndUnixtime+",'sce_id':"+NT.mSceId+"}");
    }
    /**
     * The alarmDel reply reuses setTimer and alarmSet from the last alarm write.
     */
    public void sendAlarmDel(int dest,int alarmId) {
        meshId=dest;
        setSendCommand("{'c':'alarmDel','aid':"+alarmId+",'nid':"+dest+"}");
    }
    /**
     * Group form. dest is a group id, and the reply is applied only when meshId is above 1000.
     */
    public void sendGAlarmGet(int dest,int start) {
        meshId=dest;
        setSendCommand("{'c':'gAlarmGet','gaid':"+start+",'gid':"+dest+"}");
    }
    /**
     * Group form of sendAlarmSetStart, using gaid and gid.
     */
    public void sendGAlarmSetStart(BltcNodeTimer NT) {
        meshId = NT.mMeshId;
        setGTimer=NT;
        int enable=NT.mEnable?1:0;
        alarmSet=ALARM_START;
        if (NT.mStartOp==-1){
            sendGAlarmSetEnd(NT);
        }else {
            setSendCommand("{'c':'gAlarmSet','gaid':"+NT.mStartAlarmId+", 'n':'"+escapeJsonString(NT.mTimerName)+"','is_en':"+enable+
                    ",'op':"+NT.mStartOp+",'gid':"+NT.mMeshId+
                    ",'week':"+(int) NT.mStartW+",'dt':"+NT.mStartUnixtime+",'sce_id':"+NT.mSceId+"}");
        }
    }
    /**
     * Group end half; its reply finishes the sequence.
     */
    private void sendGAlarmSetEnd(BltcNodeTimer NT){
        meshId = NT.mMeshId;
        setGTimer=NT;
        int enable=NT.mEnable?1:0;
        alarmSet=ALARM_END;
        setSendCommand("{'c':'gAlarmSet','gaid':"+NT.mEndAlarmId+", 'n':'"+escapeJsonString(NT.mTimerName)+"','is_en':"+enable+
                ",'op':"+NT.mEndOp+",'gid':"+NT.mMeshId+
                ",'week':"+(int) NT.mEndW+",'dt':"+NT.mEndUnixtime+",'sce_id':"+NT.mSceId+"}");
    }
    /**
     * Group delete; the reply reuses setGTimer and alarmSet.
     */
    public void sendGAlarmDel(int dest,int alarmId) {
        meshId=dest;
        setSendCommand("{'c':'gAlarmDel','gaid':"+alarmId+",'gid':"+dest+"}");
    }
    //endregion

    //region Switch Settings
    public void sendNodeSetRemoteKeyGroup(int selectNode, Integer[] keyGroup) {
        meshId=selectNode;
        setSendCommand("{'c':'nodeSetRemoteKeyGroup','dest':"+selectNode+",'d':["+ keyGroup[0] +","+ keyGroup[1] +","+ keyGroup[2] +","+ keyGroup[3] +"]}");
    }
    /**
     * The reply's four values are passed to notifyRemoteKeyGroup.
     */
    public void sendNodeGetRemoteKeyGroup(int selectNode) {
        meshId=selectNode;
        setSendCommand("{'c':'nodeGetRemoteKeyGroup','dest':"+selectNode+"}");
    }
    /**
     * Joins each key's getCommand text into one array. The bracket opens at the first key and
     * closes at the last, so at least one key is needed.
     */
    public void sendNodeSetRemote14Key(int selectNode, ArrayList<Remote14Key> remote14Keys){
        meshId=selectNode;
        String d="";
        for (int i=0;i<remote14Keys.size();i++){
            if (i==0){
                d=d+"[";
            }
            d=d+remote14Keys.get(i).getCommand();
            if (i!=remote14Keys.size()-1){
                d=d+",";
            }else {
                d=d+"]";
            }
        }
        ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" d: "+d);
        String string="{'c':'nodeSetRemote14Key','dest':"+selectNode+",'d':"+d+"}";
        setSendCommand(string);
    }
    /**
     * The reply replaces the remote14Keys of node meshId.
     */
    public void sendNodeGetRemote14Key(int selectNode){
        meshId=selectNode;
        setSendCommand("{'c':'nodeGetRemote14Key','dest':"+selectNode+"}");
    }
    //endregion

    //region W Mode Settings
    public void sendNodeSetWMode(NodeItem item){
        meshId=item.meshId;
        setSendCommand("{'c':'nodeSetWMode','dest':"+item.meshId+",'d':["+item.wMode+","+item.minLux+","+item.onDelay+","+item.offDelay+"]}");
    }
    //endregion

    //region OTA Settings
    public void sendOTAList(){
        setSendCommand("{'c':'otaList'}");
    }
    /**
     * Starts an update for one firmware code; progress arrives as ota events.
     */
    public void sendOTAStart(int otaCode){
        setSendCommand("{'c':'otaStart', 'code':"+otaCode+"}");
    }
    public void sendOTACancel(){
        setSendCommand("{'c':'otaCancel'}");
    }
    /**
     * Asks node meshId to refresh its OTA info; the reply is only acknowledged.
     */
    public void sendOTARenewInfo(int meshId){
        this.meshId=meshId;
        setSendCommand("{'c':'otaRenewInfo', 'dest':"+meshId+"}");
    }
    //endregion

    //region Node Motion Settings
    public void sendNodeSetMotionSensor(NodeItem item){
        setSendCommand("{'c':'nodeSetMotionSensor','dest':"+meshId+",'d':["+item.settingIds[0]+","+
                item.pir_enable+","+item.pir_threshold+","+item.pir_time+","+item.light_sensor_enable+","+
                item.light_sensor_off+","+item.light_sensor_on+","+item.light_sensor_time_enable+","+
                item.light_sensor_time_on_hour+","+item.light_sensor_time_on_minute+","+
                item.light_sensor_time_on_sec+","+item.light_sensor_time_off_hour+","+
                item.light_sensor_time_off_minute+",0]}");
    }
    /**
     * Sets meshId, so both the reply and a later sendNodeSetMotionSensor address this node.
     */
    public void sendNodeGetMotionSensor(int meshId){
        this.meshId=meshId;
        setSendCommand("{'c':'nodeGetMotionSensor','dest':"+meshId+"}");
    }
    /**
     * Five channel values in the order amber, cool, green, blue, white; the reply is not parsed.
     */
    public void sendSet5CH(int dest,int amber,int cool,int green,int blue,int white){
        meshId=dest;
        setSendCommand("{'c':'nodeSet5CH','dest':"+dest+", 'd':["+amber+","+cool+","+green+","+blue+","+white+"]}");
    }
    /**
     * Motor command, degree and direction; the reply is not parsed.
     */
    public void sendSetMotor(int dest,int cmd,int degree,int direction){
        meshId=dest;
        setSendCommand("{'c':'nodeSetMotor','dest':"+dest+", 'd':["+cmd+","+degree+","+direction+"]}");
    }
    /**
     * Values in the order getNodeGetMMWaveSensorConfigure reads them, pir_enable first, then a
     * trailing 0.
     */
    public void sendNodeSetMMWaveSensor(NodeItem item){
        meshId=item.meshId;
        setSendCommand("{'c':'nodeSetMMWaveSensor','dest':"+item.meshId+",'d':["+item.pir_enable+","+
                item.settingIds[0]+","+item.pir_threshold+","+item.pir_time+", 0]}");
    }
    public void sendNodeGetMMWaveSensor(int meshId){
        this.meshId=meshId;
        setSendCommand("{'c':'nodeGetMMWaveSensor','dest':"+meshId+"}");
    }
    /**
     * Thirteen values in the order getNodeGetMMWavePh13Sensor reads them.
     */
    public void sendNodeSetMMWavePh13Sensor(NodeItem item){
        meshId=item.meshId;
        setSendCommand("{'c':'nodeSetMMWavePh13Sensor','dest':"+item.meshId+",'d':["+item.sensorOption+","+
                item.settingIds[0]+","+item.sensorTrigger+","+item.sensorPresence+","+item.sensorDetect+","+
                item.sensorLatency+","+item.sensorAction+","+item.sensorEventLux+","+item.sensorKeepTime+","+
                item.sensorMin+","+item.sensorMax+","+item.sensorRf+","+item.sensorHPF+"]}");
    }
    public void sendNodeGetMMWavePh13Sensor(int meshId){
        this.meshId=meshId;
        setSendCommand("{'c':'nodeGetMMWavePh13Sensor','dest':"+meshId+"}");
    }
    /**
     * The reply is handled by getNodeGetMotionSensorV2.
     */
    public void sendNodeGetMotionSensorV2(int meshId){
        this.meshId=meshId;
        setSendCommand("{'c':'nodeGetMotionSensorV2','dest':"+meshId+"}");
    }
    /**
     * Eleven values in the order getNodeGetMotionSensorV2 reads them.
     */
    public void sendNodeSetMotionSensorV2(NodeItem item){
        meshId=item.meshId;
        setSendCommand("{'c':'nodeSetMotionSensorV2','dest':"+item.meshId+",'d':["+item.settingIds[0]+","+
                item.pir_enable+","+item.pir_threshold+","+item.sensorKeepTime+","+item.light_sensor_enable+","+
                item.sensorMax+","+item.sensorMin+","+item.sensorEventLux+","+item.light_sensor_adv_cfg+","+
                item.light_sensor_fade_time+","+item.sensorAction+"]}");
    }
    /**
     * The reply uses the same [F,G,S] rows as the 14-key reply and replaces the node's
     * remote14Keys.
     */
    public void sendNodeGetRemoteKey(int meshId){
        this.meshId=meshId;
        setSendCommand("{'c':'nodeGetRemoteKey','dest':"+meshId+"}");
    }
    /**
     * Builds the array the same way as sendNodeSetRemote14Key, under the nodeSetRemoteKey name.
     */
    public void sendNodeSetRemoteKey(int meshId, ArrayList<Remote14Key> remote14Keys){
        this.meshId=meshId;
        String d="";
        for (int i=0;i<remote14Keys.size();i++){
            if (i==0){
                d=d+"[";
            }
            d=d+remote14Keys.get(i).getCommand();
            if (i!=remote14Keys.size()-1){
                d=d+",";
            }else {
                d=d+"]";
            }
        }
        setSendCommand("{'c':'nodeSetRemoteKey','dest':"+meshId+",'d':"+d+"}");
    }
    //endregion

    private void getList(JSONObject jsonObject) {
        // On a type "0" gateway, the first list reply is what completes the connection. Each row
        // is [id, name, marked, state, alert, typeId, brightness, wMode]. State 0 is offline, 1 is
        // online and off, and 2 is online and on.
        if (gatewayItem.mType.equals("0")){
            if (firstInitial){
                if (_SocketConnectInterface!=null){
                    _SocketConnectInterface.onConnected();
                }
            }
            firstInitial=false;
        }
        GROUPMEMBERS=new ArrayList<>();
        ArrayList<NodeItem> tmpNode=new ArrayList<>();
        try {
            JSONArray jsonArray=jsonObject.getJSONArray("d");
            if (jsonArray!=null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray jsonData = jsonArray.getJSONArray(i);
                    NodeItem mNI = new NodeItem();
                    mNI.meshId = jsonData.getInt(0);
                    mNI.nodeName = jsonData.getString(1);
                    // A leading * is removed from the name.
                    if (mNI.nodeName.startsWith("*")){
                        mNI.nodeName=mNI.nodeName.substring(1);
                    }
                    mNI.marked = jsonData.getInt(2);
                    if (jsonData.getInt(3) == 0) {
                        mNI.isOnline = false;
                        mNI.isPowerOn = false;
                    } else if (jsonData.getInt(3) == 1) {
                        mNI.isOnline = true;
                        mNI.isPowerOn = false;
                    } else if (jsonData.getInt(3) == 2) {
                        mNI.isOnline = true;
                        mNI.isPowerOn = true;
                    }
                    boolean set=false;
                    mNI.alert = jsonData.getInt(4) == 1;
                    mNI.typeId = jsonData.getInt(5);
                    mNI.brightness = jsonData.getInt(6);
                    mNI.wMode = jsonData.getInt(7);
                    // Full list. NODES is replaced by the rows seen so far after every row, so it
                    // ends holding exactly this reply's rows as new items. NODES [255,3,9] with
                    // rows 3 and 5 becomes [3], then [3,5]. Node 9 and an unlisted self entry are
                    // gone, and fields such as timers are not carried over.
                    if (listCommand == 0) {
                        for (int j = NODES.size() - 1; j >= 0; j--) {
                            if (NODES.get(j).meshId == mNI.meshId) {
                                NODES.set(j, mNI);
                                tmpNode.add(NODES.get(j));
                                set = true;
                                break;
                            }
                        }
                        if (!set) {
                            NODES.add(mNI);
                            tmpNode.add(mNI);
                        }
                        NODES.clear();
                        NODES.addAll(tmpNode);
                    } else if (listCommand == 1) {
                        mNI.groupTable.add(GROUPS.get(groupPoint).groupId);
                        for (int j = NODES.size() - 1; j >= 0; j--) {
                            if (NODES.get(j).meshId == mNI.meshId) {
                                NODES.set(j, mNI);
                                break;
                            }
                        }
                        GROUPMEMBERS.add(mNI);
                    }else if (listCommand==11){
                        boolean isItemExist=false;
                        for (int j=GROUPMEMBERS.size()-1;j>=0;j--){
                            if (GROUPMEMBERS.get(j).meshId==mNI.meshId){
                                GROUPMEMBERS.set(j,mNI);
                                isItemExist=true;
                            }
                        }
                        if (!isItemExist){
                            GROUPMEMBERS.add(mNI);
                        }
                    }

                }
                //region Sort NODES.
                NodeItem item=new NodeItem();
                ArrayList<NodeItem> sortedNodes=new ArrayList<>();
                sortedNodes.addAll(item.sortNodeItems(NODES));
                String type=gatewayItem.mType;
                switch (type){
                    case "0":
                        for (int i=sortedNodes.size()-1;i>=0;i--){
                            if (sortedNodes.get(i).meshId==255){
                                sortedNodes.add(sortedNodes.remove(i));
                                break;
                            }
                        }
                        break;

                    default:
                        break;
                }
                NODES.clear();
                NODES.addAll(sortedNodes);
                //endregion
                if (listCommand ==0){
                    if (_SocketConnectInterface !=null){
                        _SocketConnectInterface.notifyTriggerNode(NODES);
                    }
                }else if (listCommand ==1){
                    // During the walk started by getGList, the group at groupPoint gets these
                    // members and the next group's list is requested. After the last group the
                    // index resets and all groups are reported. Three groups take three list round
                    // trips before notifyTriggerGroup.
                    if (gList){
                        GROUPS.get(groupPoint).groupNodeItems.clear();
                        GROUPS.get(groupPoint).groupNodeItems.addAll(GROUPMEMBERS);
                        if (groupPoint+1<GROUPS.size()){
                            groupPoint +=1;
                            getGroupMember(GROUPS,groupPoint);
                        }else {
                            groupPoint =0;
                            gList=false;
                            if (_SocketConnectInterface !=null){
                                _SocketConnectInterface.notifyTriggerGroup(GROUPS);
                            }
                        }
                    }else {
                        if (_SocketConnectInterface !=null){
                            _SocketConnectInterface.notifyTriggerGroupMembers(GROUPMEMBERS);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts pairAdd results per [mac, status] row. Status 0 is a success, 1 to 3 are failures,
     * and other values are ignored. Only the running failure count is reported.
     */
    private void getPairAdd(JSONObject jsonObject){
        try {
            JSONArray jsonArray=jsonObject.getJSONArray("d");
            if (jsonArray!=null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray jsonData = jsonArray.getJSONArray(i);
                    NodeItem mNI = new NodeItem();
                    mNI.mac =jsonData.getString(0);
                    switch (jsonData.getInt(1)){
                        case 3:
                            addFailedLights++;
                            break;
                        case 2:
                            addFailedLights++;
                            break;
                        case 1:
                            addFailedLights++;
                            break;
                        case 0:
                            add=true;
                            addLights++;
                            break;

                        default:
                            break;
                    }
                }
                if (_SocketConnectInterface !=null){
                    _SocketConnectInterface.notifyTriggerAddLight(addFailedLights);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every NODES entry whose id comes back with status 0; other statuses leave the node.
     * The callback is notified even when nothing was removed.
     */
    private void getKickOut(JSONObject jsonObject) {
        try {
            JSONArray jsonArray=jsonObject.getJSONArray("d");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONArray jsonData = jsonArray.getJSONArray(i);
                int id = jsonData.getInt(0);
                if (jsonData.getInt(1) == 0) {
                    for (int j = NODES.size() - 1; j >= 0; j--) {
                        if (id == NODES.get(j).meshId) {
                            NODES.remove(j);
                        }
                    }
                }
            }
            if (_SocketConnectInterface !=null){
                _SocketConnectInterface.notifyTrigger();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The node id comes from "dest" of the last nodeGet sent, not from the reply. A node not in
     * NODES gets a new item that is filled but never stored.
     */
    private void getNodeGet(JSONObject jsonObject){
        ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" getNodeGet");
        if (firstInitial){
            if (_SocketConnectInterface!=null){
                _SocketConnectInterface.onConnected();
            }
        }
        try {
            int id=nodeGetDest;
            JSONArray jsonArray=jsonObject.getJSONArray("d");
            if (jsonArray!=null) {
                // When the node is in NODES, mNI is that same object, so the fields below change
                // it in place. With duplicate ids, the last match is used.
                NodeItem mNI=new NodeItem();
                for (int j=0;j<NODES.size();j++){
                    if (NODES.get(j).meshId ==id) {
                        mNI = NODES.get(j);
                    }
                }
                // The row holds name, brightness, mode, red, green, blue, color temperature,
                // wMode, pMode flag and cycle time at indices 0 to 9.
                mNI.nodeName = jsonArray.getString(0);
                if (mNI.nodeName.startsWith("*")){
                    mNI.nodeName=mNI.nodeName.substring(1);
                }
                mNI.meshId =id;
                mNI.brightness = jsonArray.getInt(1);
                // Power is inferred from brightness: 0 is off, anything above is on.
                mNI.isPowerOn = mNI.brightness > 0;
                mNI.mode = (byte) jsonArray.getInt(2);
                mNI.r = jsonArray.getInt(3);
                mNI.g = jsonArray.getInt(4);
                mNI.b = jsonArray.getInt(5);
                mNI.ct = jsonArray.getInt(6);
                mNI.wMode=jsonArray.getInt(7);
                mNI.pMode=jsonArray.getInt(8)==1;
                mNI.cycleTime=jsonArray.getInt(9);
                // Indices 11 to 15 are read only when the gateway has the new-add version. Index
                // 10 is never read, and index 11 fills both firmwareRevision and version.
                if (new BltcFWUpdateCheck(gatewayItem,1).getNewVer()){
                    mNI.firmwareRevision=jsonArray.getString(11);
                    mNI.version=jsonArray.getString(11);
                    mNI.OTACode=jsonArray.getString(12);
                    mNI.ChipsType=jsonArray.getString(13);
                    mNI.SType=jsonArray.getString(14);
                    mNI.MAC=jsonArray.getString(15);
                }
                // On the first reply only the self entry 255 is stored by set, and firstInitial
                // ends. A node found in NODES was already changed in place above.
                if (firstInitial){
                    if (id==255){
                        for (int j = 0; j < NODES.size(); j++) {
                            if (NODES.get(j).meshId ==id) {
                                NODES.set(j,mNI);
                                break;
                            }
                        }
                    }
                    firstInitial=false;
                }else {
                    for (int j = 0; j < NODES.size(); j++) {
                        if (NODES.get(j).meshId ==id) {
                            NODES.set(j,mNI);
                        }
                    }
                }
                if (_SocketConnectInterface !=null){
                    _SocketConnectInterface.notifyTriggerNode(NODES);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds GROUPS from gList rows of [gid, name, count, online, power, alert]. An existing
     * group with the same id is reused, so its members and timers stay; groups missing from the
     * reply are dropped. Unless gCommand is -1, the member walk then starts at index 0.
     */
    private void getGList(JSONObject jsonObject) {
        ArrayList<GroupItem> items=new ArrayList<>();
        try {
            JSONArray jsonArray=jsonObject.getJSONArray("d");
            if (jsonArray!=null) {
                // An empty reply empties GROUPS and, with no group to walk, reports at once.
                if (jsonArray.length()==0){
                    GROUPS.clear();
                }else {
                    for (int k = 0; k < jsonArray.length(); k++) {
                        GroupItem GI=new GroupItem();
                        JSONArray jsonData = jsonArray.getJSONArray(k);
                        boolean set = false;
                        int set_j = -1;
                        for (int j = 0; j < GROUPS.size(); j++) {
                            // Stored ids carry the 1000 offset, so gid 3 is looked up as 1003.
                            if (GROUPS.get(j).groupId ==jsonData.getInt(0)+1000) {
                                GI=GROUPS.get(j);
                                set = true;
                                set_j = j;
                                break;
                            }
                        }
                        GI.groupId =jsonData.getInt(0)+1000;
                        GI.groupName =jsonData.getString(1);
                        GI.gCount =jsonData.getInt(2);
                        if (jsonData.getInt(3) != 0) {
                            GI.isOnline = true;
                        } else {
                            GI.isOnline = false;
                        }
                        if (jsonData.getInt(4) != 0) {
                            GI.isPowerOn = true;
                        } else {
                            GI.isPowerOn = false;
                        }
                        GI.alert = jsonData.getInt(5) == 1;
                        if (set) {
                            GROUPS.set(set_j, GI);
                        } else {
                            GROUPS.add(GI);
                        }
                        items.add(GI);
                    }
                }
                // The reply order replaces the old list.
                GROUPS.clear();
                GROUPS.addAll(items);
                groupPoint =0;
                gList=true;
                if (gCommand==-1){
                    gList=false;
                    if (_SocketConnectInterface!=null){
                        _SocketConnectInterface.notifyTriggerGroup(GROUPS);
                    }
                }else {
                    // A non-empty list starts the member walk at groupPoint 0; getList advances
                    // it.
                    if (GROUPS.size()>0){
                        getGroupMember(GROUPS,groupPoint);
                    }else {
                        gList=false;
                        if (_SocketConnectInterface!=null){
                            _SocketConnectInterface.notifyTriggerGroup(GROUPS);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the members of the group at index with its 1000-based id, through sendList's mtype
     * 1.
     */
    private void getGroupMember(ArrayList<GroupItem> list, int index){
        ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" index: "+list.get(index).groupId);
        sendList(1,list.get(index).groupId);
    }

    /**
     * Reports the new group's gid as the reply gives it, without the 1000 offset that getGList
     * adds. gListAddCommand must hold the last gListAdd text, which is parsed here.
     */
    private void getGListAdd(JSONObject jsonObject) {
        try {

            int id=jsonObject.getInt("gid");
            JSONObject object=new JSONObject(gListAddCommand);
            String name=object.getString("n");
            if (_SocketConnectInterface !=null){
                _SocketConnectInterface.notifyGroupAdd(id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each [groupId, type] row, appends the nodes in deviceIds to the group whose groupId
     * equals the row's id, compared as given. Members are appended, not replaced. An id not in
     * NODES adds the placeholder item from getNodeItem.
     */
    private void getGListEdit(JSONObject jsonObject) {
        try {
            JSONArray jsonArray=jsonObject.getJSONArray("d");
            if (jsonArray!=null) {
                for (int k = 0; k < jsonArray.length(); k++) {
                    JSONArray jsonData = jsonArray.getJSONArray(k);
                    int groupId=jsonData.getInt(0);
                    if (deviceIds!=null){
                        for (int j=0;j<GROUPS.size();j++){
                            if (GROUPS.get(j).groupId ==groupId){
                                for (int i=0;i<deviceIds.size();i++){
                                    GROUPS.get(j).groupNodeItems.add(getNodeItem(deviceIds.get(i)));
                                }
                            }
                        }
                    }
                    int type=jsonData.getInt(1);
                }
                if (_SocketConnectInterface !=null){
                    _SocketConnectInterface.notifyGroupEdit(GROUPS);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds sceneItems from rows of [id, name, brightness, mode, cycleTime, red, green, blue,
     * colorTemperature]. A named row starts a scene. A row with an empty name is a per-owner entry
     * of the last named scene, with the owner id in field 0; an empty-named row with 0 ends the
     * list. Rows [2,"Read",...] then [5,"",...] give scene 2 and an owner-5 entry of scene 2.
     */
    private void getSceList(JSONObject jsonObject) {
        sceneItems =new ArrayList<>();
        try {
            // sce_id must be present even though it is not used; without it the catch notifies
            // with the empty list.
            int sceneId=jsonObject.getInt("sce_id");
            int lastId=-1;
            JSONArray jsonArray=jsonObject.getJSONArray("d");
            if (jsonArray!=null) {
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONArray jsonData = jsonArray.getJSONArray(j);
                    if (!jsonData.getString(1).equals("")){
                        BltcScene scene=new BltcScene();
                        scene.sceneId =jsonData.getInt(0);
                        lastId=jsonData.getInt(0);
                        scene.name =jsonData.getString(1);
                        scene.brightness =jsonData.getInt(2);
                        scene.mode =(byte)jsonData.getInt(3);
                        scene.cycleTime =jsonData.getInt(4);
                        scene.color =Color.rgb(jsonData.getInt(5),jsonData.getInt(6),jsonData.getInt(7));
                        scene.colorTemperature =jsonData.getInt(8);
                        ShowMessenge.DbgLog(getClass().getSimpleName(),gatewayName+" scene: "+scene.toString());
                        boolean set=false;
                        // A repeated scene id replaces the earlier item.
                        for (int k=sceneItems.size()-1;k>=0;k--){
                            if (sceneItems.get(k).sceneId ==scene.sceneId){
                                sceneItems.set(k,scene);
                                set=true;
                                break;
                            }
                        }
                        if (!set){
                            sceneItems.add(scene);
                        }
                    }else {
                        if (jsonData.getInt(0)==0){
                            break;
                        }else {
                            BltcScene scene=new BltcScene();
                            scene.sceneId =lastId;
                            scene.name ="";
                            scene.ownerId =jsonData.getInt(0);
                            scene.brightness =jsonData.getInt(2);
                            scene.mode =(byte)jsonData.getInt(3);
                            scene.cycleTime =jsonData.getInt(4);
                            scene.color =Color.rgb(jsonData.getInt(5),jsonData.getInt(6),jsonData.getInt(7));
                            scene.colorTemperature =jsonData.getInt(8);
                            ShowMessenge.DbgLog(getClass().getSimpleName(),gatewayName+" scene: "+scene.toString());
                            boolean set=false;
                            // Owner entries are unique per scene id and owner id.
                            for (int k=sceneItems.size()-1;k>=0;k--){
                                if (sceneItems.get(k).sceneId ==scene.sceneId && sceneItems.get(k).ownerId ==scene.ownerId){
                                    set=true;
                                    sceneItems.set(k,scene);
                                    break;
                                }
                            }
                            if (!set){
                                sceneItems.add(scene);
                            }
                        }
                    }
                }
                if (_SocketConnectInterface !=null){
                    _SocketConnectInterface.notifyTrigger();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (_SocketConnectInterface !=null){
                _SocketConnectInterface.notifyTrigger();
            }
        }
    }

    /**
     * Second step of a scene add. The reply's sce_id, with the dest and name saved by
     * sendSceneAdd, goes back as a sceEdit. That edit uses scenesList when set and the single
     * scene otherwise.
     */
    private void getSceAdd(JSONObject jsonObject) {
        try {
            int id=meshId;
            int sceneId=jsonObject.getInt("sce_id");
            if (scenesList!=null){
                sendSceneEdit(id,sceneId,sceName,scenesList);
                scenesList.clear();
                scenesList=null;
            }else{
                sendSceneEdit(id,sceneId,sceName,scenes);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges timer rows [tid, name, isGroup, enable, id, startW, startWeek, startUnix, startTime,
     * endW, endWeek, endUnix, endTime] into the owning node or group. Rows for unknown owners are
     * skipped. Any group row makes GROUPS the reported list.
     */
    private void getTimerGet(JSONObject jsonObject){
        try {
            JSONArray jsonArray=jsonObject.getJSONArray("d");
            boolean isGroup=false;
            for (int i=0;i<jsonArray.length();i++){
                BltcNodeTimer NT=new BltcNodeTimer();
                NodeItem NI=null;
                GroupItem GI=null;
                JSONArray jsonData=jsonArray.getJSONArray(i);
                int position=-1;
                // Field 2 is the group flag: 0 files the row under the node with field 4's id,
                // anything else under the group.
                if (jsonData.getInt(2)==0){
                    position=getNodePosition(jsonData.getInt(4));
                    if (position!=-1){
                        NI =NODES.get(position);
                        NT.mTimerId =jsonData.getInt(0);
                        NT.mTimerName =jsonData.getString(1);
                        NT.mIsGroup =false;
                        NT.mEnable =jsonData.getInt(3) != 0;
                        NT.mMeshId =jsonData.getInt(4);
                        NT.mStartW =(byte)jsonData.getInt(5);
                        NT.mStartWeek =jsonData.getString(6);
                        NT.mStartUnixtime =jsonData.getLong(7);
                        NT.mStartTime =jsonData.getString(8);
                        NT.mEndW =(byte)jsonData.getInt(9);
                        NT.mEndWeek =jsonData.getString(10);
                        NT.mEndUnixtime =jsonData.getLong(11);
                        NT.mEndTime =jsonData.getString(12);
                        // A known timer id replaces its entry.
                        if (NI.nodeTimer.size()>0){
                            int positionTimer=NI.checkTimerIdExist(NT.mTimerId);
                            if (positionTimer!=-1){
                                NI.nodeTimer.set(positionTimer,NT);
                            }else {
                                // A list of 4 still admits a new timer, making 5; at 5 the row is
                                // only logged.
                                if (NI.nodeTimer.size()<=4){
                                    NI.nodeTimer.add(NT);
                                }else {
                                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" timer is full");
                                }
                            }
                        }else {
                            NI.nodeTimer.add(NT);
                        }
                        NODES.set(position,NI);
                    }

                }else {
                    position=getGroupPosition(jsonData.getInt(4));
                    if (position!=-1){
                        GI=GROUPS.get(position);
                        NT.mTimerId =jsonData.getInt(0);
                        NT.mTimerName =jsonData.getString(1);
                        NT.mIsGroup =true;
                        NT.mEnable =jsonData.getInt(3) != 0;
                        NT.mMeshId =jsonData.getInt(4);
                        NT.mStartW =(byte)jsonData.getInt(5);
                        NT.mStartWeek =jsonData.getString(6);
                        NT.mStartUnixtime =jsonData.getLong(7);
                        NT.mStartTime =jsonData.getString(8);
                        NT.mEndW =(byte)jsonData.getInt(9);
                        NT.mEndWeek =jsonData.getString(10);
                        NT.mEndUnixtime =jsonData.getLong(11);
                        NT.mEndTime =jsonData.getString(12);
                        if (GI.nodeTimer.size()>0){
                            int positionTimer=GI.checkTimerIdExist(NT.mTimerId);
                            if (positionTimer!=-1){
                                GI.nodeTimer.set(positionTimer,NT);
                            }else {
                                if (GI.nodeTimer.size()<=4){
                                    GI.nodeTimer.add(NT);
                                }else {
                                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" timer is full");
                                }
                            }
                        }else {
                            GI.nodeTimer.add(NT);
                        }
                        GROUPS.set(position,GI);
                    }
                    isGroup=true;
                }
            }
            if (isGroup){
                if (_SocketConnectInterface !=null){
                    _SocketConnectInterface.notifyTriggerTimer(GROUPS);
                }
            }else {
                if (_SocketConnectInterface !=null){
                    _SocketConnectInterface.notifyTriggerTimer(NODES);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only reports: meshId below 1000 reports NODES, otherwise GROUPS, and the stored items are
     * set back unchanged. meshId must be in the matching list, or the get throws and
     * getReturnJsonData catches it.
     */
    private void getTimerSet(JSONObject jsonObject){
        try {
            int timerId=jsonObject.getInt("tid");
            if (meshId <1000){
                int position=getNodePosition(meshId);
                NodeItem NI=NODES.get(position);
                NODES.set(position,NI);
                if (_SocketConnectInterface!=null){
                    _SocketConnectInterface.notifyTriggerTimer(NODES);
                }
            }else {
                int position=getGroupPosition(meshId);
                GroupItem GI=GROUPS.get(position);
                GROUPS.set(position,GI);
                if (_SocketConnectInterface!=null){
                    _SocketConnectInterface.notifyTriggerTimer(GROUPS);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Merges alarm rows [aid, name, enable, op, sceId, week, weekText, unixTime, timeText] into
     * the timers of meshId. An alarm that checkAlarmExist matches, given its id and name, updates
     * that stored timer. A nonzero op fills the start half and op 0 fills the end half. A new
     * timer takes an id from checkTimerIdEmpty, up to 5 per owner.
     */
    private void getAlarmGet(JSONObject jsonObject){
        try {
            JSONArray jsonArray=jsonObject.getJSONArray("d");
            boolean isGroup=false;
            for (int i=0;i<jsonArray.length();i++){
                BltcNodeTimer NT=new BltcNodeTimer();
                NodeItem NI=null;
                GroupItem GI=null;
                JSONArray jsonData=jsonArray.getJSONArray(i);
                int position=-1;
                // Alarm rows carry no owner id, so meshId decides node or group for every row.
                if (meshId <1000){
                    position=getNodePosition(meshId);
                    if (position!=-1){
                        NI =NODES.get(position);
                        int id=jsonData.getInt(0);
                        NT.mTimerName =jsonData.getString(1);
                        int alarmPosition=NI.checkAlarmExist(id,NT.mTimerName);
                        if (alarmPosition!=-1){
                            NT=NI.nodeTimer.get(alarmPosition);
                        }else {
                            // Holds -1 until the timer is added, when checkTimerIdEmpty assigns an
                            // id.
                            NT.mTimerId =alarmPosition;
                        }
                        NT.mIsGroup =false;
                        if (jsonData.getInt(2)==0){
                            NT.mEnable =false;
                        }else {
                            NT.mEnable =true;
                        }
                        NT.mMeshId = meshId;
                        if (jsonData.getInt(3)!=0){
                            NT.mStartAlarmId =id;
                            NT.mStartOp =jsonData.getInt(3);
                            NT.mStartW =(byte)jsonData.getInt(5);
                            NT.mStartWeek =jsonData.getString(6);
                            NT.mStartUnixtime =jsonData.getLong(7);
                            NT.mStartTime =jsonData.getString(8);
                        }else {
                            NT.mEndAlarmId =id;
                            NT.mEndOp =jsonData.getInt(3);
                            NT.mEndW =(byte)jsonData.getInt(5);
                            NT.mEndWeek =jsonData.getString(6);
                            NT.mEndUnixtime =jsonData.getLong(7);
                            NT.mEndTime =jsonData.getString(8);
                        }
                        NT.mSceId =jsonData.getInt(4);
                        if (NI.nodeTimer.size()>0){
                            if (alarmPosition!=-1){
                                NI.nodeTimer.set(alarmPosition,NT);
                            }else {
                                if (NI.nodeTimer.size()<=4){
                                    NT.mTimerId =NI.checkTimerIdEmpty();
                                    NI.nodeTimer.add(NT);
                                }else {
                                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" timer is full");
                                }
                            }
                        }else {
                            NT.mTimerId =NI.checkTimerIdEmpty();
                            NI.nodeTimer.add(NT);
                        }
                        NODES.set(position,NI);
                    }

                }else {
                    position=getGroupPosition(meshId);
                    if (position!=-1){
                        GI=GROUPS.get(position);
                        int id=jsonData.getInt(0);
                        NT.mTimerName =jsonData.getString(1);
                        int alarmPosition=GI.checkAlarmExist(id,NT.mTimerName);
                        if (alarmPosition!=-1){
                            NT=GI.nodeTimer.get(alarmPosition);
                        }else {
                            NT.mTimerId =alarmPosition;
                        }
                        NT.mIsGroup =false;
                        if (jsonData.getInt(2)==0){
                            NT.mEnable =false;
                        }else {
                            NT.mEnable =true;
                        }
                        NT.mMeshId = meshId;
                        if (jsonData.getInt(3)!=0){
                            NT.mStartAlarmId =id;
                            NT.mStartOp =jsonData.getInt(3);
                            NT.mStartW =(byte)jsonData.getInt(5);
                            NT.mStartWeek =jsonData.getString(6);
                            NT.mStartUnixtime =jsonData.getLong(7);
                            NT.mStartTime =jsonData.getString(8);
                        }else {
                            NT.mEndAlarmId =id;
                            NT.mEndOp =jsonData.getInt(3);
                            NT.mEndW =(byte)jsonData.getInt(5);
                            NT.mEndWeek =jsonData.getString(6);
                            NT.mEndUnixtime =jsonData.getLong(7);
                            NT.mEndTime =jsonData.getString(8);
                        }
                        if (GI.nodeTimer.size()>0){
                            if (alarmPosition!=-1){
                                GI.nodeTimer.set(alarmPosition,NT);
                            }else {
                                if (GI.nodeTimer.size()<=4){
                                    NT.mTimerId =GI.checkTimerIdEmpty();
                                    GI.nodeTimer.add(NT);
                                }else {
                                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" timer is full");
                                }
                            }
                        }else {
                            NT.mTimerId =GI.checkTimerIdEmpty();
                            GI.nodeTimer.add(NT);
                        }
                        GROUPS.set(position,GI);
                    }
                    isGroup=true;
                }
            }
            if (isGroup){
                if (_SocketConnectInterface !=null){
                    _SocketConnectInterface.notifyTriggerTimer(GROUPS);
                }
            }else {
                if (_SocketConnectInterface !=null){
                    _SocketConnectInterface.notifyTriggerTimer(NODES);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the reply's aid on the timer in setTimer through updateAlarmId, for the half
     * alarmSet names. It then reports the nodes or, after a start write whose timer also has an
     * end action, writes the end alarm. Nothing happens when meshId is 1000 or more.
     */
    private void getAlarmSet(JSONObject jsonObject){
        try {
            int alarmId=jsonObject.getInt("aid");
            if (meshId <1000){
                int position=getNodePosition(meshId);
                NodeItem NI=NODES.get(position);
                NI.updateAlarmId(setTimer.mTimerId,alarmId,alarmSet);
                NODES.set(position,NI);
                if (alarmSet == ALARM_END){
                    if (_SocketConnectInterface !=null){
                        _SocketConnectInterface.notifyTriggerTimer(NODES);
                    }
                }else if (setTimer.mEndOp==-1){
                    if (_SocketConnectInterface !=null){
                        _SocketConnectInterface.notifyTriggerTimer(NODES);
                    }
                }else {
                    sendAlarmSetEnd(setTimer);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Group form of getAlarmGet. Rows are applied only when meshId is above 1000, and the groups
     * are reported in every case.
     */
    private void getGAlarmGet(JSONObject jsonObject){
        try {
            JSONArray jsonArray=jsonObject.getJSONArray("d");
            for (int i=0;i<jsonArray.length();i++){
                BltcNodeTimer NT=new BltcNodeTimer();
                GroupItem GI=null;
                JSONArray jsonData=jsonArray.getJSONArray(i);
                int position=-1;
                if (meshId >1000){
                    position=getGroupPosition(meshId);
                    if (position!=-1){
                        GI=GROUPS.get(position);
                        int id=jsonData.getInt(0);
                        NT.mTimerName =jsonData.getString(1);
                        int alarmPosition=GI.checkAlarmExist(id,NT.mTimerName);
                        if (alarmPosition!=-1){
                            NT=GI.nodeTimer.get(alarmPosition);
                        }else {
                            NT.mTimerId =alarmPosition;
                        }
                        NT.mIsGroup =false;
                        if (jsonData.getInt(2)==0){
                            NT.mEnable =false;
                        }else {
                            NT.mEnable =true;
                        }
                        NT.mMeshId = meshId;
                        if (jsonData.getInt(3)!=0){
                            NT.mStartAlarmId =id;
                            NT.mStartOp =jsonData.getInt(3);
                            NT.mStartW =(byte)jsonData.getInt(5);
                            NT.mStartWeek =jsonData.getString(6);
                            NT.mStartUnixtime =jsonData.getLong(7);
                            NT.mStartTime =jsonData.getString(8);
                        }else {
                            NT.mEndAlarmId =id;
                            NT.mEndOp =jsonData.getInt(3);
                            NT.mEndW =(byte)jsonData.getInt(5);
                            NT.mEndWeek =jsonData.getString(6);
                            NT.mEndUnixtime =jsonData.getLong(7);
                            NT.mEndTime =jsonData.getString(8);
                        }
                        if (GI.nodeTimer.size()>0){
                            if (alarmPosition!=-1){
                                GI.nodeTimer.set(alarmPosition,NT);
                            }else {
                                if (GI.nodeTimer.size()<=4){
                                    NT.mTimerId =GI.checkTimerIdEmpty();
                                    GI.nodeTimer.add(NT);
                                }else {
                                    ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" timer is full");
                                }
                            }
                        }else {
                            NT.mTimerId =GI.checkTimerIdEmpty();
                            GI.nodeTimer.add(NT);
                        }
                        GROUPS.set(position,GI);
                    }
                }
            }
            if (_SocketConnectInterface !=null){
                _SocketConnectInterface.notifyTriggerTimer(GROUPS);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Group form of getAlarmSet, using gaid and setGTimer; it acts only when meshId is above 1000.
     */
    private void getGAlarmSet(JSONObject jsonObject){
        try {
            int alarmId=jsonObject.getInt("gaid");
            if (meshId >1000){
                int position=getGroupPosition(meshId);
                GroupItem GI=GROUPS.get(position);
                GI.updateAlarmId(setGTimer.mTimerId,alarmId,alarmSet);
                GROUPS.set(position,GI);
                if (alarmSet == ALARM_END){
                    if (_SocketConnectInterface !=null){
                        _SocketConnectInterface.notifyTriggerTimer(GROUPS);
                    }
                }else if (setGTimer.mEndOp==-1){
                    if (_SocketConnectInterface !=null){
                        _SocketConnectInterface.notifyTriggerTimer(GROUPS);
                    }
                }else {
                    sendGAlarmSetEnd(setGTimer);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads exactly four key values from d and passes them on; nothing is stored.
     */
    private void getNodeGetRemoteKeyGroup(JSONObject jsonObject){
        ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" getNodeGetRemoteKeyGroup");
        try {
            Integer[] remoteKeys=new Integer[4];
            JSONArray jsonArray=jsonObject.getJSONArray("d");
            for (int i=0;i<4;i++){
                remoteKeys[i]=jsonArray.getInt(i);
            }
            if (_SocketConnectInterface !=null){
                _SocketConnectInterface.notifyRemoteKeyGroup(remoteKeys);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the remote14Keys of node meshId with the reply's [F,G,S] rows and reports them.
     */
    private void getNodeGetRemote14Key(JSONObject jsonObject){
        ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" getNodeGetRemote14Key");
        try {
            ArrayList<Remote14Key> remote14KeyArrayList=new ArrayList<>();
            JSONArray jsonArray=jsonObject.getJSONArray("d");
            ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" array.length: "+jsonArray.length());
            for (int i=0;i<jsonArray.length();i++){
                JSONArray data=jsonArray.getJSONArray(i);
                Remote14Key remote14Key=new Remote14Key();
                remote14Key.keyF =data.getInt(0);
                remote14Key.keyG =data.getInt(1);
                remote14Key.keyS =data.getInt(2);
                remote14KeyArrayList.add(remote14Key);
            }
            ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" remote14Keys: "+remote14KeyArrayList.toString());
            // Node meshId must be in NODES. Otherwise getNodePosition gives -1, the get throws,
            // and getReturnJsonData catches it.
            int position=getNodePosition(meshId);
            NodeItem nodeItem=NODES.get(position);
            nodeItem.remote14Keys.clear();
            nodeItem.remote14Keys.addAll(remote14KeyArrayList);
            NODES.set(position,nodeItem);
            if (_SocketConnectInterface!=null){
                _SocketConnectInterface.notifyRemote14Key(meshId,remote14KeyArrayList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parsing and storing as getNodeGetRemote14Key, for the nodeGetRemoteKey reply.
     */
    private void getNodeGetRemoteKey(JSONObject jsonObject){
        ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" getNodeGetRemoteKey");
        try {
            ArrayList<Remote14Key> remote14KeyArrayList=new ArrayList<>();
            JSONArray jsonArray=jsonObject.getJSONArray("d");
            ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" array.length: "+jsonArray.length());
            for (int i=0;i<jsonArray.length();i++){
                JSONArray data=jsonArray.getJSONArray(i);
                Remote14Key remote14Key=new Remote14Key();
                remote14Key.keyF =data.getInt(0);
                remote14Key.keyG =data.getInt(1);
                remote14Key.keyS =data.getInt(2);
                remote14KeyArrayList.add(remote14Key);
            }
            ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" remote14Keys: "+remote14KeyArrayList.toString());
            int position=getNodePosition(meshId);
            NodeItem nodeItem=NODES.get(position);
            nodeItem.remote14Keys.clear();
            nodeItem.remote14Keys.addAll(remote14KeyArrayList);
            NODES.set(position,nodeItem);
            if (_SocketConnectInterface!=null){
                _SocketConnectInterface.notifyRemote14Key(meshId,remote14KeyArrayList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Firmware versions containing "0.0" are skipped, which also drops a version such as 10.0.1.
     * Code 32 is skipped unless the gateway has the new-remote version. Node entries update only
     * nodes already in NODES.
     */
    private void getOTAList(JSONObject jsonObject){
        ArrayList<OTAInfo> otaInfos=new ArrayList<>();
        ArrayList<NodeItem> otaNodes=new ArrayList<>();
        try {
            ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" getOTAList");
            // Rows in codes are [code, version].
            JSONArray jsonArray=jsonObject.getJSONArray("codes");
            for (int i=0;i<jsonArray.length();i++){
                JSONArray data=jsonArray.getJSONArray(i);
                // The gateway version check runs again for each row.
                if (new BltcFWUpdateCheck(gatewayItem,2).getNewVer()){
                    OTAInfo otaInfo=new OTAInfo();
                    otaInfo.otaCode =data.getInt(0);
                    otaInfo.firmwareVersion =data.getString(1);
                    if (!otaInfo.firmwareVersion.contains("0.0")){
                        otaInfos.add(otaInfo);
                    }
                }else if (data.getInt(0)!=32){
                    OTAInfo otaInfo=new OTAInfo();
                    otaInfo.otaCode =data.getInt(0);
                    otaInfo.firmwareVersion =data.getString(1);
                    if (!otaInfo.firmwareVersion.contains("0.0")){
                        otaInfos.add(otaInfo);
                    }
                }
            }
            // Rows in d are [id, name, typeId, compare code, firmware, chip type]; ids not in
            // NODES are skipped.
            JSONArray jsonArray1=jsonObject.getJSONArray("d");
            for (int i=0;i<jsonArray1.length();i++){
                JSONArray data=jsonArray1.getJSONArray(i);
                // Nodes are matched by id, and the row's fields overwrite the stored node in
                // place.
                int position=getNodePosition(data.getInt(0));
                if (position!=-1){
                    NodeItem nodeItem =NODES.get(position);
                    nodeItem.meshId =data.getInt(0);
                    nodeItem.nodeName =data.getString(1);
                    nodeItem.typeId =data.getInt(2);
                    nodeItem.ota_code_compare =data.getInt(3);
                    if (data.getString(4).equals("")){
                        nodeItem.firmwareRevision="";
                    }else {
                        nodeItem.firmwareRevision =data.getString(4);
                    }
                    nodeItem.chipsType =(byte) data.getInt(5);
                    NODES.set(position,nodeItem);
                }
            }
            if (_SocketConnectInterface!=null){
                _SocketConnectInterface.notifyOTAList(otaInfos,NODES);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores motion sensor settings on node meshId. Index 5 is the off value and index 6 the on
     * value, the order sendNodeSetMotionSensor writes them in. For an unknown node the placeholder
     * item is filled and reported but not stored.
     */
    private void getNodeGetMotionSensor(JSONObject jsonObject){
        try {
            JSONArray jsonArray=jsonObject.getJSONArray("d");
            NodeItem nodeItem=getNodeItem(meshId);
            nodeItem.settingIds[0]=jsonArray.getInt(0);
            nodeItem.pir_enable =jsonArray.getInt(1);
            nodeItem.pir_threshold =jsonArray.getInt(2);
            nodeItem.pir_time =jsonArray.getInt(3);
            nodeItem.light_sensor_enable =jsonArray.getInt(4);
            nodeItem.light_sensor_on =jsonArray.getInt(6);
            nodeItem.light_sensor_off =jsonArray.getInt(5);
            nodeItem.light_sensor_time_enable =jsonArray.getInt(7);
            nodeItem.light_sensor_time_on_hour =jsonArray.getInt(8);
            nodeItem.light_sensor_time_on_minute =jsonArray.getInt(9);
            nodeItem.light_sensor_time_on_sec =jsonArray.getInt(10);
            nodeItem.light_sensor_time_off_hour =jsonArray.getInt(11);
            nodeItem.light_sensor_time_off_minute =jsonArray.getInt(12);
            ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" "+nodeItem.motionToString());
            for (int i=0;i<NODES.size();i++){
                if (NODES.get(i).meshId ==meshId){
                    NODES.set(i,nodeItem);
                }
            }
            if (_SocketConnectInterface!=null){
                _SocketConnectInterface.notifyNodeGetMotion(nodeItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * In the MMWave reply pir_enable comes first and the setting id second, the reverse of the
     * motion reply.
     */
    private void getNodeGetMMWaveSensorConfigure(JSONObject jsonObject){
        try {
            JSONArray jsonArray=jsonObject.getJSONArray("d");
            NodeItem nodeItem=getNodeItem(meshId);
            nodeItem.pir_enable =jsonArray.getInt(0);
            nodeItem.settingIds[0]=jsonArray.getInt(1);
            nodeItem.pir_threshold =jsonArray.getInt(2);
            nodeItem.pir_time =jsonArray.getInt(3);
            ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" "+nodeItem.motionToString());
            for (int i = 0; i< NODES.size(); i++){
                if (NODES.get(i).meshId ==meshId){
                    NODES.set(i,nodeItem);
                }
            }
            if (_SocketConnectInterface!=null){
                _SocketConnectInterface.notifyNodeGetMotion(nodeItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Thirteen settings in the order sendNodeSetMMWavePh13Sensor writes them.
     */
    private void getNodeGetMMWavePh13Sensor(JSONObject jsonObject){
        try {
            JSONArray jsonArray=jsonObject.getJSONArray("d");
            NodeItem nodeItem=getNodeItem(meshId);
            nodeItem.sensorOption =jsonArray.getInt(0);
            nodeItem.settingIds[0]=jsonArray.getInt(1);
            nodeItem.sensorTrigger =jsonArray.getInt(2);
            nodeItem.sensorPresence =jsonArray.getInt(3);
            nodeItem.sensorDetect =jsonArray.getInt(4);
            nodeItem.sensorLatency =jsonArray.getInt(5);
            nodeItem.sensorAction =jsonArray.getInt(6);
            nodeItem.sensorEventLux =jsonArray.getInt(7);
            nodeItem.sensorKeepTime =jsonArray.getInt(8);
            nodeItem.sensorMin =jsonArray.getInt(9);
            nodeItem.sensorMax =jsonArray.getInt(10);
            nodeItem.sensorRf =jsonArray.getInt(11);
            nodeItem.sensorHPF =jsonArray.getInt(12);
            ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" "+nodeItem.sensorToString());
            for (int i = 0; i< NODES.size(); i++){
                if (NODES.get(i).meshId ==meshId){
                    NODES.set(i,nodeItem);
                }
            }
            if (_SocketConnectInterface!=null){
                _SocketConnectInterface.notifyNodeGetMotion(nodeItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Eleven settings in the order sendNodeSetMotionSensorV2 writes them.
     */
    private void getNodeGetMotionSensorV2(JSONObject jsonObject){
        try {
            JSONArray jsonArray=jsonObject.getJSONArray("d");
            NodeItem nodeItem=getNodeItem(meshId);
            nodeItem.settingIds[0]=jsonArray.getInt(0);
            nodeItem.pir_enable =jsonArray.getInt(1);
            nodeItem.pir_threshold =jsonArray.getInt(2);
            nodeItem.sensorKeepTime =jsonArray.getInt(3);
            nodeItem.light_sensor_enable =jsonArray.getInt(4);
            nodeItem.sensorMax =jsonArray.getInt(5);
            nodeItem.sensorMin =jsonArray.getInt(6);
            nodeItem.sensorEventLux =jsonArray.getInt(7);
            nodeItem.light_sensor_adv_cfg =jsonArray.getInt(8);
            nodeItem.light_sensor_fade_time =jsonArray.getInt(9);
            nodeItem.sensorAction =jsonArray.getInt(10);
            ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" "+ nodeItem.motionV2ToString());
            for (int i=0;i<NODES.size();i++){
                if (NODES.get(i).meshId ==meshId){
                    NODES.set(i,nodeItem);
                }
            }
            if (_SocketConnectInterface!=null){
                _SocketConnectInterface.notifyNodeGetMotion(nodeItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies listChg rows [id, state, alert, brightness]. State -1 removes the node; states 0 to
     * 2 set online and power as in getList. An unknown id schedules a full list 100 ms later, and
     * further unknown ids within that time fold into one request. Each row is reported with
     * notifyTriggerListen.
     */
    private void getListChg(JSONObject jsonObject){
        try {
            JSONArray jsonArray=jsonObject.getJSONArray("d");
            if (jsonArray!=null) {
                boolean listChange;
                int id=-1;
                boolean listUpdateNode=false;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray jsonData = jsonArray.getJSONArray(i);
                    listChange=false;
                    id=jsonData.getInt(0);
                    if (NODES.size() != 0) {
                        // Walks backwards, so a removal does not skip the next entry.
                        for (int j = NODES.size() - 1; j >= 0; j--) {
                            if (NODES.get(j).meshId ==jsonData.getInt(0)) {
                                // A row for the self entry 255 reports MASTER_CHANGE. The flag
                                // stays set, so every later row of the same event reports it
                                // again.
                                if (jsonData.getInt(0)==0xFF){
                                    listUpdateNode=true;
                                }
                                if (jsonData.getInt(1) == -1) {
                                    //刪除
                                    NODES.remove(j);
                                } else {
                                    NODES.get(j).meshId =jsonData.getInt(0);
                                    if (jsonData.getInt(1)==0){
                                        NODES.get(j).isOnline = false;
                                        NODES.get(j).isPowerOn = false;
                                    }else if (jsonData.getInt(1)==1){
                                        NODES.get(j).isOnline = true;
                                        NODES.get(j).isPowerOn = false;
                                    }else if (jsonData.getInt(1)==2){
                                        NODES.get(j).isOnline = true;
                                        NODES.get(j).isPowerOn = true;
                                    }
                                    NODES.get(j).alert = jsonData.getInt(2) == 1;
                                    NODES.get(j).brightness = jsonData.getInt(3);
                                }
                                listChange = true;
                            }
                        }
                    }
                    if (!listChange) {
                        if (sendListRunnable==null){
                            sendListRunnable=()->{
                                sendList();
                            };
                        }
                        mHandler.removeCallbacks(sendListRunnable);
                        mHandler.postDelayed(sendListRunnable,100);
                    }

                    if (listUpdateNode){
                        if (_SocketConnectInterface !=null){
                            _SocketConnectInterface.onDisconnected("MASTER_CHANGE");
                        }
                    }
                    if (_SocketConnectInterface !=null){
                        _SocketConnectInterface.notifyTriggerListen(id);
                    }

                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private ArrayList<NodeItem> pairNodes=new ArrayList<>();
    /**
     * Rebuilds the pairing candidates from [id, typeId, mac, name] rows; a repeated mac replaces
     * the earlier row.
     */
    private void getPairNode(JSONObject jsonObject){
        pairNodes=new ArrayList<>();
        try {
            JSONArray jsonArray=jsonObject.getJSONArray("d");
            if (jsonArray!=null) {
                boolean mearge=false;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray jsonData = jsonArray.getJSONArray(i);
                    NodeItem mNI = new NodeItem();
                    mNI.meshId =jsonData.getInt(0);
                    mNI.typeId=jsonData.getInt(1);
                    mNI.mac =jsonData.getString(2);
                    mNI.nodeName =jsonData.getString(3);
                    mearge=false;
                    for (int j=pairNodes.size()-1;j>=0;j--){
                        if(pairNodes.get(j).mac.equals(mNI.mac)){
                            pairNodes.set(j,mNI);
                            mearge =true;
                        }
                    }
                    if (!mearge) {
                        if (!mNI.nodeName.contains("UNKNOW") || !mNI.nodeName.contains("NA")) {
                            pairNodes.add(mNI);
                        }
                        mearge = false;
                    }
                }
                if (_SocketConnectInterface !=null){
                    _SocketConnectInterface.notifyTriggerPairNode(pairNodes);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies valChg rows [id, mode, red, green, blue, ct, cycleTime, alert], where -1 means
     * unchanged. Ids below 256 update nodes and ids above 1000 update groups; other ids are
     * ignored. Each row is reported with notifyTriggerListen.
     */
    private void getValChg(JSONObject jsonObject){
        isMeshRedChange=-1;
        boolean listUpdateNode=false;
        try {
            JSONArray jsonArray=jsonObject.getJSONArray("d");
            if (jsonArray!=null) {
                boolean valueChange;
                int id=-1;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray jsonData = jsonArray.getJSONArray(i);
                    valueChange = false;
                    id=jsonData.getInt(0);
                    // An id below 256 that is not in NODES requests a full list at once, without
                    // the delay getListChg uses.
                    if (NODES.size() != 0 && jsonData.getInt(0)<256) {
                        for (int j = NODES.size() - 1; j >= 0; j--) {
                            if (NODES.get(j).meshId ==jsonData.getInt(0)) {
                                if (jsonData.getInt(0)==0xFF){
                                    listUpdateNode=true;
                                }
                                if (jsonData.getInt(1) != -1) {
                                    NODES.get(j).mode = (byte) jsonData.getInt(1);
                                }
                                if (jsonData.getInt(2) != -1) {
                                    // Records the node whose red value changed; the field is reset
                                    // to -1 at the start of every event.
                                    isMeshRedChange =jsonData.getInt(0);
                                    NODES.get(j).r = jsonData.getInt(2);
                                }
                                if (jsonData.getInt(3) != -1) {
                                    NODES.get(j).g = jsonData.getInt(3);
                                }
                                if (jsonData.getInt(4) != -1) {
                                    NODES.get(j).b = jsonData.getInt(4);
                                }
                                if (jsonData.getInt(5) != -1) {
                                    NODES.get(j).ct = jsonData.getInt(5);
                                }
                                if (jsonData.getInt(6) != -1) {
                                    NODES.get(j).cycleTime = jsonData.getInt(6);
                                }
                                if (jsonData.getInt(7) != -1) {
                                    if (jsonData.getInt(7)==1){
                                        NODES.get(j).alert=true;
                                    }else if (jsonData.getInt(7)==0){
                                        NODES.get(j).alert=false;
                                    }
                                }
                                // color is rebuilt from the stored red, green and blue after the
                                // update.
                                NODES.get(j).color=Color.rgb(NODES.get(j).r,NODES.get(j).g,NODES.get(j).b);
                                valueChange = true;
                            }
                        }
                        if (!valueChange){
                            sendList();
                        }
                    }else if (GROUPS.size() != 0 && jsonData.getInt(0)>1000) {
                        for (int k = GROUPS.size() - 1; k >= 0; k--) {
                            if (GROUPS.get(k).groupId ==jsonData.getInt(0)) {
                                if (jsonData.getInt(0)==0xFF){
                                    listUpdateNode=true;
                                }
                                if (jsonData.getInt(1) != -1) {
                                    if ((byte)jsonData.getInt(1)!=3 && (byte)jsonData.getInt(1)!=5
                                            &&(byte)jsonData.getInt(1)!=4){
                                        GROUPS.get(k).mode = (byte) jsonData.getInt(1);
                                    }
                                }
                                if (jsonData.getInt(2) != -1) {
                                    if ((byte)jsonData.getInt(1)!=3){
                                        GROUPS.get(k).rgbtw_r =jsonData.getInt(2);
                                    }else {
                                        GROUPS.get(k).r =jsonData.getInt(2);
                                    }
                                }
                                if (jsonData.getInt(3) != -1) {
                                    if ((byte)jsonData.getInt(1)!=3){
                                        GROUPS.get(k).rgbtw_g =jsonData.getInt(3);
                                    }else {
                                        GROUPS.get(k).g =jsonData.getInt(3);
                                    }
                                }
                                if (jsonData.getInt(4) != -1) {
                                    if ((byte)jsonData.getInt(1)!=3){
                                        GROUPS.get(k).rgbtw_b =jsonData.getInt(4);
                                    }else {
                                        GROUPS.get(k).b =jsonData.getInt(4);
                                    }
                                }
                                if (jsonData.getInt(5) != -1) {
                                    if ((byte)jsonData.getInt(1)!=3){
                                        GROUPS.get(k).rgbtw_cw =jsonData.getInt(5);
                                    }else {
                                        GROUPS.get(k).ct =jsonData.getInt(5);
                                    }
                                }
                                if (jsonData.getInt(6) != -1) {
                                    GROUPS.get(k).cycleTime = jsonData.getInt(6);
                                }
                                if (jsonData.getInt(7) != -1) {
                                    if (jsonData.getInt(7)==1){
                                        GROUPS.get(k).alert=true;
                                    }else if (jsonData.getInt(7)==0){
                                        GROUPS.get(k).alert=false;
                                    }
                                }
                                GROUPS.get(k).color=Color.rgb(GROUPS.get(k).r,GROUPS.get(k).g,GROUPS.get(k).b);
                            }
                        }
                    }

                    if (listUpdateNode){
                        if (_SocketConnectInterface !=null){
                            _SocketConnectInterface.onDisconnected("MASTER_CHANGE");
                        }
                    }
                    if (_SocketConnectInterface !=null){
                        _SocketConnectInterface.notifyTriggerListen(id);
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Node id whose red value changed in the last valChg event, or -1.
     */
    public int getIsMeshRedChange() {
        return isMeshRedChange;
    }

    /**
     * Renames from a nodeChg event, where d is read as a flat [id, name] pair. Indices 0 and 1 are
     * read on each pass of the loop. An empty name keeps the old one, and nodes of the listed
     * typeIds also trigger a full list.
     */
    private void getNodeChg(JSONObject jsonObject){
        try {
            JSONArray jsonArray=jsonObject.getJSONArray("d");
            boolean sendList=false;
            for (int i=0;i<jsonArray.length();i++){
                int id=jsonArray.getInt(0);
                for (int j=0;j<NODES.size();j++){
                    if (NODES.get(j).meshId ==id) {
                        NodeItem NI=NODES.get(j);
                        if (NI.typeId ==24||NI.typeId ==26 ||NI.typeId ==29 ||
                                NI.typeId ==31||NI.typeId ==30 ||NI.typeId ==32 ||
                                NI.typeId ==34||NI.typeId ==35) {
                            sendList=true;
                        }
                        if (!jsonArray.getString(1).equals("")){
                            NI.nodeName =jsonArray.getString(1);
                        }
                        NODES.set(j,NI);
                        break;
                    }
                }
            }
            if (sendList){
                sendList();
            }
            if (_SocketConnectInterface !=null){
                _SocketConnectInterface.notifyTriggerName();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses nothing and reports GROUPS as it stands.
     */
    private void getGListChg(JSONObject jsonObject){
        if (_SocketConnectInterface !=null){
            _SocketConnectInterface.notifyTriggerGroupListChange(GROUPS);
        }
    }

    /**
     * Passes the event's m text to onDisconnected as the reason.
     */
    private void getEvent(JSONObject jsonObject){
        try {
            String message=jsonObject.getString("m");
            if (_SocketConnectInterface !=null){
                _SocketConnectInterface.onDisconnected(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as getEvent, for sys events.
     */
    private void getSys(JSONObject jsonObject){
        try {
            String message=jsonObject.getString("m");
            if (_SocketConnectInterface !=null){
                _SocketConnectInterface.onDisconnected(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports OTA progress for one firmware code; nothing is stored.
     */
    private void getOTA(JSONObject jsonObject){
        try {
            int otaCode = jsonObject.getInt("code");
            int progress = jsonObject.getInt("progress");
            ShowMessenge.DbgLogInfo(getClass().getSimpleName(),gatewayName+" getOTA otaCode: "+otaCode+", progress: "+progress);
            if (_SocketConnectInterface !=null){
                _SocketConnectInterface.notifyOTA(otaCode,progress);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
