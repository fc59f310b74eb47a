/*
 * Base activity that keeps the shared gateway list and map in BltcHomeActivity in step with P2P
 * connection events and gateway socket events, and shows the offline, pair-mode and OTA dialogs
 * for the gateway currently opened. Each event from BltcConnectP2P or from the current GatewayItem
 * is posted to a handler made on the main thread. There the matching GatewayItem is updated under
 * the shared write lock, put back into both mGatewayItems and mGatewayMap, and then a protected
 * ebee_ hook runs that subclasses override. Static fields hold the state all screens share: the
 * current gateway and its index, the active connect callback and the lock. onCreate must run
 * before onStart and onResume, because the callbacks they install use the handler and dialogs it
 * creates.
 */
package tw.com.ralmefen.bncblegateway;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.P2PConnect.BltcConnectP2P;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.UI.BltcDialogConfirm;
import tw.com.ralmefen.bncblegateway.UI.BltcDialogMessage;
import tw.com.ralmefen.bncblegateway.UI.BltcGatewayInstructionsActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcGatewaySettingActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcLightMeshOTAActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcQRCodeShareActivity;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.OnGatewayCallBack;
import tw.com.ralmefen.bncblegateway.model.Remote14Key;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class Bltc_eBEEActivity extends Activity {
    /**
     * Built in onCreate with the no-argument constructor, so it posts to the main looper; every
     * callback below funnels its work through it so list, map and dialog changes happen on one
     * thread.
     */
    private Handler handler = null;
    /**
     * Static, so only one instance exists for all screens; each onStart overwrites it with a
     * callback bound to the starting activity, and P2P events then reach that activity's handler
     * and hooks.
     */
    public static BltcConnectP2P.OnConnectCallBack connectCallBack = null;
    /**
     * Opened once in onCreate and used only by ebee_p2p_unreg to delete a stored gateway row.
     */
    private EBEEDB eBEEDB = null;
    /**
     * Reused as the row passed to eBEEDB.delete; ebee_p2p_unreg replaces it with the value
     * returned by putGatewayItemToJSON.
     */
    private DBItem dbItem = null;

    // Shared by all activities to guard the gateway list and map
    public static final ReadWriteLock gateway_lock = new ReentrantReadWriteLock();
    /**
     * Both views come from the one static lock, so a write in any activity excludes readers and
     * writers in every other activity.
     */
    private final Lock read_lock = gateway_lock.readLock();
    private final Lock write_lock = gateway_lock.writeLock();
    /**
     * Both set to this in onCreate; _activity is compared by identity with the home and other
     * singleton activities to decide whether dialogs may appear.
     */
    protected Activity _activity;
    protected Context context;
    /**
     * Shared by the offline dialog and the OTA dialog, so showing one resets the title, message
     * and listeners set by the other.
     */
    private BltcDialogMessage dialogMessage;
    protected BltcDialogConfirm dialogConfirm;

    /**
     * Index into BltcHomeActivity.mGatewayItems of the gateway the non-home screens work on;
     * isBackstage only restores a gateway when this is 0 or more, and goActivity passes it on as
     * the POSITION extra.
     */
    public static int eBEE_position = -1;
    /**
     * Read in onStart together with eBEEApplication.isBackstage to decide reSendList; it is not
     * set in this class.
     */
    public static boolean isMainActivityActive = false;
    /**
     * The gateway the current screen shows. Most callbacks compare its mDID with the event's DID,
     * and isBackstage reloads it from mGatewayItems.
     */
    public static GatewayItem eBEE_gateway;
    /**
     * Static and created only when still null, so the first activity to run onCreate makes it and
     * later ones keep it.
     */
    public static Handler pauseHandler = null;
    /**
     * Recomputed on every onStart: true only when the main activity is marked active and the app
     * was in the background.
     */
    public static boolean reSendList = false;

    private void readLock(){
        read_lock.lock();
    }

    private void readUnlock(){
        read_lock.unlock();
    }

    private void lock() {
        write_lock.lock();
    }

    private void unlock() {
        write_lock.unlock();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "onCreate activity: " + getClass().getSimpleName());
        _activity = this;
        context = this;
        dialogConfirm = new BltcDialogConfirm(this);
        dialogMessage = new BltcDialogMessage(this);
        if(eBEEApplication.connectP2P == null){
            eBEEApplication.connectP2P = new BltcConnectP2P();
        }
        if(handler == null){
            handler = new Handler();
        }
        if(eBEEDB == null){
            eBEEDB = new EBEEDB(this);
        }
        if(dbItem == null){
            dbItem = new DBItem();
        }
        if (pauseHandler == null) {
            pauseHandler = new Handler();
        }
        // When the network comes back, a non-home screen asks the connector to reconnect its
        // current gateway; on the home screen and on loss of network it only logs.
        networkConnectListener = new OnNetworkConnectListener() {
            @Override
            public void isNetworkConnect(boolean isConnected) {
                if(isConnected){
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "network connect");
                    if(_activity != BltcHomeActivity.get_BltcHomeActivityInstance()) {
                        if(eBEE_gateway != null){
                            eBEEApplication.connectP2P.set_p2p_connect(eBEE_gateway.mDID);
                        }
                    }
                }else{
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "network disconnect");
                }
            }
        };
    }

    private OnNetworkConnectListener networkConnectListener;

    @Override
    protected void onStart() {
        super.onStart();
        eBEEApplication.setOnNetworkConnectListener(networkConnectListener);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "onStart activity: " + getClass().getSimpleName());
        ShowMessenge.DbgLog(getClass().getSimpleName(),"isMainActivityActive: " + isMainActivityActive);
        // For example, returning from the background with the main activity marked active gives
        // true; a plain start from within the app gives false.
        if (isMainActivityActive && eBEEApplication.isBackstage) {
            reSendList = true;
        } else {
            reSendList = false;
        }
        // Both branches end the same way: a fresh connect callback bound to this activity is built
        // and registered, after first clearing the old registration. The first branch also creates
        // the connector if it was missing.
        if (eBEEApplication.connectP2P == null) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "connectP2P");
            eBEEApplication.connectP2P = new BltcConnectP2P();
            ShowMessenge.DbgLog(getClass().getSimpleName(), "connectP2p == null connectCallBack");
            setOnConnectCallBack();
            eBEEApplication.connectP2P.setOnConnectCallBack(null);
            eBEEApplication.connectP2P.setOnConnectCallBack(connectCallBack);
        } else {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "connectP2p != null connectCallBack");
            setOnConnectCallBack();
            eBEEApplication.connectP2P.setOnConnectCallBack(null);
            eBEEApplication.connectP2P.setOnConnectCallBack(connectCallBack);
        }
        isBackstage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Resources res = super.getResources();
        // setToDefaults resets fields such as fontScale to 1, and updateConfiguration applies that
        // to this activity's resources, so later resource lookups use the default configuration
        // instead of the system settings.
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        // Marks the app as foreground again; isBackstage() in onStart has already acted on the old
        // values.
        eBEEApplication.isBackstage = false;
        eBEEApplication.runDisconnect = false;
        // No callback is installed while no gateway is current, so gateway events are not
        // delivered to this screen until eBEE_gateway is set and the activity resumes again.
        if (eBEE_gateway != null) {
            eBEE_gateway.setOnGatewayCallBack(new OnGatewayCallBack() {
                @Override
                public void notifyNodeChange(String did, ArrayList<NodeItem> node) {
                    // Every notify method posts to the handler, so the hook runs later on the main
                    // thread rather than on the caller's thread.
                    handler.post(() -> ebee_notifyNodeChange(did, node));

                }

                @Override
                public void notifyPairNode(String did, ArrayList<NodeItem> node) {
                    handler.post(() -> ebee_notifyPairNode(did, node));
                }

                @Override
                public void notifyGroupChange(String did, ArrayList<GroupItem> group) {
                    handler.post(() -> ebee_notifyGroupChange(did, group));

                }

                @Override
                public void notifyGroupListChange(String did, ArrayList<GroupItem> groupList) {
                    handler.post(() -> ebee_notifyGroupListChange(did, groupList));
                }

                @Override
                public void notifyGroupMemberChange(String did, ArrayList<NodeItem> groupMember) {
                    handler.post(() -> ebee_notifyGroupMemberChange(did, groupMember));
                }

                @Override
                public void notifyGroupAdd(String did, int groupIdx) {
                    handler.post(() -> ebee_notifyGroupAdd(did, groupIdx));
                }

                @Override
                public void notifyGroupDel(String did) {
                    handler.post(() -> ebee_notifyGroupDel(did));
                }

                @Override
                public void notifyGroupEdit(String did, ArrayList<GroupItem> group) {
                    handler.post(() -> ebee_notifyGroupEdit(did, group));
                }

                @Override
                public void notifyChange(String did, int kind, String value) {
                    handler.post(() -> ebee_notifyChange(did, kind, value));
                }

                @Override
                public void notifyChange(String did, String url, String result) {
                    handler.post(() -> ebee_notifyChange(did, url, result));
                }

                @Override
                public void notifyChange(String did, boolean replied) {
                    handler.post(() -> ebee_notifyChange(did, replied));
                }

                @Override
                public void notifyTriggerListen(String did, int meshId) {
                    handler.post(() -> ebee_notifyTriggerListen(did, meshId));
                }

                @Override
                public void notifyChangeName(String did) {
                    handler.post(() -> ebee_notifyChangeName(did));
                }

                @Override
                public void disconnect(String did, String message) {
                    handler.post(() -> ebee_disconnect(did, message));
                }


                @Override
                public void notifyGetSnapshot(String did, Bitmap bitmap) {
                    handler.post(() -> ebee_notifyGetSnapshot(did, bitmap));
                }

                @Override
                public void notifyPairMode(String did, boolean pairMode) {
                    // Pair mode is written to the shared map entry and, when it is the current
                    // gateway, to eBEE_gateway too, so both copies agree. The hook runs only after
                    // unlock, so its dialog code does not run while the write lock is held.
                    handler.post(() -> {
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyPairMode in pair mode: " + pairMode);
                        lock();
                        if (BltcHomeActivity.mGatewayMap != null) {
                            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                            if (gatewayItem != null) {
                                gatewayItem.mIsPairMode = pairMode;
                                if (eBEE_gateway != null && eBEE_gateway.mDID.equals(did)) {
                                    eBEE_gateway.mIsPairMode = pairMode;
                                }
                                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                            }
                        }
                        unlock();
                        ebee_notifyPairMode(did, pairMode);
                    });

                }

                @Override
                public void notifyBroadcast(String did, boolean success) {
                    handler.post(() -> ebee_notifyBroadcast(did, success));
                }

                @Override
                public void notifyRemoteKetGroup(String did, Integer[] group) {
                    // These forwards are filtered to the current gateway at the time the runnable
                    // runs; events for other gateways are dropped.
                    handler.post(() -> {
                        if (did.equals(eBEE_gateway.mDID)) {
                            ebee_notifyRemoteKetGroup(did, group);
                        }
                    });
                }

                @Override
                public void notifyRemote14Key(String did, int nodeId, ArrayList<Remote14Key> key) {
                    handler.post(() -> {
                        if (did.equals(eBEE_gateway.mDID)) {
                            ebee_notifyRemote14Key(did, nodeId, key);
                        }
                    });

                }

                @Override
                public void notifyError(String did) {
                    handler.post(() -> {
                        if (did.equals(eBEE_gateway.mDID)) {
                            ebee_notifyError(did);
                        }
                    });
                }

                @Override
                public void notifyMicReady(String did) {
                    handler.post(() -> {
                        if (did.equals(eBEE_gateway.mDID)) {
                            ebee_notifyMicReady(did);
                        }
                    });
                }

                @Override
                public void notifyOTAList(String did, ArrayList otaList, ArrayList<NodeItem> nodeList) {
                    handler.post(() -> {
                        if (did.equals(eBEE_gateway.mDID)) {
                            ebee_notifyOTAList(did, otaList, nodeList);
                        }
                    });
                }

                @Override
                public void notifyOTA(String did, int otaCode, int progress) {
                    handler.post(() -> ebee_notifyOTA(did, otaCode, progress));
                }

                @Override
                public void notifyOTAMode(String did, boolean otaMode) {
                    // Same pattern as pair mode: the OTA flag is stored in the map, the list and
                    // eBEE_gateway, and then ebee_notifyOTAMode shows or dismisses the dialog
                    // without the lock.
                    handler.post(() -> {
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyOTAMode in ota mode: " + otaMode);
                        lock();
                        if (BltcHomeActivity.mGatewayMap != null) {
                            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                            if (gatewayItem != null) {
                                gatewayItem.mIsOTAMode = otaMode;
                                if (eBEE_gateway != null && eBEE_gateway.mDID.equals(did)) {
                                    eBEE_gateway.mIsOTAMode = otaMode;
                                }
                                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                            }
                        }
                        unlock();
                        ebee_notifyOTAMode(did, otaMode);
                    });

                }

                @Override
                public void notifyNodeGetMotion(String did, NodeItem node) {
                    handler.post(() -> ebee_notifyNodeGetMotion(did, node));
                }

                @Override
                public void notifySocketConnect(String did) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), did + " notifySocketConnect");
                    // Two separate posts; the handler runs them in order, so
                    // ebee_notifySocketConnect always sees mSocket already set to true.
                    handler.post(() -> {
                        lock();
                        if (BltcHomeActivity.mGatewayMap != null) {
                            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                            if (gatewayItem != null) {
                                gatewayItem.mSocket = true;
                                if (eBEE_gateway != null && eBEE_gateway.mDID.equals(did)) {
                                    eBEE_gateway.mSocket = true;
                                }
                                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                            }
                        }
                        unlock();
                    });
                    handler.post(() -> ebee_notifySocketConnect(did));
                }

            });
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Each call replaces the static connectCallBack with one whose runnables use this activity's
     * handler, lock calls and hooks. onStart registers it with the connector right after.
     */
    protected void setOnConnectCallBack() {
        connectCallBack = new BltcConnectP2P.OnConnectCallBack() {
            @Override
            public void p2p_connecting(String did) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_connecting: " + did);
                // A new attempt clears socket, full and wifi flags and sets mP2PConnect to 1. The
                // hook is called while the write lock is still held and only when the DID is in
                // the map.
                handler.post(
                        () -> {
                            lock();
                            if (BltcHomeActivity.mGatewayMap != null) {
                                GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                                if (gatewayItem != null) {
                                    gatewayItem.mP2PConnect = 1;
                                    gatewayItem.mSocket = false;
                                    gatewayItem.mIsFull = false;
                                    gatewayItem.mWifi = 0;
                                    BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                                    BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                                    ebee_p2p_connecting(gatewayItem.mDID, gatewayItem.mPosition);
                                }
                            }
                            unlock();
                        }
                );

            }

            @Override
            public void p2p_disconnect(String did) {
                handler.post(
                        () -> {
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_disconnect: " + did);
                            lock();
                            if (BltcHomeActivity.mGatewayMap != null) {
                                GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                                if (gatewayItem != null) {
                                    // An item whose mPosition is -1 has no row in mGatewayItems,
                                    // so it is removed from the map instead of being updated, and
                                    // no hook is called for it.
                                    if (gatewayItem.mPosition != -1) {
                                        gatewayItem.mP2PConnect = 0;
                                        gatewayItem.mSocket = false;
                                        // Disconnect sets mP2PConnect to 0 and mWifi to 2 and
                                        // closes all sockets. ebee_p2p_disconnect then runs under
                                        // the write lock and by default shows the offline dialog
                                        // for the current gateway.
                                        gatewayItem.closeAllSocketConnect();
                                        gatewayItem.mWifi = 2;
                                        BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                                        BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                                        ShowMessenge.DbgLog(getClass().getSimpleName(), "gateway: " + gatewayItem.toString());
                                        ebee_p2p_disconnect(gatewayItem.mDID, gatewayItem.mPosition);
                                    } else {
                                        BltcHomeActivity.mGatewayMap.remove(gatewayItem.mDID);
                                    }
                                }
                            }
                            unlock();
                        }
                );

            }

            @Override
            public void p2p_connect_error(String did) {
                handler.post(
                        () -> {
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_connect_error: " + did);
                            lock();
                            if (BltcHomeActivity.mGatewayMap != null) {
                                GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                                if (gatewayItem != null) {
                                    // The reset and the offline dialog happen only for listed
                                    // items, but ebee_p2p_connect_error is called even when
                                    // mPosition is -1, with that -1 as the index.
                                    if (gatewayItem.mPosition != -1) {
                                        gatewayItem.mP2PConnect = 0;
                                        gatewayItem.mSocket = false;
                                        gatewayItem.closeAllSocketConnect();
                                        gatewayItem.mWifi = 2;
                                        BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                                        BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                                        // The dialog is shown only on non-home screens and only
                                        // when the failing DID is the current gateway.
                                        if (eBEE_gateway != null && _activity != BltcHomeActivity.get_BltcHomeActivityInstance()) {
                                            ShowMessenge.DbgLog(getClass().getSimpleName(), "Bltc_eBEEActivity did: " + eBEE_gateway.mDID);
                                            if (eBEE_gateway.mDID.equals(did)) {
                                                showDisconnectConfirm();
                                            }
                                        }
                                    }
                                    ebee_p2p_connect_error(gatewayItem.mDID, gatewayItem.mPosition);
                                }
                            }
                            unlock();
                        }
                );
            }

            @Override
            public void p2p_connect_error_wait(String did) {
                handler.post(
                        () -> {
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_connect_error_wait: " + did);
                            lock();
                            if (BltcHomeActivity.mGatewayMap != null) {
                                GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                                if (gatewayItem != null) {
                                    // This is the same reset as in p2p_connect_error, but only the
                                    // list update checks mPosition for -1.
                                    gatewayItem.mP2PConnect = 0;
                                    gatewayItem.mSocket = false;
                                    gatewayItem.closeAllSocketConnect();
                                    gatewayItem.mWifi = 2;
                                    // The map entry is always written back, but the list only when
                                    // the item has a row.
                                    if (gatewayItem.mPosition != -1) {
                                        BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                                    }
                                    BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                                    if (eBEE_gateway != null && _activity != BltcHomeActivity.get_BltcHomeActivityInstance()) {
                                        ShowMessenge.DbgLog(getClass().getSimpleName(), "did: " + eBEE_gateway.mDID);
                                        if (eBEE_gateway.mDID.equals(did)) {
                                            showDisconnectConfirm();
                                        }
                                    }
                                    ebee_p2p_connect_error_wait(gatewayItem.mDID, gatewayItem.mPosition);
                                }
                            }
                            unlock();
                        }
                );
            }

            @Override
            public void p2p_connect_full(String did) {
                handler.post(
                        () -> {
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_connect_full: " + did);
                            lock();
                            if (BltcHomeActivity.mGatewayMap != null) {
                                GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                                if (gatewayItem != null) {
                                    gatewayItem.mP2PConnect = 0;
                                    gatewayItem.mSocket = false;
                                    gatewayItem.closeAllSocketConnect();
                                    // Unlike the error paths, there is no check of mPosition for
                                    // -1 here, and mIsFull stays true until the next
                                    // p2p_connecting clears it.
                                    gatewayItem.mIsFull = true;
                                    gatewayItem.mWifi = 2;
                                    BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                                    BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                                    ebee_p2p_connect_full(gatewayItem.mDID, gatewayItem.mPosition);
                                }
                            }
                            unlock();
                        }
                );
            }

            @Override
            public void p2p_open_port(P2P_Port ebeeP2PPort) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "open port");
                // The port data is handed to ebee_p2p_open_port on the main thread, which
                // dismisses any offline dialog and then records every port via setGatewayPort.
                handler.post(() -> ebee_p2p_open_port(ebeeP2PPort));
            }

            @Override
            public void p2p_open_socket(P2P_Port ebeeP2PPort) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "open socket: " + ebeeP2PPort.did);
                handler.post(() -> ebee_p2p_open_socket(ebeeP2PPort));
            }

            @Override
            public void p2p_close_port(P2P_Port ebeeP2PPort) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "eBeeActivity close port");
                // Routed to ebee_p2p_clock_port, which counts down mSocketRetry and either reopens
                // the socket port or disconnects the gateway.
                handler.post(() -> ebee_p2p_clock_port(ebeeP2PPort));
            }

            @Override
            public void p2p_resume(P2P_Port ebeeP2PPort) {
                handler.post(
                        () -> {
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "resume: " + ebeeP2PPort.did);
                            ebee_p2p_resume(ebeeP2PPort);
                        }
                );
            }

            @Override
            public void p2p_pause(String did) {
                handler.post(
                        () -> {
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "pause: " + did);
                            lock();
                            if (BltcHomeActivity.mGatewayMap != null) {
                                GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                                if (gatewayItem != null) {
                                    // Pause sets mP2PConnect to 3 and closes sockets but leaves
                                    // mWifi unchanged; the current gateway on a non-home screen
                                    // gets the offline dialog before the hook runs.
                                    gatewayItem.mP2PConnect = 3;
                                    gatewayItem.mSocket = false;
                                    gatewayItem.closeAllSocketConnect();
                                    BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                                    BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                                    if (eBEE_gateway != null && _activity != BltcHomeActivity.get_BltcHomeActivityInstance()) {
                                        ShowMessenge.DbgLog(getClass().getSimpleName(), "did: " + eBEE_gateway.mDID);
                                        if (eBEE_gateway.mDID.equals(gatewayItem.mDID)) {
                                            showDisconnectConfirm();
                                        }
                                    }
                                    ebee_p2p_pause(gatewayItem.mDID, gatewayItem.mPosition);
                                }
                            }
                            unlock();
                        }
                );
            }

            @Override
            public void p2p_init(boolean isInit) {
                // Only logs; the isInit flag does not change any gateway state here.
                if (isInit) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_init");
                }
            }

            @Override
            public void p2p_unreg(GatewayItem gatewayItem) {
                handler.post(
                        () -> ebee_p2p_unreg(gatewayItem)
                );

            }

            @Override
            public void p2p_pwd_error(String did) {
                handler.post(
                        () -> ebee_p2p_pwd_error(did)
                );

            }

            @Override
            public void p2p_connect_exist(String did, int gateway) {
                handler.post(
                        () -> ebee_p2p_connect_exist(did, gateway)
                );
            }

            @Override
            public void p2p_local(String did, boolean isLocal) {
                handler.post(
                        () -> ebee_p2p_local(did, isLocal)
                );
            }

            @Override
            public void p2p_can_deinit() {
                handler.post(
                        () -> ebee_p2p_can_deinit()
                );
            }
        };
    }

    protected void ebee_p2p_init(boolean isInit){

    }

    /**
     * Empty default hooks such as this one are called from the connect callback while the write
     * lock is held, so an override runs inside that critical section on the main thread.
     */
    protected void ebee_p2p_connecting(String did, int gatewayIdx){

    }

    /**
     * Default reaction to a lost connection: only the current gateway triggers the offline dialog.
     * An override replaces this behaviour.
     */
    protected void ebee_p2p_disconnect(String did, int gatewayIdx){
        if (eBEE_gateway != null) {
            if (did.equals(eBEE_gateway.mDID)) {
                showDisconnectConfirm();
            }
        }
    }

    protected void ebee_p2p_connect_error(String did, int gatewayIdx){

    }

    protected void ebee_p2p_connect_error_wait(String did, int gatewayIdx){

    }

    protected void ebee_p2p_connect_full(String did, int gatewayIdx){

    }

    protected void ebee_p2p_open_port(P2P_Port ebeeP2PPort){
        // Dismisses the offline dialog when the current gateway's port opens on a non-home screen;
        // the ports are then stored for every gateway, current or not.
        if (eBEE_gateway != null && this != BltcHomeActivity.get_BltcHomeActivityInstance()) {
            if (eBEE_gateway.mDID.equals(ebeeP2PPort.did)) {
                runOnUiThread(()-> {
                    dialogMessage.dismiss();
                });
            }
        }
        setGatewayPort(ebeeP2PPort);
    }

    protected void ebee_p2p_open_socket(P2P_Port ebeeP2PPort){
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(ebeeP2PPort.did);
            if (gatewayItem != null) {
                gatewayItem.mSendPort = ebeeP2PPort.send;
                gatewayItem.mListenerPort = ebeeP2PPort.listen;
                if (gatewayItem.socketConnect != null) {
                    gatewayItem.socketConnect.reConnect("127.0.0.1", gatewayItem.mSendPort, gatewayItem.mListenerPort);
                } else {
                    gatewayItem.connect_socket();
                }
                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
            }
        }
        unlock();
    }

    /**
     * Each closed port uses up one retry. For example, an mSocketRetry of 2 becomes 1 and the
     * socket port is reopened, and the next close makes it 0 and asks the connector to disconnect
     * the gateway at mPosition. The connector is called while the write lock is still held.
     */
    protected void ebee_p2p_clock_port(P2P_Port ebeeP2PPort){
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(ebeeP2PPort.did);
            if (gatewayItem != null) {
                gatewayItem.mSendPort = 0;
                gatewayItem.mListenerPort = 0;
                gatewayItem.mSocketRetry--;
                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                if (gatewayItem.mSocketRetry > 0) {
                    eBEEApplication.connectP2P.open_socket_port(ebeeP2PPort.did);
                } else {
                    eBEEApplication.connectP2P.set_gateway_disconnect(gatewayItem.mPosition);
                }
            }
        }
        unlock();
    }

    /**
     * A resumed link dismisses the offline dialog for the current gateway, then marks the item
     * connected (mP2PConnect 2, mWifi 1), opens its socket and stores the new p2pId.
     */
    protected void ebee_p2p_resume(P2P_Port ebeeP2PPort){
        ShowMessenge.DbgLog(getClass().getSimpleName(),"resume: " + ebeeP2PPort.did);
        if (this != BltcHomeActivity.get_BltcHomeActivityInstance()) {
            if(eBEE_gateway != null) {
                if(eBEE_gateway.mDID.equals(ebeeP2PPort.did)){
                    runOnUiThread(() -> dialogMessage.dismiss());
                }
            }
        }
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(ebeeP2PPort.did);
            if (gatewayItem != null) {
                gatewayItem.mP2PConnect = 2;
                gatewayItem.mWifi = 1;
                gatewayItem.connect_socket();
                gatewayItem.mP2PID = ebeeP2PPort.p2pId;
                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                ShowMessenge.DbgLog(getClass().getSimpleName(),"Bltc_eBEEActivity : " + BltcHomeActivity.mGatewayItems.get(gatewayItem.mPosition).toString());
            }
        }
        unlock();
    }

    protected void ebee_p2p_pause(String did, int gatewayIdx){

    }

    /**
     * Drops the gateway from the pending-delete list and map first. Its database row is deleted
     * only when the DID is no longer in mGatewayMap, so a gateway still shown keeps its stored
     * record.
     */
    protected void ebee_p2p_unreg(GatewayItem gatewayItem){
        lock();
        if (BltcHomeActivity.mGatewayDeleteItems.size() > 0) {
            BltcHomeActivity.mGatewayDeleteItems.remove(gatewayItem);
            GatewayItem foundGatewayItem = BltcHomeActivity.mGatewayDeleteMap.remove(gatewayItem.mDID);
        }
        // mGatewayMap is read here without the null check the other handlers make.
        GatewayItem exist = BltcHomeActivity.mGatewayMap.get(gatewayItem.mDID);
        if (exist != null) {
            ShowMessenge.DbgLog(getClass().getSimpleName(),"ebee_p2p_unreg exist ");
        } else {
            dbItem = dbItem.putGatewayItemToJSON(gatewayItem);
            ShowMessenge.DbgLog(getClass().getSimpleName(),dbItem.toString());
            boolean deleted = eBEEDB.delete(dbItem);
            ShowMessenge.DbgLog(getClass().getSimpleName(),"delete: " + deleted);
        }
        unlock();
    }

    /**
     * A password error marks the gateway offline (mP2PConnect 0, mWifi 2) but, unlike the other
     * failure paths, does not close its sockets.
     */
    protected void ebee_p2p_pwd_error(String did){
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
            if (gatewayItem != null) {
                gatewayItem.mP2PConnect = 0;
                gatewayItem.mWifi = 2;
                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                ShowMessenge.DbgLogWarm(getClass().getSimpleName(),"ebee_p2p_pwd_error gatewayItem: " + gatewayItem.toString());
            }
        }
        unlock();
    }

    protected void ebee_p2p_connect_exist(String did, int gatewayIdx){
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
        }
        unlock();
    }

    /**
     * A local link is treated as connected (2 and 1). A non-local one gets the same reset as a
     * disconnect: sockets closed, mP2PConnect 0 and mWifi 2.
     */
    protected void ebee_p2p_local(String did, boolean isLocal){
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
            if (gatewayItem != null) {
                if(isLocal){
                    gatewayItem.mP2PConnect = 2;
                    gatewayItem.mWifi = 1;
                }else{
                    gatewayItem.mP2PConnect = 0;
                    gatewayItem.mSocket = false;
                    gatewayItem.closeAllSocketConnect();
                    gatewayItem.mWifi = 2;
                }
                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
            }
        }
        unlock();
    }

    protected void ebee_p2p_can_deinit(){

    }

    /**
     * Acts only on a non-home screen for the current gateway; any message other than the three
     * compared strings is ignored.
     */
    protected void ebee_disconnect(String did, String message){
        if (this != BltcHomeActivity.get_BltcHomeActivityInstance()) {
            if (eBEE_gateway != null && eBEE_gateway.mDID.equals(did)) {
                if (message.equals("Close connect")) {
                    if (eBEE_gateway.mP2PConnect == 2) {
                        ShowMessenge.DbgLog(getClass().getSimpleName(), did + " reconnect");
                        if (eBEE_gateway.socketConnect != null) {
                            eBEE_gateway.socketConnect.reConnect("127.0.0.1", eBEE_gateway.mSendPort, eBEE_gateway.mListenerPort);
                        }
                    } else {
                        ShowMessenge.DbgLog(getClass().getSimpleName(), did + " socket connect close");
                    }
                } else if (message.equals("Timeout") || message.equals("Timeout check")) {
                    // On a timeout the item is marked socket-down with mWifi 2 under the lock. The
                    // connector is asked to close the socket port only after unlock, so that call
                    // does not run with the write lock held.
                    lock();
                    if (BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                        if (gatewayItem != null) {
                            gatewayItem.mSocket = false;
                            gatewayItem.closeAllSocketConnect();
                            gatewayItem.mWifi = 2;
                            BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                            BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                        }
                    }
                    unlock();
                    ShowMessenge.DbgLog(getClass().getSimpleName(), did + " ebeeactivity close_socket_port");
                    eBEEApplication.connectP2P.close_socket_port(did);
                }
            }
        }
    }

    protected void ebee_notifyNodeChange(String did, ArrayList<NodeItem> node){

    }

    protected void ebee_notifyPairNode(String did, ArrayList<NodeItem> node){

    }

    protected void ebee_notifyGroupChange(String did, ArrayList<GroupItem> group){

    }

    protected void ebee_notifyGroupListChange(String did, ArrayList<GroupItem> groupList){

    }

    protected void ebee_notifyGroupMemberChange(String did, ArrayList<NodeItem> groupMember){

    }

    protected void ebee_notifyGroupAdd(String did, int groupIdx){

    }

    protected void ebee_notifyGroupDel(String did){

    }

    protected void ebee_notifyGroupEdit(String did, ArrayList<GroupItem> group){

    }

    protected void ebee_notifyChange(String did, String url, String result){

    }

    protected void ebee_notifyChange(String did, int kind, String value){

    }

    protected void ebee_notifyChange(String did, boolean replied){

    }

    protected void ebee_notifyTriggerListen(String did, int meshId){

    }

    protected void ebee_notifyGetSnapshot(String did, Bitmap snapshot){

    }

    protected void ebee_notifyChangeName(String did){

    }

    /**
     * Entering pair mode on the current gateway shows a confirm dialog with the gateway name
     * formatted into the alert text; leaving pair mode dismisses that dialog.
     */
    protected void ebee_notifyPairMode(String did, boolean pairMode){
        if (eBEE_gateway != null && did.equals(eBEE_gateway.mDID)) {
            if (pairMode) {
                showInPairModeConfig(String.format(getString(R.string.ebee_alert_in_pair_mode), eBEE_gateway.mName));
            } else {
                runOnUiThread(() -> {
                    dialogConfirm.dismiss();
                });
            }
        }
    }

    protected void ebee_notifyBroadcast(String did, boolean success){

    }

    protected void ebee_notifyRemoteKetGroup(String did, Integer[] group){

    }

    protected void ebee_notifyRemote14Key(String did, int nodeId, ArrayList<Remote14Key> key){

    }

    protected void ebee_notifyError(String did){

    }

    protected void ebee_notifyMicReady(String did){

    }

    protected void ebee_notifyOTAList(String did, ArrayList otaList, ArrayList<NodeItem> nodeList){

    }

    /**
     * otaCode is ignored; only progress sets the OTA flag. Values above 100 clear it and values of
     * 100 or below set it, so 101 clears and 100 sets. mGatewayMap must not be null here.
     */
    protected void ebee_notifyOTA(String did, int otaCode, int progress){
        lock();
        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
        if (gatewayItem != null) {
            if (progress > 100 ) {
                gatewayItem.mIsOTAMode = false;
            } else if (progress <= 100) {
                gatewayItem.mIsOTAMode = true;
            }
            BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
            BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
        }
        unlock();
    }

    /**
     * Entering OTA mode on the current gateway shows the OTA notice, which leads to the OTA
     * screen; leaving OTA mode dismisses dialogConfirm.
     */
    protected void ebee_notifyOTAMode(String did, boolean otaMode){
        if (eBEE_gateway != null && did.equals(eBEE_gateway.mDID)) {
            if (otaMode) {
                showOTAMode(String.format(getString(R.string.ebee_alert_ota), eBEE_gateway.mName));
            } else {
                runOnUiThread(() -> {
                    dialogConfirm.dismiss();
                });
            }
        }
    }

    protected void ebee_notifyNodeGetMotion(String did, NodeItem node){

    }

    protected void ebee_notifySocketConnect(String did){

    }

    // Restores the current gateway after returning from the background and reconnects it if needed
    protected void isBackstage(){
        // The home activity has no current gateway, so the whole restore step is skipped there.
        if (this != BltcHomeActivity.get_BltcHomeActivityInstance()) {
            lock();
            if (eBEE_position >= 0) {
                if (BltcHomeActivity.mGatewayItems != null && BltcHomeActivity.mGatewayItems.size() > 0) {
                    // Reloads eBEE_gateway from the shared list so the static copy matches the
                    // list entry at eBEE_position.
                    eBEE_gateway = BltcHomeActivity.mGatewayItems.get(eBEE_position);
                    if (eBEE_gateway.mIsOTAMode) {
                        // A gateway still in OTA mode forces the OTA screen, unless this screen is
                        // already that screen, with eBEE_position passed as POSITION.
                        if (!_activity.getClass().getSimpleName().equals("BltcLightMeshOTAActivity")) {
                            Intent intent = new Intent(this, BltcLightMeshOTAActivity.class);
                            intent.putExtra("POSITION", eBEE_position);
                            startActivity(intent);
                        }
                    }
                } else {
                    // With no gateways loaded, the current index cannot be resolved, so the app
                    // returns to the home screen; SINGLE_TOP reuses a home instance already on top
                    // instead of stacking a new one.
                    if (!getClass().getSimpleName().equals("BltcHomeActivity")) {
                        Intent intent = new Intent(this, BltcHomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                }
            }
            unlock();
            // Only a return from the background shows the offline dialog (when runDisconnect is
            // set) or reconnects; eBEE_gateway may be null here when eBEE_position is -1.
            if (eBEEApplication.isBackstage) {
                if (eBEEApplication.runDisconnect) {
                    if (eBEE_gateway != null) {
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "did: " + eBEE_gateway.mDID);
                        showDisconnectConfirm();
                    }
                }
                if (eBEE_gateway != null) {
                    // Any state other than 2 triggers a reconnect.
                    GatewayItem mapGateway = BltcHomeActivity.mGatewayMap.get(eBEE_gateway.mDID);
                    if (mapGateway != null && mapGateway.mP2PConnect != 2) {
                        eBEEApplication.connectP2P.set_p2p_connect(eBEE_gateway.mDID);
                    }
                }
            }
        }

    }

    /**
     * Copies every port from the P2P result into the item and marks it connected. connect_webapi
     * runs at once, while connect_socket is posted and so runs after this runnable finishes and
     * the lock is released.
     */
    protected void setGatewayPort(P2P_Port ebeeP2PPort) {
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(ebeeP2PPort.did);
            if (gatewayItem != null) {
                gatewayItem.mP2PID = ebeeP2PPort.p2pId;
                gatewayItem.mLocalPort = ebeeP2PPort.local;
                gatewayItem.mDownloadPort = ebeeP2PPort.download;
                gatewayItem.mSendPort = ebeeP2PPort.send;
                gatewayItem.mListenerPort = ebeeP2PPort.listen;
                gatewayItem.mRTSPPort = ebeeP2PPort.rtsp;
                gatewayItem.mMicPort = ebeeP2PPort.mic;
                gatewayItem.mP2PConnect = 2;
                gatewayItem.mWifi = 1;
                handler.post(gatewayItem::connect_socket);
                gatewayItem.connect_webapi();
                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                ShowMessenge.DbgLog(getClass().getSimpleName(), "eBEE_position: " + eBEE_position);
                // Called inside the lock, after the map holds the updated item, so ebee_open_port
                // picks up the new values.
                ebee_open_port(ebeeP2PPort);
            }
        }
        unlock();
    }

    /**
     * Points eBEE_gateway at the map's entry for the opened DID when that DID is the current
     * gateway, so the current screen uses the item that holds the new ports.
     */
    protected void ebee_open_port(P2P_Port ebeeP2PPort) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_open_port port: " + ebeeP2PPort.did);
        if (BltcHomeActivity.mGatewayMap.get(ebeeP2PPort.did) != null) {
            if (eBEE_gateway != null) {
                if (eBEE_gateway.mDID.equals(ebeeP2PPort.did)) {
                    eBEE_gateway = BltcHomeActivity.mGatewayMap.get(ebeeP2PPort.did);
                }
            }
        }
    }

    /**
     * The positive button asks the current gateway's socket to leave pair mode and then closes the
     * dialog; the negative button only closes it. The dialog is shown only while the activity is
     * not finishing.
     */
    protected void showInPairModeConfig(String message){
        dialogConfirm.setTitle(getResources().getString(R.string.ebee_warning_title));
        dialogConfirm.setButtonName(getResources().getString(R.string.ebee_alert_pair_mode_confirm), getResources().getString(R.string.button_cancel));
        dialogConfirm.setMessage(message);
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                if(eBEE_gateway != null){
                    if(eBEE_gateway.socketConnect != null){
                        eBEE_gateway.socketConnect.exitPairMode();
                    }
                }
                runOnUiThread(() -> {
                    dialogConfirm.dismiss();
                });
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> {
                    dialogConfirm.dismiss();
                });
            }
        });
        if(!isFinishing()){
            runOnUiThread(() -> {
                dialogConfirm.show();
            });
        }
    }

    /**
     * Suppressed on the gateway settings, QR share and instructions screens, and when there is no
     * current gateway.
     */
    private void showDisconnectConfirm(){
        if (_activity != BltcGatewaySettingActivity.getGatewaySettingActivity() && _activity != BltcQRCodeShareActivity.getActivity()
                && _activity != BltcGatewayInstructionsActivity.getActivity() && eBEE_gateway != null) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "activity: " + getClass().getSimpleName());
            dialogMessage.setTitle(getString(R.string.ebee_alert_target_offline_title));
            dialogMessage.setMessage(String.format(getString(R.string.ebee_alert_disconnect), eBEE_gateway.mName));
            dialogMessage.setButtonName(getResources().getString(R.string.button_home));
            // Both the button and cancelling the dialog return to the home screen; CLEAR_TOP with
            // SINGLE_TOP removes the screens above an existing home instance and reuses it.
            dialogMessage.setOnButtonClickListener(view -> {
                runOnUiThread(() -> {
                    Intent i = new Intent(_activity, BltcHomeActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    dialogMessage.dismiss();
                });

            });
            dialogMessage.setOnCancelListener(dialog -> {
                Intent i = new Intent(_activity, BltcHomeActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                dialogMessage.dismiss();
            });
            // The isShowing check keeps repeated disconnect, error and pause callbacks from
            // showing the dialog more than once.
            if (!isFinishing() && !dialogMessage.isShowing()) {
                runOnUiThread(() -> {
                    dialogMessage.show();
                });
            }
        }
    }

    /**
     * Both the button and cancel dismiss the notice and move to the OTA screen through goActivity,
     * so either path leads there.
     */
    private void showOTAMode(String message){
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(view -> {
            runOnUiThread(() -> {
                dialogMessage.dismiss();
            });
            goActivity(BltcLightMeshOTAActivity.class);
        });
        dialogMessage.setOnCancelListener(dialog -> {
            runOnUiThread(() -> {
                dialogMessage.dismiss();
            });
            goActivity(BltcLightMeshOTAActivity.class);
        });
        if(!isFinishing()){
            runOnUiThread(() -> {
                dialogMessage.show();
            });
        }
    }

    /**
     * Every screen opened this way gets eBEE_position as the POSITION extra and reuses an existing
     * instance of the target via CLEAR_TOP with SINGLE_TOP.
     */
    protected void goActivity(Class activityClass){
        Intent intent = new Intent(this, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
    }
}
