/*
 * Base activity for the gateway screens, which keeps a process-wide set of gateway records in step
 * with peer-to-peer connection and gateway events, then hands each event to an overridable ebee_
 * hook. onCreate builds the dialogs, handler, database helper and network listener. onStart
 * registers that listener, picks the current gateway, and installs a fresh connection callback on
 * the shared connector. onResume registers the gateway event callback on the current gateway.
 * Callbacks post their work to the handler, so state updates and hooks run in arrival order on the
 * looper thread. Each update to BltcHomeActivity's gateway list and map runs under the static
 * write lock.
 */
package tw.com.ralmefen.bncblegateway;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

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

/**
 * Subclasses override the empty ebee_ hooks to react to events; the non-empty ones already update
 * shared gateway state, so an override should call super to keep that update.
 */
public class Bltc_eBEEAppcompatActivity extends AppCompatActivity {

    /**
     * Created in onCreate on the activity's thread, so every posted runnable below runs on that
     * thread's looper, one at a time, in the order posted.
     */
    private Handler handler = null;
    private EBEEDB eBEEDB = null;
    /**
     * Reused as the scratch object that ebee_p2p_unreg converts a gateway into before deleting its
     * database row.
     */
    private DBItem dbItem = null;
    private BltcDialogMessage dialogMessage;
    protected BltcDialogConfirm dialogConfirm;
    /**
     * Points at this instance so that lambdas can build intents with it and p2p_pause can compare
     * it with the home activity instance.
     */
    protected Activity _activity;
    /**
     * Static, so it holds the callback built by whichever activity last ran onStart; the shared
     * connector reports to that activity only.
     */
    public static BltcConnectP2P.OnConnectCallBack connectCallBack;
    /**
     * Gateway the current screen works on, shared by every activity of this type; onStart may
     * replace it from the home list and ebee_open_port may swap in the map's object for the same
     * DID.
     */
    public static GatewayItem eBEE_gateway;
    /**
     * Index into BltcHomeActivity.mGatewayItems; -1 means no gateway is picked, and onStart then
     * keeps eBEE_gateway as it is.
     */
    public static int eBEE_position = -1;
    /**
     * One lock shared by all instances, so updates to the home activity's gateway list and map
     * from different screens never interleave. The write lock is reentrant, so a hook called while
     * it is held may take it again on the same thread.
     */
    public static final ReadWriteLock  gateway_lock = new ReentrantReadWriteLock();
    private final Lock read_lock = gateway_lock.readLock();
    private final Lock write_lock = gateway_lock.writeLock();

    public Bltc_eBEEAppcompatActivity() {
    }

    private void readLock(){
        read_lock.lock();
    }

    private void readUnlock(){
        read_lock.unlock();
    }

    private void lock(){
        write_lock.lock();
    }

    private void unlock(){
        write_lock.unlock();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "onCreate activity: " + getClass().getSimpleName());

        // The dialogs are built per activity, but later calls may change their title, message and
        // listeners before each show.
        _activity = this;
        dialogConfirm = new BltcDialogConfirm(this);
        dialogMessage = new BltcDialogMessage(this);
        if(handler == null){
            handler = new Handler();
        }

        if(eBEEDB == null){
            eBEEDB = new EBEEDB(this);
        }

        if(dbItem == null){
            dbItem = new DBItem();
        }

        // Makes sure eBEE_gateway is never null once any screen has been created; onResume
        // dereferences it without a check.
        if(eBEE_gateway == null){
            eBEE_gateway = new GatewayItem();
        }

        // Only one listener is registered at a time, so the activity that started most
        // recently gets network events.
        networkConnectListener = new OnNetworkConnectListener() {
            @Override
            public void isNetworkConnect(boolean isNetworkConnect) {
                // On reconnect, asks the shared connector to reconnect the current gateway; a
                // gateway with an empty DID has none to reconnect to.
                if(isNetworkConnect){
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "network connect");
                    if(eBEE_gateway != null && !eBEE_gateway.mDID.isEmpty()){
                        eBEEApplication.connectP2P.set_p2p_connect(eBEE_gateway.mDID);
                    }
                }else{
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "network disconnect");
                }
            }
        };
    }

    /**
     * Built in onCreate and registered in onStart, so onCreate must run first or null would be
     * registered.
     */
    private OnNetworkConnectListener networkConnectListener;

    @Override
    protected void onStart() {
        super.onStart();
        // Registers this activity's listener, replacing the one registered by the screen that
        // started before it.
        eBEEApplication.setOnNetworkConnectListener(networkConnectListener);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "onStart activity: " + getClass().getSimpleName());
        // Refreshes the current gateway from the home list by index. If the list is empty or null,
        // it sends the user to the home screen; SINGLE_TOP reuses that screen if it is already on
        // top.
        if(eBEE_position >= 0){
            if(BltcHomeActivity.mGatewayItems != null && BltcHomeActivity.mGatewayItems.size() > 0){
                eBEE_gateway = BltcHomeActivity.mGatewayItems.get(eBEE_position);
            }else{
                Intent intent = new Intent(this, BltcHomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }

        // Extra steps for an app returning from the background: show the disconnect dialog if a
        // disconnect was flagged, and ask for a reconnect when the map's copy of the gateway is
        // not in the state that setGatewayPort and ebee_p2p_resume write (2).
        if(eBEEApplication.isBackstage) {
            GatewayItem mapGateway = BltcHomeActivity.mGatewayMap.get(eBEE_gateway.mDID);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "mGatewayMap.get(eBEE_gateway.mDID).mP2PConnect: " + (mapGateway != null ? mapGateway.mP2PConnect : "null"));
            if (eBEEApplication.runDisconnect) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "did: " + eBEE_gateway.mDID);
                if(eBEE_gateway != null && eBEE_gateway.mDID.equals(eBEE_gateway.mDID)){
                    showDisconnectConfirm();
                }
            }

            if (eBEE_gateway != null && mapGateway != null && mapGateway.mP2PConnect != 2) {
                eBEEApplication.connectP2P.set_p2p_connect(eBEE_gateway.mDID);
            }
        }

        // Both branches rebuild connectCallBack so that it captures this activity's handler and
        // dialogs. They clear the old callback first, then install the new one; the only
        // difference is that the connector is created on first use.
        if(eBEEApplication.connectP2P == null){
            ShowMessenge.DbgLog(getClass().getSimpleName(), "connectP2P");
            eBEEApplication.connectP2P = new BltcConnectP2P();
            ShowMessenge.DbgLog(getClass().getSimpleName(), "connectP2p == null connectCallBack");
            setOnConnectCallBack();
            eBEEApplication.connectP2P.setOnConnectCallBack(null);
            eBEEApplication.connectP2P.setOnConnectCallBack(connectCallBack);
        }else{
            ShowMessenge.DbgLog(getClass().getSimpleName(), "connectP2p != null connectCallBack");
            setOnConnectCallBack();
            eBEEApplication.connectP2P.setOnConnectCallBack(null);
            eBEEApplication.connectP2P.setOnConnectCallBack(connectCallBack);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets this activity's Resources to default Configuration values on every resume, so
        // resources are looked up with default settings rather than the ones the system passed in.
        Resources resources = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        // Clears the background-disconnect flag that onStart reads, so the dialog is not shown
        // again on the next start.
        eBEEApplication.runDisconnect = false;
        // Registered on every resume, so the gateway reports to the screen now in front. Each
        // method below only posts to the handler, which moves gateway events onto this activity's
        // looper thread before any hook runs.
        eBEE_gateway.setOnGatewayCallBack(new OnGatewayCallBack() {
            @Override
            public void notifyNodeChange(String did, ArrayList<NodeItem> nodeItemArrayList) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_notifyNodeChange(did, nodeItemArrayList));
            }

            @Override
            public void notifyPairNode(String did, ArrayList<NodeItem> nodeItemArrayList) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_notifyPairNode(did, nodeItemArrayList));
            }

            @Override
            public void notifyGroupChange(String did, ArrayList<GroupItem> groupItemArrayList) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_notifyGroupChange(did, groupItemArrayList));
            }

            @Override
            public void notifyGroupListChange(String did, ArrayList<GroupItem> groupItemArrayList) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_notifyGroupListChange(did, groupItemArrayList));
            }

            @Override
            public void notifyGroupMemberChange(String did, ArrayList<NodeItem> nodeItemArrayList) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_notifyGroupMemberChange(did, nodeItemArrayList));
            }

            @Override
            public void notifyGroupAdd(String did, int groupId) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_notifyGroupAdd(did, groupId));
            }

            @Override
            public void notifyGroupDel(String did) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_notifyGroupDel(did));
            }

            @Override
            public void notifyGroupEdit(String did, ArrayList<GroupItem> groupItemArrayList) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_notifyGroupEdit(did, groupItemArrayList));
            }

            @Override
            public void notifyChange(String did, int kind, String value) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_notifyChange(did, kind, value));
            }

            @Override
            public void notifyChange(String did, String url, String result) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_notifyChange(did, url, result));
            }

            @Override
            public void notifyChange(String did, boolean replied) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_notifyChange(did, replied));
            }

            @Override
            public void notifyTriggerListen(String did, int meshId) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_notifyTriggerListen(did, meshId));
            }

            @Override
            public void notifyChangeName(String did) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_notifyChangeName(did));
            }

            @Override
            public  void disconnect(String did, String status) {
                 Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_disconnect(did, status));
             }

            @Override
            public void notifyGetSnapshot(String did, Bitmap bitmap) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_notifyGetSnapshot(did, bitmap));
            }

            @Override
            public void notifyPairMode(String did, boolean mIsPairMode) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_notifyPairMode(did, mIsPairMode));
            }

            @Override
            public void notifyBroadcast(String did, boolean status) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_notifyBroadcast(did, status));
            }

            // From here on, several callbacks drop events whose DID is not the current gateway's
            // when they run; the rest pass every DID on and leave the check to the hook.
            @Override
            public void notifyRemoteKetGroup(String did, Integer[] groupMembers) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> {
                    if(did.equals(eBEE_gateway.mDID)) {
                        Bltc_eBEEAppcompatActivity.this.ebee_notifyRemoteKetGroup(did, groupMembers);
                    }
                });
            }

            @Override
            public void notifyRemote14Key(String did, int mac, ArrayList<Remote14Key> keyGroup) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> {
                    if(did.equals(eBEE_gateway.mDID)) {
                        Bltc_eBEEAppcompatActivity.this.ebee_notifyRemote14Key(did, mac, keyGroup);
                    }
                });
            }

            @Override
            public void notifyError(String did) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> {
                    if(did.equals(eBEE_gateway.mDID)) {
                        Bltc_eBEEAppcompatActivity.this.ebee_notifyError(did);
                    }
                });
            }

            @Override
            public void notifyMicReady(String did) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> {
                    if(did.equals(eBEE_gateway.mDID)) {
                        Bltc_eBEEAppcompatActivity.this.ebee_notifyMicReady(did);
                    }
                });
            }

            @Override
            public void notifyOTAList(String did, ArrayList nodeList, ArrayList<NodeItem> nodeItemArrayList) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> {
                    if(did.equals(eBEE_gateway.mDID)) {
                        Bltc_eBEEAppcompatActivity.this.ebee_notifyOTAList(did, nodeList, nodeItemArrayList);
                    }
                });
            }

            @Override
            public void notifyOTA(String did, int otaCode, int progress) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_notifyOTA(did, otaCode, progress));
            }

            @Override
            public void notifyOTAMode(String did, boolean isOTAMode) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_notifyOTAMode(did, isOTAMode));
            }

            @Override
            public void notifyNodeGetMotion(String did, NodeItem nodeItem) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_notifyNodeGetMotion(did, nodeItem));
            }

            // Posts two runnables in order. The first marks the socket up in the shared list, the
            // map and the current gateway; the second calls the hook. Because the handler runs
            // posts first in, first out, the hook always sees the updated flag.
            @Override
            public void notifySocketConnect(String did) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), did + " notifySocketConnect");
                Bltc_eBEEAppcompatActivity.this.handler.post(() ->{
                    lock();
                    if(BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                            if (gatewayItem != null) {
                                gatewayItem.mSocket = true;
                                if(eBEE_gateway != null && eBEE_gateway.mDID.equals(did)){
                                    eBEE_gateway.mSocket = true;
                                }
                                // The list and map hold the same gateway object. The list slot is
                                // written again at mPosition, so mPosition must be a valid index
                                // into mGatewayItems, or set throws.
                                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                            }
                    }
                    unlock();
                });

                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_notifySocketConnect(did));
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
     * Builds the connector callback. Each state change is posted to the handler, rewrites the
     * gateway's connection fields under the write lock, and then calls the matching ebee_p2p_ hook
     * while that lock is still held.
     */
    protected void setOnConnectCallBack(){
        connectCallBack = new BltcConnectP2P.OnConnectCallBack() {
            @Override
            public void p2p_connecting(String did) {
                // This log line runs on the connector's thread; the state change itself is posted.
                ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_connecting: " + did);
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> {
                    lock();
                    if(BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                        if (gatewayItem != null) {
                            // Connecting state: connection value 1, socket down, "full" flag
                            // cleared, Wi-Fi value 0. The hook receives the DID and list position.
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
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_disconnect: " + did);
                    lock();
                    if(BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                        if (gatewayItem != null) {
                            // Disconnect writes the same failure fields as connect_error and
                            // connect_error_wait: connection 0, socket flag off, sockets closed,
                            // Wi-Fi value 2. Only the follow-up differs, here the
                            // ebee_p2p_disconnect hook, which by default shows the dialog.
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
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_connect_error: " + did);
                    lock();
                    if(BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                        if (gatewayItem != null) {
                            gatewayItem.mP2PConnect = 0;
                            gatewayItem.mSocket = false;
                            gatewayItem.closeAllSocketConnect();
                            gatewayItem.mWifi = 2;
                            BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                            BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                            // Unlike p2p_disconnect, this handler shows the offline dialog itself
                            // when the failed DID is the current gateway's, and then calls the
                            // hook.
                            if(eBEE_gateway != null) {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "did: " + eBEE_gateway.mDID);
                                if(eBEE_gateway.mDID.equals(did)){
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
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_connect_error_wait: " + did);
                    lock();
                    if(BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                        if (gatewayItem != null) {
                            gatewayItem.mP2PConnect = 0;
                            gatewayItem.mSocket = false;
                            gatewayItem.closeAllSocketConnect();
                            gatewayItem.mWifi = 2;
                            // The only handler that skips the list write when mPosition is -1; the
                            // map is still updated, so such a gateway exists in the map but not in
                            // the list.
                            if (gatewayItem.mPosition != -1) {
                                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                            }
                            BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                            if(eBEE_gateway != null) {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "did: " + eBEE_gateway.mDID);
                                if(eBEE_gateway.mDID.equals(did)){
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
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_connect_full: " + did);
                    lock();
                    if(BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                        if (gatewayItem != null) {
                            gatewayItem.mP2PConnect = 0;
                            gatewayItem.mSocket = false;
                            gatewayItem.closeAllSocketConnect();
                            // Same as the error handlers except that mIsFull is set, which
                            // p2p_connecting clears again on the next attempt.
                            gatewayItem.mIsFull = true;
                            gatewayItem.mWifi = 2;
                            BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                            BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                            ebee_p2p_connect_full(gatewayItem.mDID, gatewayItem.mPosition);
                        }
                    }
                    unlock();
                });
            }

            @Override
            public void p2p_init(boolean b) {
                // Only logs; a false init result and p2p_can_deinit do nothing here and reach no
                // hook.
                if(b) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_init");
                }
            }

            @Override
            public void p2p_can_deinit() {

            }

            @Override
            public void p2p_unreg(GatewayItem gatewayItem) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_p2p_unreg(gatewayItem));
            }

            @Override
            public void p2p_open_port(P2P_Port p2P_port) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "open port");
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> {
                    // Dismisses the offline dialog only when the opened port belongs to the
                    // current gateway; the port details for any gateway are then passed on through
                    // ebee_p2p_open_port.
                    if(eBEE_gateway.mDID.equals(p2P_port.did)) {
                        Bltc_eBEEAppcompatActivity.this.runOnUiThread(() -> dialogMessage.dismiss());
                    }
                    Bltc_eBEEAppcompatActivity.this.ebee_p2p_open_port(p2P_port);
                });
            }

            @Override
            public void p2p_open_socket(P2P_Port p2P_port) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "open socket: " + p2P_port.did);
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_p2p_open_socket(p2P_port));
            }

            @Override
            public void p2p_close_port(P2P_Port p2P_port) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "close port");
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_p2p_clock_port(p2P_port));
            }

            @Override
            public void p2p_resume(P2P_Port p2P_port) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "resume: " + p2P_port.did);
                    Bltc_eBEEAppcompatActivity.this.ebee_p2p_resume(p2P_port);
                });
            }

            // Pause sets the connection value 3 and closes the sockets. The offline dialog is not
            // shown when this activity is the home screen, so the home screen can show pause state
            // in its list instead.
            @Override
            public void p2p_pause(String did) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "pause: " + did);
                    lock();
                    if(BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                        if (gatewayItem != null) {
                            gatewayItem.mP2PConnect = 3;
                            gatewayItem.mSocket = false;
                            gatewayItem.closeAllSocketConnect();
                            BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                            BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                            if (eBEE_gateway != null && _activity != BltcHomeActivity.get_BltcHomeActivityInstance()) {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "did: " + eBEE_gateway.mDID);
                                if(eBEE_gateway.mDID.equals(gatewayItem.mDID)){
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
            public void p2p_pwd_error(String did) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_p2p_pwd_error(did));
            }

            @Override
            public void p2p_connect_exist(String did, int mode) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_p2p_connect_exist(did, mode));
            }

            @Override
            public void p2p_local(String did, boolean isLocal) {
                Bltc_eBEEAppcompatActivity.this.handler.post(() -> Bltc_eBEEAppcompatActivity.this.ebee_p2p_local(did, isLocal));
            }
        };
    }

    /**
     * Handles a socket-level disconnect, for the current gateway only. "Close connect" reconnects
     * to the local forwarded ports only while the connection value is 2. "Timeout" and "Timeout
     * check" mark the socket down and ask the connector to close its socket port. Any other status
     * string is ignored.
     */
    protected void ebee_disconnect(String did, String status) {
        if(eBEE_gateway != null && eBEE_gateway.mDID.equals(did)) {
            if (status.equals("Close connect")) {
                if(eBEE_gateway.mP2PConnect == 2) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), did + " reconnect");
                    if(eBEE_gateway.socketConnect != null){
                        eBEE_gateway.socketConnect.reConnect("127.0.0.1", eBEE_gateway.mSendPort, eBEE_gateway.mListenerPort);
                    }
                }else{
                    ShowMessenge.DbgLog(getClass().getSimpleName(), did + " socket connect close");
                }
            } else if(status.equals("Timeout") || status.equals("Timeout check")) {
                // The lock is held only for the state update; it is released before
                // close_socket_port is called.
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
                ShowMessenge.DbgLog(getClass().getSimpleName(), did + " close_socket_port");
                eBEEApplication.connectP2P.close_socket_port(did);
            }
        }
    }

    /**
     * Copies the pair-mode flag onto the map's gateway, and also onto eBEE_gateway when it is the
     * same DID, since the two may be different objects.
     */
    protected void ebee_notifyPairMode(String did, boolean mIsPairMode) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyPairMode in pair mode: " + mIsPairMode);
        lock();
        if(BltcHomeActivity.mGatewayMap != null) {
            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
            if (gatewayItem != null) {
                gatewayItem.mIsPairMode = mIsPairMode;
                if(eBEE_gateway != null && eBEE_gateway.mDID.equals(did)) {
                    eBEE_gateway.mIsPairMode = mIsPairMode;
                }
                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
            }
        }
        unlock();
    }

    /**
     * Derives OTA mode from the progress value alone; otaCode is not read. For example, progress
     * 100 sets mIsOTAMode true and progress 101 sets it false, so any value above 100 ends OTA
     * mode.
     */
    protected void ebee_notifyOTA(String did, int otaCode, int progress) {
        lock();
        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
        if(gatewayItem != null){

            if(progress > 100){
                gatewayItem.mIsOTAMode = false;
            }else if(progress <= 100){
                gatewayItem.mIsOTAMode = true;
            }

            BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
            BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
        }
        unlock();
    }

    /**
     * Same pattern as pair mode: the map's copy and the current gateway are both updated when the
     * DIDs match.
     */
    protected void ebee_notifyOTAMode(String did, boolean mIsOTAMode) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyOTAMode in ota mode: " + mIsOTAMode);
        lock();
        if(BltcHomeActivity.mGatewayMap != null) {
            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
            if (gatewayItem != null) {
                gatewayItem.mIsOTAMode = mIsOTAMode;
                if(eBEE_gateway != null && eBEE_gateway.mDID.equals(did)) {
                    eBEE_gateway.mIsOTAMode = mIsOTAMode;
                }

                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
            }
        }
        unlock();
    }

    /**
     * Runs after the connector unregisters a gateway. It first removes the gateway from the
     * pending-delete list and map, when that list has entries. Its database row is deleted only if
     * the gateway is no longer in mGatewayMap, so a gateway that was added back keeps its row.
     */
    protected void ebee_p2p_unreg(GatewayItem gatewayItem) {
        lock();
        if(BltcHomeActivity.mGatewayDeleteItems.size() > 0) {
            BltcHomeActivity.mGatewayDeleteItems.remove(gatewayItem);
            GatewayItem item = BltcHomeActivity.mGatewayDeleteMap.remove(gatewayItem.mDID);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "remove: " + item.mMac);
        }

        GatewayItem gatewayItem1 = BltcHomeActivity.mGatewayMap.get(gatewayItem.mDID);
        if (gatewayItem1 != null) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_p2p_unreg exist ");
        } else {
            // Assigns the returned item, so dbItem holds the JSON form of this gateway for the
            // delete call; the delete result is only logged.
            dbItem = dbItem.putGatewayItemToJSON(gatewayItem);
            ShowMessenge.DbgLog(getClass().getSimpleName(), dbItem.toString());
            boolean delete = eBEEDB.delete(dbItem);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "delete: " + delete);
        }
        unlock();
    }

    /**
     * A resumed link dismisses the offline dialog for the current gateway. It then restores the
     * fields setGatewayPort writes (connection 2, Wi-Fi 1, P2P id) and reconnects the socket. The
     * other ports are not changed.
     */
    protected void ebee_p2p_resume(P2P_Port p2P_port) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "resume: " + p2P_port.did);
        if(eBEE_gateway != null && eBEE_gateway.mDID.equals(p2P_port.did)) {
            runOnUiThread(() -> dialogMessage.dismiss());
        }

        lock();
        if(BltcHomeActivity.mGatewayMap != null) {
            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(p2P_port.did);
            if (gatewayItem != null) {
                gatewayItem.mP2PConnect = 2;
                gatewayItem.mWifi = 1;
                gatewayItem.connect_socket();
                gatewayItem.mP2PID = p2P_port.p2pId;
                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                // Reads the list slot back by position to log it, which relies on mPosition
                // indexing the same object just written.
                ShowMessenge.DbgLog(getClass().getSimpleName(), "Bltc_eBEEAppcompatActivity: " + BltcHomeActivity.mGatewayItems.get(gatewayItem.mPosition).toString());
            }
        }
        unlock();
    }

    /**
     * A password error resets the connection and Wi-Fi values but leaves the socket flag and
     * sockets alone, unlike the other failure paths.
     */
    protected void ebee_p2p_pwd_error(String did) {
        lock();
        if(BltcHomeActivity.mGatewayMap != null) {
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

    protected void ebee_p2p_connect_exist(String did, int mode) {
        lock();
        if(BltcHomeActivity.mGatewayMap != null) {
            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
        }
        unlock();
    }

    /**
     * Applies the same field values as a successful port open when isLocal is true, and the same
     * as the failure handlers when it is false, but starts no socket and calls no hook.
     */
    protected void ebee_p2p_local(String did, boolean isLocal) {
        lock();
        if(BltcHomeActivity.mGatewayMap != null) {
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

    protected void ebee_p2p_open_port(P2P_Port p2P_port) {
        setGatewayPort(p2P_port);
    }

    /**
     * Copies every port the connector opened onto the gateway and marks it connected (2) with
     * Wi-Fi value 1. It then starts the web API connection and, through ebee_open_port, updates
     * eBEE_gateway.
     */
    protected void setGatewayPort(P2P_Port p2P_port) {
        lock();
        if(BltcHomeActivity.mGatewayMap != null) {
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
                // connect_socket is posted rather than called, so it runs as a later message,
                // after this method has released the lock and after the list and map hold the new
                // ports.
                handler.post(() -> gatewayItem.connect_socket());

                gatewayItem.connect_webapi();
                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                ShowMessenge.DbgLog(getClass().getSimpleName(), "eBEE_position: " + eBEE_position);
                ebee_open_port(p2P_port);
            }
        }
        unlock();
    }

    /**
     * Called with the write lock held. If the port is for the current gateway, eBEE_gateway
     * becomes the map's object, so later changes made through the map are seen on the current
     * screen too.
     */
    protected void ebee_open_port(P2P_Port p2P_port) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_open_port port: " + p2P_port.did);
        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(p2P_port.did);
        if(gatewayItem != null && eBEE_gateway != null) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "eBEE_gateway: " + eBEE_gateway.mDID);
            if(eBEE_gateway.mDID.equals(p2P_port.did)){
                eBEE_gateway = gatewayItem;
            }
        }
    }

    /**
     * Default hooks for connection changes do nothing. They run on the handler thread with the
     * write lock held, so an override should not block.
     */
    protected void ebee_p2p_connecting(String did, int position) {
    }

    protected void ebee_p2p_connect_error(String did, int position) {
    }

    protected void ebee_p2p_connect_error_wait(String did, int position) {
    }

    protected void ebee_p2p_connect_full(String did, int position) {
    }

    protected void ebee_p2p_pause(String did, int position) {
    }

    /**
     * Default reaction to a disconnect of the current gateway is the offline dialog; other
     * gateways' disconnects are ignored here.
     */
    protected void ebee_p2p_disconnect(String did, int position) {
        if(eBEE_gateway != null && did.equals(eBEE_gateway.mDID)) {
            showDisconnectConfirm();
        }
    }

    /**
     * Opens a new socket pair for an existing link: records the new send and listen ports, then
     * reconnects to them on 127.0.0.1. This needs socketConnect to exist already, which the null
     * check in ebee_disconnect does not cover here.
     */
    protected void ebee_p2p_open_socket(P2P_Port p2P_port) {
        lock();
        if(BltcHomeActivity.mGatewayMap != null) {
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
     * Retry countdown on a closed port. Each close clears both ports and uses up one retry. For
     * example, mSocketRetry 2 becomes 1 and the socket port is reopened; 1 becomes 0 and the
     * gateway at mPosition is marked disconnected instead.
     */
    protected void ebee_p2p_clock_port(P2P_Port p2P_port) {
        lock();
        if(BltcHomeActivity.mGatewayMap != null) {
            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(p2P_port.did);
            if (gatewayItem != null) {
                gatewayItem.mSendPort = 0;
                gatewayItem.mListenerPort = 0;

                gatewayItem.mSocketRetry--;
                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                if (gatewayItem.mSocketRetry > 0) {
                    eBEEApplication.connectP2P.open_socket_port(p2P_port.did);
                }else{
                    eBEEApplication.connectP2P.set_gateway_disconnect(gatewayItem.mPosition);
                }
            }
        }
        unlock();
    }

    /**
     * Asks whether to leave pair mode; the given text is the dialog message. Confirming sends
     * exitPairMode through the current gateway's socket, if it has one. Both buttons close the
     * dialog.
     */
    protected void showInPairModeConfig(String mac) {
        dialogConfirm.setTitle(getResources().getString(R.string.ebee_warning_title));
        dialogConfirm.setButtonName(getResources().getString(R.string.ebee_alert_pair_mode_confirm), getResources().getString(R.string.button_cancel));
        dialogConfirm.setMessage(mac);
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                if(eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
                    eBEE_gateway.socketConnect.exitPairMode();
                }
                Bltc_eBEEAppcompatActivity.this.runOnUiThread(() -> dialogConfirm.dismiss());
            }

            @Override
            public void onNegativeButtonClick(View v) {
                Bltc_eBEEAppcompatActivity.this.runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        // Shows the dialog only while the activity is not finishing, because showing a dialog on a
        // finishing activity's window can fail.
        if(!isFinishing()) {
            runOnUiThread(() -> dialogConfirm.show());
        }
    }

    /**
     * Offline dialog, filled in with the current gateway's name. Both the button and cancel lead
     * back to the home screen. CLEAR_TOP with SINGLE_TOP brings the existing home activity to the
     * front and finishes the activities above it, instead of creating a new one.
     */
    protected void showDisconnectConfirm() {
        if(eBEE_gateway != null) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "activity: " + getClass().getSimpleName());
            dialogMessage.setTitle(getString(R.string.ebee_alert_target_offline_title));
            dialogMessage.setMessage(String.format(getString(R.string.ebee_alert_disconnect), eBEE_gateway.mName));
            dialogMessage.setButtonName(getResources().getString(R.string.button_home));
            // The listener is set again on every call, so it always starts from _activity, the
            // instance that last set it up.
            dialogMessage.setOnButtonClickListener(view -> {
                runOnUiThread(() -> {
                    Intent intent = new Intent(_activity, BltcHomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    dialogMessage.dismiss();
                });
            });
            dialogMessage.setOnCancelListener(dialog -> {
                Intent intent = new Intent(_activity, BltcHomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                dialogMessage.dismiss();
            });

            if (!isFinishing()){
                runOnUiThread(() -> dialogMessage.show());
            }
        }
    }

    /**
     * Single-button warning dialog that shares dialogMessage with the offline dialog, so whichever
     * is set up last decides its title, text and button.
     */
    private void showOTAMode(String message) {
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(view -> runOnUiThread(() -> dialogMessage.dismiss()));
        if (!isFinishing()){
            runOnUiThread(() -> dialogMessage.show());
        }
    }

    /**
     * Empty hook for subclasses.
     */
    protected void ebee_p2p_init(boolean b) {
    }

    /**
     * The ebee_notify hooks below are empty by default. The gateway callback set in onResume posts
     * them, so they run on the handler thread one after another. Unlike the connection hooks, they
     * run without the write lock.
     */
    protected void ebee_notifyPairNode(String did, ArrayList<NodeItem> nodeItemArrayList) {

    }

    protected void ebee_notifyTriggerListen(String did, int meshId) {

    }

    protected void ebee_notifyChangeName(String did) {

    }

    /**
     * Three overloads share this name and are chosen by their parameter types: a kind code with a
     * value, a URL with a result, or a replied flag.
     */
    protected void ebee_notifyChange(String did, int kind, String value) {

    }

    protected void ebee_notifyChange(String did, boolean replied) {

    }

    protected void ebee_notifyGroupChange(String did, ArrayList<GroupItem> groupItemArrayList) {

    }

    protected void ebee_notifyChange(String did, String url, String result) {

    }

    protected void ebee_notifyGroupListChange(String did, ArrayList<GroupItem> groupItemArrayList) {

    }

    protected void ebee_notifyGroupMemberChange(String did, ArrayList<NodeItem> nodeItemArrayList) {

    }

    protected void ebee_notifyNodeChange(String did, ArrayList<NodeItem> nodeItemArrayList) {

    }

    protected void ebee_notifyGroupAdd(String did, int groupId) {

    }

    protected void ebee_notifyGroupDel(String did) {

    }

    protected void ebee_notifyGroupEdit(String did, ArrayList<GroupItem> groupItemArrayList) {

    }

    protected void ebee_notifyGetSnapshot(String did, Bitmap bitmap) {

    }

    protected void ebee_notifyBroadcast(String did, boolean status) {

    }

    /**
     * Reached only when the event's DID matches the current gateway's at the time the posted
     * runnable runs.
     */
    protected void ebee_notifyRemoteKetGroup(String did, Integer[] groupMember) {

    }

    /**
     * Like the remote key group hook, filtered to the current gateway before it is called.
     */
    protected void ebee_notifyRemote14Key(String did, int mac, ArrayList<Remote14Key> keyGroup) {

    }

    /**
     * Filtered to the current gateway as well; errors from other gateways are dropped before this
     * hook.
     */
    protected void ebee_notifyError(String did) {

    }

    protected void ebee_notifyMicReady(String did) {

    }

    /**
     * nodeList is a raw ArrayList passed through unchanged, so the element type depends on what
     * the gateway sends.
     */
    protected void ebee_notifyOTAList(String did, ArrayList nodeList, ArrayList<NodeItem> nodeItemArrayList) {

    }

    /**
     * Called after the first posted runnable in notifySocketConnect has set mSocket, so an
     * override can rely on that flag being true.
     */
    protected void ebee_notifySocketConnect(String did) {

    }

    /**
     * Empty hook for motion reports about a single node; it is not filtered by DID.
     */
    protected void ebee_notifyNodeGetMotion(String did, NodeItem nodeItem) {
    }
}
