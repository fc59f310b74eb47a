/*
 * Holds the state of one gateway device as a data-binding model and connects its socket, voice and
 * digest web API channels to a single listener. Callbacks from SocketConnect, WebAPIDigest and
 * WebAPISDFormat update raw fields such as power, Wi-Fi, P2P state, SD, event and record status.
 * They then forward the event to OnGatewayCallBack, tagged with mDID and, for notifyChange, an
 * integer code. The set... methods derive the @Bindable icon and flag fields from those raw fields
 * and fire notifyPropertyChanged so bound views refresh. Callers fill the identity, port and
 * password fields, then call connect_socket or connect_webapi, and later close them with
 * closeAllSocketConnect and close_webapi.
 */
package tw.com.ralmefen.bncblegateway.model;

import android.graphics.Bitmap;
import android.view.View;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.BR;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Socket.OnSocketConnectCallback;
import tw.com.ralmefen.bncblegateway.Socket.SocketConnect;
import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;
import tw.com.ralmefen.bncblegateway.ebeenetserver.ebeeVoiceService;
import tw.com.ralmefen.bncblegateway.httpDigest.OnWebAPIDigestCallBack;
import tw.com.ralmefen.bncblegateway.httpDigest.WebAPIDigest;
import tw.com.ralmefen.bncblegateway.httpDigest.WebAPISDFormat;

public class GatewayItem extends BaseObservable {
    /*Powe off 0
    Powe ON 1
    Powe > off 2
    Powe > On 3
    */
    public static final int POWER_OFF = 0;
    public static final int POWER_ON = 1;
    /**
     * The two transitional values get their own icons in setPower_resId, checked before the light
     * and plain on/off cases.
     */
    public static final int POWER_OFF_TO_ON = 2;
    public static final int POWER_ON_TO_OFF = 3;

    //WiFi OR Connect
    public static final int WIFI_DISCONNECT = 0;
    /**
     * mWifi can also hold 2, written by setPasswordErrorState, which setWifi_resId draws with the
     * no-connected icon in both of its branches.
     */
    public static final int WIFI_CONNECT = 1;

    //sensitivity
    /*
     0 low 1 Medium 2 high*/
    public static final int SENSITIVITY_LOW = 0;
    public static final int SENSITIVITY_MEDIUM = 1;
    public static final int SENSITIVITY_HIGH = 2;

    //0 off; 1 on; 2 auto, if auto set mNightAutoH/mNightAutoM

    public static final int NIGHT_OFF = 0;
    public static final int NIGHT_ON = 1;
    public static final int NIGHT_AUTO = 2;

    //if mNight auto set mNightLux // 3 : low 5 :Med 8 : High
    public static final String Ip = "127.0.0.1";
    /**
     * These alert strings arrive through onDisconnected. Matching values are stored in
     * mEventStatus, and the REC_ pair below is stored in mRecordStatus.
     */
    public static final String EVENT_START = "EVENT_START";
    public static final String EVENT_END = "EVENT_END";

    public static final String REC_START = "REC_START";
    public static final String REC_STOP = "REC_STOP";


    public static final int NIGHT_LUX_LOW = 3;
    public static final int NIGHT_LUX_MEDIUM = 5;
    public static final int NIGHT_LUX_HIGH = 8;

    //Video Recode Status
    public static final int VIDEO_CLOSE = 0;
    public static final int VIDEO_FULL_TIME = 1;
    public static final int VIDEO_EVENT = 2;

    //Wifi Status
    public static final int GATEWAY_UNCONNECT = 0;
    public static final int GATEWAY_CONNECT = 1;
    public static final int GATEWAY_DISCONNECT = 2;

    //sd Status
    public static final String SD_MOUNT = "SD_MOUNT";
    /**
     * Together with SD_MOUNT, these are the only alerts copied into mSDStatus. setRec_resId shows
     * the SD error icon for anything but SD_MOUNT, unless mVideoStatus is 0.
     */
    public static final String SD_UNMOUNT = "SD_UNMOUNT";
    public static final String SD_ERROR = "SD_ERROR";

    /**
     * Codes passed as the second argument of notifyChange. With the WEBAPI_, REC_STATUS, SD_STATUS
     * and SOCKET_ codes declared further down, they form distinct values 0 to 12 that a listener
     * can switch on.
     */
    public static final int EVENT_CHANGE = 10 ;
    public static final int NIGHT_CHANGE = 11 ;

    /**
     * Static, so one listener is shared by every GatewayItem. Setting it through any instance
     * replaces it for all of them, and the listener tells items apart only by the mDID passed with
     * each call.
     */
    private static OnGatewayCallBack onGatewayCallBack;
    public int mId = 255;
    public int mPower;
    public int mWifi = 0;
    public int mSensitivity = 0;
    public int mNight = 0;
    public int mVideoStatus = 0;
    public String mName;
    /**
     * getType, getUserName and getP2PUserName split this on underscores. getType needs an
     * underscore followed by at least two characters, so the default "-1" makes it throw.
     */
    public String mFriendlyName = "-1";
    public String mHostAddress = "--";
    public String mMac;
    public String mP2PServer = "127.0.0.1:";
    public int mSendPort, mListenerPort, mLocalPort, mRTSPPort, mMicPort, mDownloadPort;
    public int mLen_V_Direct, mLen_H_Degree;
    /**
     * getMeshName and getMeshPwd cut mBLEUID into two 8-character halves, so it must hold at least
     * 16 characters before either is called.
     */
    public String mBLEUID, mBLEGWVER, mHWVER, mVersion, mBLEFWVER;
    public String mDID;
    public int mP2PID;
    public String mPassword;
    public boolean mPushNotification = false;
    public boolean mEventLight = false;
    public int mNightAutoH = 7;
    public int mNightAutoM = 0;
    public int mNightLux = 3;
    public String mUID = "UID";
    public boolean mVoice = false;
    public int mViewMode = 0;
    public int mOrientation = 0;
    public int mTip_Voice;
    public int mSelectPicture = 1;
    public boolean mIsDelete = false;
    /**
     * Index into BltcHomeActivity.mGatewayItems that setGatewayItemByDID writes to; -1 until a
     * caller assigns a real position.
     */
    public int mPosition = -1;
    @Bindable
    public boolean is_show_remove;
    @Bindable
    public boolean bt;
    @Bindable
    public String did;
    @Bindable
    public boolean bt_visibility;
    @Bindable
    public int rec_resId;
    @Bindable
    public boolean rec_visibility;
    @Bindable
    public String name;
    @Bindable
    public boolean event;
    @Bindable
    public boolean event_visibility;
    @Bindable
    public int power_resId;
    @Bindable
    public int wifi_resId;
    @Bindable
    public Bitmap view;
    @Bindable
    public View.OnClickListener onClickListener;
    @Bindable
    public View.OnLongClickListener onLongClickListener;


    public boolean mIsFull = false;
    public String mType = "-1";
    /**
     * Set true in onConnected. setWifi_resId, setEvent, setRec_resId, setPower_resId and setBt all
     * require it for their connected states.
     */
    public boolean mSocket = false;
    /**
     * Every check in this class treats only the value 2 as connected; closeAllSocketConnect resets
     * it to 0.
     */
    public int mP2PConnect = 0;
    public int mWifiStatus = 0;
    public boolean mIsShowRemove;
    public int mSocketRetry = 2;
    /**
     * Built in connect_socket. It reads the socketConnect field when it runs, so it calls
     * checktimeout on whichever socket is current at that moment.
     */
    public Runnable checkSocketRunnable;
    /**
     * Set by setPasswordErrorState and cleared by setPasswordCorrect. While true, socket callbacks
     * leave mPower unchanged and snapshots are not forwarded.
     */
    public boolean mPasswordError = false;


    public int mForce_day_night_mode = 0; //force day mode
    public String mSDStatus = SD_MOUNT;
    /**
     * "-1" means no alert has been received yet. setRec_resId leaves rec_resId untouched while
     * mRecordStatus is neither REC_START nor REC_STOP.
     */
    public String mEventStatus = "-1";
    public String mRecordStatus = "-1";
    /**
     * Both are written only from the EVENT_ENABLE and EVENT_DISABLE alerts within this class;
     * mEventEnable gates the bound event flag in setEvent.
     */
    public boolean mEventEnable = false;
    public boolean mEventChange = false;
    public String mTimeZone = "";

    public ebeeVoiceService voiceServ;

    //handle Gateway Disconnect
    public Runnable mGatewayPauseDisconnect = null;
    public Runnable mGatewayRecycleRunnable = null;
    public int mRecyclePoint = -1;
    public int mCheckPoint = 10;
    /**
     * The alerts handled in onDisconnected never leave both light flags true. Either one forces
     * the pressed power icon in setPower_resId, whatever mPower says.
     */
    public boolean mNightLight = false;
    public boolean mEventLightON = false;
    public boolean mP2PRun = false;
    public SocketConnect socketConnect;
    public WebAPIDigest webAPIDigest;
    public WebAPISDFormat webAPISDFormat;

    /**
     * Mirrors the last notifyPairMode value from the socket.
     */
    public boolean mIsPairMode = false;

    /**
     * Driven by the progress value in notifyOTA, not by notifyOTAMode.
     */
    public boolean mIsOTAMode = false;

    /**
     * Writes the static listener, so this call changes callbacks for every instance, not just this
     * one.
     */
    public void setOnGatewayCallBack(OnGatewayCallBack Gateway) {
        this.onGatewayCallBack = Gateway;
    }

    /**
     * The voice-ready lambda reads mDID when it fires, not when it is registered, so a DID
     * assigned after construction is the one reported.
     */
    public GatewayItem() {
        voiceServ = new ebeeVoiceService();
        voiceServ.setVoiceListener(() -> {
            if (onGatewayCallBack != null) {
                onGatewayCallBack.notifyMicReady(mDID);
            }
        });
    }

    /**
     * Opens the voice port on mMicPort before building the socket, so mMicPort and mName must
     * already be set. Each call creates a new SocketConnect bound to this item and replaces the
     * reference held in socketConnect. It then attaches the callback set that turns socket events
     * into field updates and listener calls.
     */
    public void connect_socket() {
        ShowMessenge.DbgLog(this.getClass().getSimpleName(),mName+" connect socket");
        voiceServ.takl_open_port(mMicPort,mName);
        socketConnect = new SocketConnect(this);
        checkSocketRunnable = new Runnable() {
            @Override
            public void run() {
                socketConnect.checktimeout();
            }
        };

        socketConnect.set_SocketConnectInst(new OnSocketConnectCallback() {
            @Override
            public void notifyTriggerNode(ArrayList nodes) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "GatewayItem socketnotify: "+ mDID);
                // Type "0" derives one power state from all nodes through getAllPower. Every other
                // type, including "2", takes it from the first node in the delivered list.
                switch (mType) {
                    case "0":
                        // Fields change only while mP2PConnect is 2 and the password is accepted;
                        // the listener still receives the nodes in every case.
                        if (mP2PConnect == 2 && !mPasswordError && socketConnect != null && socketConnect.NODES != null) {
                            boolean isPower = socketConnect.getAllPower();
                            if (isPower) {
                                mPower = POWER_ON;
                            } else {
                                mPower = POWER_OFF;
                            }
                            // For type "0", any node update while connected marks Wi-Fi as
                            // connected. Other types require the first node's isOnline, and an
                            // offline node leaves mWifi as it was.
                            mWifi = WIFI_CONNECT;
                        }
                        break;
                    case "2":
                    default:
                        if (mP2PConnect == 2 && !mPasswordError && socketConnect != null && socketConnect.NODES != null && !nodes.isEmpty()) {
                            // Only runs for a non-empty list; an empty one leaves the state as is.
                            NodeItem node = (NodeItem) nodes.get(0);
                            if (node.isPowerOn) {
                                mPower = POWER_ON;
                            } else {
                                mPower = POWER_OFF;
                            }
                            if (node.isOnline) {
                                mWifi = WIFI_CONNECT;
                            }
                        }
                        break;
                }
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyNodeChange(mDID, nodes);
                }
            }

            @Override
            public void notifyTriggerPairNode(ArrayList<NodeItem> nodes) {
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyPairNode(mDID, nodes);
                }
            }

            @Override
            public void notifyTriggerGroup(ArrayList groupnodes) {
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyGroupChange(mDID, groupnodes);
                }
            }

            @Override
            public void notifyTriggerGroupListChange(ArrayList groupnodes) {
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyGroupListChange(mDID, groupnodes);
                }
            }

            @Override
            public void notifyTriggerGroupMembers(ArrayList groupmember) {
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyGroupMemberChange(mDID, groupmember);
                }
            }

            @Override
            public void notifyGroupAdd(int group) {
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyGroupAdd(mDID, group);
                }
            }

            @Override
            public void notifyGroupDel() {
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyGroupDel(mDID);
                }
            }

            @Override
            public void notifyGroupEdit(ArrayList<GroupItem> groupnodes) {
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyGroupEdit(mDID, groupnodes);
                }
            }

            @Override
            public void notifyTriggerTimer(ArrayList timeritem) {
                if (onGatewayCallBack != null) {
                    // Timer changes carry no payload; the listener gets SOCKET_TIMER and an empty
                    // string, and must read timers elsewhere.
                    onGatewayCallBack.notifyChange(mDID, GatewayItem.SOCKET_TIMER, "");
                }
            }

            @Override
            public void notifyTrigger() {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "GatewayItem notifyTrigger");
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyChange(mDID, GatewayItem.SOCKET_NOTIFY, "");
                }
            }

            @Override
            public void notifyTriggerAddLight(int node) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "GatewayItem notifyTriggerAddLight: " + node);
                if (onGatewayCallBack != null) {
                    // The node number travels as its decimal string; node 12 arrives as "12" under
                    // SOCKET_ADD.
                    onGatewayCallBack.notifyChange(mDID, GatewayItem.SOCKET_ADD, String.valueOf(node));
                }
            }

            @Override
            public void notifyTrigger(boolean power) {
                // Recomputes mPower from the socket rather than from the power argument, which is
                // only passed on to the listener. Types other than "0" read
                // socketConnect.NODES.get(0), so that list must hold a node here.
                if (mP2PConnect == 2 && !mPasswordError) {
                    switch (mType) {
                        case "0":
                            boolean isPower = socketConnect.getAllPower();
                            if (isPower) {
                                mPower = POWER_ON;
                            } else {
                                mPower = POWER_OFF;
                            }
                            break;
                        case "2":
                        default:
                            if (socketConnect.NODES.get(0).isPowerOn) {
                                mPower = POWER_ON;
                            } else {
                                mPower = POWER_OFF;
                            }
                            break;
                    }
                }
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyChange(mDID, power);
                }
            }

            @Override
            public void notifyTriggerListen(int meshId) {
                // Same power refresh as notifyTrigger(boolean), keyed on mType in the same way,
                // before the mesh id is forwarded.
                if (mP2PConnect == 2 && !mPasswordError) {
                    switch (mType) {
                        case "0":
                            boolean isPower = socketConnect.getAllPower();
                            if (isPower) {
                                mPower = POWER_ON;
                            } else {
                                mPower = POWER_OFF;
                            }
                            break;
                        case "2":
                        default:
                            if (socketConnect.NODES.get(0).isPowerOn) {
                                mPower = POWER_ON;
                            } else {
                                mPower = POWER_OFF;
                            }
                            break;
                    }
                }
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), mDID + " notifyTriggerListen");
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyTriggerListen(mDID, meshId);
                }
            }

            @Override
            public void notifyTriggerName() {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), mDID + " notifyTriggerName");
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyChangeName(mDID);
                }
            }

            @Override
            public void onConnected() {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), mDID + " socket connect");

                // Recorded before notifying, so a listener that refreshes icons inside
                // notifySocketConnect already sees the socket as up.
                mSocket = true;
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifySocketConnect(mDID);
                }
            }


            @Override
            public void onDisconnected(String alert) {
                // This callback carries every status string from the socket, not only disconnects.
                // Each branch below matches a fixed set of strings, and an unmatched string
                // changes nothing and notifies no one.
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), mDID + " alert " + alert);

                // These failure strings leave all fields as they are and are passed to disconnect
                // with the alert text.
                if (alert.equals("Add Light Failed") || alert.equals("Offline") ||alert.equals("Full") || alert.equals("Not found device") || alert.equals("Close connect") || alert.equals("Group Full") || alert.equals("Timeout") || alert.equals("Command not complete") || alert.equals("Timeout check")) {
                    if (onGatewayCallBack != null) {
                        onGatewayCallBack.disconnect(mDID, alert);
                    }
                }
                else if (alert.equals("EVENT_ENABLE") || alert.equals("EVENT_DISABLE")) {
                    // Flags that the enable state changed, then stores the new value; both light
                    // flags are cleared below.
                    mEventChange = true;
                    if (alert.equals("EVENT_ENABLE")) {
                        mEventEnable = true;
                    } else {
                        mEventEnable = false;
                    }
                    //changing event enable clears the light status
                    mEventLightON = false;
                    mNightLight = false;
                    if (onGatewayCallBack != null) {
                        onGatewayCallBack.notifyChange(mDID, EVENT_CHANGE, alert);
                    }
                }
                else if (alert.equals(EVENT_START) || alert.equals(EVENT_END)) {
                    // EVENT_END also turns off the event light. Both event values go out under
                    // REC_STATUS, the same code as REC_START and REC_STOP, so the listener tells
                    // them apart by the alert text.
                    if (alert.equals(EVENT_END)) {
                        mEventLightON = false;
                    }
                    mEventStatus = alert;
                    if (onGatewayCallBack != null) {
                        onGatewayCallBack.notifyChange(mDID, REC_STATUS, alert);
                    }
                } else if (alert.equals(REC_START) || alert.equals(REC_STOP)) {
                    mRecordStatus = alert;
                    if (onGatewayCallBack != null) {
                        onGatewayCallBack.notifyChange(mDID, REC_STATUS, alert);
                    }
                } else if (alert.equals(SD_UNMOUNT) || alert.equals(SD_MOUNT) || alert.equals(SD_ERROR)) {
                    // Stored so that setRec_resId can choose between the record icons and the SD
                    // error icon.
                    mSDStatus = alert;
                    if (onGatewayCallBack != null) {
                        onGatewayCallBack.notifyChange(mDID, SD_STATUS, alert);
                    }
                } else if (alert.equals("EVENT_NIGHT_LIGHT") || alert.equals("MASTER_CHANGE") || alert.equals("EVENT_ALERT_LIGHT")) {
                    // MASTER_CHANGE clears both lights. EVENT_NIGHT_LIGHT and EVENT_ALERT_LIGHT
                    // each set one light and clear the other.
                    if (alert.equals("MASTER_CHANGE")) {
                        mNightLight = false;
                        mEventLightON = false;
                    } else if (alert.equals("EVENT_NIGHT_LIGHT")) {
                        mNightLight = true;
                        mEventLightON = false;
                    } else {
                        mNightLight = false;
                        mEventLightON = true;
                    }
                    if (onGatewayCallBack != null) {
                        onGatewayCallBack.notifyChange(mDID, GatewayItem.NIGHT_CHANGE, alert);
                    }
                }
            }

            @Override
            public void notifyPairMode(boolean pairMode) {
                // Stored before forwarding, so a listener that reads mIsPairMode during
                // notifyPairMode sees the new value.
                mIsPairMode = pairMode;

                if (onGatewayCallBack != null)
                    onGatewayCallBack.notifyPairMode(mDID, pairMode);
            }

            @Override
            public void notifyBroadcast(boolean pairmode) {
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyBroadcast(mDID, pairmode);
                }
            }

            @Override
            public void notifyRemoteKeyGroup(Integer[] node) {
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyRemoteKetGroup(mDID, node);
                }
            }

            @Override
            public void notifyRemote14Key(int node, ArrayList<Remote14Key> remoteKeys) {
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyRemote14Key(mDID, node, remoteKeys);
                }
            }

            @Override
            public void notifyError() {
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyError(mDID);
                }
            }

            @Override
            public void notifyOTAList(ArrayList node, ArrayList gateway) {
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyOTAList(mDID, node, gateway);
                }
            }

            @Override
            public void notifyOTA(int upgrade, int progress) {
                // Progress above 100 ends OTA mode, and any value up to 100 keeps it on. Progress
                // 100 gives true; 101 gives false.
                if (progress > 100) {
                    mIsOTAMode = false;
                } else if (progress <= 100) {
                    mIsOTAMode = true;
                }

                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyOTA(mDID, upgrade, progress);
                }
            }

            @Override
            public void notifyOTAMode(boolean otamode) {
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyOTAMode(mDID, otamode);
                }
            }

            @Override
            public void notifyNodeGetMotion(NodeItem node) {
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyNodeGetMotion(mDID, node);
                }
            }
        });
    }

    /**
     * Resets mP2PConnect to 0 first, so socket callbacks arriving during or after the close skip
     * their power updates and the set... methods fall back to disconnected icons. The socket is
     * null-checked, so this may run before connect_socket.
     */
    public void closeAllSocketConnect() {
        ShowMessenge.DbgLog("GatewayItem", mDID + " closeAllSocketConnect");
        mP2PConnect = 0;
        if (socketConnect != null) {
            socketConnect.closeConnected();
        }
        if (voiceServ != null) {
            voiceServ.close_voice_connect();

        }


    }

    /**
     * Does nothing until connect_webapi has created webAPIDigest. The digest object is kept, so it
     * can be closed again or reconnected by calling connect_webapi.
     */
    public void close_webapi() {
        if (webAPIDigest != null) {
            webAPIDigest.closeWebapi();
        }
    }

    /**
     * Cancels a pending call through cancelCall rather than closeWebapi; does nothing before
     * connect_webapi.
     */
    public void close_webapi_call() {
        if (webAPIDigest != null) {
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "webapi call cancel");
            webAPIDigest.cancelCall();
        }
    }

    public static final int WEBAPI_POSTCALLBACK = 3;
    public static final int WEBAPI_SD_POSTCALLBACK = 4;
    public static final int WEBAPI_GETCALLBACK = 5;
    public static final int WEBAPI_FAIL = 6;
    public static final int WEBAPI_SD_FAIL = 7;
    public static final int REC_STATUS = 8;
    public static final int SD_STATUS = 9;
    public static final int SOCKET_NOTIFY = 0;
    public static final int SOCKET_TIMER = 1;
    public static final int SOCKET_ADD = 2;
    public static final int SOCKET_TIMEOUT = 12;

    /**
     * Creates a new WebAPIDigest from mFriendlyName and mPassword, so both must be set first. A
     * later change to either field only reaches the web API after this is called again.
     */
    public void connect_webapi() {
        webAPIDigest = new WebAPIDigest(mFriendlyName, mPassword);
        webAPIDigest.setOnWebAPIDigestCallBack(new OnWebAPIDigestCallBack() {
            @Override
            public void PostCallBack(String result) {
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyChange(mDID, WEBAPI_POSTCALLBACK, result);
                }
            }

            // The two-argument form reports the request URL in place of an integer code, using the
            // String overload of notifyChange.
            @Override
            public void PostCallBack(String url, String result) {
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyChange(mDID, url, result);
                }
            }

            @Override
            public void GetCallBack(String result) {


                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyChange(mDID, WEBAPI_GETCALLBACK, result);
                }

            }

            @Override
            public void GetSnapshot(Bitmap result) {
                // Snapshots are dropped while the password is marked wrong.
                if (!mPasswordError) {
                    if (onGatewayCallBack != null) {
                        onGatewayCallBack.notifyGetSnapshot(mDID,result);
                    }
                }


            }

            @Override
            public void GetRecPhoto(String fileName, Bitmap result) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(),"GatewayItem fileName: "+fileName);
                // Passes fileName where every other callback passes mDID, so the listener receives
                // the photo keyed by its file name.
                if (!mPasswordError) {
                    if (onGatewayCallBack != null) {
                        onGatewayCallBack.notifyGetSnapshot(fileName,result);
                    }
                }


            }

            @Override
            public void Fail(String result) {
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyChange(mDID, WEBAPI_FAIL, result);
                }
            }
        });
    }

    /**
     * Builds a fresh WebAPISDFormat per call and sends the command only after the callback is
     * attached, so an early reply still has a handler. Only the single-argument PostCallBack and
     * Fail act. Both close the format connection before notifying with WEBAPI_SD_POSTCALLBACK or
     * WEBAPI_SD_FAIL. v, a and d go unchanged to requestCommand.
     */
    public void connect_webapiSDFormat(String v, String a, int d) {
        webAPISDFormat = new WebAPISDFormat(mPassword);
        webAPISDFormat.setOnWebAPIDigestCallBack(new OnWebAPIDigestCallBack() {
            @Override
            public void PostCallBack(String result) {
                webAPISDFormat.closeWebapiSDFormat();
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyChange(mDID, WEBAPI_SD_POSTCALLBACK, result);
                }
            }

            @Override
            public void PostCallBack(String url, String result) {

            }

            @Override
            public void GetCallBack(String result) {

            }

            @Override
            public void GetSnapshot(Bitmap result) {

            }

            @Override
            public void GetRecPhoto(String fileName, Bitmap result) {

            }

            @Override
            public void Fail(String result) {
                webAPISDFormat.closeWebapiSDFormat();
                if (onGatewayCallBack != null) {
                    onGatewayCallBack.notifyChange(mDID, WEBAPI_SD_FAIL, result);
                }
            }
        });
        webAPISDFormat.requestCommand(v, a, d);
    }

    /**
     * Multi-line dump after a leading newline, one "name: value" pair per line, covering identity,
     * port and connection fields.
     */
    @Override
    public String toString() {
        String show = "\n";
        show += "mName: " + mName + "\n";
        show += "mFriendlyName: " + mFriendlyName + "\n";
        show += "mPassword: " + mPassword + "\n";
        show += "mIsDelete: " + mIsDelete + "\n";
        show += "mPosition: " + mPosition + "\n";
        show += "mPower: " + mPower + "\n";
        show += "mWifi: " + mWifi + "\n";
        show += "mMac: " + mMac + "\n";
        show += "mLocalPort: " + mLocalPort + "\n";
        show += "mRTSPPort: " + mRTSPPort + "\n";
        show += "mSendPort: " + mSendPort + "\n";
        show += "mDownloadPort: " + mDownloadPort + "\n";
        show += "mMicPort: " + mMicPort + "\n";
        show += "mListenerPort: " + mListenerPort + "\n";
        show += "mDID: " + mDID + "\n";
        show += "mP2PID: " + mP2PID + "\n";
        show += "mHostAddress: " + mHostAddress + "\n";
        show += "mSocket: " + mSocket + "\n";
        show += "mP2PConnect: " + mP2PConnect + "\n";
        return show;
    }


    /**
     * Acts on the argument, not on this. The entry is replaced only when its DID is already in the
     * map, and then both the list slot at gatewayItem.mPosition and the map entry get the new
     * object. mPosition must be a valid list index, or List.set throws. A null map or an unknown
     * DID returns false.
     */
    public Boolean setGatewayItemByDID(GatewayItem gatewayItem) {
        if (BltcHomeActivity.mGatewayMap == null) {
            return false;
        }
        GatewayItem item = BltcHomeActivity.mGatewayMap.get(gatewayItem.mDID);
        if (item != null) {
            BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
            BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
            return true;
        }

        return false;
    }

    /**
     * Returns the mIsDelete flag of the item stored under did, which may be a different object
     * from this; an unknown DID gives false.
     */
    public boolean ismIsDelete(String did) {
        GatewayItem item = BltcHomeActivity.mGatewayMap.get(did);
        if (item != null) {
            return item.mIsDelete;
        }
        return false;
    }


    /**
     * Linear scan returning the first index whose mDID equals did, or -1. Every list entry needs a
     * non-null mDID for equals to be called.
     */
    public int getPositionByDID(String did) {
        for (int i = 0; i < BltcHomeActivity.mGatewayItems.size(); i++) {
            if (BltcHomeActivity.mGatewayItems.get(i).mDID.equals(did)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes 2, which has no named constant; setWifi_resId maps it to the no-connected icon
     * whatever the connection state.
     */
    public void setPasswordErrorState() {
        mPasswordError = true;
        this.mWifi = 2;
    }

    /**
     * Restores WIFI_CONNECT only when mP2PConnect is 2; otherwise mWifi keeps the 2 from
     * setPasswordErrorState until something else writes it.
     */
    public void setPasswordCorrect() {
        mPasswordError = false;
        if (mP2PConnect == 2)
            this.mWifi = WIFI_CONNECT;
    }

    /**
     * Takes the second underscore-separated segment and returns its second character. "Cam_A2B"
     * splits into "Cam" and "A2B", giving "2".
     */
    public String getType() {
        String num = mFriendlyName.split("_")[1];
        return num.substring(1, 2);
    }

    /**
     * Replaces spaces in the first segment, so "My Cam_A2B" gives "My_Cam". getP2PUserName below
     * keeps the space and gives "My Cam".
     */
    public String getUserName() {
        return mFriendlyName.split("_")[0].replace(" ", "_");
    }

    public String getP2PUserName() {
        return mFriendlyName.split("_")[0];
    }


    /**
     * Joins the P2P user name, a double slash, then MAC, hardware version, type and DID separated
     * by single slashes. With values U, M, H, 2 and D this gives "U//M/H/2/D"; a null field
     * appears as "null".
     */
    public String provideStr() {
        StringBuilder string = new StringBuilder();
        string.append(getP2PUserName());
        string.append("//");
        string.append(mMac);
        string.append("/");
        string.append(mHWVER);
        string.append("/");
        string.append(mType);
        string.append("/");
        string.append(mDID);
        String share = string.toString();
        if (share.equals("")) {
            return null;
        }
        return share;
    }

    /**
     * Characters 0 to 7 of mBLEUID; getMeshPwd takes characters 8 to 15.
     */
    public String getMeshName() {
        return mBLEUID.substring(0, 8);
    }

    public String getMeshPwd() {
        return mBLEUID.substring(8, 16);
    }

    // Refreshes all bindable properties from the current state
    public void setGatewaySelf() {
        this.setName();
        this.setWifi_resId();
        this.setEvent();
        this.setPower_resId();
        this.setRec_resId();
        this.setIs_show_remove();
        this.setBt();
        // Types "0" and "t" hide the event, record and bt controls; every other type, including
        // "2", shows them.
        switch (mType) {
            case "0":
            case "t":
                event_visibility = false;
                rec_visibility = false;
                bt_visibility = false;
                break;
            case "2":
            default:
                event_visibility = true;
                rec_visibility = true;
                bt_visibility = true;
                break;
        }
    }

    public void setDid(String did) {
        this.did = did;
        notifyPropertyChanged(BR.did);
    }

    public void setName() {
        this.name = mName;
        notifyPropertyChanged(BR.name);
    }

    public void setView(Bitmap view) {
        this.view = view;
        notifyPropertyChanged(BR.view);
    }

    public void setWifi_resId() {
        // When not fully connected (password error, P2P state other than 2, or no socket), 0 and 1
        // both show the plain icon. Only the connected branch shows the connecting icon for 1. A
        // value outside 0 to 2 leaves wifi_resId unchanged but still notifies.
        if (mPasswordError || mP2PConnect != 2 || !mSocket) {
            switch (mWifi) {
                case 0:
                    wifi_resId = R.drawable.icon_wifi;
                    break;
                case 1:
                    wifi_resId = R.drawable.icon_wifi;
                    break;
                case 2:
                    wifi_resId = R.drawable.icon_wifi_no_connected;
                    break;
            }
        } else {
            switch (mWifi) {
                case 0:
                    wifi_resId = R.drawable.icon_wifi;
                    break;
                case 1:
                    wifi_resId = R.drawable.icon_wifi_connecting;
                    break;
                case 2:
                    wifi_resId = R.drawable.icon_wifi_no_connected;
                    break;
            }
        }
        notifyPropertyChanged(BR.wifi_resId);
    }

    public void setEvent() {
        // Same connection test as setBt, plus mEventEnable, so a connected gateway with events
        // disabled shows false.
        if (mEventEnable && mWifi == WIFI_CONNECT && !mPasswordError && mP2PConnect == 2 && mSocket) {
            event = true;
        } else {
            event = false;
        }
        notifyPropertyChanged(BR.event);
    }

    public void setRec_resId() {
        // When connected with SD_MOUNT, REC_START gives the pressed icon. SD_ERROR with
        // mVideoStatus 1 gives the SD error icon. With SD_ERROR but mVideoStatus 0, the record
        // status still decides.
        if (mP2PConnect != 2 || mWifi != WIFI_CONNECT || mPasswordError || !mSocket) {
            rec_resId = R.drawable.cl_rec_list_nonpress;
        } else {
            if (mSDStatus.equals(SD_MOUNT) || mVideoStatus == 0) {
                if (mRecordStatus.equals(REC_START)) {
                    rec_resId = R.drawable.cl_rec_list_press;
                } else if (mRecordStatus.equals(REC_STOP)) {
                    rec_resId = R.drawable.cl_rec_list_nonpress;
                }
            } else {

                rec_resId = R.drawable.cl_rec_list_sd_error;
            }
        }
        notifyPropertyChanged(BR.rec_resId);
    }

    public void setPower_resId() {
        // Transitional power states win over the lights. Within the default case, the night and
        // event lights override mPower, so mPower OFF with mNightLight true still shows the
        // pressed icon.
        if (mWifi != WIFI_CONNECT || mPasswordError || mP2PConnect != 2 || !mSocket) {
            power_resId = R.drawable.cl_power;
        } else {
            switch (mPower) {
                //Update Power Status
                case POWER_OFF_TO_ON:
                    power_resId = R.drawable.cl_power_change;
                    break;
                case POWER_ON_TO_OFF:
                    power_resId = R.drawable.cl_power_press_change;
                    break;
                default:
                    // force display for night light or event light
                    if (mNightLight) {
                        power_resId = R.drawable.cl_power_press;
                    } else if (mEventLightON) {
                        power_resId = R.drawable.cl_power_press;
                    } else if (mPower == POWER_ON) {
                        power_resId = R.drawable.cl_power_press;
                    } else if (mPower == POWER_OFF) {
                        power_resId = R.drawable.cl_power;
                    }
                    break;
            }
        }
        notifyPropertyChanged(BR.power_resId);
    }

    public void setBt() {
        // True only when Wi-Fi is connected, the password is accepted, mP2PConnect is 2 and the
        // socket is up.
        if (mWifi == WIFI_CONNECT && !mPasswordError && mP2PConnect == 2 && mSocket) {
            bt = true;
        } else {
            bt = false;
        }
        notifyPropertyChanged(BR.bt);
    }

    /**
     * Copies the plain mIsShowRemove flag into the bound field so the view picks it up.
     */
    public void setIs_show_remove() {
        this.is_show_remove = mIsShowRemove;
        notifyPropertyChanged(BR.is_show_remove);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }
}
