/*
 * Shows the home list of gateways and keeps each row in step with peer-to-peer, socket and web-API
 * events. The gateways live in static lists and a DID-keyed map, so they outlive one activity
 * instance; onCreate fills them from the database when they are empty, and initView copies the
 * active list into an observable list that drives the adapter. Updates store the changed
 * GatewayItem back into the list slot named by its mPosition and the map key named by its mDID,
 * then set the same index in the observable list so the row redraws. Scrolling drives connection
 * work: the visible range is connected after the list settles, rows scrolled away are queued for a
 * delayed disconnect, and a one-second check loop counts both down. The lists and map are guarded
 * by the static gateway_lock read-write lock, and UI-side changes are posted to handlers on the
 * main thread.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.view.GestureDetectorCompat;
import androidx.databinding.ObservableArrayList;

import com.fisheye.sdk.FisheyeSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.ExternalStorage.ExternalStorage;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.PhoneDataHelper;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.httpDigest.GatewaySetting;
import tw.com.ralmefen.bncblegateway.model.DynamicChangeCallback;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.OnGatewayCallBack;
import tw.com.ralmefen.bncblegateway.model.PhoneInfo;
import tw.com.ralmefen.bncblegateway.model.Remote14Key;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;
import tw.com.ralmefen.libebeenetgw.ebeeNetGW;

/**
 * Receives the base activity's P2P callbacks, each keyed by a DID, and acts as click listener for
 * the add button and the floating light panel.
 */
public class BltcHomeActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    /**
     * Request code for every child screen opened from a row; onActivityResult does not look at it,
     * so all returns are handled the same way.
     */
    public static final int gatewayRequestCode = 255;
    /**
     * Set by addNewGateway after it shuts the network library down, and cleared in
     * onActivityResult, which calls NetInit again; while it is set, a second add request does
     * nothing.
     */
    public static boolean gw_init;
    /**
     * Set when the add button is handled and cleared only in onActivityResult, so repeated taps
     * start at most one new-device screen.
     */
    public static boolean clickEvent;
    /**
     * Static, so the fisheye SDK is configured and initialized once per process even when this
     * activity is recreated.
     */
    private static FisheyeSDK.Configuration configuration;
    /**
     * Static, so it survives recreation of the activity and the null checks in onCreate reuse it.
     * The list and map hold the same GatewayItem objects, and an item's mPosition is its index in
     * mGatewayItems, or -1 when it has no row.
     */
    public static HashMap<String, GatewayItem> mGatewayMap;// key : DID, Value : GatewayItem
    public static ArrayList<GatewayItem> mGatewayItems;
    /**
     * Gateways whose database row has mIsDelete set; onResume hands the whole list to
     * connectP2P.set_delete_p2p_gateways.
     */
    public static ArrayList<GatewayItem> mGatewayDeleteItems;
    public static HashMap<String, GatewayItem> mGatewayDeleteMap;// key : DID, Value : GatewayItem
    /**
     * Rebuilt in each initView as a copy of mGatewayItems. Setting an index here is what notifies
     * the adapter through its DynamicChangeCallback, so its indexes must line up with
     * mGatewayItems.
     */
    public static ObservableArrayList<GatewayItem> gatewayItemObservableArrayList;
    /**
     * Intent extra key for the hardware version passed to the gateway view screen.
     */
    public static final String HWVERSION = "HWVER";
    /**
     * Set by addNewGateway; while true, a connect error does not trigger a reconnect. Nothing in
     * this class clears it.
     */
    public static boolean p2pPause;
    /**
     * Gate for p2p_connect_check: onResume sets it and onStop clears it, so the loop is not
     * started while the screen is stopped.
     */
    public static boolean p2pCheck;
    /**
     * Last instance stored by onCreate, returned by get_BltcHomeActivityInstance.
     */
    private static BltcHomeActivity bltcHomeActivity;
    /**
     * Static, so it outlives one instance; p2p_connect_check builds it only when it is null, and
     * onCreate nulls it so each new instance builds a loop bound to itself.
     */
    private static Runnable connect_check_runnable;
    /**
     * One lock shared by every instance and by any other code that uses this field.
     * ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so a thread holding
     * readLock must not call anything here that takes writeLock, or it blocks.
     */
    public static final ReadWriteLock gateway_lock = new ReentrantReadWriteLock();
    private final Lock read_lock;
    private final Lock write_lock;
    private ListView gatewayList;
    private RelativeLayout floatLayoutView;
    private RelativeLayout aboveFloatLayout;
    private RelativeLayout belowFloatLayout;
    private BrightnessAndColorTemperature brightnessAndColorTemperature;
    private BltcGatewayBindingIconListAdapter gatewayBindingIconListAdapter;
    private BltcBusyDialog busyDialog;
    private BltcDialogMessage dialogMessage;
    private BltcDialogChangePassword dialogChangePassword;
    private BltcDialogConfirm dialogConfirm;
    private EBEEDB eBEEDB;
    private DBItem dbItem;
    private GatewayItem lightGateway;
    private GatewayItem changePwdGateway;
    private Runnable deinitRunnable;
    /**
     * Both handlers are created while the activity is constructed on the main thread, so whatever
     * is posted to them runs there. mHandler carries socket-check and scroll-reset runnables and
     * config requests; handler carries row refreshes, connect runnables and the check loop.
     */
    private Handler mHandler = new Handler();
    private Handler handler = new Handler();
    private Context mContext;
    /**
     * Last scroll state reported by the list; the check loop counts ticks only while this is 0,
     * the idle state.
     */
    private int listScrollState;
    /**
     * First visible row saved just before another screen is opened; initView scrolls back to it
     * once and resets it to -1.
     */
    private int selectItemPosition;
    /**
     * True while the floating brightness panel belongs to lightGateway; the notify callbacks copy
     * node values into the sliders only while it is set.
     */
    private boolean lightControlShow;
    /**
     * True while the change-password dialog is up; rows scrolled off screen in that time keep
     * their connection.
     */
    private boolean changePwdShow;
    /**
     * Set while the user drags a slider and for 2 s after release, so incoming node state does not
     * move the slider under the finger.
     */
    private boolean brightnessPress;
    private boolean colorTemperaturePress;
    /**
     * Keeps addNewGateway from starting the new-device screen twice; onResume clears it.
     */
    private boolean goNewDeviceActivity;
    /**
     * When true, the next onScroll that sees the whole list laid out connects the visible range
     * and starts the check loop, then clears it. onCreate, isBackstage and a RESULT_OK return set
     * it.
     */
    private boolean firstVisible;
    /**
     * Set once any child screen has returned; from then on that first connect waits 3 s instead of
     * running at once.
     */
    private boolean activityResult;
    /**
     * Runs the delayed disconnect runnables that the recycler listener stores on each gateway.
     */
    private Handler recycleHandler;
    /**
     * Connects the visible range 2 s after scrolling stops; onResume drops the old one before
     * installing a new scroll listener, which builds a fresh one.
     */
    private Runnable connectRunnable;
    /**
     * Delayed first connect used after a child screen has returned; addNewGateway cancels it.
     */
    private Runnable connectp2pRunnable;
    private Runnable pressBrRunnable;
    private Runnable pressCtRunnable;
    private BrightnessAndColorTemperature.OnChangedListener onChangedListener;
    private BrightnessAndColorTemperature.OnTouchEventListener touchEventListener;

    private GestureDetectorCompat mDetector;
    /**
     * True from the first scroll state change until 1 s after the list goes idle; the recycler
     * listener queues disconnects only while it is true.
     */
    private boolean isScroll;
    private Runnable scrollCancelRunnable;
    private int checkConnectPoint;

    /**
     * Both locks are views of the one static lock, so reads and writes exclude each other across
     * every instance.
     */
    public BltcHomeActivity() {
        read_lock = gateway_lock.readLock();
        write_lock = gateway_lock.writeLock();
    }

    private void readLock() {
        read_lock.lock();
    }

    private void readUnlock() {
        read_lock.unlock();
    }

    private void writeLock() {
        write_lock.lock();
    }

    private void writeUnlock() {
        write_lock.unlock();
    }

    public static BltcHomeActivity get_BltcHomeActivityInstance() {
        return bltcHomeActivity;
    }

    /**
     * Sets up the SDK and audio, resets per-instance state, creates the dialogs and, when memory
     * holds no gateways, loads gateways and phone info from the database.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_home);

        // The configuration field is static, so this setup runs once per process, not once per
        // activity.
        if (configuration == null) {
            configuration = new FisheyeSDK.Configuration();
            configuration.videoWidth = 1920;
            configuration.videoHeight = 1920;        // frame height.
            configuration.defaultViewModel = 1;
            // Regular image center coordinate X.
            configuration.circleX = 960.f;
            // Regular image center coordinate Y.
            configuration.circleY = 960.f;
            // Standard image radius.
            configuration.radius = 960.f;
            FisheyeSDK.initialize(configuration);
        }

        // Puts audio into communication mode with the speakerphone on from the moment this screen
        // is created.
        AudioManager localAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        localAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        localAudioManager.setSpeakerphoneOn(true);

        isScroll = false;
        scrollCancelRunnable = () -> isScroll = false;
        activityResult = false;
        gw_init = false;
        firstVisible = true;
        changePwdShow = false;
        lightControlShow = false;
        clickEvent = false;
        // Stored before the database work so get_BltcHomeActivityInstance returns this instance
        // from here on.
        bltcHomeActivity = this;
        listScrollState = 0;
        selectItemPosition = -1;
        mContext = this;

        connectp2pRunnable = null;
        // Nulling the static runnable makes p2p_connect_check build a new one bound to this
        // instance instead of reusing one bound to an older activity.
        connect_check_runnable = null;
        changePwdGateway = null;

        recycleHandler = new Handler();

        eBEEDB = new EBEEDB(mContext);
        dbItem = new DBItem();

        // The static collections are created only when absent, so a recreated activity keeps the
        // gateways, and their connections, already in memory.
        if (mGatewayDeleteItems == null)
            mGatewayDeleteItems = new ArrayList<>();

        if (mGatewayDeleteMap == null)
            mGatewayDeleteMap = new HashMap<>();

        if (mGatewayMap == null)
            mGatewayMap = new HashMap<>();

        if (mGatewayItems == null)
            mGatewayItems = new ArrayList<>();

        dialogConfirm = new BltcDialogConfirm(mContext);
        dialogMessage = new BltcDialogMessage(mContext);
        busyDialog = new BltcBusyDialog(mContext);
        dialogChangePassword = new BltcDialogChangePassword(mContext);

        // Gateways are read from the database only when no active or deleted gateway is in memory yet. The
        // first row is always taken. A later row is skipped when its DID is already in
        // mGatewayMap, so the first active entry for a DID wins; deleted rows are checked only
        // against the active map. mPosition is the row's index in whichever list it joins. For
        // example, rows active, deleted, active get positions 0, 0 and 1.
        ArrayList<DBItem> dbGatewayItems = eBEEDB.getGateway();
        int active_pos = 0;
        int delete_pos = 0;
        // Example: if memory already holds one deleted gateway and no active one, nothing is read
        // even though mGatewayItems is empty.
        if (mGatewayItems.size() <= 0 && mGatewayDeleteItems.size() <= 0 && dbGatewayItems.size() > 0) {
            for (int i = 0; i < dbGatewayItems.size(); i++) {
                // Each row's JSON becomes a new GatewayItem, and mType is refreshed from getType
                // before it is used for icons and routing.
                GatewayItem g = dbItem.getGatewayJsonParse(dbGatewayItems.get(i));
                g.mType = g.getType();
                if (i == 0) {
                    if (!g.mIsDelete) {
                        g.mPosition = active_pos;
                        active_pos++;
                        mGatewayItems.add(g);
                        mGatewayMap.put(g.mDID, g);
                    } else {
                        g.mPosition = delete_pos;
                        delete_pos++;
                        mGatewayDeleteItems.add(g);
                        mGatewayDeleteMap.put(g.mDID, g);
                    }
                } else {
                    if (mGatewayMap.get(g.mDID) == null) {
                        if (!g.mIsDelete) {
                            g.mPosition = active_pos;
                            active_pos++;
                            mGatewayItems.add(g);
                            mGatewayMap.put(g.mDID, g);
                        } else {
                            g.mPosition = delete_pos;
                            delete_pos++;
                            mGatewayDeleteItems.add(g);
                            mGatewayDeleteMap.put(g.mDID, g);
                        }
                    }
                }
            }
        }

        // Only when no phone info is cached: each row overwrites the previous, so the last row
        // wins; with three rows, mPhoneInfo comes from the row at index 2, and dbItem is left
        // pointing at that row.
        if (PhoneDataHelper.getInstance().mPhoneInfo == null) {
            ArrayList<DBItem> dbPhoneInfos = eBEEDB.getPhoneInfo();
            if(dbPhoneInfos.size() > 0){
                for (int i=0; i< dbPhoneInfos.size(); i++){
                    dbItem = dbPhoneInfos.get(i);
                    PhoneDataHelper.getInstance().mPhoneInfo = dbItem.getPhoneInfoJsonParse(dbItem);
                }

            }
        }

        ShowMessenge.DbgLog(getClass().getSimpleName(), "mGatewayItems");
        // LOCAL becomes true when any active gateway's mMac equals the current SSID; this loop
        // never sets it back to false.
        for (GatewayItem gatewayItem : mGatewayItems) {
            if (eBEEApplication.SSID.equals(gatewayItem.mMac))
                eBEEApplication.LOCAL = true;
            ShowMessenge.DbgLog(getClass().getSimpleName(), "\n" + gatewayItem.mName);
        }

        ShowMessenge.DbgLog(getClass().getSimpleName(), "mGatewayDeleteItems");
        for (GatewayItem gatewayItem : mGatewayDeleteItems) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "\n" + gatewayItem.mName);
        }

        ((ImageView) findViewById(R.id.image_add_new_gateway)).setOnClickListener(this);
    }

    /**
     * Refreshes the row for a DID that has fully connected. The update is posted and takes the
     * write lock inside the posted runnable, and a gateway with mPosition -1 has no row to
     * refresh.
     */
    @Override
    protected void ebee_p2p_connect_full(final String did, int result) {
        super.ebee_p2p_connect_full(did, result);
        final GatewayItem gatewayItem = mGatewayMap.get(did);
        if (gatewayItem != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "position: " + gatewayItem.mPosition);
                    writeLock();
                    if (gatewayItem.mPosition != -1)
                        gatewayItemObservableArrayList.set(gatewayItem.mPosition, gatewayItem);
                    writeUnlock();
                }
            });
        }
    }

    /**
     * Under the write lock the item is stored back into its own list slot and map key, then the
     * row refresh is posted; the posted part runs later on the main thread, after the lock is
     * released.
     */
    @Override
    protected void ebee_p2p_disconnect(String did, int result) {
        writeLock();
        GatewayItem gatewayItem = mGatewayMap.get(did);
        if (gatewayItem != null) {
            mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
            mGatewayMap.put(gatewayItem.mDID, gatewayItem);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "position: " + gatewayItem.mPosition);
                    if (gatewayItem.mPosition != -1)
                        gatewayItemObservableArrayList.set(gatewayItem.mPosition, gatewayItem);
                }
            });
        }
        writeUnlock();
    }

    /**
     * Marks the row as errored and, unless the app is in local mode or addNewGateway has paused
     * P2P, asks connectP2P to connect this DID again.
     */
    @Override
    protected void ebee_p2p_connect_error(String did, int result) {
        super.ebee_p2p_connect_error(did, result);
        setGatewayWifiStatus(did, "error");
        if (!eBEEApplication.LOCAL && !p2pPause)
            eBEEApplication.connectP2P.set_p2p_connect(did);
    }

    /**
     * Same row marking as a connect error, but no reconnect is requested.
     */
    @Override
    protected void ebee_p2p_connect_error_wait(String did, int result) {
        super.ebee_p2p_connect_error_wait(did, result);
        setGatewayWifiStatus(did, "error");
    }

    /**
     * Pause maps to mWifi 0 in setGatewayWifiStatus.
     */
    @Override
    protected void ebee_p2p_pause(String did, int result) {
        super.ebee_p2p_pause(did, result);
        setGatewayWifiStatus(did, "pause");
    }

    /**
     * When a port opens for a known DID, phone info is sent first and then the config request is
     * queued. Both calls happen while the read lock is held; startConfig only posts, so its
     * request runs after the lock is released.
     */
    @Override
    protected void ebee_open_port(P2P_Port p2P_port) {
        super.ebee_open_port(p2P_port);
        readLock();
        GatewayItem gatewayItem = mGatewayMap.get(p2P_port.did);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "home gatewayItem: " + gatewayItem);
        if (gatewayItem != null) {
            sendPhoneInfo(gatewayItem);
            startConfig(gatewayItem);
        }
        readUnlock();
    }

    /**
     * Refreshes the row on the main thread; the lookup happens under the read lock, the list write
     * later without it.
     */
    @Override
    protected void ebee_p2p_resume(P2P_Port p2P_port) {
        super.ebee_p2p_resume(p2P_port);
        readLock();
        GatewayItem gatewayItem = mGatewayMap.get(p2P_port.did);
        if (gatewayItem != null) {
            handler.post(() -> gatewayItemObservableArrayList.set(gatewayItem.mPosition, gatewayItem));
        }
        readUnlock();
    }

    /**
     * Puts the gateway into its password-error state and redraws its row so the list shows that
     * state.
     */
    @Override
    protected void ebee_p2p_pwd_error(String did) {
        super.ebee_p2p_pwd_error(did);
        readLock();
        if (mGatewayMap != null) {
            GatewayItem gatewayItem = mGatewayMap.get(did);
            if (gatewayItem != null) {
                gatewayItem.setPasswordErrorState();
                handler.post(() -> gatewayItemObservableArrayList.set(gatewayItem.mPosition, gatewayItem));
            }
        }
        readUnlock();
    }

    /**
     * For a gateway whose socket flag is off and whose mP2PConnect is neither 1 nor 2, connectP2P
     * is told to disconnect it by list position; the row is refreshed whenever the DID is known.
     */
    @Override
    protected void ebee_p2p_connect_exist(String did, int result) {
        super.ebee_p2p_connect_exist(did, result);
        readLock();
        if (mGatewayMap != null) {
            GatewayItem gatewayItem = mGatewayMap.get(did);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_connect: " + result);
            if (gatewayItem != null) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "gateway: " + gatewayItem.toString());
                if(!gatewayItem.mSocket) {
                    if (gatewayItem.mP2PConnect != 2 && gatewayItem.mP2PConnect != 1) {
                        if (eBEEApplication.connectP2P != null)
                            eBEEApplication.connectP2P.set_gateway_disconnect(gatewayItem.mPosition);
                    }
                }
                gatewayItemObservableArrayList.set(gatewayItem.mPosition, gatewayItem);
            }
        }
        readUnlock();
    }

    /**
     * Only refreshes the row; force_day_night_mode goes to the base class and is not used here.
     */
    @Override
    protected void ebee_p2p_local(String did, boolean force_day_night_mode) {
        super.ebee_p2p_local(did, force_day_night_mode);
        readLock();
        if (mGatewayMap != null) {
            GatewayItem gatewayItem = mGatewayMap.get(did);
            if (gatewayItem != null) {
                gatewayItemObservableArrayList.set(gatewayItem.mPosition, gatewayItem);
            }
        }
        readUnlock();
    }

    /**
     * mWifi is set to 0 in a posted runnable that looks the DID up again when it runs, so it acts
     * on whatever item holds that DID at that time and skips one removed in between.
     */
    @Override
    protected void ebee_p2p_connecting(String did, int type) {
        super.ebee_p2p_connecting(did, type);
        writeLock();
        GatewayItem gatewayItem = mGatewayMap.get(did);
        if (gatewayItem != null) {
            mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
            mGatewayMap.put(gatewayItem.mDID, gatewayItem);
            handler.post(() -> {
                GatewayItem g = mGatewayMap.get(did);
                if (g != null) {
                    g.mWifi = 0;
                    mGatewayItems.set(g.mPosition, g);
                    mGatewayMap.put(g.mDID, g);
                    gatewayItemObservableArrayList.set(g.mPosition, g);
                }
            });
        }
        writeUnlock();
    }

    /**
     * Only the exact string "pause" gives mWifi 0; "error" or any other value gives 2. As in
     * ebee_p2p_connecting, the change is applied in a posted runnable after a fresh lookup by DID,
     * so a caller on any thread ends with the row update on the main thread.
     */
    public void setGatewayWifiStatus(String did, String status) {
        writeLock();
        GatewayItem gatewayItem = mGatewayMap.get(did);
        if (gatewayItem != null) {
            mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
            mGatewayMap.put(gatewayItem.mDID, gatewayItem);
            handler.post(() -> {
                GatewayItem g = mGatewayMap.get(did);
                if (g != null) {
                    if (status.equals("pause")) {
                        g.mWifi = 0;
                    } else {
                        g.mWifi = 2;
                    }
                    mGatewayItems.set(g.mPosition, g);
                    mGatewayMap.put(g.mDID, g);
                    gatewayItemObservableArrayList.set(g.mPosition, g);
                }
            });
        }
        writeUnlock();
    }

    /**
     * Every touch goes to the swipe detector before normal dispatch, so a horizontal fling over a
     * row is seen even when the row consumes the touch. The detector's result is ignored and super
     * always runs. mDetector is created in initView, so this relies on onStart having run.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Setting firstVisible makes the next full layout of the list reconnect the visible gateways,
     * as on first show.
     */
    @Override
    protected void isBackstage() {
        firstVisible = true;
    }

    /**
     * The list view, adapter and observable list are rebuilt on every start, which picks up
     * changes made to mGatewayItems while the screen was stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        initView();
    }

    private void initView() {
        mDetector = new GestureDetectorCompat(this, new SwipeOnItemListener());
        floatLayoutView = findViewById(R.id.layout_float_view);
        floatLayoutView.setOnClickListener(this);
        aboveFloatLayout = findViewById(R.id.layout_above_float);
        belowFloatLayout = findViewById(R.id.layout_below_float);
        aboveFloatLayout.setOnClickListener(this);
        belowFloatLayout.setOnClickListener(this);
        // initView runs from onStart on the main thread, where runOnUiThread executes the action
        // at once, so the float views are hidden before the slider panel is set up.
        runOnUiThread(() -> {
            floatLayoutView.setVisibility(View.INVISIBLE);
            aboveFloatLayout.setVisibility(View.GONE);
            belowFloatLayout.setVisibility(View.GONE);
        });
        LinearLayout subBrightnessTemperature = findViewById(R.id.sub_brightness_and_temperature);
        brightnessAndColorTemperature = new BrightnessAndColorTemperature();
        brightnessAndColorTemperature.initView(subBrightnessTemperature);
        brightnessAndColorTemperature.setBrightnessBubbleOff();
        setOnChangedListener();
        brightnessAndColorTemperature.setOnChangedListener(onChangedListener);
        setTouchEventListener();
        brightnessAndColorTemperature.setOnTouchEventListener(touchEventListener);
        // A fresh copy in list order, so index i here and in mGatewayItems is the same gateway as
        // long as mPosition equals the index.
        gatewayItemObservableArrayList = new ObservableArrayList<>();
        gatewayItemObservableArrayList.addAll(mGatewayItems);
        gatewayBindingIconListAdapter = new BltcGatewayBindingIconListAdapter(this, gatewayItemObservableArrayList);
        gatewayBindingIconListAdapter.setOnItemLongClickListener(this::powerLongClick);
        // This also runs at once on the main thread, so gatewayList is assigned before the
        // recycler listener below is attached to it.
        runOnUiThread(() -> {
            gatewayList = findViewById(R.id.gateway_listview);
            gatewayList.setAdapter(gatewayBindingIconListAdapter);
            if (selectItemPosition != -1) {
                gatewayList.setSelection(selectItemPosition);
                selectItemPosition = -1;
            }
        });
        // Called when a row view leaves the screen. It first releases the row's bitmap, then, if
        // the list is being scrolled and no password change is showing, queues a delayed
        // disconnect for that row's gateway.
        gatewayList.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View v) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "tag: " + v.getTag());
                ImageView image_gateway_view = v.findViewById(R.id.image_gateway_view);
                Drawable drawable = image_gateway_view.getDrawable();
                if (drawable instanceof BitmapDrawable) {
                    writeLock();
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        // The row's tag is its gateway DID. The placeholder icon is set by type
                        // first: "0" and "t" get the gateway icon, while "2", any other type or an
                        // unknown DID get the lamp icon; then the old bitmap is recycled and the
                        // image cleared.
                        String tag = (String) v.getTag();
                        GatewayItem tagItem = mGatewayMap.get(tag);
                        String type = tagItem != null ? tagItem.mType : "";
                        switch (type) {
                            case "0":
                            case "t":
                                image_gateway_view.setImageResource(R.drawable.icon_gateway_view);
                                break;
                            case "2":
                            default:
                                image_gateway_view.setImageResource(R.drawable.icon_cmlamp_view);
                                break;
                        }
                        bitmap.recycle();
                        System.gc();
                        image_gateway_view.setImageDrawable(null);
                        image_gateway_view.setImageBitmap(null);
                    }
                    writeUnlock();
                }

                // Only while scrolling or within 1 s after it stops: rows dropped by other layout
                // passes keep their connection.
                if (!changePwdShow && isScroll) {
                    String tag = (String) v.getTag();
                    writeLock();
                    GatewayItem gatewayItem = mGatewayMap.get(tag);
                    if (gatewayItem != null) {
                        int position = gatewayItem.mPosition;
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "mGatewayMap position: " + position);
                        // mPosition -1 marks a gateway with no row, so it is removed from the map
                        // and nothing is queued for it.
                        if (position == -1) {
                            mGatewayMap.remove(gatewayItem.mDID);
                            gatewayItem = null;
                        }

                        // A gateway that already has a pending recycle runnable is left alone, so
                        // one disconnect is queued at a time.
                        if (gatewayItem != null && gatewayItem.mGatewayRecycleRunnable == null) {
                            final GatewayItem g = gatewayItem;
                            gatewayItem.close_webapi_call();
                            // The check loop counts mRecyclePoint down on idle ticks: 3 to 2, then
                            // 2 to 1, and the tick that finds 1 posts this runnable, so the
                            // disconnect comes about three idle seconds after the row leaves. The
                            // runnable clears itself and sets mRecyclePoint to -1, which ends the
                            // count.
                            gatewayItem.mRecyclePoint = 3;
                            gatewayItem.mGatewayRecycleRunnable = () -> {
                                eBEEApplication.connectP2P.set_gateway_disconnect(g.mPosition);
                                if (g.socketConnect != null) {
                                    g.socketConnect.close();
                                    mHandler.removeCallbacks(g.checkSocketRunnable);
                                }
                                g.mGatewayRecycleRunnable = null;
                                g.mRecyclePoint = -1;
                                g.mP2PConnect = 0;
                                mGatewayItems.set(g.mPosition, g);
                                mGatewayMap.put(g.mDID, g);
                            };

                            // mP2PConnect 2 becomes 4 here; when the list next goes idle,
                            // onScrollStateChanged turns any visible row still at 4 back to 2 with
                            // its socket flag set.
                            if (gatewayItem.mP2PConnect == 2)
                                gatewayItem.mP2PConnect = 4;

                            gatewayItem.mSocket = false;

                            mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                            mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "recycleRunnable: "+ mGatewayItems.get(gatewayItem.mPosition).mName+"\n" + mGatewayItems.get(gatewayItem.mPosition).mGatewayRecycleRunnable);
                        }
                    }
                    writeUnlock();
                }
            }
        });
        // Attached after the adapter and list exist, so changes to the observable list reach both.
        gatewayItemObservableArrayList.addOnListChangedCallback(new DynamicChangeCallback<>(gatewayBindingIconListAdapter, gatewayList));
    }

    @Override
    protected void onResume() {
        super.onResume();
        eBEEApplication.bridging = false;
        eBEEApplication.getApp().setAdd_page(false);
        // p2pCheck is enabled again here, but the check loop itself restarts only from onScroll.
        p2pCheck = true;
        goNewDeviceActivity = false;
        // Phone info rows are loaded once and cached; sendPhoneInfo reads this cached list.
        if (PhoneDataHelper.getInstance().dbPhoneInfos == null) {
            PhoneDataHelper.getInstance().dbPhoneInfos = eBEEDB.getPhoneInfo();
        }
        // Each gateway gets a new callback bound to this instance, with the old one cleared first.
        // The loop holds the read lock; each callback takes the lock itself when it runs later.
        readLock();
        if (mGatewayItems != null) {
            for (int i = 0; i < mGatewayItems.size(); i++) {
                mGatewayItems.get(i).setOnGatewayCallBack(null);
                mGatewayItems.get(i).setOnGatewayCallBack(new OnGatewayCallBack() {
                    @Override
                    public void notifyNodeChange(String did, ArrayList<NodeItem> nodeItems) {
                        // Node changes only redraw the gateway's row; the node list passed in is
                        // not used here.
                        readLock();
                        GatewayItem gatewayItem = mGatewayMap.get(did);
                        if (gatewayItem != null) {
                            gatewayItemObservableArrayList.set(gatewayItem.mPosition, gatewayItem);
                        }
                        readUnlock();
                    }

                    @Override
                    public void notifyTriggerListen(String did, int meshId) {
                        readLock();
                        GatewayItem gatewayItem = mGatewayMap.get(did);
                        if (gatewayItem != null) {
                            gatewayItemObservableArrayList.set(gatewayItem.mPosition, gatewayItem);
                        }

                        // If the floating panel is open for this same gateway, node 255's
                        // brightness and colour temperature are copied into the sliders, except
                        // for a slider the user is holding or released less than 2 s ago.
                        if (lightGateway != null) {
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "lightControlShow: " + lightControlShow + ", lightGateway: " + lightGateway.mDID);
                            if (lightControlShow) {
                                if (lightGateway.mDID.equals(did)) {
                                    GatewayItem g = mGatewayMap.get(did);
                                    if (g != null) {
                                        NodeItem nodeItem = g.socketConnect.getNodeItem(255);
                                        if (!brightnessPress)
                                            brightnessAndColorTemperature.setBrightness(nodeItem.brightness);

                                        if (!colorTemperaturePress)
                                            brightnessAndColorTemperature.setTemperature(nodeItem.ct);
                                    }
                                }
                            }
                        }
                        readUnlock();
                    }

                    // Same handling as notifyTriggerListen: redraw the row and sync the panel
                    // sliders; the power value passed in is not read.
                    @Override
                    public void notifyChange(String did, boolean power) {
                        readLock();
                        GatewayItem gatewayItem = mGatewayMap.get(did);
                        if (gatewayItem != null) {
                            gatewayItemObservableArrayList.set(gatewayItem.mPosition, gatewayItem);
                        }

                        if (lightGateway != null) {
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "lightControlShow: " + lightControlShow + ", lightGateway: " + lightGateway.mDID);
                            if (lightControlShow) {
                                if (lightGateway.mDID.equals(did)) {
                                    GatewayItem g = mGatewayMap.get(did);
                                    if (g != null) {
                                        NodeItem nodeItem = g.socketConnect.getNodeItem(255);
                                        if (!brightnessPress)
                                            brightnessAndColorTemperature.setBrightness(nodeItem.brightness);

                                        if (!colorTemperaturePress)
                                            brightnessAndColorTemperature.setTemperature(nodeItem.ct);
                                    }
                                }
                            }
                        }
                        readUnlock();
                    }

                    @Override
                    public void notifyChange(String did, int method, String result) {
                        // method picks the handling: 3 goes to parseStatusGet, 5 to parseGetJson,
                        // 8, 9 and 11 redraw the row, 10 sends an empty config request, and 4, 6,
                        // 7 or any other value does nothing.
                        switch (method) {
                            case 3:
                                GatewayItem gatewayItem = mGatewayMap.get(did);
                                if (gatewayItem != null) {
                                    ShowMessenge.DbgLog(getClass().getSimpleName(), gatewayItem.mName + " parseStatusGet");
                                    parseStatusGet(mGatewayMap.get(did), result);
                                }
                                return;
                            case 4:
                            case 6:
                            case 7:
                            default:
                                break;
                            case 5:
                                readLock();
                                gatewayItem = mGatewayMap.get(did);
                                if (gatewayItem != null) {
                                    parseGetJson(gatewayItem, result);
                                }
                                readUnlock();
                                return;
                            case 8:
                            case 9:
                            case 11:
                                readLock();
                                gatewayItem = mGatewayMap.get(did);
                                if (gatewayItem != null) {
                                    if (gatewayItem.mPosition != -1) {
                                        gatewayItemObservableArrayList.set(gatewayItem.mPosition, gatewayItem);
                                    }
                                }
                                readUnlock();
                                break;
                            case 10:
                                readLock();
                                gatewayItem = mGatewayMap.get(did);
                                if (gatewayItem != null) {
                                    GatewaySetting gatewaySetting = new GatewaySetting(gatewayItem, eBEEDB);
                                    // The config reply comes back through the GatewaySetting
                                    // callback, which redraws the row at the item's mPosition.
                                    gatewaySetting.sendCommand("http://" + gatewayItem.mP2PServer + gatewayItem.mLocalPort + "/cgi-bin/config.cgi", "{}", getResources().getInteger(R.integer.retry_connect));
                                    gatewaySetting.set_GatewaySettingCallBack(new GatewaySetting.GatewaySettingCallBack() {
                                        @Override
                                        public void settingCallBack(GatewayItem gatewayItem) {
                                            gatewayItem.setGatewayItemByDID(gatewayItem);
                                            gatewayItemObservableArrayList.set(gatewayItem.mPosition, gatewayItem);
                                        }

                                        @Override
                                        public void Fail(String message) {

                                        }
                                    });
                                }
                                readUnlock();
                                return;
                        }
                    }

                    @Override
                    public void notifyChangeName(String did) {

                    }

                    @Override
                    public void notifyChange(String did, String data, String password) {
                        // Reply to a password change; parseJson reads it and, on success, stores
                        // password as the gateway's new password.
                        ShowMessenge.DbgLog(getClass().getSimpleName(), did + " Pwd Change: " + data);
                        parseJson(did, data, password);
                    }

                    // The alert string picks the path; any other alert value only logs.
                    @Override
                    public void disconnect(String did, String alert) {
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "home gateway: "+did+", alert: "+alert);

                        readLock();
                        if (alert.equals("Close connect")) {
                            GatewayItem g = mGatewayMap.get(did);
                            if (g != null) {
                                mHandler.removeCallbacks(g.checkSocketRunnable);
                                // A closed socket is reopened on localhost with the gateway's own
                                // send and listen ports only while mP2PConnect is 2; in any other
                                // state it stays closed.
                                if (g.mP2PConnect == 2) {
                                    ShowMessenge.DbgLog(getClass().getSimpleName(), did+" home reconnect");

                                    g.socketConnect.reConnect("127.0.0.1", g.mSendPort, g.mListenerPort);
                                } else {
                                    ShowMessenge.DbgLog(getClass().getSimpleName(), did+" socket connect close");
                                }
                            }
                        } else if (alert.equals("Timeout") || alert.equals("Timeout check")) {
                            // On a timeout the gateway's sockets are closed, mWifi is set to 2 as
                            // for a connect error, connectP2P closes the socket port for the DID,
                            // and the row is redrawn on the main thread.
                            if (mGatewayMap != null) {
                                GatewayItem g = mGatewayMap.get(did);
                                if (g != null) {
                                    g.mSocket = false;
                                    g.closeAllSocketConnect();
                                    g.mWifi = 2;
                                    mGatewayItems.set(g.mPosition, g);
                                    mGatewayMap.put(g.mDID, g);
                                    ShowMessenge.DbgLog(getClass().getSimpleName(), did+" home close_socket_port");
                                    eBEEApplication.connectP2P.close_socket_port(did);

                                    runOnUiThread(() -> {
                                        gatewayItemObservableArrayList.set(g.mPosition, g);
                                    });
                                }
                            }
                        }
                        readUnlock();
                    }

                    @Override
                    public void notifyGetSnapshot(String did, Bitmap result) {

                        // DIDs containing ".mp4" are ignored. Otherwise the bitmap is written to
                        // the cache directory as the gateway MAC plus ".jpg" and read back; if
                        // that file is not there, the type placeholder is used, with the same
                        // mapping as in the recycler listener.
                        if (!did.contains(".mp4")) {
                            ExternalStorage externalStorage = new ExternalStorage();

                            GatewayItem g = mGatewayMap.get(did);
                            if (g != null) {
                                externalStorage.startCacheWrite(result, getCacheDir().getPath(), g.mMac + ".jpg");

                                ShowMessenge.DbgLog(getClass().getSimpleName(), "notifyGetSnapshot: " + did);
                                try {
                                    writeLock();
                                    if (externalStorage.checkCacheFileExist(mContext.getCacheDir().getPath(), g.mMac + ".jpg")) {
                                        g.setView(externalStorage.getCacheFile(mContext.getCacheDir().getPath(), g.mMac + ".jpg"));
                                    } else {
                                        switch (g.mType) {
                                            case "2":
                                            default:
                                                g.setView(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_cmlamp_view));
                                                break;
                                            case "0":
                                            case "t":
                                                g.setView(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_gateway_view));
                                                break;
                                        }
                                    }
                                    mGatewayMap.put(g.mDID, g);
                                } catch (Exception e) {
                                    // Any failure while reading or setting the image is printed,
                                    // and the finally block releases the write lock in every case.
                                    e.printStackTrace();
                                } finally {
                                    writeUnlock();
                                }

                                // Gateways with mPosition -1 have no row in the observable list
                                // and are skipped.
                                if (g.mPosition >= 0)
                                    runOnUiThread(() -> {
                                        gatewayItemObservableArrayList.set(g.mPosition, g);
                                    });
                            }
                        }
                    }

                    @Override
                    public void notifyBroadcast(String did, boolean powerOn) {

                    }

                    @Override
                    public void notifyMicReady(String did) {

                    }

                    @Override
                    public void notifyError(String did) {

                    }

                    @Override
                    public void notifyPairNode(String did, ArrayList<NodeItem> result) {

                    }

                    @Override
                    public void notifyPairMode(String did, boolean enabled) {
                        // Records pair mode and sets the socket flag, redraws the row, and when
                        // pair mode ends dismisses the confirm dialog that showInPairModeConfig
                        // may have opened.
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "notifyPairMode in pair mode: " + enabled);
                        writeLock();
                        GatewayItem g = mGatewayMap.get(did);
                        if (g != null) {
                            g.mIsPairMode = enabled;
                            g.mSocket = true;
                            mGatewayItems.set(g.mPosition, g);
                            mGatewayMap.put(g.mDID, g);
                            runOnUiThread(() -> {
                                gatewayItemObservableArrayList.set(g.mPosition, g);
                            });
                        }
                        writeUnlock();

                        if (!enabled)
                            runOnUiThread(() -> dialogConfirm.dismiss());
                    }

                    @Override
                    public void notifyGroupListChange(String did, ArrayList<GroupItem> result) {

                    }

                    @Override
                    public void notifyGroupAdd(String did, int groupID) {

                    }

                    @Override
                    public void notifyGroupEdit(String did, ArrayList<GroupItem> result) {

                    }

                    @Override
                    public void notifyGroupDel(String did) {

                    }

                    @Override
                    public void notifyGroupChange(String did, ArrayList<GroupItem> result) {

                    }

                    @Override
                    public void notifyGroupMemberChange(String did, ArrayList<NodeItem> result) {

                    }

                    @Override
                    public void notifyOTA(String did, int otaCode, int percent) {
                        writeLock();
                        GatewayItem g = mGatewayMap.get(did);
                        if (g != null) {
                            // percent above 100 ends OTA mode, and 100 or below keeps it on; for
                            // example 100 leaves mIsOTAMode true and 101 clears it.
                            if (percent > 100)
                                g.mIsOTAMode = false;
                            else if (percent <= 100)
                                g.mIsOTAMode = true;
                            g.mSocket = true;
                            mGatewayItems.set(g.mPosition, g);
                            mGatewayMap.put(g.mDID, g);
                            runOnUiThread(() -> {
                                gatewayItemObservableArrayList.set(g.mPosition, g);
                            });
                        }
                        writeUnlock();
                    }

                    @Override
                    public void notifyOTAMode(String did, boolean index) {
                        writeLock();
                        GatewayItem g = mGatewayMap.get(did);
                        if (g != null) {
                            g.mIsOTAMode = index;
                            mGatewayItems.set(g.mPosition, g);
                            mGatewayMap.put(g.mDID, g);
                            runOnUiThread(() -> {
                                gatewayItemObservableArrayList.set(g.mPosition, g);
                            });
                        }
                        writeUnlock();
                    }

                    @Override
                    public void notifyOTAList(String did, ArrayList otaList, ArrayList<NodeItem> otaNodes) {

                    }

                    @Override
                    public void notifyRemote14Key(String did, int group_mesh_id, ArrayList<Remote14Key> keyItems) {

                    }

                    @Override
                    public void notifyRemoteKetGroup(String did, Integer[] groupIds) {

                    }

                    @Override
                    public void notifyNodeGetMotion(String did, NodeItem nodeItem) {

                    }

                    @Override
                    public void notifySocketConnect(String did) {
                        // Cancels the gateway's pending checkSocketRunnable, which the check loop
                        // arms 20 s out, so that runnable runs only when this notification does
                        // not come in time.
                        ShowMessenge.DbgLog(getClass().getSimpleName(), did+" home notifySocketConnect");
                        readLock();
                        GatewayItem g = mGatewayMap.get(did);
                        if (g != null) {
                            if (g.checkSocketRunnable != null) {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), did+" removeCallbacks(g.checkSocketRunnable)");
                                mHandler.removeCallbacks(g.checkSocketRunnable);
                            }

                            if (g.mPosition != -1)
                                runOnUiThread(() -> {
                                    gatewayItemObservableArrayList.set(g.mPosition, g);
                                });
                        }
                        readUnlock();
                    }
                });

                // Re-keys the map to the item's current mDID, which parseGetJson may have
                // overwritten, so lookups by DID reach the list object.
                mGatewayMap.put(mGatewayItems.get(i).mDID, mGatewayItems.get(i));
            }
        }
        readUnlock();

        // Runs 50 ms later on the main thread. Deleted gateways go to connectP2P as the range from
        // 0 to their count, and the scroll listener that drives connecting is replaced.
        handler.postDelayed(() -> {
            if (eBEEApplication.connectP2P != null)
                if (mGatewayDeleteItems != null && mGatewayDeleteItems.size() > 0)
                    eBEEApplication.connectP2P.set_delete_p2p_gateways(mGatewayDeleteItems, 0, mGatewayDeleteItems.size());

            handler.removeCallbacks(connectRunnable);
            connectRunnable = null;
            gatewayList.setOnScrollListener(new AbsListView.OnScrollListener() {

                // Visible range last reported by onScroll; the idle handler and connectRunnable
                // read these fields when they run.
                private int first;
                private int count;
                private int scroll_state = 0;

                // Every state change closes the floating light panel and marks scrolling; the 1 s
                // timer that clears isScroll is armed only when the list goes idle.
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    listScrollState = scrollState;

                    lightGatewayDismiss();

                    isScroll = true;
                    mHandler.removeCallbacks(scrollCancelRunnable);

                    switch (scrollState) {
                        case SCROLL_STATE_IDLE:
                            mHandler.postDelayed(scrollCancelRunnable, 1000);
                            // Visible rows run from first to first+count-1, for example 3 to 6
                            // when first is 3 and count is 4. Any of them still at mP2PConnect 4
                            // from the recycler listener goes back to 2 with its socket flag set
                            // and is redrawn.
                            for (int i = this.first; i <= this.first + count - 1; i++) {
                                GatewayItem g = mGatewayItems.get(i);
                                if (g.mP2PConnect == 4) {
                                    g.mSocket = true;
                                    g.mP2PConnect = 2;
                                    mGatewayItems.set(g.mPosition, g);
                                    mGatewayMap.put(g.mDID, g);
                                    runOnUiThread(() -> {
                                        gatewayItemObservableArrayList.set(g.mPosition, g);
                                    });
                                }
                            }
                            if (connectRunnable == null) {
                                // Built once per listener and then reused. It reads first and count from the
                                // listener at the moment it runs, so it connects the range visible
                                // after the 2 s wait. Removing and re-posting means a connect
                                // happens only 2 s after the last idle state.
                                connectRunnable = () -> {
                                    eBEEApplication.connectP2P.set_p2p_gateways(mGatewayItems, this.first, count);
                                };
                            }
                            handler.removeCallbacks(connectRunnable);
                            handler.postDelayed(connectRunnable, 2000);
                            break;
                    }
                }

                // The first onScroll that sees every gateway in the list while firstVisible is set
                // starts connecting the visible rows and the check loop. After a child screen has
                // returned, this waits 3 s through connectp2pRunnable; otherwise it runs at once.
                @Override
                public void onScroll(AbsListView view, int first, final int count, int total) {
                    this.first = first;
                    this.count = count;

                    if (total == mGatewayItems.size() && (scroll_state == 0) && firstVisible) {
                        firstVisible = false;
                        if (!activityResult) {
                            eBEEApplication.connectP2P.set_p2p_gateways(mGatewayItems, first, count);
                            p2p_connect_check();
                        } else {
                            connectp2pRunnable = () -> {
                                eBEEApplication.connectP2P.set_p2p_gateways(mGatewayItems, first, count);
                                p2p_connect_check();
                            };
                            handler.postDelayed(connectp2pRunnable, 3000);
                        }
                    }
                }
            });
        }, 50);
    }

    /**
     * Starts the one-second check loop, but only while p2pCheck is set; onResume sets it and
     * onStop clears it. The runnable is static and is built on the first call after onCreate. A tick counts
     * only while the list is idle and connectP2P exists. checkConnectPoint goes 10, 9, … 1, and
     * the tick that finds 1 runs a check and resets it to 10. That gives one check every ten idle
     * ticks, about every 10 s.
     */
    private void p2p_connect_check() {
        if(p2pCheck) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p connect check start");
            checkConnectPoint = 10;
            if (connect_check_runnable == null)
                connect_check_runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (eBEEApplication.connectP2P != null && listScrollState == 0) {
                            if(checkConnectPoint > 1) {
                                checkConnectPoint--;
                            }else if(checkConnectPoint == 1) {
                                // connectP2P gets the visible range and a DID: an empty string
                                // normally, or the DID that parseJson stored in changePwdGateway
                                // after a password change.
                                int first = gatewayList.getFirstVisiblePosition();
                                int last = gatewayList.getLastVisiblePosition();
                                readLock();
                                if(changePwdGateway == null) {
                                    eBEEApplication.connectP2P.p2p_connect_check_start(mGatewayItems, first, last, "");
                                    // Each gateway with its socket flag set and a socket object is
                                    // sent a check command, and its checkSocketRunnable is
                                    // re-armed 20 s out; notifySocketConnect or a Close connect
                                    // alert removes it.
                                    for (int i = 0; i < mGatewayItems.size(); i++) {
                                        if (mGatewayItems.get(i).mSocket) {
                                            if (mGatewayItems.get(i).socketConnect != null) {
                                                mGatewayItems.get(i).socketConnect.sendCheckCommand();
                                                mHandler.removeCallbacks(mGatewayItems.get(i).checkSocketRunnable);
                                                mHandler.postDelayed(mGatewayItems.get(i).checkSocketRunnable, 20 * 1000);
                                            }
                                        }
                                    }
                                }else {
                                    eBEEApplication.connectP2P.p2p_connect_check_start(mGatewayItems, first, last, changePwdGateway.mDID);
                                }

                                readUnlock();
                                // changePwdGateway is used by one check only.
                                changePwdGateway = null;

                                checkConnectPoint = 10;
                            }

                            // Runs on every counted tick, not only on check ticks: each pending
                            // recycle count drops by one and the runnable is posted when the count
                            // is 1.
                            for (int i = 0; i < mGatewayItems.size(); i++) {
                                if (mGatewayItems.get(i).mGatewayRecycleRunnable != null){
                                    if (mGatewayItems.get(i).mRecyclePoint > 1) {
                                        mGatewayItems.get(i).mRecyclePoint--;
                                        mGatewayMap.put(mGatewayItems.get(i).mDID, mGatewayItems.get(i));
                                    } else if(mGatewayItems.get(i).mRecyclePoint == 1){
                                        ShowMessenge.DbgLog(getClass().getSimpleName(), mGatewayItems.get(i).mName + " recycle disconnect");
                                        recycleHandler.post(mGatewayItems.get(i).mGatewayRecycleRunnable);
                                    }
                                }
                            }
                        }
                        // Re-posts itself every second whether or not the tick counted; only
                        // onStop or addNewGateway removes it.
                        handler.postDelayed(this, 1000);
                    }
                };

            // The first tick comes 1 s after the call.
            handler.postDelayed(connect_check_runnable, 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stops the loop and resets its count; the loop starts again only through onScroll once
     * firstVisible is set.
     */
    @Override
    protected void onStop() {
        super.onStop();
        p2pCheck = false;
        if (connect_check_runnable != null) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p connect check stop");
            checkConnectPoint = 10;
            handler.removeCallbacks(connect_check_runnable);
        }
    }

    /**
     * The connection receiver is held on the application object; unregistering a receiver not
     * registered here throws, which is caught and printed, and the field is cleared either way.
     * Active gateways are then written to the database under the write lock; deleted ones are not
     * written here.
     */
    @Override
    protected void onDestroy() {
        if (eBEEApplication.connectionReceiver != null) {
            try {
                unregisterReceiver(eBEEApplication.connectionReceiver);
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
            eBEEApplication.connectionReceiver = null;
        }

        writeLock();
        if (mGatewayItems != null) {
            for (int i = 0; i < mGatewayItems.size(); i++) {
                GatewayItem gatewayItem = mGatewayItems.get(i);
                eBEEDB.update(dbItem.putGatewayItemToJSON(gatewayItem));
            }
        }
        writeUnlock();

        super.onDestroy();
    }

    /**
     * Any click other than on the floating panel itself closes the panel before the switch runs.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_float_view) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "float");
        } else {
            lightGatewayDismiss();
            ShowMessenge.DbgLog(getClass().getSimpleName(), "not float");
        }
        switch (v.getId()) {
            case R.id.image_add_new_gateway:
                // clickEvent blocks repeated taps until onActivityResult clears it.
                if (!clickEvent) {
                    clickEvent = true;
                    addNewGateway();
                }
                break;
            case R.id.image_test:
                Intent intent3 = new Intent(this, BltcTest.class);
                startActivity(intent3);
                break;
        }
    }

    /**
     * Hiding is posted to the UI thread, but lightGateway and lightControlShow are cleared at
     * once, so the notify callbacks stop touching the sliders from this point.
     */
    private void lightGatewayDismiss() {
        runOnUiThread(() -> {
            aboveFloatLayout.setVisibility(View.GONE);
            belowFloatLayout.setVisibility(View.GONE);
            floatLayoutView.setVisibility(View.INVISIBLE);
        });
        lightGateway = null;
        lightControlShow = false;
    }

    /**
     * Pauses P2P reconnects and stops the check loop. Then, unless gw_init is already set, it
     * closes every gateway socket, shuts the network library down, saves the scroll position and
     * starts the new-device screen for a result.
     */
    private void addNewGateway() {
        p2pPause = true;
        if (connect_check_runnable != null) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p connect check stop");
            checkConnectPoint = 10;
            handler.removeCallbacks(connect_check_runnable);
        }

        if (!gw_init) {
            if (connectp2pRunnable != null)
                handler.removeCallbacks(connectp2pRunnable);

            gw_init = true;

            if (eBEEApplication.connectP2P != null) {
                if (mGatewayItems != null) {
                    for (int i = 0; i < mGatewayItems.size(); i++) {
                        try {
                            if (mGatewayItems.get(i).socketConnect != null)
                                mGatewayItems.get(i).socketConnect.close();
                        } catch (Exception ee) {
                            // A failing close is printed and the loop goes on with the next
                            // gateway.
                            ee.printStackTrace();
                        }
                    }
                }
                // The library is shut down only when connectP2P exists, while onActivityResult
                // calls NetInit whenever gw_init is set.
                ebeeNetGW.ebeeNetDeinit();
            }

            selectItemPosition = gatewayList.getFirstVisiblePosition();
            if (!goNewDeviceActivity) {
                goNewDeviceActivity = true;
                Intent intent2 = new Intent(this, BltcGatewayNewDeviceActivity.class);
                startActivityForResult(intent2, 0);
            }
        }
    }

    @Override
    protected void ebee_p2p_can_deinit() {
        super.ebee_p2p_can_deinit();
    }


    /**
     * position indexes mGatewayItems. The item is captured while the read lock is held; the dialog
     * buttons run later without it. The positive button sends exitPairMode only if the gateway is
     * still in pair mode when clicked.
     */
    public void showInPairModeConfig(int position) {
        readLock();
        GatewayItem gatewayItem = mGatewayItems.get(position);
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setButtonName(getString(R.string.ebee_alert_pair_mode_confirm), getString(R.string.button_cancel));
        dialogConfirm.setMessage(gatewayItem.mName + ": In Pair Mode");
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                if (gatewayItem.mIsPairMode)
                    gatewayItem.socketConnect.exitPairMode();
                runOnUiThread(() -> dialogConfirm.dismiss());
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        readUnlock();
        // No dialog is shown while the activity is finishing.
        if (!isFinishing())
            runOnUiThread(() -> dialogConfirm.show());
    }

    /**
     * The positive button closes the dialog and opens the OTA screen with the list position.
     */
    public void showInOTAModeConfig(int position) {
        readLock();
        GatewayItem gatewayItem = mGatewayItems.get(position);
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setMessage(String.format(getString(R.string.ebee_alert_ota), gatewayItem.mName));
        dialogConfirm.setButtonName(getString(R.string.button_check_progress), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                runOnUiThread(() -> dialogConfirm.dismiss());
                Intent intent = new Intent(BltcHomeActivity.this, BltcLightMeshOTAActivity.class);
                intent.putExtra("POSITION", position);
                startActivity(intent);
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        readUnlock();
        if (!isFinishing())
            runOnUiThread(() -> dialogConfirm.show());
    }

    /**
     * Each start method saves the first visible row so initView scrolls back on return, and passes
     * the row index as POSITION. PORT is added only when mRTSPPort is not -1.
     */
    public void startGatewayView(int position) {
        selectItemPosition = gatewayList.getFirstVisiblePosition();
        Intent intent1 = new Intent(mContext, BltcGatewayViewActivity.class);
        intent1.putExtra("POSITION", position);
        intent1.putExtra(HWVERSION, mGatewayItems.get(position).mHWVER);
        intent1.putExtra("IR", mGatewayItems.get(position).mForce_day_night_mode);
        if(mGatewayItems.get(position).mRTSPPort != -1) {
            intent1.putExtra("PORT", mGatewayItems.get(position).mRTSPPort);
        }
        startActivityForResult(intent1, gatewayRequestCode);
    }

    public void startVideoSetting(int position){
        selectItemPosition = gatewayList.getFirstVisiblePosition();
        Intent intent_setting = new Intent(mContext, BltcEventSetting.class);
        intent_setting.putExtra("POSITION", position);
        startActivityForResult(intent_setting, gatewayRequestCode);
    }

    public void startGatewayRecList(int position){
        selectItemPosition = gatewayList.getFirstVisiblePosition();
        Intent i = new Intent(mContext, BltcGatewayRecListActivity.class);
        i.putExtra("POSITION", position);
        i.putExtra("CALLER_NAME", mContext.getClass().getName());
        startActivityForResult(i, gatewayRequestCode);
    }

    public void startGatewaySetting(int position) {
        selectItemPosition = gatewayList.getFirstVisiblePosition();
        Intent intent = new Intent(mContext, BltcGatewaySettingActivity.class);
        intent.putExtra("POSITION", position);
        startActivityForResult(intent, gatewayRequestCode);
    }

    public void startBTLight(int position) {
        selectItemPosition = gatewayList.getFirstVisiblePosition();
        Intent intent1 = new Intent(mContext, MainActivity.class);
        intent1.putExtra("POSITION", position);
        startActivityForResult(intent1, gatewayRequestCode);
    }

    /**
     * Started without asking for a result, so onActivityResult does not run on return and
     * clickEvent and firstVisible are left as they are.
     */
    private void startFiveColorSetting(int position) {
        selectItemPosition = gatewayList.getFirstVisiblePosition();
        Intent intent = new Intent(this, FiveColorSettingActivity.class);
        intent.putExtra(MainActivity.MESH_ID, 256);
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    /**
     * Runs before onResume when a child screen returns. It re-enables the add button,
     * reinitializes the network library if addNewGateway shut it down, and sets activityResult so
     * the first connect after the next layout waits 3 s; RESULT_OK also sets firstVisible so that
     * connect happens at all.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        clickEvent = false;
        if (gw_init) {
            gw_init = false;
            eBEEApplication.connectP2P.NetInit();
        }
        activityResult = true;
        if (resultCode == Activity.RESULT_OK) {
            firstVisible = true;
        }
    }

    public void startConfig(final GatewayItem gatewayItem) {
        mHandler.post(() -> {
            String url = "http://" + gatewayItem.mP2PServer + gatewayItem.mLocalPort + "/cgi-bin/config.cgi";
            final GatewaySetting gatewaySetting = new GatewaySetting(gatewayItem, eBEEDB);

            if (gatewayItem.mP2PConnect == 2) {
                gatewaySetting.sendCommand(url, "{}", getResources().getInteger(R.integer.retry_connect));
            }

            gatewaySetting.set_GatewaySettingCallBack(new GatewaySetting.GatewaySettingCallBack() {
                @Override
                public void settingCallBack(GatewayItem gatewayItem) {
                    gatewayItem.setGatewayItemByDID(gatewayItem);
                    if (gatewayItem.mPosition != -1)
                        gatewayItemObservableArrayList.set(gatewayItem.mPosition, gatewayItem);
                }

                @Override
                public void Fail(String message) {

                }
            });
        });
    }

    /**
     * Requests the small cover JPEG, with host and port joined the same way as in startConfig.
     */
    private void startCapture(GatewayItem g) {
        String url = "http://" + g.mP2PServer + g.mLocalPort + "/cover/small.jpg";
        g.webAPIDigest.requestGetSnapshotCommand(url, getResources().getInteger(R.integer.retry_connect));
    }

    /**
     * The PhoneInfo sent is parsed from the last cached row; with no rows an empty new PhoneInfo
     * is sent. The gateway name is sent with it.
     */
    public void sendPhoneInfo(GatewayItem gatewayItem){
        PhoneInfo phoneInfo = new PhoneInfo();
        for(int i=0; i<PhoneDataHelper.getInstance().dbPhoneInfos.size(); i++) {
            dbItem = PhoneDataHelper.getInstance().dbPhoneInfos.get(i);
            phoneInfo = dbItem.getPhoneInfoJsonParse(dbItem);
        }
        String url = "http://" + gatewayItem.mP2PServer + gatewayItem.mLocalPort + "/cgi-bin/info.cgi";
        gatewayItem.webAPIDigest.requestInfoSetandGet(url, phoneInfo, gatewayItem.mName, getResources().getInteger(R.integer.retry_connect));
    }

    /**
     * Asks status.cgi for staInfo only; parseStatusGet reads a reply of the form
     * {"status":"succeed","data":{"staInfo":{"state":...}}}.
     */
    private void startWiFiStatus(GatewayItem g) {
        String url = "http://"+g.mP2PServer+g.mLocalPort+"/cgi-bin/status.cgi";
        g.webAPIDigest.requestCommand(url, "{\"command\":\"getStatus\",\"data\":[\"staInfo\"]}", getResources().getInteger(R.integer.retry_connect));
    }

    /**
     * Copies identity and version fields from the reply into the item. getString throws for any
     * missing key, so a reply lacking one, say FWVER, is handled like a failed login: the item
     * goes to password-error state and its row is redrawn. BLEUID is optional and is read only
     * when the raw text contains it.
     */
    private void parseGetJson(GatewayItem gatewayItem, String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            gatewayItem.mMac = jsonObject.getString("MAC");
            gatewayItem.mDID = jsonObject.getString("DID");
            gatewayItem.mType = jsonObject.getString("BLEHWTYPE");
            gatewayItem.mVersion = jsonObject.getString("FWVER");
            gatewayItem.mHWVER = jsonObject.getString("HWVER");
            gatewayItem.mBLEGWVER = jsonObject.getString("BLEGWVER");
            gatewayItem.mBLEFWVER = jsonObject.getString("BLEFWVER");
            if (data.contains("BLEUID"))
                gatewayItem.mBLEUID = jsonObject.getString("BLEUID");

            // A full parse counts as a correct password. The follow-up is posted and looks the
            // gateway up by the DID just parsed: type "2" with mSelectPicture 1 fetches a
            // snapshot, "0" and "t" fetch Wi-Fi status, and other types do nothing.
            gatewayItem.setPasswordCorrect();
            handler.post(() -> {
                GatewayItem g = mGatewayMap.get(gatewayItem.mDID);
                if (g != null) {
                    switch (g.mType) {
                        case "2":
                            if (g.mSelectPicture == 1)
                                startCapture(g);
                            break;
                        case "0":
                        case "t":
                            startWiFiStatus(g);
                            break;
                    }
                }
            });
        } catch (JSONException e1) {
            gatewayItem.setPasswordErrorState();
            gatewayItemObservableArrayList.set(gatewayItem.mPosition, gatewayItem);
            e1.printStackTrace();
        }
    }

    /**
     * The typed original password must equal the stored mPassword before changePasswordPositive is
     * consulted. Its result 1 to 4 picks a warning message; 5 sends the request, closes the dialog
     * and shows the busy dialog; any other value does nothing.
     */
    public void showChangePassword(final GatewayItem gatewayItem) {
        runOnUiThread(() -> dialogChangePassword.setClear());
        dialogChangePassword.setOnButtonClickListener(new BltcDialogChangePassword.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                if (dialogChangePassword.getOriginalPassword().equals(gatewayItem.mPassword)) {
                    switch (dialogChangePassword.changePasswordPositive()) {
                        case 1:
                            runOnUiThread(() -> {
                                dialogMessage.setTitle(getString(R.string.ebee_warning_title));
                                dialogMessage.setButtonName(getString(R.string.button_i_know));
                                dialogMessage.setMessage(getString(R.string.gateway_setting_alert_password_null));
                                dialogMessage.show();
                            });
                            break;
                        case 2:
                            runOnUiThread(() -> {
                                dialogMessage.setTitle(getString(R.string.ebee_warning_title));
                                dialogMessage.setButtonName(getString(R.string.button_i_know));
                                dialogMessage.setMessage(getString(R.string.gateway_setting_alert_password_count));
                                dialogMessage.show();
                            });
                            break;
                        case 3:
                            runOnUiThread(() -> {
                                dialogMessage.setTitle(getString(R.string.ebee_warning_title));
                                dialogMessage.setButtonName(getString(R.string.button_i_know));
                                dialogMessage.setMessage(getString(R.string.gateway_setting_alert_original_new));
                                dialogMessage.show();
                            });
                            break;
                        case 4:
                            runOnUiThread(() -> {
                                dialogMessage.setTitle(getString(R.string.ebee_warning_title));
                                dialogMessage.setButtonName(getString(R.string.button_i_know));
                                dialogMessage.setMessage(getString(R.string.gateway_setting_alert_new_confirm));
                                dialogMessage.show();
                            });
                            break;
                        case 5:
                            String url = "http://" + gatewayItem.mP2PServer + gatewayItem.mLocalPort + "/cgi-bin/setpwd.cgi";
                            String newPassword = dialogChangePassword.getNewPassword();
                            // JSONObject.quote escapes the password, so a value like ab"c is sent
                            // as {"pwd":"ab\"c"} and the body stays valid JSON.
                            String params = "{\"pwd\":" + JSONObject.quote(newPassword) + "}";

                            gatewayItem.webAPIDigest.requestChangePasswordCommand(url, params, newPassword, mContext.getResources().getInteger(R.integer.retry_connect));
                            runOnUiThread(() -> {
                                changePwdShow = false;
                                dialogChangePassword.dismiss();
                            });
                            busyShow();
                            break;
                    }
                } else {
                    runOnUiThread(() -> {
                        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
                        dialogMessage.setButtonName(getString(R.string.button_i_know));
                        dialogMessage.setMessage(getString(R.string.gateway_setting_message_password_no_match));
                        dialogMessage.show();
                    });
                }
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> {
                    changePwdShow = false;
                    dialogChangePassword.dismiss();
                });
            }
        });
        runOnUiThread(() -> {
            changePwdShow = true;
            dialogChangePassword.show();
        });
    }

    /**
     * Handles the setpwd reply. A missing "result" key throws JSONException, which is only
     * printed. On "ok" the new password is stored, the web API reconnected, the P2P link and
     * socket closed, the item saved to the database and a fresh connect started 3 s later; any
     * other result shows a failure message.
     */
    private void parseJson(final String did, String data, final String userPwd) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            dialogMessage.setButtonName(getString(R.string.button_i_know));
            dialogMessage.setTitle(getString(R.string.ebee_warning_title));
            if (jsonObject.getString("result") != null) {
                if (jsonObject.getString("result").equals("ok")) {
                    runOnUiThread(() -> {
                        busyDismiss();
                        dialogMessage.setMessage(getString(R.string.gateway_setting_message_password_succeed));
                        if (!isFinishing())
                            runOnUiThread(() -> dialogMessage.show());
                    });
                    // The dialogs change on the UI thread while the model update happens here
                    // under the write lock. changePwdGateway makes the next check pass this DID to
                    // p2p_connect_check_start.
                    writeLock();
                    GatewayItem gatewayItem = mGatewayMap.get(did);
                    if (gatewayItem != null) {
                        gatewayItem.mPassword = userPwd;
                        handler.post(gatewayItem::connect_webapi);

                        handler.post(() -> {
                            eBEEApplication.connectP2P.set_gateway_disconnect(gatewayItem.mPosition);
                            if (gatewayItem.socketConnect != null) gatewayItem.socketConnect.close();
                        });
                        changePwdGateway = gatewayItem;
                        dbItem = dbItem.putGatewayItemToJSON(gatewayItem);
                        eBEEDB.update(dbItem);

                        handler.postDelayed(() -> {
                            eBEEApplication.connectP2P.set_p2p_connect(gatewayItem.mDID);
                        }, 3000);
                    }
                    writeUnlock();
                } else {
                    runOnUiThread(() -> {
                        busyDismiss();
                        dialogMessage.setTitle("");
                        dialogMessage.setMessage(getString(R.string.gateway_setting_message_password_failed));
                        if (!isFinishing())
                            runOnUiThread(() -> dialogMessage.show());
                    });
                }
            } else {
                runOnUiThread(() -> {
                    busyDismiss();
                    dialogMessage.setTitle("");
                    dialogMessage.setMessage(getString(R.string.gateway_setting_message_password_failed));
                    if (!isFinishing())
                        runOnUiThread(() -> dialogMessage.show());
                });
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Only a "succeed" status changes anything: state "connect" sets mWifiStatus to 1, any other
     * state to 0. The list slot is written only when mPosition is not -1, the map always.
     */
    private void parseStatusGet(GatewayItem gatewayItem, String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String status = jsonObject.getString("status");
            if (status.equals("succeed")) {
                JSONObject JSBYTE = jsonObject.getJSONObject("data");
                JSONObject staInfo = JSBYTE.getJSONObject("staInfo");
                writeLock();
                if (staInfo.getString("state").equals("connect"))
                    gatewayItem.mWifiStatus = 1;
                else
                    gatewayItem.mWifiStatus = 0;
                ShowMessenge.DbgLog(getClass().getSimpleName(), "mWifiStatus: " + gatewayItem.mWifiStatus);
                if (gatewayItem.mPosition != -1)
                    mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                writeUnlock();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is shown while the activity is finishing; busyDismiss is always posted.
     */
    public void busyShow() {
        if (!isFinishing())
            runOnUiThread(() -> {
                busyDialog.show();
            });
    }

    public void busyDismiss() {
        runOnUiThread(() -> busyDialog.dismiss());
    }

    /**
     * When lightGateway reports power 0, node 255 is switched on first and the brightness is sent
     * 1 s later; otherwise it is sent at once.
     */
    private void updateBrightness(int brightness) {
        if (lightGateway.mPower == 0) {
            lightGateway.socketConnect.setNodePOW(255, true);
            handler.postDelayed(() -> {
                lightGateway.socketConnect.setNodeLUX(255, brightness);
            }, 1000);
        } else {
            lightGateway.socketConnect.setNodeLUX(255, brightness);
        }
    }

    /**
     * Same order as updateBrightness, for colour temperature.
     */
    private void updateCT(int ct) {
        if (lightGateway.mPower == 0) {
            lightGateway.socketConnect.setNodePOW(255, true);
            handler.postDelayed(() -> {
                lightGateway.socketConnect.setNodeCT(255, ct);
            }, 1000);
        } else {
            lightGateway.socketConnect.setNodeCT(255, ct);
        }
    }

    /**
     * The matching slider is marked as pressed before the value is sent, so a notification
     * arriving during the drag does not move it back.
     */
    private void setOnChangedListener() {
        onChangedListener = new BrightnessAndColorTemperature.OnChangedListener() {
            @Override
            public void brightnessChanged(int val) {
                brightnessPress = true;
                updateBrightness(val);
            }

            @Override
            public void temperatureChanged(int val) {
                colorTemperaturePress = true;
                updateCT(val);
            }
        };
    }

    /**
     * Down cancels a pending release and holds the flag; Up clears it 2 s later. For example,
     * after letting go of the brightness bar, node state arriving 1.5 s later is ignored and state
     * arriving at 2.5 s moves the slider. Both runnables are built once, on the first event.
     */
    private void setTouchEventListener() {
        touchEventListener = event -> {
            if (pressBrRunnable == null)
                pressBrRunnable = () -> {
                    brightnessPress = false;
                };
            if (pressCtRunnable == null)
                pressCtRunnable = () -> {
                    colorTemperaturePress = false;
                };
            switch (event) {
                case TEMPERATURE_BAR_DOWN:
                    handler.removeCallbacks(pressCtRunnable);
                    colorTemperaturePress = true;
                    break;
                case BRIGHTNESS_BAR_DOWN:
                    handler.removeCallbacks(pressBrRunnable);
                    brightnessPress = true;
                    break;
                case TEMPERATURE_BAR_UP:
                    handler.postDelayed(pressCtRunnable, 2000);
                    break;
                case BRIGHTNESS_BAR_UP:
                    handler.postDelayed(pressBrRunnable, 2000);
                    break;
            }
        };
    }

    /**
     * Confirm ends the process with System.exit(0), which does not run onDestroy, so the database
     * save done there is not reached on this path.
     */
    private void showExitApp() {
        dialogConfirm.setTitle(getString(R.string.ebee_reminder_title));
        dialogConfirm.setMessage(getString(R.string.ebee_reminder_exit_app));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                System.exit(0);
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });

        if (!isFinishing())
            runOnUiThread(() -> dialogConfirm.show());
    }

    /**
     * Returns true for every key code, so no key press reaches the default handling; only Back
     * does something, opening the exit dialog instead of leaving the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                showExitApp();
                break;
        }
        return true;
    }

    /**
     * Empty: pair-mode changes reach the rows through each gateway's notifyPairMode callback
     * instead.
     */
    @Override
    protected void ebee_notifyPairMode(String did, boolean enabled) {
    }

    @Override
    protected void ebee_notifyOTAMode(String did, boolean enabled) {

    }

    /**
     * Turns a fast, mostly horizontal fling over a row into showing or hiding that row's remove
     * control.
     */
    private class SwipeOnItemListener extends GestureDetector.SimpleOnGestureListener {
        static final int VELOCITY_X_THRESHOLD = 1500;
        static final int DELTAIL_Y_THRESHOLD = 108;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 != null && e2 != null) {
                int[] viewLoc = new int[2];
                gatewayList.getLocationOnScreen(viewLoc);
                // The start point is made relative to the list by subtracting the list's screen
                // location, then mapped to a row index; -1 means no row.
                int pos = gatewayList.pointToPosition((int) (e1.getX() - viewLoc[0]), (int) (e1.getY() - viewLoc[1]));
                // Example: a fling with deltaY 50 and velocityX -2000 shows the remove control on
                // the row; with velocityX 1200, or with deltaY 108, which is not below the
                // threshold, nothing changes and false is returned.
                int deltaY = Math.abs((int) (e1.getY() - e2.getY()));
                // Y 的位移小於設定的 threshold，並且 X 的滑動速度大於設定的 threshold
                if (deltaY < DELTAIL_Y_THRESHOLD && pos >= 0 && Math.abs(velocityX) > VELOCITY_X_THRESHOLD) {
                    if (velocityX > 0) {
                        // 手指從左向右 swipe，退出刪除模式
                        writeLock();
                        // The item is found by DID through the map and written to the same index
                        // in both lists, so the row redraws.
                        GatewayItem gatewayItem = mGatewayMap.get(mGatewayItems.get(pos).mDID);
                        if (gatewayItem != null) {
                            gatewayItem.mIsShowRemove = false;

                            mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                            mGatewayItems.set(pos, gatewayItem);
                            gatewayItemObservableArrayList.set(pos, gatewayItem);
                        }
                        writeUnlock();
                    } else if (velocityX < 0) {
                        // 手指從右向左 swipe，進入刪除模式
                        writeLock();
                        GatewayItem gatewayItem = mGatewayMap.get(mGatewayItems.get(pos).mDID);
                        if (gatewayItem != null) {
                            gatewayItem.mIsShowRemove = true;

                            mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                            mGatewayItems.set(pos, gatewayItem);
                            gatewayItemObservableArrayList.set(pos, gatewayItem);
                        }
                        writeUnlock();
                    }
                    return true;
                }

            } else {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "null event");
            }
            return false;
        }

    }

    /**
     * A long press on a type "0" gateway opens the five-colour settings; type "2" and any other
     * type do nothing.
     */
    private void powerLongClick(View view, final int position) {
        String type = mGatewayItems.get(position).mType;
        switch (type) {
            case "0":
                startFiveColorSetting(position);
                break;
            case "2":
                break;
        }
    }

    /**
     * Places and sizes the floating panel, loads the node's values into the sliders, and hides the
     * colour temperature slider only for type "1".
     */
    private void showLightControl(float x, float y, int abHeight, int brightnessWidth, int clHeight, NodeItem light, int position) {
        floatLayoutView.setX(x);
        floatLayoutView.setY(y);
        ViewGroup.LayoutParams brightnessParams = aboveFloatLayout.getLayoutParams();
        brightnessParams.height = abHeight;
        brightnessParams.width = brightnessWidth;
        ViewGroup.LayoutParams colorParams = belowFloatLayout.getLayoutParams();
        colorParams.height = clHeight;
        colorParams.width = brightnessWidth;
        aboveFloatLayout.setLayoutParams(brightnessParams);
        belowFloatLayout.setLayoutParams(colorParams);
        aboveFloatLayout.setVisibility(View.VISIBLE);
        belowFloatLayout.setVisibility(View.VISIBLE);
        floatLayoutView.setVisibility(View.VISIBLE);

        brightnessAndColorTemperature.setBrightness(light.brightness);
        brightnessAndColorTemperature.setTemperature(light.ct);

        String type = mGatewayItems.get(position).mType;
        switch (type) {
            case "1":
                brightnessAndColorTemperature.setCtVisibility(View.INVISIBLE);
                break;
            default:
                brightnessAndColorTemperature.setCtVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Each call resets the resources to a default configuration from setToDefaults, which has a
     * font scale of 1, before returning them, so text sizes ignore the system font setting.
     * getString and getInteger calls in this class go through it too.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    public Activity getActivity(){
        return this;
    }

    public boolean getGW_INIT(){return gw_init;}
}
