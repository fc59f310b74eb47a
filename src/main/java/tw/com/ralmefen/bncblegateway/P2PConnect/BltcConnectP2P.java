/*
 * Manages peer-to-peer sessions from the app to a list of gateways through the ebeeNetGW library,
 * and reports their progress through OnConnectCallBack. For each gateway it chooses a local
 * connect (the current SSID equals the gateway's mMac) or a remote connect, and it tracks the
 * gateway's mP2PRun flag. The constructor registers one listener with ebeeNetInit, and
 * oneBEENetStatusChanged then turns every library event into work posted on the handler's thread.
 * On connect it requests a fixed set of tunnel ports and collects the returned local ports per did
 * in a P2P_Port until enough are open to report. Gateways in delete_gateway_map take a separate
 * path: only the web port is opened and WebAPIUnreg runs, then p2p_unreg fires. Most collections
 * are static and guarded by one static ReentrantLock.
 */
package tw.com.ralmefen.bncblegateway.P2PConnect;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.httpDigest.WebAPIUnreg;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;
import tw.com.ralmefen.libebeenetgw.ebeeNetGW;

/**
 * Most state is static, so every instance shares the gateway lists, delete map, callback and
 * listener, and each new instance resets them in its constructor.
 */
public class BltcConnectP2P {
    public static final int connect_check_time = 1000;
    public static final int run_disconnect_time = 6000;


    /**
     * Ordered list whose indexes are the positions used by the window, set_gateway_disconnect and
     * getPostionByDID. Its contents are replaced by the caller's list, so the GatewayItem objects
     * are shared with the caller.
     */
    private static ArrayList<GatewayItem> gateways;
    /**
     * Keyed by mDID and pointing at the same GatewayItem objects as gateways. Only
     * set_delete_gateway removes entries, so a did dropped from a later list keeps its entry.
     */
    private static HashMap<String, GatewayItem> gateway_map;
    /**
     * Holds dids whose socket ports were closed by a PORTCLOSED event. Once a did is here, its
     * PORTOPENED events go to socket_open_port instead of open_port. Nothing in this class removes
     * entries.
     */
    private HashMap<String, GatewayItem> socket_map;
    /**
     * Per-did P2P_Port holding the local port numbers returned by PORTOPENED events. The entry is
     * dropped on disconnect, on delete and on the DISCONNECTED event, so a reconnect starts
     * collecting again.
     */
    private HashMap<String, P2P_Port> p2p_port_map;
    /**
     * Gateways being unregistered. If a did is a key here, every event handler takes the delete
     * path instead of the normal one.
     */
    private static HashMap<String, GatewayItem> delete_gateway_map;

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that built this
     * object. Work it runs happens in posting order on that thread.
     */
    private Handler handler;

    /**
     * A single lock for all instances. It is reentrant, so a method that already holds it can call
     * getPostionByDID, which locks again.
     */
    private static final ReentrantLock p2p_connect_lock = new ReentrantLock();

    /**
     * Static, so setting it on any instance replaces it for all. Every use checks it for null.
     */
    private static OnConnectCallBack connectCallBack;

    /**
     * Built by p2p_ebeeNetGwListener. Because it is static, the listener of the most recently
     * constructed instance, bound to that instance's handler and maps, is the one NetInit passes
     * on.
     */
    private static ebeeNetGW.ebeeNetGwListener ebeeNetGwListener;

    /**
     * A blank GatewayItem used only to call ismIsDelete(did) before open ports are reported.
     */
    private GatewayItem gatewayItem;

    // P2P ports
    private static final int web_api_download_port = 80;
    /**
     * Target ports on the gateway that are requested through the tunnel. open_port and
     * socket_open_port switch on them to decide which P2P_Port field receives the returned local
     * port.
     */
    private static final int socket_listen_port = 5050;
    private static final int socket_send_port = 5051;
    private static final int socket_mic_port = 5052;
    private static final int rtsp_port = 43794;

    /**
     * Inclusive index window into gateways, set by set_p2p_gateways; -1 until the first call.
     */
    private int first_position = -1;
    private int last_position;
    /**
     * Kept as one instance so that removeCallbacks in getCanDeinit can cancel a pending repost of
     * the same Runnable.
     */
    private Runnable deinitRunnable;

    /**
     * The listener must be built before ebeeNetInit, because ebeeNetInit receives the field's
     * current value. The constructor must run on a thread with a Looper because of new Handler().
     * It also resets the static lists and maps that earlier instances were using.
     */
    public BltcConnectP2P(){
        gateways = new ArrayList<>();
        gateway_map = new HashMap<>();
        socket_map = new HashMap<>();
        gatewayItem = new GatewayItem();
        p2p_ebeeNetGwListener();
        ebeeNetGW.ebeeNetInit(ebeeNetGwListener);
        handler = new Handler();
        p2p_port_map = new HashMap<>();
        delete_gateway_map = new HashMap<>();
        deinitRunnable = this::getCanDeinit;
    }

    /**
     * Initializes the library again with the stored listener. It then clears mP2PRun on every
     * listed gateway and puts each back in gateway_map, so that start_p2p_connect, set_p2p_connect
     * or all_connect will start them again.
     */
    public void NetInit(){
        ebeeNetGW.ebeeNetInit(ebeeNetGwListener);
        lock();
        if (gateways.size() > 0){
            for (int i = 0; i < gateways.size(); i++){
                gateways.get(i).mP2PRun = false;
                gateway_map.put(gateways.get(i).mDID, gateways.get(i));
            }
        }
        unlock();
    }

    /**
     * A null value turns off every notification, because each call site checks for null.
     */
    public void setOnConnectCallBack(OnConnectCallBack connectCallBack){
        BltcConnectP2P.connectCallBack = connectCallBack;
    }

    /**
     * Public so that outside callers can hold the shared lock; the matching unlock is private.
     */
    public void lock(){
        p2p_connect_lock.lock();
    }

    private void unlock(){
        p2p_connect_lock.unlock();
    }

    /**
     * Replaces the gateway list and connects the window of size entries that starts at first. The
     * connect happens after the lock is released; start_p2p_connect takes the lock again itself.
     */
    public void set_p2p_gateways(ArrayList<GatewayItem> lan_gateways, int first, int size) {
        lock();
        if (gateways.size() > 0){
            // Copies mP2PRun from the old entry with the same mDID into the new list, so a gateway
            // that is already connecting is not started twice once the list is swapped.
            for (int i = 0; i < lan_gateways.size(); i++){
                for (int j = 0; j < gateways.size(); j++){
                    if (lan_gateways.get(i).mDID.equals(gateways.get(j).mDID)){
                        lan_gateways.get(i).mP2PRun = gateways.get(j).mP2PRun;
                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), lan_gateways.get(i).mDID + " run: " + lan_gateways.get(i).mP2PRun);
                    }
                }
            }
        }
        gateways.clear();
        gateways.addAll(lan_gateways);

        // Refreshes map entries for the new list; entries for dids that are no longer listed stay
        // in the map.
        for (GatewayItem gateway : gateways){
            gateway_map.put(gateway.mDID, gateway);
        }
        first_position = first;
        // The window is inclusive: first=4 and size=3 give last_position 6, so indexes 4, 5 and 6
        // are candidates.
        last_position = first + size - 1;
        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "first_position: " + first_position + ", last_position: " + last_position);
        unlock();
        // Connecting is skipped when size is zero, which covers the empty case first=0,
        // size=0.
        if (size != 0) {
            start_p2p_connect();
        }
    }

    /**
     * Starts connections for the window, but does nothing while BltcHomeActivity reports
     * getGW_INIT as true. Only gateways that are not running and whose mP2PConnect is 0 or 3 are
     * started, and each one started is marked running at the end of the branch.
     */
    private void start_p2p_connect(){
        lock();
        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "first_position: " + first_position + ", last_position: " + last_position + ", gateways.size: " + gateways.size());
        for (int i = first_position; i <= last_position; i++) {
            // Guards against a window that runs past the list: with first=8, size=5 and a list of
            // 10, only indexes 8 and 9 are looked at.
            if (i < gateways.size())
                if (!BltcHomeActivity.get_BltcHomeActivityInstance().getGW_INIT()) {
                    ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "did: " + gateways.get(i).mDID + ", run: " + gateways.get(i).mP2PRun);
                    ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "did: " + gateways.get(i).mDID + ", gateways.get(i).mP2PConnect: " + gateways.get(i).mP2PConnect);
                    if (!gateways.get(i).mP2PRun &&
                            (gateways.get(i).mP2PConnect == 0 || gateways.get(i).mP2PConnect == 3)) {
                        // In LOCAL mode only the gateway whose mMac equals the SSID is connected
                        // locally. The others get p2p_local(did, false) and no connect, and with
                        // an empty SSID nothing is called at all, yet mP2PRun is still set true in
                        // every one of these cases.
                        if (eBEEApplication.LOCAL) {
                            if (!eBEEApplication.SSID.equals("")) {
                                if (eBEEApplication.SSID.equals(gateways.get(i).mMac)) {
                                    ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "LOCAL: " + eBEEApplication.LOCAL);
                                    GatewayItem finalGateway = gateways.get(i);
                                    // The lambda captures the GatewayItem itself. The connects are
                                    // staggered by 300 ms per index, so index 2 connects after 600
                                    // ms.
                                    handler.postDelayed(() -> {
                                        ebeeNetGW.ebeeNetConnectLoc(finalGateway.mDID, finalGateway.getP2PUserName(), finalGateway.mPassword);
                                    }, 300 * i);
                                    if (connectCallBack != null) {
                                        connectCallBack.p2p_connecting(gateways.get(i).mDID);
                                    }
                                } else {
                                    if (connectCallBack != null) {
                                        connectCallBack.p2p_local(gateways.get(i).mDID, false);
                                    }
                                }
                            }
                        } else {
                            if (!eBEEApplication.SSID.equals("")) {
                                if (eBEEApplication.SSID.equals(gateways.get(i).mMac)) {
                                    // Setting LOCAL here switches later indexes in the same loop
                                    // to the LOCAL branch above, so they connect only if their
                                    // mMac also matches.
                                    eBEEApplication.LOCAL = true;
                                    ShowMessenge.DbgLog(getClass().getSimpleName(), "LOCAL: " + eBEEApplication.LOCAL);
                                    int finalI = i;
                                    handler.post(() -> {
                                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "finalI1 did: " + gateways.get(finalI).mDID + ", username: " + gateways.get(finalI).getP2PUserName() + ", password: ***");
                                        ebeeNetGW.ebeeNetConnectLoc(gateways.get(finalI).mDID, gateways.get(finalI).getP2PUserName(), gateways.get(finalI).mPassword);
                                    });
                                } else {
                                    int finalI = i;
                                    handler.post(() -> {
                                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "finalI2 did: " + gateways.get(finalI).mDID + ", username: " + gateways.get(finalI).getP2PUserName() + ", password: ***");
                                        ebeeNetGW.ebeeNetConnect(gateways.get(finalI).mDID, gateways.get(finalI).getP2PUserName(), gateways.get(finalI).mPassword);
                                    });
                                }
                            } else {
                                int finalI = i;
                                handler.post(() -> {
                                    ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "did: " + gateways.get(finalI).mDID + ", username: " + gateways.get(finalI).getP2PUserName() + ", password: ***");
                                    ebeeNetGW.ebeeNetConnect(gateways.get(finalI).mDID, gateways.get(finalI).getP2PUserName(), gateways.get(finalI).mPassword);
                                });
                            }
                            // Outside LOCAL mode, p2p_connecting is reported for every gateway
                            // started, whether its connect is local or remote.
                            if (connectCallBack != null) {
                                connectCallBack.p2p_connecting(gateways.get(i).mDID);
                            }
                        }
                        gateways.get(i).mP2PRun = true;
                    }
                }
        }
        unlock();
    }

    /**
     * Connects one gateway by did. The lock covers only the posting; the runnable itself runs
     * later on the handler thread without it. Unlike start_p2p_connect, it does not check
     * mP2PConnect or an empty SSID, and a did that is missing from gateway_map is ignored.
     */
    public void set_p2p_connect(String did){
        lock();
        handler.post(() -> {
            GatewayItem gateway = gateway_map.get(did);
            if (!BltcHomeActivity.get_BltcHomeActivityInstance().getGW_INIT()) {
                if (gateway != null) {
                    if (!gateway.mP2PRun) {
                        // The gateway is marked running before the connect call, so a repeat call
                        // for the same did does nothing until an event or a disconnect clears the
                        // flag.
                        gateway.mP2PRun = true;
                        gateway_map.put(did, gateway);
                        if (eBEEApplication.LOCAL) {
                            if (eBEEApplication.SSID.equals(gateway.mMac)) {
                                ebeeNetGW.ebeeNetConnectLoc(gateway.mDID, gateway.getP2PUserName(), gateway.mPassword);
                                if (connectCallBack != null) {
                                    connectCallBack.p2p_connecting(gateway.mDID);
                                }
                            } else {
                                if (connectCallBack != null) {
                                    connectCallBack.p2p_local(gateway.mDID, false);
                                }
                            }
                        } else {
                            if (eBEEApplication.SSID.equals(gateway.mMac)) {
                                eBEEApplication.LOCAL = true;
                                ebeeNetGW.ebeeNetConnectLoc(gateway.mDID, gateway.getP2PUserName(), gateway.mPassword);
                            } else {
                                ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "set_p2p_connect did: " + gateway.mDID + ", username: " + gateway.getP2PUserName() + ", password: ***");
                                ebeeNetGW.ebeeNetConnect(gateway.mDID, gateway.getP2PUserName(), gateway.mPassword);
                            }
                            if (connectCallBack != null) {
                                connectCallBack.p2p_connecting(gateway.mDID);
                            }
                        }
                    }
                }
            }
        });
        unlock();
    }

    /**
     * Starts a remote connect for each gateway to be deleted unless getGW_INIT is true, and
     * records every one in delete_gateway_map either way. The PORTOPENED event for the web port
     * then leads to delete_open_port and the unregister call.
     */
    public void set_delete_p2p_gateways(ArrayList<GatewayItem> lan_gateways, int first, int last){
        lock();
        for (int i = 0; i < lan_gateways.size(); i++){
            if (!BltcHomeActivity.get_BltcHomeActivityInstance().getGW_INIT()) {
                ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "delete did: " + lan_gateways.get(i).mDID + ", username: " + lan_gateways.get(i).getP2PUserName() + ", password: ***");
                ebeeNetGW.ebeeNetConnect(lan_gateways.get(i).mDID, lan_gateways.get(i).getP2PUserName(), lan_gateways.get(i).mPassword);
                lan_gateways.get(i).mP2PRun = true;
            }
            delete_gateway_map.put(lan_gateways.get(i).mDID, lan_gateways.get(i));
        }
        unlock();
    }

    /**
     * Called by the error and DISCONNECTED events for gateways in delete_gateway_map. When
     * getGW_INIT is false, it retries a remote connect after 3000 ms, but only if the did is still
     * in the map; a finished unregister removes it, which stops the retries.
     */
    public void set_delete_p2p_connect(String did){
        if (!BltcHomeActivity.get_BltcHomeActivityInstance().getGW_INIT()) {
            handler.postDelayed(() -> {
                lock();
                GatewayItem gateway = delete_gateway_map.get(did);
                if (gateway != null){
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "set_delete_p2p_connect runnable");
                    ebeeNetGW.ebeeNetConnect(gateway.mDID, gateway.getP2PUserName(), gateway.mPassword);
                    gateway.mP2PRun = true;
                    delete_gateway_map.put(gateway.mDID, gateway);
                }
                unlock();
            }, 3000);
        }else{
            // When getGW_INIT is true, the did's entry is marked not running. Then p2p_can_deinit
            // fires once no delete entry is left running; can_deinit here means that some entry is
            // still running.
            lock();
            GatewayItem gateway = delete_gateway_map.get(did);
            gateway.mP2PRun = false;
            delete_gateway_map.put(gateway.mDID, gateway);
            unlock();
            boolean can_deinit = false;
            for (Map.Entry<String, GatewayItem> entry : delete_gateway_map.entrySet()) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p run: " + entry.getKey() + " " + entry.getValue().mP2PRun);
                if (entry.getValue().mP2PRun) {
                    can_deinit = true;
                }
            }
            if (!can_deinit && connectCallBack != null){
                connectCallBack.p2p_can_deinit();
            }
        }
    }

    /**
     * Takes no lock, unlike the other methods that change delete_gateway_map.
     */
    public void removeDeleteGatewayMap(String did){
        delete_gateway_map.remove(did);
    }
    /**
     * Polls until no gateway in delete_gateway_map or gateway_map has mP2PRun set, then fires
     * p2p_can_deinit once. The removeCallbacks call first keeps at most one pending repost; with
     * one gateway still running, it checks again every 2000 ms.
     */
    public void getCanDeinit(){
        handler.removeCallbacks(deinitRunnable);
        boolean can_deinit = false;
        for ( Map.Entry<String, GatewayItem> entry : delete_gateway_map.entrySet() ){
            if(entry.getValue().mP2PRun){
                can_deinit = true;
            }
        }
        for ( Map.Entry<String, GatewayItem> entry : gateway_map.entrySet() ){
            if(entry.getValue().mP2PRun){
                can_deinit = true;
            }
        }
        if (!can_deinit){
            if (connectCallBack != null){
                connectCallBack.p2p_can_deinit();
            }
        }else{
            handler.postDelayed(deinitRunnable, 2000);
        }

    }

    /**
     * Drops the gateway from the list (by GatewayItem equality), from the map and from the port
     * map. It does not touch delete_gateway_map.
     */
    public void set_delete_gateway(GatewayItem gateway){
        lock();
        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "set_delete_gateway");
        gateways.remove(gateway);
        gateway_map.remove(gateway.mDID);
        p2p_port_map.remove(gateway.mDID);
        unlock();
    }


    /**
     * Removing the did from delete_gateway_map sends its later events down the normal path again.
     */
    public void set_rejoin_delete_gateway(GatewayItem gateway){
        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "set_rejoin_delete_gateway");
        lock();
        delete_gateway_map.remove(gateway.mDID);
        unlock();
    }

    /**
     * Disconnects every listed gateway by mP2PID and clears its ports and run flag. The second
     * pass only clears the ports and run flags of delete entries, without disconnecting them, and
     * the lock is released between the two passes.
     */
    public void all_disconnect(){
        lock();
        for (int i = 0; i < gateways.size(); i++){
            ebeeNetGW.ebeeNetDisconnect(gateways.get(i).mP2PID);
            p2p_port_map.remove(gateways.get(i).mDID);
            gateways.get(i).mP2PRun = false;
            gateway_map.put(gateways.get(i).mDID, gateways.get(i));
        }
        unlock();

        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "delete_gateway_map: " + delete_gateway_map + ", size: " + delete_gateway_map.size());
        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "all disconnect");
        lock();
        for (Map.Entry<String, GatewayItem> entry : delete_gateway_map.entrySet()) {
            ShowMessenge.DbgLogAssert(getClass().getSimpleName(), entry.getKey());
            GatewayItem value = entry.getValue();
            p2p_port_map.remove(value.mDID);
            value.mP2PRun = false;
            entry.setValue(value);
        }
        unlock();
    }

    /**
     * Pauses the library as a whole. The run flags of listed gateways are left alone; only the
     * delete entries are reset.
     */
    public void all_pause(){
        ebeeNetGW.ebeeNetPause();

        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "delete_gateway_map: " + delete_gateway_map + ", size: " + delete_gateway_map.size());
        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "all disconnect");
        lock();
        for (Map.Entry<String, GatewayItem> entry : delete_gateway_map.entrySet()) {
            ShowMessenge.DbgLogAssert(getClass().getSimpleName(), entry.getKey());
            GatewayItem value = entry.getValue();
            p2p_port_map.remove(value.mDID);
            value.mP2PRun = false;
            entry.setValue(value);
        }
        unlock();
    }

    /**
     * Remote-connects every listed gateway that is not running, passing getUserName rather than
     * the getP2PUserName used elsewhere. It then reconnects every delete entry whatever its flag.
     * No lock is taken.
     */
    public void all_connect(){
        for (int i = 0; i < gateways.size(); i++){
            if (!gateways.get(i).mP2PRun) {

                ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "did: " + gateways.get(i).mDID + ", username: " + gateways.get(i).getUserName() + ", password: ***");
                ebeeNetGW.ebeeNetConnect(gateways.get(i).mDID, gateways.get(i).getUserName(), gateways.get(i).mPassword);
                gateways.get(i).mP2PRun = true;
            }
        }

        // Iterates over a copy of the entry set so that changes to the map while looping do not
        // break the iteration. The entries are still the map's own, so setValue writes through.
        ArrayList<Map.Entry<String, GatewayItem>> readOnlyEntries = new ArrayList<>(delete_gateway_map.entrySet());
        for (Map.Entry<String, GatewayItem> entry : readOnlyEntries) {
            ShowMessenge.DbgLogAssert(getClass().getSimpleName(), entry.getKey());
            ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "view: " + entry.getValue().mDID);

            GatewayItem value = entry.getValue();
            ebeeNetGW.ebeeNetConnect(value.mDID, value.getUserName(), value.mPassword);
            value.mP2PRun = true;
            entry.setValue(value);

        }
    }

    /**
     * position must be a valid index into gateways. The run flag and the ports are cleared at
     * once, while the disconnect is posted; the lambda holds the GatewayItem, so a later change to
     * the list does not redirect it.
     */
    public void set_gateway_disconnect(int position){
        lock();
        GatewayItem gateway = gateways.get(position);
        gateway.mP2PRun = false;
        gateway_map.put(gateway.mDID, gateway);
        p2p_port_map.remove(gateway.mDID);
        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "disconnect: " + gateway.mDID  + " , " + gateway.mP2PID);
        handler.post(() -> {
            ebeeNetGW.ebeeNetDisconnect(gateway.mP2PID);
        });
        unlock();
    }

    /**
     * Replaces the list as set_p2p_gateways does, then connects indexes start_position to
     * end_position inclusive on the calling thread. end_position must be below
     * lan_gateways.size(), because there is no bounds guard here.
     */
    public void p2p_connect_check_start(ArrayList<GatewayItem> lan_gateways, int start_position, int end_position, String did){
        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "p2p_connect_check_start");
        lock();
        if (gateways.size() > 0){
            for (int i = 0; i < lan_gateways.size(); i++){
                for (int j = 0; j < gateways.size(); j++){
                    if (lan_gateways.get(i).mDID.equals(gateways.get(j).mDID)){
                        lan_gateways.get(i).mP2PRun = gateways.get(j).mP2PRun;
                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), lan_gateways.get(i).mDID + " run: " + (lan_gateways.get(i).mP2PRun + " mSocket: " + lan_gateways.get(i).mSocket));
                    }
                }
            }
        }
        gateways.clear();
        gateways.addAll(lan_gateways);
        for (int i = start_position; i <= end_position; i++){
            if (!BltcHomeActivity.get_BltcHomeActivityInstance().getGW_INIT()) {
                // Skips the excluded did, any gateway that is already running and any with mSocket
                // set.
                if (!gateways.get(i).mDID.equals(did) && !gateways.get(i).mP2PRun && !gateways.get(i).mSocket) {
                    ShowMessenge.DbgLogWarm(getClass().getSimpleName(), gateways.get(i).mDID  + " gateways.get(i).mP2PConnect: " + gateways.get(i).mP2PConnect);
                    // Only mP2PConnect 0 starts a connect here, while start_p2p_connect also
                    // accepts 3.
                    if (gateways.get(i).mP2PConnect == 0) {
                        if (eBEEApplication.LOCAL) {
                            if (!eBEEApplication.SSID.equals("")) {
                                if (eBEEApplication.SSID.equals(gateways.get(i).mMac)) {
                                    ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "LOCAL did: " + gateways.get(i).mDID + ", username: " + gateways.get(i).getP2PUserName() + ", password: ***");
                                    ebeeNetGW.ebeeNetConnectLoc(gateways.get(i).mDID, gateways.get(i).getP2PUserName(), gateways.get(i).mPassword);
                                    if (connectCallBack != null) {
                                        connectCallBack.p2p_connecting(gateways.get(i).mDID);
                                    }
                                }else{
                                    if (connectCallBack != null) {
                                        connectCallBack.p2p_local(gateways.get(i).mDID, false);
                                    }
                                }
                            }
                        } else {
                            if (!eBEEApplication.SSID.equals("")) {
                                if (eBEEApplication.SSID.equals(gateways.get(i).mMac)) {
                                    ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "Loc i: " + i + "did: " + gateways.get(i).mDID + ", username: " + gateways.get(i).getUserName() + ", password: ***");
                                    ebeeNetGW.ebeeNetConnectLoc(gateways.get(i).mDID, gateways.get(i).getP2PUserName(), gateways.get(i).mPassword);
                                } else {
                                    ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "1 i: " + i + " did: " + gateways.get(i).mDID + ", username: " + gateways.get(i).getUserName() + ", password: ***");
                                    ebeeNetGW.ebeeNetConnect(gateways.get(i).mDID, gateways.get(i).getP2PUserName(), gateways.get(i).mPassword);
                                }
                            } else {
                                ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "2 i: " + i + " did: " + gateways.get(i).mDID + ", username: " + gateways.get(i).getUserName() + ", password: ***");
                                ebeeNetGW.ebeeNetConnect(gateways.get(i).mDID, gateways.get(i).getP2PUserName(), gateways.get(i).mPassword);
                            }
                            if (connectCallBack != null) {
                                connectCallBack.p2p_connecting(gateways.get(i).mDID);
                            }
                        }
                        // As in start_p2p_connect, the flag is set even in the LOCAL branches that
                        // made no connect call.
                        gateways.get(i).mP2PRun = true;
                        gateway_map.put(gateways.get(i).mDID, gateways.get(i));
                    }
                }
            }
        }
        unlock();
    }

    /**
     * Closes the send and listener ports using the local numbers stored on the gateway. The
     * PORTCLOSED events that follow zero those fields and put the did into socket_map.
     */
    public void close_socket_port(String did){
        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), did + " close_socket_port");
        lock();
        GatewayItem gateway = gateway_map.get(did);
        if (gateway != null) {
            if (!BltcHomeActivity.get_BltcHomeActivityInstance().getGW_INIT()) {
                ShowMessenge.DbgLogAssert(getClass().getSimpleName(), did + " ebeeNetPortClose");
                ebeeNetGW.ebeeNetPortClose(gateway.mP2PID, gateway.mSendPort);
                ebeeNetGW.ebeeNetPortClose(gateway.mP2PID, gateway.mListenerPort);
            }
        }
        unlock();
    }

    /**
     * Reopens the listen and send ports after 8000 ms, reading the gateway's mP2PID when the
     * runnable runs. Their PORTOPENED events reach socket_open_port if a PORTCLOSED has already
     * put the did into socket_map.
     */
    public void open_socket_port(String did){
        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), did + " open_socket_port");
        lock();
        GatewayItem gateway = gateway_map.get(did);
        if (gateway != null){
            handler.postDelayed(() -> {
                if (!BltcHomeActivity.get_BltcHomeActivityInstance().getGW_INIT()){
                    ebeeNetGW.ebeeNetPortOpen(gateway.mP2PID, 1, socket_listen_port, 0);
                    ebeeNetGW.ebeeNetPortOpen(gateway.mP2PID, 1, socket_send_port, 0);
                }
            }, 8000);
        }
        unlock();
    }

    /**
     * Builds the single library listener. All event work is posted to the handler, so it runs in
     * posting order: the runnable that clears mP2PRun runs before the runnable for the event's own
     * case.
     */
    private void p2p_ebeeNetGwListener(){
        ebeeNetGwListener = new ebeeNetGW.ebeeNetGwListener() {
            @Override
            public int oneBEENetStatusChanged(int eventcode, String did, int cid, int ch, int portnum, int lportnum) {
                // While bridging is set, every event is dropped and 0 is returned without any
                // posting.
                if (eBEEApplication.bridging){
                    return 0;
                }
                // Every event, success events included, first clears mP2PRun for the did's gateway
                // in the list, so a later connect request for it is allowed.
                handler.post(() -> {
                    lock();
                    int position = getPostionByDID(did);
                    if (position != -1){
                        gateways.get(position).mP2PRun = false;
                    }
                    unlock();
                });

                // The event codes are handled by their logged names; codes 15, 17 and 18 only log,
                // and unknown codes do nothing.
                switch (eventcode){
                    // Reports library initialization success to the callback on the handler
                    // thread.
                    case 1:

                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "eBEENetStatus_INIT_OK");
                        handler.post(() -> {
                            if (connectCallBack != null){
                                connectCallBack.p2p_init(true);
                            }
                        });
                        break;
                    case 2:

                        // Reports library initialization failure.
                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "eBEENetStatus_INIT_ERR");
                        handler.post(() -> {
                            if (connectCallBack != null){
                                 connectCallBack.p2p_init(false);
                            }
                        });
                        break;
                    case 3:
                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "eBEENetStatus_DEINIT_OK");
                        break;
                    case 4:
                        // For a normal gateway, it requests six ports: the web port on channels 1
                        // and 2, the listen, send and mic ports on channel 1, and the RTSP port on
                        // channel 3. For a delete entry, it requests only the web port on channel
                        // 1, which is what delete_open_port waits for.
                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "eBEENetStatus_CONNECTED_P2P DID=" + did + " CID=" + cid);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!delete_gateway_map.containsKey(did)){
                                    // Only a did that already has an entry gets a fresh P2P_Port
                                    // with no ports here. Otherwise open_port creates one on the
                                    // first PORTOPENED.
                                    if (p2p_port_map.containsKey(did)){
                                        P2P_Port p2p_port = new P2P_Port();
                                        p2p_port.did = did;
                                        p2p_port.p2pId = cid;
                                        p2p_port_map.put(did, p2p_port);
                                    }
                                    ebeeNetGW.ebeeNetPortOpen(cid, 1, web_api_download_port, 1);
                                    ebeeNetGW.ebeeNetPortOpen(cid, 2, web_api_download_port, 1);
                                    ebeeNetGW.ebeeNetPortOpen(cid, 1, socket_listen_port, 0);
                                    ebeeNetGW.ebeeNetPortOpen(cid, 1, socket_send_port, 0);
                                    ebeeNetGW.ebeeNetPortOpen(cid, 1, socket_mic_port, 0);
                                    ebeeNetGW.ebeeNetPortOpen(cid, 3, rtsp_port, 2);
                                }else{
                                    ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "delete_gateway_map");
                                    ebeeNetGW.ebeeNetPortOpen(cid, 1, web_api_download_port, 1);
                                }
                            }
                        });
                        break;
                    case 5:
                        // Handled the same way as the CONNECTED_P2P event above, for the event
                        // logged as CONNECTED_RLY.
                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "eBEENetStatus_CONNECTED_RLY DID=" + did + " CID=" + cid);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!delete_gateway_map.containsKey(did)){
                                    if (p2p_port_map.containsKey(did)){
                                        P2P_Port p2p_port = new P2P_Port();
                                        p2p_port.did = did;
                                        p2p_port.p2pId = cid;
                                        p2p_port_map.put(did, p2p_port);
                                    }
                                    ebeeNetGW.ebeeNetPortOpen(cid, 1, web_api_download_port, 1);
                                    ebeeNetGW.ebeeNetPortOpen(cid, 2, web_api_download_port, 1);
                                    ebeeNetGW.ebeeNetPortOpen(cid, 1, socket_listen_port, 0);
                                    ebeeNetGW.ebeeNetPortOpen(cid, 1, socket_send_port, 0);
                                    ebeeNetGW.ebeeNetPortOpen(cid, 1, socket_mic_port, 0);
                                    ebeeNetGW.ebeeNetPortOpen(cid, 3, rtsp_port, 2);
                                }else{
                                    ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "delete_gateway_map");
                                    ebeeNetGW.ebeeNetPortOpen(cid, 1, web_api_download_port, 1);
                                }
                            }
                        });
                        break;
                    case 6:
                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "eBEENetStatus_CONNECT_PAUSE DID=" + did);
                        // Pause is reported only for gateways that are not being deleted.
                        handler.post(() -> {
                            if (!delete_gateway_map.containsKey(did)) {
                                if (connectCallBack != null) {
                                    connectCallBack.p2p_pause(did);
                                }
                            }
                        });
                        break;
                    case 7:
                        // For a normal gateway, it stores the new cid in the existing P2P_Port and
                        // passes that to p2p_resume; with no P2P_Port entry, nothing is reported.
                        // For a delete entry, it runs the unregister with the new cid.
                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "eBEENetStatus_CONNECT_RESUME DID=" + did + " CID=" + cid);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!delete_gateway_map.containsKey(did)) {
                                    if (connectCallBack != null) {
                                        try {
                                            P2P_Port port = p2p_port_map.get(did);
                                            if (port != null){
                                                port.p2pId = cid;
                                                p2p_port_map.put(did, port);
                                                ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_port_map: " + p2p_port_map.get(did).toString());
                                                connectCallBack.p2p_resume(p2p_port_map.get(did));
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                }else{
                                    unreg(did, cid);
                                }
                            }
                        });

                        break;
                    case 17:
                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "eBEENetStatus_CONNECTED_RESUME_P2P DID=" + did + " CID=" + cid);
                        break;
                    case 18:
                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "eBEENetStatus_CONNECTED_RESUME_RLY DID=" + did + " CID=" + cid);
                        break;
                    case 8:
                        // Each error event below is ignored while isBackstage is set. For delete
                        // entries it goes to set_delete_p2p_connect, the retry path.
                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "eBEENetStatus_CONNECT_ERR_FULL DID=" + did);
                        handler.post(() -> {
                            if (!eBEEApplication.isBackstage) {
                                if (!delete_gateway_map.containsKey(did)){
                                    if (connectCallBack != null) {
                                        connectCallBack.p2p_connect_full(did);
                                    }
                                }else{
                                    set_delete_p2p_connect(did);
                                }
                            }
                        });
                        break;
                    case 9:
                        // mPasswordError is set only when a callback is registered and the did is
                        // in the list, after p2p_pwd_error has been called.
                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "eBEENetStatus_CONNECT_ERR_AUTH DID=" + did);
                        handler.post(() -> {
                            if (!eBEEApplication.isBackstage) {
                                setGatewayRunFalse(did);
                                if (!delete_gateway_map.containsKey(did)){
                                    if (connectCallBack != null) {
                                        connectCallBack.p2p_pwd_error(did);
                                        int position = getPostionByDID(did);
                                        if (position != -1){
                                            gateways.get(position).mPasswordError = true;
                                            gateway_map.put(did , gateways.get(position));
                                        }
                                    }
                                }else{
                                    set_delete_p2p_connect(did);
                                }
                            }
                        });
                        break;
                    case 10:
                        // Passes the gateway's current mP2PConnect value as connect_type. Nothing
                        // is reported for a did that is not in the list.
                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "eBEENetStatus_CONNECT_ERR_EXIST DID=" + did);
                        handler.post(() -> {
                            if (!eBEEApplication.isBackstage) {
                                setGatewayRunFalse(did);
                                if (!delete_gateway_map.containsKey(did)){
                                    if (connectCallBack != null) {
                                        int position = getPostionByDID(did);
                                        if (position != -1) {
                                            ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "mP2PConnect: " + gateways.get(position).mP2PConnect);
                                            connectCallBack.p2p_connect_exist(did, gateways.get(position).mP2PConnect);
                                        }
                                    }
                                }else{
                                    set_delete_p2p_connect(did);
                                }

                            } });
                        break;
                    case 11:
                        // Reported as a wait error, while the generic error below gets its own
                        // callback.
                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "eBEENetStatus_CONNECT_ERR_OFFLINE DID=" + did);
                        handler.post(() -> {
                            if (!eBEEApplication.isBackstage) {
                                setGatewayRunFalse(did);
                                if (!delete_gateway_map.containsKey(did)){
                                    if (connectCallBack != null) {
                                        connectCallBack.p2p_connect_error_wait(did);
                                    }
                                }
                                else{
                                    set_delete_p2p_connect(did);
                                }
                            }
                        });
                        break;
                    case 12:
                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "eBEENetStatus_CONNECT_ERR DID=" + did);
                        handler.post(() -> {
                            if (!eBEEApplication.isBackstage) {
                                setGatewayRunFalse(did);
                                if (!delete_gateway_map.containsKey(did)){
                                    if (connectCallBack != null) {
                                        connectCallBack.p2p_connect_error(did);
                                    }
                                }else{
                                    set_delete_p2p_connect(did);
                                }
                            }
                        });
                        break;
                    case 13:
                        // Not gated by isBackstage. It drops the did's collected ports so that the
                        // next connect starts collecting afresh.
                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "eBEENetStatus_DISCONNECTED DID=" + did);
                        handler.post(() -> {
                            if (!delete_gateway_map.containsKey(did)){
                                setGatewayRunFalse(did);
                                if (p2p_port_map != null){
                                    p2p_port_map.remove(did);
                                }
                                if (connectCallBack != null) {
                                    connectCallBack.p2p_disconnect(did);
                                }
                            }else{
                                set_delete_p2p_connect(did);
                            }
                        });
                        break;
                    case 14:
                        // Routes a newly opened port to the delete path, to the socket-only path
                        // when the did's sockets were closed before, or to the full set.
                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "eBEENetStatus_PORTOPENED DID=" + did + " CID=" + cid + " CH=" + ch + " TAR_PORT=" + portnum + " LOC_PORT=" + lportnum);
                        handler.post(() -> {
                            if (!delete_gateway_map.containsKey(did)){
                                if (!socket_map.containsKey(did)) {
                                    open_port(did, cid, ch, portnum, lportnum);
                                } else {
                                    socket_open_port(did, cid, ch, portnum, lportnum);
                                }
                            }else{
                                delete_open_port(did, cid, ch, portnum, lportnum);
                            }
                        });
                        break;
                    case 15:
                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "eBEENetStatus_PORTOPEN_ERR DID=" + did + " CID=" + cid + " TAR_PORT=" + portnum);
                        break;
                    case 16:
                        // Zeroes whichever of mSendPort and mListenerPort equals the closed local
                        // port. p2p_close_port fires once both are zero: with the send port at
                        // 30001 and the listener port at 30002, closing 30001 reports nothing and
                        // closing 30002 reports.
                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "eBEENetStatus_PORTCLOSED DID=" + did + " CID=" + cid + " CH=" + ch + " LOC_PORT=" + lportnum);
                        handler.post(() -> {
                            if (!delete_gateway_map.containsKey(did)){
                                GatewayItem gateway = gateway_map.get(did);
                                if (gateway != null) {
                                    if (gateway.mSendPort == lportnum) {
                                        gateway.mSendPort = 0;
                                    } else if (gateway.mListenerPort == lportnum) {
                                        gateway.mListenerPort = 0;
                                    }

                                    lock();
                                    P2P_Port sp2p_port = p2p_port_map.get(did);
                                    if (sp2p_port != null) {
                                        sp2p_port.socketPortClose();
                                    }
                                    p2p_port_map.put(did, sp2p_port);
                                    gateway_map.put(did, gateway);
                                    int position = getPostionByDID(did);
                                    if (position != -1){
                                        gateways.set(position, gateway);
                                    }
                                    // Adding the did here makes later PORTOPENED events for it go
                                    // to socket_open_port.
                                    socket_map.put(did, gateway);
                                    unlock();
                                    if (gateway.mListenerPort == 0 && gateway.mSendPort == 0 && connectCallBack != null) {
                                        connectCallBack.p2p_close_port(sp2p_port);
                                    }
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }

                handler.post(() -> {
                    int position = getPostionByDID(did);
                    if (position != -1){
                        GatewayItem gateway = gateways.get(position);
                        gateways.set(position, gateway);
                    }
                });
                return 0;
            }
        };
    }
    /**
     * Runs on the handler thread for each PORTOPENED event of a normal gateway. The web port goes
     * to local on channel 1 or download on channel 2, and other channels are ignored. Once
     * checkAllPortOpen passes, each further event for that did reports p2p_open_port again.
     */
    private void open_port(String did, int cid, int channel, int port, int lport){
        P2P_Port p2p_port;
        if (!p2p_port_map.containsKey(did)) {
            p2p_port = new P2P_Port();
            p2p_port.did = did;
            p2p_port.p2pId = cid;
        }else{
            p2p_port = p2p_port_map.get(did);
        }
        if (p2p_port != null) {
            switch (port) {
                // The case labels are the static final port constants, which is what lets them be
                // used in the switch.
                case web_api_download_port:
                    if (channel == 1) {
                        p2p_port.local = lport;
                    } else if (channel == 2) {
                        p2p_port.download = lport;
                    }
                    break;
                case socket_listen_port:
                    p2p_port.listen = lport;
                    break;
                case socket_send_port:
                    p2p_port.send = lport;
                    break;
                case socket_mic_port:
                    p2p_port.mic = lport;
                    break;
                case rtsp_port:
                    p2p_port.rtsp = lport;
                    break;
            }
            p2p_port_map.put(did, p2p_port);
            if (p2p_port.checkAllPortOpen()) {
                // The callback is skipped for dids that ismIsDelete reports as deleted, but the
                // list entry is still updated below.
                if (!gatewayItem.ismIsDelete(did)) {
                    if (connectCallBack != null) {
                        connectCallBack.p2p_open_port(p2p_port);
                    }
                }
                lock();
                int position = getPostionByDID(did);
                if (position != -1) {
                    gateways.get(position).mP2PConnect = 2;
                    gateways.get(position).mWifi = 1;
                }
                unlock();
            }
        }
    }

    /**
     * Same flow as open_port, but only the listen and send fields are filled. Readiness is decided
     * by checkSocketPortOpen and reported through p2p_open_socket.
     */
    private void socket_open_port(String did, int cid, int channel, int port, int lport){
        P2P_Port p2p_port;
        if (!p2p_port_map.containsKey(did)) {
            p2p_port = new P2P_Port();
            p2p_port.did = did;
            p2p_port.p2pId = cid;
        }else{
            p2p_port = p2p_port_map.get(did);
        }
        if (p2p_port != null) {
            switch (port) {
                case socket_listen_port:
                    p2p_port.listen = lport;
                    break;
                case socket_send_port:
                    p2p_port.send = lport;
                    break;
            }
            p2p_port_map.put(did, p2p_port);
            if (p2p_port.checkSocketPortOpen()) {
                if (!gatewayItem.ismIsDelete(did)){
                    if (connectCallBack != null){
                        connectCallBack.p2p_open_socket(p2p_port);
                    }
                }
                lock();
                int position = getPostionByDID(did);
                if (position != -1) {
                    gateways.get(position).mP2PConnect = 2;
                    gateways.get(position).mWifi = 1;
                }
                unlock();
            }
        }
    }

    /**
     * Acts only on the web port opened on channel 1. It stores the cid and local port on the
     * delete entry so WebAPIUnreg can reach the gateway, and its callback removes the entry and
     * reports p2p_unreg.
     */
    private void delete_open_port(String did, int cid, int channel, int port, int lport){
        if (port == web_api_download_port && channel == 1) {
            lock();
            GatewayItem gateway = delete_gateway_map.get(did);
            if (gateway != null) {
                gateway.mP2PID = cid;
                gateway.mLocalPort = lport;
                delete_gateway_map.put(gateway.mDID, gateway);
                new WebAPIUnreg(gateway, new WebAPIUnreg.UnregCallBack() {
                    @Override
                    public void callBack(GatewayItem gateway) {
                        // Looks the did up again, so a callback for an entry already removed, for
                        // example by set_rejoin_delete_gateway, reports nothing.
                        GatewayItem cur_gateway = delete_gateway_map.get(gateway.mDID);
                        if (cur_gateway != null) {
                            ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "callback did: " + cur_gateway.mDID + ", cid: " + cur_gateway.mP2PID);
                            delete_gateway_map.remove(cur_gateway.mDID);
                            removeDeleteGatewayMap(did);
                            ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "delete_gateway_map: " + delete_gateway_map.size());
                            if (connectCallBack != null) {
                                connectCallBack.p2p_unreg(cur_gateway);
                            }
                        }

                    }
                });
            }
            unlock();

        }
    }

    /**
     * Used when a delete entry resumes. The lock covers only the lookup. Unlike delete_open_port,
     * it sets only mP2PID, and its callback also disconnects that session before removing the
     * entry.
     */
    private void unreg(String did, int cid){
        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "unreg DID=" + did);
        lock();
        GatewayItem gateway = delete_gateway_map.get(did);
        unlock();
        if (gateway != null){
            gateway.mP2PID = cid;

            new WebAPIUnreg(gateway, new WebAPIUnreg.UnregCallBack() {
                @Override
                public void callBack(GatewayItem gateway) {
                    // The callback holds the lock while it disconnects, removes the entry and
                    // reports p2p_unreg.
                    lock();
                    ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "callback did: " + gateway.mDID + ", cid: " + gateway.mP2PID);
                    ebeeNetGW.ebeeNetDisconnect(gateway.mP2PID);
                    delete_gateway_map.remove(gateway.mDID);
                    ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "delete_gateway_map: " + delete_gateway_map.size());
                    if (connectCallBack != null) {
                        connectCallBack.p2p_unreg(gateway);
                    }
                    unlock();
                }
            });
        }
    }

    private void setGatewayRunFalse(String did){
    }

    /**
     * Linear search by mDID that returns the first match, or -1 if there is none. The lock is
     * reentrant, so callers that already hold it can use this, and the early return releases the
     * lock before leaving.
     */
    private int getPostionByDID(String did){
        lock();
        if (gateways != null) {
            for (int i = 0; i < gateways.size(); i++) {
                if (gateways.get(i).mDID.equals(did)) {
                    unlock();
                    return i;
                }
            }
        }
        unlock();
        return -1;
    }



    /**
     * Callback implemented by the owner of this object. Listener events call it from the handler
     * thread, while start_p2p_connect and p2p_connect_check_start call it from whichever thread
     * invoked them.
     */
    public interface OnConnectCallBack{
        void p2p_init(boolean ok);
        void p2p_connecting(String did);
        void p2p_open_port(P2P_Port p2p_port);
        void p2p_open_socket(P2P_Port p2p_port);
        void p2p_resume(P2P_Port p2p_port);
        void p2p_pwd_error(String did);

        /**
         * The shown code always passes run as false, meaning a LOCAL-mode gateway whose mMac does
         * not match the current SSID was not connected.
         */
        void p2p_local(String did, boolean run);
        void p2p_connect_full(String did);
        /**
         * connect_type is the gateway's mP2PConnect value when the event arrived.
         */
        void p2p_connect_exist(String did, int connect_type);
        void p2p_connect_error_wait(String did);
        void p2p_connect_error(String did);

        void p2p_disconnect(String did);
        void p2p_pause(String did);
        /**
         * Fired after WebAPIUnreg's callback has removed the gateway from delete_gateway_map.
         */
        void p2p_unreg(GatewayItem gateway);
        /**
         * The P2P_Port passed in is the map's entry after socketPortClose has run, or null if the
         * did had no entry.
         */
        void p2p_close_port(P2P_Port p2p_port);
        /**
         * Fired by set_delete_p2p_connect and getCanDeinit once no tracked gateway still has
         * mP2PRun set.
         */
        void p2p_can_deinit();
    }

}
