/*
 * Base activity for screens that work with one selected gateway. The selected gateway is held in
 * the static eBEE_gateway and is picked from BltcHomeActivity.mGatewayItems by eBEE_position.
 * Network changes, P2P connection events and per-gateway notifications are re-posted onto a
 * Handler made in onCreate and passed to protected ebee_* hooks. Subclasses override the empty
 * hooks; the others update the shared BltcHomeActivity.mGatewayMap and mGatewayItems under the
 * static write lock. Setup has to run in order: onCreate builds the handler, dialogs and network
 * listener; onStart picks the gateway and installs the connect callback; onResume attaches the
 * gateway callback. When the selected gateway drops, a dialog sends the user back to the home
 * screen.
 */
package tw.com.ralmefen.bncblegateway;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.fisheye.sdk.FisheyeSDK;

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
import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.OnGatewayCallBack;
import tw.com.ralmefen.bncblegateway.model.Remote14Key;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class Bltc_eBEEFragmentActivity extends FragmentActivity {

    /**
     * Set to this in onCreate. Used as the Intent context inside the dialog listeners, and
     * compared with the home activity instance in p2p_pause.
     */
    protected Activity _activity;
    /**
     * Static index into BltcHomeActivity.mGatewayItems, so the selection survives moving between
     * activities. A negative value means no selection, and onStart then keeps eBEE_gateway as it
     * is. goActivity forwards it as the "POSITION" extra.
     */
    public static int eBEE_position = -1;
    /**
     * Static and shared by every subclass instance. The hooks compare incoming DIDs against its
     * mDID to decide whether an event concerns the gateway on screen. onCreate replaces null with
     * an empty GatewayItem, so later code can dereference it once onCreate has run.
     */
    public static GatewayItem eBEE_gateway = null;
    /**
     * Static, and rebuilt by setOnConnectCallBack in every onStart. The lambdas capture the
     * activity that built them, so P2P events go to the handler and dialogs of whichever activity
     * started most recently.
     */
    public static BltcConnectP2P.OnConnectCallBack connectCallBack;
    // Shared lock guarding the gateway list and map across activities
    public final static ReadWriteLock gateway_lock = new ReentrantReadWriteLock();
    /**
     * Both views come from the one static lock, so the write lock held here also excludes every
     * other activity instance touching the gateway collections.
     */
    private final Lock read_lock = gateway_lock.readLock();
    private final Lock write_lock = gateway_lock.writeLock();

    private void readLock() {
        read_lock.lock();
    }

    private void readUnlock() {
        read_lock.unlock();
    }

    /**
     * The write lock is reentrant. setGatewayPort holds it and calls ebee_open_port, which takes
     * it again on the same thread without deadlocking. Each lock() must be matched by one unlock()
     * on the same thread.
     */
    private void lock() {
        write_lock.lock();
    }

    private void unlock() {
        write_lock.unlock();
    }

    /**
     * Made in onCreate with the no-argument constructor, so it is bound to the looper of the
     * thread running onCreate, the main thread. Every callback posted through it runs there, in
     * posting order.
     */
    private Handler handler = null;

    /**
     * Opened in onCreate and used only by ebee_p2p_unreg, to delete the stored record of a gateway
     * that is no longer listed.
     */
    private EBEEDB eBEEDB = null;
    /**
     * Replaced by the value returned from putGatewayItemToJSON each time a gateway is
     * unregistered. The previous contents are not reused.
     */
    private DBItem dbItem = null;

    /**
     * Protected so subclasses can reuse it. showInPairModeConfig reassigns its title, buttons,
     * message and listener before each show.
     */
    protected BltcDialogConfirm dialogConfirm;
    /**
     * One dialog instance serves the disconnect warning and the OTA warning. Every setup
     * overwrites the texts and listeners of the previous one. It is dismissed when the selected
     * gateway resumes or opens its port.
     */
    private BltcDialogMessage dialogMessage;

    protected void ebee_p2p_init(final boolean success) {
    }

    /**
     * From here on, the empty hooks are called on the handler thread through the gateway callback
     * set in onResume. Subclasses override only the ones they react to; the default does nothing.
     */
    protected void ebee_notifyNodeChange(final String did, final ArrayList<NodeItem> nodeList) {
    }

    protected void ebee_notifyPairNode(final String did, final ArrayList<NodeItem> nodeList) {
    }

    protected void ebee_notifyGroupChange(final String did, final ArrayList groupList) {
    }

    protected void ebee_notifyGroupListChange(final String did, final ArrayList groupList) {
    }

    protected void ebee_notifyGroupMemberChange(final String did, final ArrayList nodeList) {
    }

    protected void ebee_notifyGroupAdd(final String did, final int groupID) {
    }

    protected void ebee_notifyGroupDel(final String did) {
    }

    protected void ebee_notifyGroupEdit(final String did, final ArrayList<GroupItem> groupList) {
    }

    /**
     * Three ebee_notifyChange overloads are told apart only by parameter types: (int, String),
     * (String, String) and (boolean).
     */
    protected void ebee_notifyChange(final String did, final int kind, final String value) {
    }

    protected void ebee_notifyChange(final String did, final String url, final String result) {
    }

    protected void ebee_notifyChange(final String did, final boolean replied) {
    }

    protected void ebee_notifyTriggerListen(final String did, final int meshId) {
    }

    protected void ebee_notifyChangeName(final String did) {
    }

    /**
     * Acts only when the DID is the selected gateway's. "Close connect" reconnects the socket when
     * mP2PConnect is 2. "Timeout" or "Timeout check" marks the shared entry offline and closes the
     * P2P socket port. Any other message is ignored. message must not be null, because equals is
     * called on it.
     */
    protected void ebee_disconnect(final String did, final String message) {
        if (eBEE_gateway != null) {
            if (eBEE_gateway.mDID.equals(did)) {
                if (message.equals("Close connect")) {
                    // In this class mP2PConnect is 2 after resume, open port or a local link. It
                    // is 1 while connecting, 3 when paused, and 0 after disconnects and errors.
                    // Only the connected state gets an automatic socket reconnect.
                    if (eBEE_gateway.mP2PConnect == 2) {
                        ShowMessenge.DbgLog(getClass().getSimpleName(), did + " reconnect");
                        if (eBEE_gateway.socketConnect != null) {
                            // Reconnects to the loopback address using the send and listen ports
                            // last stored from a P2P_Port by setGatewayPort or
                            // ebee_p2p_open_socket.
                            eBEE_gateway.socketConnect.reConnect("127.0.0.1", eBEE_gateway.mSendPort, eBEE_gateway.mListenerPort);
                        }
                    } else {
                        ShowMessenge.DbgLog(getClass().getSimpleName(), did + " socket connect close");
                    }
                } else if (message.equals("Timeout") || message.equals("Timeout check")){
                    // The write lock is needed because both shared collections are modified below.
                    lock();
                    if (BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                        if (gatewayItem != null) {
                            gatewayItem.mSocket = false;
                            gatewayItem.closeAllSocketConnect();
                            // mWifi is set to 2 on every offline path in this class. Connected
                            // paths set it to 1, and connecting sets it to 0.
                            gatewayItem.mWifi = 2;
                            // The entry is written back into the list at mPosition and into the
                            // map under mDID, keeping both views in step. mPosition must be a
                            // valid index of mGatewayItems, or set throws.
                            BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                            BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                        }
                    }
                    unlock();
                    ShowMessenge.DbgLog(getClass().getSimpleName(), did + " close_socket_port");
                    // close_socket_port is called after the lock is released, so the P2P layer is
                    // not entered while the shared collections are held.
                    eBEEApplication.connectP2P.close_socket_port(did);
                }
            }
        }
    }

    protected void ebee_notifyNodeGetMotion(final String did, final NodeItem nodeItem) {
    }

    protected void ebee_notifyBroadcast(final String did, final boolean isBroadcast) {
    }

    protected void ebee_notifyGetSnapshot(final String did, final Bitmap bitmap) {
    }

    protected void ebee_notifyMicReady(final String did) {
    }

    protected void ebee_notifyOTAList(final String did, final ArrayList events, final ArrayList nodeList) {
    }

    protected void ebee_notifyRemoteKetGroup(final String did, final Integer[] groupList) {
    }

    protected void ebee_notifyRemote14Key(final String did, final int index, final ArrayList<Remote14Key> remote14KeyList) {
    }

    protected void ebee_notifyError(final String did) {
    }

    protected void ebee_notifySocketConnect(final String did) {
    }

    protected void ebee_network_disconnect() {
    }

    public Bltc_eBEEFragmentActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the SDK is not initialised, the home activity is started, but setup below still
        // runs for this instance.
        if (!FisheyeSDK.isInitialize()) {
            goActivity(BltcHomeActivity.class);
        }

        ShowMessenge.DbgLog(getClass().getSimpleName(), "onCreate activity: " + getClass().getSimpleName());
        _activity = this;

        dialogConfirm = new BltcDialogConfirm(this);
        dialogMessage = new BltcDialogMessage(this);

        // Each null check only fills a field that is still empty. The static eBEE_gateway keeps
        // any selection made by an earlier activity.
        if (handler == null) {
            handler = new Handler();
        }

        if (eBEEDB == null) {
            eBEEDB = new EBEEDB(this);
        }

        if (dbItem == null) {
            dbItem = new DBItem();
        }

        if (eBEE_gateway == null) {
            eBEE_gateway = new GatewayItem();
        }

        // On reconnect the listener asks the P2P layer to connect the selected gateway again. On
        // loss it defers to ebee_network_disconnect, which does nothing unless overridden. It only
        // takes effect after onStart registers it.
        networkConnectListener = new OnNetworkConnectListener() {
            @Override
            public void isNetworkConnect(boolean connect) {
                if (connect) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "Bltc_eBEEFragmentActivity network connect");
                    if (eBEE_gateway != null) {
                        eBEEApplication.connectP2P.set_p2p_connect(eBEE_gateway.mDID);
                    }
                } else {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "Bltc_eBEEFragmentActivity network disconnect");
                    ebee_network_disconnect();
                }
            }
        };
    }

    private OnNetworkConnectListener networkConnectListener;

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here lets the visible activity receive network changes. The listener was
        // built in onCreate, which always runs before onStart.
        eBEEApplication.setOnNetworkConnectListener(networkConnectListener);

        Resources res = super.getResources();
        // A default Configuration is pushed into the resources, so layouts use default values such
        // as a font scale of 1 rather than the device settings.
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());

        ShowMessenge.DbgLog(getClass().getSimpleName(), "onStart activity: " + getClass().getSimpleName());
        // With a valid selection, the static gateway is refreshed from the shared list, so it
        // reflects changes made by other screens. eBEE_position must be below the list size. An
        // empty or null list sends the user to the home activity instead.
        if (eBEE_position >= 0) {
            if ((BltcHomeActivity.mGatewayItems != null) &&
                    (BltcHomeActivity.mGatewayItems.size() > 0)){
                eBEE_gateway = BltcHomeActivity.mGatewayItems.get(eBEE_position);
            } else {
                Intent intent = new Intent(this, BltcHomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }

        // When eBEEApplication.isBackstage is set, the map entry for the selected gateway is
        // checked. A pending runDisconnect shows the offline dialog. An entry not in state 2 gets
        // a fresh P2P connect request. mGatewayMap must be non-null here.
        if (eBEEApplication.isBackstage) {
            GatewayItem mapGateway = BltcHomeActivity.mGatewayMap.get(eBEE_gateway.mDID);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "mGatewayMap.get(eBEE_gateway.mDID).mP2PConnect: " + (mapGateway != null ? mapGateway.mP2PConnect : "null"));
            if (eBEEApplication.runDisconnect) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "did: " + eBEE_gateway.mDID);
                if ((eBEE_gateway != null) &&
                        (eBEE_gateway.mDID.equals(eBEE_gateway.mDID))) {
                    showDisconnectConfirm();
                }
            }
            if ((eBEE_gateway != null) &&
                    (mapGateway != null) && (mapGateway.mP2PConnect != 2)) {
                eBEEApplication.connectP2P.set_p2p_connect(eBEE_gateway.mDID);
            }
        }

        // Both branches end the same way. The application-wide BltcConnectP2P is created if
        // missing, then a new callback bound to this activity is built and installed, first
        // clearing the old one with null.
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
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared on resume, so a disconnect flag raised while in the background leads to at most
        // one dialog, shown from onStart.
        eBEEApplication.runDisconnect = false;
        // Each resumed activity installs its own callback on the selected gateway, replacing the
        // previous screen's. Every method posts to this activity's handler, so the hooks run on
        // the main thread in arrival order. eBEE_gateway must be non-null.
        eBEE_gateway.setOnGatewayCallBack(new OnGatewayCallBack() {
            @Override
            public void notifyNodeChange(final String did, final ArrayList<NodeItem> nodeList) {
                handler.post(() -> ebee_notifyNodeChange(did, nodeList));
            }

            @Override
            public void notifyPairNode(final String did, final ArrayList<NodeItem> nodeList) {
                handler.post(() -> ebee_notifyPairNode(did, nodeList));
            }

            @Override
            public void notifyGroupChange(final String did, final ArrayList<GroupItem> groupList) {
                handler.post(() -> ebee_notifyGroupChange(did, groupList));
            }

            @Override
            public void notifyGroupListChange(final String did, final ArrayList<GroupItem> groupList) {
                handler.post(() -> ebee_notifyGroupListChange(did, groupList));
            }

            @Override
            public void notifyGroupMemberChange(final String did, final ArrayList<NodeItem> nodeList) {
                handler.post(() -> ebee_notifyGroupMemberChange(did, nodeList));
            }

            @Override
            public void notifyGroupAdd(final String did, final int groupID) {
                handler.post(() -> ebee_notifyGroupAdd(did, groupID));
            }

            @Override
            public void notifyGroupDel(final String did) {
                handler.post(() -> ebee_notifyGroupDel(did));
            }

            @Override
            public void notifyGroupEdit(final String did, final ArrayList<GroupItem> groupList) {
                handler.post(() -> ebee_notifyGroupEdit(did, groupList));
            }

            @Override
            public void notifyChange(final String did, final int kind, final String value) {
                handler.post(() -> ebee_notifyChange(did, kind, value));
            }

            @Override
            public void notifyChange(final String did, final String url, final String result) {
                handler.post(() -> ebee_notifyChange(did, url, result));
            }

            @Override
            public void notifyChange(final String did, final boolean replied) {
                handler.post(() -> ebee_notifyChange(did, replied));
            }

            @Override
            public void notifyTriggerListen(final String did, final int meshId) {
                handler.post(() -> ebee_notifyTriggerListen(did, meshId));
            }

            @Override
            public void notifyChangeName(final String did) {
                handler.post(() -> ebee_notifyChangeName(did));
            }

            @Override
            public void disconnect(final String did, final String message) {
                // Disconnect reports go through ebee_disconnect, which has a default body that
                // reconnects or closes the socket. Subclasses overriding it should keep that
                // behaviour.
                handler.post(() -> ebee_disconnect(did, message));
            }

            @Override
            public void notifyGetSnapshot(final String did, final Bitmap bitmap) {
                handler.post(() -> ebee_notifyGetSnapshot(did, bitmap));
            }

            @Override
            public void notifyPairMode(final String did, final boolean isPairMode) {
                handler.post(() -> ebee_notifyPairMode(did, isPairMode));
            }

            @Override
            public void notifyBroadcast(final String did, final boolean state) {
                handler.post(() -> ebee_notifyBroadcast(did, state));
            }

            @Override
            public void notifyRemoteKetGroup(final String did, final Integer[] groupList) {
                handler.post(() -> {
                    // The DID check runs when the posted task executes, not when the event
                    // arrives. If the selection changes in between, the event is dropped. The same
                    // filter guards the remote key, error, mic and OTA list events below.
                    if (did.equals(eBEE_gateway.mDID)) {
                        ebee_notifyRemoteKetGroup(did, groupList);
                    }
                });
            }

            @Override
            public void notifyRemote14Key(final String did, final int index, final ArrayList<Remote14Key> remote14KeyList) {
                handler.post(() -> {
                    if (did.equals(eBEE_gateway.mDID)) {
                        ebee_notifyRemote14Key(did, index, remote14KeyList);
                    }
                });
            }

            @Override
            public void notifyError(final String did) {
                handler.post(() -> {
                    if (did.equals(eBEE_gateway.mDID)) {
                        ebee_notifyError(did);
                    }
                });
            }

            @Override
            public void notifyMicReady(final String did) {
                handler.post(() -> {
                    if (did.equals(eBEE_gateway.mDID)) {
                        ebee_notifyMicReady(did);
                    }
                });
            }

            @Override
            public void notifyOTAList(final String did, final ArrayList events, final ArrayList<NodeItem> nodeList) {
                handler.post(() -> {
                    if (did.equals(eBEE_gateway.mDID)) {
                        ebee_notifyOTAList(did, events, nodeList);
                    }
                });
            }

            @Override
            public void notifyOTA(final String did, final int otaCode, final int percent) {
                handler.post(() -> ebee_notifyOTA(did, otaCode, percent));
            }

            @Override
            public void notifyOTAMode(final String did, final boolean isOTAMode) {
                handler.post(() -> ebee_notifyOTAMode(did, isOTAMode));
            }

            @Override
            public void notifyNodeGetMotion(final String did, final NodeItem nodeItem) {
                handler.post(() -> ebee_notifyNodeGetMotion(did, nodeItem));
            }

            // Two posts to the same handler run in order. The shared entry is marked
            // socket-connected first, so ebee_notifySocketConnect already sees mSocket true.
            @Override
            public void notifySocketConnect(final String did) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), did + " notifySocketConnect");
                handler.post(() -> {
                    lock();
                    if (BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                        if (gatewayItem != null) {
                            gatewayItem.mSocket = true;
                            // eBEE_gateway is also updated when it matches, so the on-screen copy
                            // agrees with the map whether or not it is the same object.
                            if ((eBEE_gateway != null) && (eBEE_gateway.mDID.equals(did))) {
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
     * Each P2P state event is posted to the handler. Most update the entry for the DID in the
     * shared map under the write lock, then call the matching ebee_p2p_* hook while still holding
     * it. Overrides may take the lock again because it is reentrant. Events for DIDs missing from
     * the map are ignored.
     */
    protected void setOnConnectCallBack() {
        connectCallBack = new BltcConnectP2P.OnConnectCallBack() {
            @Override
            public void p2p_connecting(String did) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_connecting: " + did);
                handler.post(() -> {
                    lock();
                    if (BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                        if (gatewayItem != null) {
                            // Connecting also clears mIsFull and mSocket, so a "full" flag or
                            // socket state from an earlier attempt does not carry over.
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
                });
            }

            @Override
            public void p2p_disconnect(String did) {
                handler.post(() -> {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_disconnect: " + did);
                    lock();
                    if (BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                        if (gatewayItem != null) {
                            // Disconnect, connect error, error-wait and full events reset the
                            // entry the same way: state 0, mWifi 2, all sockets closed.
                            gatewayItem.mP2PConnect = 0;
                            gatewayItem.mSocket = false;
                            gatewayItem.closeAllSocketConnect();
                            gatewayItem.mWifi = 2;
                            BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                            BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "gateway: " + gatewayItem.toString());
                            ebee_p2p_disconnect(gatewayItem.mDID, gatewayItem.mPosition);
                        }
                    }
                    unlock();
                });
            }

            @Override
            public void p2p_connect_error(String did) {
                handler.post(() -> {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_connect_error: " + did);
                    lock();
                    if (BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                        if (gatewayItem != null) {
                            gatewayItem.mP2PConnect = 0;
                            gatewayItem.mSocket = false;
                            gatewayItem.closeAllSocketConnect();
                            gatewayItem.mWifi = 2;
                            BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                            BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                            if (eBEE_gateway != null) {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "did: " + eBEE_gateway.mDID);
                                if (eBEE_gateway.mDID.equals(did)) {
                                    // A connect error for the selected gateway brings up the
                                    // offline dialog before the hook runs. The hook's default does
                                    // nothing.
                                    showDisconnectConfirm();
                                }
                            }
                            ebee_p2p_connect_error(gatewayItem.mDID, gatewayItem.mPosition);
                        }
                    }
                    unlock();
                });
            }

            @Override
            public void p2p_connect_error_wait(String did) {
                handler.post(() -> {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_connect_error_wait: " + did);
                    lock();
                    if (BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                        if (gatewayItem != null) {
                            gatewayItem.mP2PConnect = 0;
                            gatewayItem.mSocket = false;
                            gatewayItem.closeAllSocketConnect();
                            gatewayItem.mWifi = 2;
                            // Only this handler guards against mPosition -1. An entry with no list
                            // slot is then updated in the map alone.
                            if (gatewayItem.mPosition != -1) {
                                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                            }
                            BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                            if (eBEE_gateway != null) {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "did: " + eBEE_gateway.mDID);
                                if (eBEE_gateway.mDID.equals(did)) {
                                    showDisconnectConfirm();
                                }
                            }
                            ebee_p2p_connect_error_wait(gatewayItem.mDID, gatewayItem.mPosition);
                        }
                    }
                    unlock();
                });
            }

            @Override
            public void p2p_connect_full(String did) {
                handler.post(() -> {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_connect_full: " + did);
                    lock();
                    if (BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                        if (gatewayItem != null) {
                            gatewayItem.mP2PConnect = 0;
                            gatewayItem.mSocket = false;
                            gatewayItem.closeAllSocketConnect();
                            gatewayItem.mWifi = 2;
                            // mIsFull stays true until the next connecting event clears it.
                            gatewayItem.mIsFull = true;
                            BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                            BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                            ebee_p2p_connect_full(gatewayItem.mDID, gatewayItem.mPosition);
                        }
                    }
                    unlock();
                });
            }

            @Override
            public void p2p_open_socket(P2P_Port p2P_port) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "open socket: " + p2P_port.did);
                // The socket open is deferred to the handler. ebee_p2p_open_socket then stores the
                // new ports and reconnects the socket.
                handler.post(() -> ebee_p2p_open_socket(p2P_port));
            }

            @Override
            public void p2p_close_port(P2P_Port p2P_port) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "close port");
                // The close-port event is passed on to ebee_p2p_clock_port, which decides between
                // retrying the socket port and giving up on the gateway.
                handler.post(() -> ebee_p2p_clock_port(p2P_port));
            }

            @Override
            public void p2p_open_port(P2P_Port p2P_port) {
                handler.post(() -> {
                    if (eBEE_gateway.mDID.equals(p2P_port.did)) {
                        // This code already runs on the main thread through the handler, so
                        // runOnUiThread dismisses the dialog immediately, before the port is
                        // recorded.
                        runOnUiThread(() -> {
                            dialogMessage.dismiss();
                        });
                    }
                    ebee_p2p_open_port(p2P_port);
                });
            }

            @Override
            public void p2p_resume(P2P_Port p2P_port) {
                handler.post(() -> {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "resume: " + p2P_port.did);
                    ebee_p2p_resume(p2P_port);
                });
            }

            @Override
            public void p2p_pause(String did) {
                handler.post(() -> {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "pause: " + did);
                    lock();
                    if (BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                        if (gatewayItem != null) {
                            // Pause sets state 3 and closes sockets but leaves mWifi unchanged,
                            // unlike the error paths.
                            gatewayItem.mP2PConnect = 3;
                            gatewayItem.mSocket = false;
                            gatewayItem.closeAllSocketConnect();
                            BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                            BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                            // The offline dialog for a paused gateway is shown only off the home
                            // screen, and only when the paused gateway is the selected one.
                            if ((eBEE_gateway != null) && (_activity != BltcHomeActivity.get_BltcHomeActivityInstance())) {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "did: " + eBEE_gateway.mDID);
                                if (eBEE_gateway.mDID.equals(gatewayItem.mDID)) {
                                    showDisconnectConfirm();
                                }
                            }
                            ebee_p2p_pause(gatewayItem.mDID, gatewayItem.mPosition);
                        }
                    }
                    unlock();
                });
            }

            @Override
            public void p2p_init(boolean p2pInit) {
                // Initialisation results are only logged here; nothing else reacts to them.
                if (p2pInit) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_init");
                }
            }

            @Override
            public void p2p_can_deinit() {

            }

            @Override
            public void p2p_unreg(GatewayItem gatewayItem) {
                handler.post(() -> {
                    // Unregistration clears the pending-delete entry and possibly the stored
                    // record, inside ebee_p2p_unreg.
                    ebee_p2p_unreg(gatewayItem);
                });
            }

            @Override
            public void p2p_pwd_error(String did) {
                handler.post(() -> ebee_p2p_pwd_error(did));
            }

            @Override
            public void p2p_connect_exist(String did, int state) {
                handler.post(() -> ebee_p2p_connect_exist(did, state));
            }

            @Override
            public void p2p_local(String did, boolean isLocal) {
                handler.post(() -> ebee_p2p_local(did, isLocal));
            }
        };
    }

    protected void ebee_p2p_connecting(final String did, final int position) {
    }

    /**
     * Default reaction to a P2P disconnect: show the offline dialog when it concerns the selected
     * gateway. An override that skips super loses this dialog.
     */
    protected void ebee_p2p_disconnect(final String did, final int position) {
        if ((eBEE_gateway != null) && (did.equals(eBEE_gateway.mDID))) {
            showDisconnectConfirm();
        }
    }

    protected void ebee_p2p_connect_error(final String did, final int position) {
    }

    protected void ebee_p2p_connect_error_wait(final String did, final int position) {
    }

    protected void ebee_p2p_connect_full(final String did, final int position) {
    }

    protected void ebee_p2p_open_port(P2P_Port p2P_port) {
        setGatewayPort(p2P_port);
    }

    /**
     * Stores the new send and listen ports and reconnects the gateway's socket on the loopback
     * address. socketConnect must be non-null for any entry found in the map.
     */
    protected void ebee_p2p_open_socket(P2P_Port p2P_port) {
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(p2P_port.did);
            if (gatewayItem != null) {
                gatewayItem.mSendPort = p2P_port.send;
                gatewayItem.mListenerPort = p2P_port.listen;
                gatewayItem.socketConnect.reConnect("127.0.0.1", gatewayItem.mSendPort, gatewayItem.mListenerPort);
                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
            }
        }
        unlock();
    }

    /**
     * Retries the socket port until mSocketRetry runs out. The counter is decremented once per
     * close event and is not reset here. Starting from 3, two closes reopen the port (2, then 1),
     * and the third reaches 0 and calls set_gateway_disconnect with the entry's position.
     */
    protected void ebee_p2p_clock_port(P2P_Port p2P_port) {
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(p2P_port.did);
            if (gatewayItem != null) {
                gatewayItem.mSendPort = 0;
                gatewayItem.mListenerPort = 0;
                gatewayItem.mSocketRetry--;
                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                if (gatewayItem.mSocketRetry > 0) {
                    eBEEApplication.connectP2P.open_socket_port(p2P_port.did);
                } else {
                    eBEEApplication.connectP2P.set_gateway_disconnect(gatewayItem.mPosition);
                }
            }
        }
        unlock();
    }

    /**
     * Resume dismisses the dialog for the selected gateway first, then marks the shared entry
     * connected (state 2, mWifi 1), reconnects its socket and records the new P2P id from the
     * port.
     */
    protected void ebee_p2p_resume(final P2P_Port p2P_port) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "resume: " + p2P_port.did);
        if ((eBEE_gateway != null) && (eBEE_gateway.mDID.equals(p2P_port.did))) {
            runOnUiThread(() -> {
                dialogMessage.dismiss();
            });
        }
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(p2P_port.did);
            if (gatewayItem != null) {
                gatewayItem.mP2PConnect = 2;
                gatewayItem.mWifi = 1;
                gatewayItem.connect_socket();
                gatewayItem.mP2PID = p2P_port.p2pId;
                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                ShowMessenge.DbgLog(getClass().getSimpleName(), "Bltc_eBEEFragmentActivity: " +
                        BltcHomeActivity.mGatewayItems.get(gatewayItem.mPosition).toString());
            }
        }
        unlock();
    }

    protected void ebee_p2p_pause(final String did, final int position) {
    }

    /**
     * The gateway is first dropped from the pending-delete list and map, if anything is pending.
     * Its stored record is deleted only when the main map no longer holds the DID, so a gateway
     * still listed keeps its database row. mGatewayMap must be non-null.
     */
    protected void ebee_p2p_unreg(final GatewayItem gatewayItem) {
        lock();
        if (BltcHomeActivity.mGatewayDeleteItems.size() > 0) {
            BltcHomeActivity.mGatewayDeleteItems.remove(gatewayItem);
            GatewayItem item = BltcHomeActivity.mGatewayDeleteMap.remove(gatewayItem.mDID);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "remove: " + (item != null ? item.mMac : null));
        }

        if (BltcHomeActivity.mGatewayMap.get(gatewayItem.mDID) != null) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_p2p_unreg exist ");
        } else {
            dbItem = dbItem.putGatewayItemToJSON(gatewayItem);
            ShowMessenge.DbgLog(getClass().getSimpleName(), dbItem.toString());
            boolean isDelete = eBEEDB.delete(dbItem);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "delete: " + isDelete);
        }
        unlock();
    }

    /**
     * A password error marks the entry disconnected (state 0, mWifi 2) but, unlike the error
     * paths, leaves mSocket and open sockets as they are. It is logged as a warning.
     */
    protected void ebee_p2p_pwd_error(final String did) {
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
            if (gatewayItem != null) {
                gatewayItem.mP2PConnect = 0;
                gatewayItem.mWifi = 2;
                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "ebee_p2p_pwd_error gatewayItem: " + gatewayItem.toString());
            }
        }
        unlock();
    }

    protected void ebee_p2p_connect_exist(final String did, final int state) {
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
        }
        unlock();
    }

    /**
     * A local link counts as connected (state 2, mWifi 1). Losing it resets the entry like a
     * disconnect and closes all sockets.
     */
    protected void ebee_p2p_local(final String did, final boolean isLocal) {
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
            if (gatewayItem != null) {
                if (isLocal) {
                    gatewayItem.mP2PConnect = 2;
                    gatewayItem.mWifi = 1;
                } else {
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

    /**
     * Copies every port and the P2P id from the event into the shared entry and marks it
     * connected. connect_socket is posted, so it runs after this method returns and the lock is
     * released. connect_webapi runs at once. ebee_open_port then refreshes the selected gateway.
     */
    protected void setGatewayPort(P2P_Port p2P_port) {
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(p2P_port.did);
            if (gatewayItem != null) {
                gatewayItem.mP2PID = p2P_port.p2pId;
                gatewayItem.mLocalPort = p2P_port.local;
                gatewayItem.mDownloadPort = p2P_port.download;
                gatewayItem.mSendPort = p2P_port.send;
                gatewayItem.mListenerPort = p2P_port.listen;
                gatewayItem.mRTSPPort = p2P_port.rtsp;
                gatewayItem.mMicPort = p2P_port.mic;
                gatewayItem.mP2PConnect = 2;
                gatewayItem.mWifi = 1;
                handler.post(() -> gatewayItem.connect_socket());
                gatewayItem.connect_webapi();
                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                ShowMessenge.DbgLog(getClass().getSimpleName(), "eBEE_position: " + eBEE_position);
                // Called while the write lock is held. ebee_open_port locks again, which works
                // only because the lock is reentrant.
                ebee_open_port(p2P_port);
            }
        }
        unlock();
    }

    /**
     * When the opened port belongs to the selected gateway, eBEE_gateway is repointed at the map's
     * entry so it carries the ports just stored. mGatewayMap must be non-null.
     */
    protected void ebee_open_port(P2P_Port p2P_port) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_open_port port: " + p2P_port.did);
        lock();
        if (BltcHomeActivity.mGatewayMap.get(p2P_port.did) != null) {
            if (eBEE_gateway != null) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "eBEE_gateway: " + eBEE_gateway.mDID);
                if (eBEE_gateway.mDID.equals(p2P_port.did)) {
                    eBEE_gateway = BltcHomeActivity.mGatewayMap.get(p2P_port.did);
                }
            }
        }
        unlock();
    }

    protected void ebee_notifyPairMode(final String did, boolean isPairMode) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyPairMode in pair mode: " + isPairMode);
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
            if (gatewayItem != null) {
                // The pair-mode flag is set on the map entry and also on eBEE_gateway when the
                // DIDs match. Both stay in step whether or not they are the same object.
                gatewayItem.mIsPairMode = isPairMode;
                if ((eBEE_gateway != null) &&
                        (eBEE_gateway.mDID.equals(did))) {
                    eBEE_gateway.mIsPairMode = isPairMode;
                }
                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
            }
        }
        unlock();
    }

    /**
     * Percent drives the OTA flag: up to 100 means an update is in progress, above 100 means it is
     * over. For example, 100 sets mIsOTAMode true and 101 sets it false. otaCode is not read, and
     * mGatewayMap must be non-null.
     */
    protected void ebee_notifyOTA(final String did, final int otaCode, final int percent) {
        lock();
        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
        if (gatewayItem != null) {
            if (percent > 100) {
                gatewayItem.mIsOTAMode = false;
            } else if (percent <= 100) {
                gatewayItem.mIsOTAMode = true;
            }
            BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
            BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
        }
        unlock();
    }

    protected void ebee_notifyOTAMode(final String did, boolean isOTAMode) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyOTAMode in ota mode: " + isOTAMode);
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
            if (gatewayItem != null) {
                // As with pair mode, the map entry and the selected gateway both receive the new
                // OTA flag.
                gatewayItem.mIsOTAMode = isOTAMode;
                if ((eBEE_gateway != null) &&
                        (eBEE_gateway.mDID.equals(did))) {
                    eBEE_gateway.mIsOTAMode = isOTAMode;
                }
                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
            }
        }
        unlock();
    }

    /**
     * Shows a confirm dialog with the given text. The positive button asks the selected gateway's
     * socket to leave pair mode, when a socket exists. Both buttons close the dialog.
     */
    protected void showInPairModeConfig(String content) {
        dialogConfirm.setTitle(getResources().getString(R.string.ebee_warning_title));
        dialogConfirm.setButtonName(getResources().getString(R.string.ebee_alert_pair_mode_confirm),
                getResources().getString(R.string.button_cancel));
        dialogConfirm.setMessage(content);
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                if ((eBEE_gateway != null) && (eBEE_gateway.socketConnect != null)) {
                    eBEE_gateway.socketConnect.exitPairMode();
                }
                runOnUiThread(() -> {
                    dialogConfirm.dismiss();
                });
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(() -> {
                    dialogConfirm.dismiss();
                });
            }
        });

        runOnUiThread(() -> {
            dialogConfirm.show();
        });
    }

    /**
     * Tells the user the selected gateway is offline, naming it in the message. The button and
     * cancelling both return to the home activity. CLEAR_TOP with SINGLE_TOP reuses an existing
     * home instance and finishes the activities above it. Nothing is shown once this activity is
     * finishing.
     */
    private void showDisconnectConfirm() {
        if (eBEE_gateway != null) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "activity: " + getClass().getSimpleName());
            dialogMessage.setTitle(getString(R.string.ebee_alert_target_offline_title));
            dialogMessage.setMessage(String.format(getString(R.string.ebee_alert_disconnect), eBEE_gateway.mName));
            dialogMessage.setButtonName(getResources().getString(R.string.button_home));
            dialogMessage.setOnButtonClickListener(v -> runOnUiThread(() -> {
                Intent intent = new Intent(_activity, BltcHomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                dialogMessage.dismiss();
            }));
            dialogMessage.setOnCancelListener((DialogInterface dialog) -> {
                Intent intent = new Intent(_activity, BltcHomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                dialogMessage.dismiss();
            });
            if (!isFinishing()) {
                runOnUiThread(() -> dialogMessage.show());
            }
        }
    }


    /**
     * Reuses dialogMessage, replacing the title, message and button listener left by any earlier
     * disconnect setup. It has a single dismiss button.
     */
    private void showOTAMode(String message) {
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(v -> runOnUiThread(() -> dialogMessage.dismiss()));
        if (!isFinishing()) {
            runOnUiThread(() -> dialogMessage.show());
        }
    }


    /**
     * Starts the given activity with CLEAR_TOP and SINGLE_TOP, passing the current eBEE_position
     * as the "POSITION" extra so the target can find the same gateway.
     */
    protected void goActivity(Class activity) {
        Intent setActivity = new Intent(this, activity);
        setActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        setActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Bundle bundle = new Bundle();
        bundle.putInt("POSITION", eBEE_position);
        setActivity.putExtras(bundle);

        startActivity(setActivity);
    }

    protected void goBack() {
        finish();
    }

}
