/*
 * Application subclass that tracks network reachability and whether the app is in the foreground,
 * sharing that state with the rest of the program through static fields. A connectivity receiver
 * runs connectEnable to recompute the Wi-Fi and local-gateway flags; when the network is lost it
 * disconnects all P2P sessions, closes each gateway socket and then notifies the registered
 * listener. Activity lifecycle callbacks count started activities. When the count reaches zero and
 * add_page is false, a runnable is scheduled that pauses P2P, marks every gateway stopped and
 * exits the process; the next activity start cancels it and registers the receiver again if it was
 * released. It also supplies the default mesh configuration used when the Telink light service
 * starts, and keeps an in-memory log buffer.
 */
package tw.com.ralmefen.bncblegateway;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;

import com.telink.TelinkApplication;
import com.telink.bluetooth.TelinkLog;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import tw.com.ralmefen.bncblegateway.Bluetooth.Mesh;
import tw.com.ralmefen.bncblegateway.Bluetooth.TelinkLightService;
import tw.com.ralmefen.bncblegateway.P2PConnect.BltcConnectP2P;
import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;
import tw.com.ralmefen.bncblegateway.Util.PhoneDataHelper;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;
import tw.com.ralmefen.libebeenetgw.ebeeNetGW;

public class eBEEApplication extends TelinkApplication {
    public static final String DID = "DID";
    public final static String POSITION = "POSITION";
    /**
     * Delay in milliseconds between the last activity stopping and the process exiting; an
     * activity start within this window cancels the exit.
     */
    private static final int EXIT_TIME = 60000; //1min
    private static eBEEApplication instance;
    /**
     * While true, backgrounding the app schedules no exit.
     */
    private static boolean add_page;
    public static boolean isNetworkConnect = false;
    /**
     * True when the current access point's identifier matches the mMac of some gateway in
     * BltcHomeActivity.mGatewayItems.
     */
    public static boolean LOCAL = false;
    public static BltcConnectP2P connectP2P;
    /**
     * Null whenever the receiver is unregistered, so it doubles as the registration flag checked
     * in onActivityStarted and onActivityDestroyed.
     */
    public static BroadcastReceiver connectionReceiver;
    /**
     * Set by the exit runnable; on the first activity start, a true value triggers
     * ebeeNetGW.ebeeNetResume().
     */
    public static boolean PAUSE;
    public static boolean isBackstage;
    /**
     * Holds the connected access point's BSSID with colons removed, not the network name.
     */
    public static String SSID;
    /**
     * While true, connectivity broadcasts are ignored entirely, so the network flags are not
     * refreshed and the listener is not called.
     */
    public static boolean bridging;
    private static Handler handler = new Handler();
    private static Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;
    private static Runnable all_disconnect_runnable;
    private static OnNetworkConnectListener onNetworkConnectListener;
    // kept so the receiver can be registered again after it was released
    private BroadcastReceiver networkReceiver;
    /**
     * In-memory log text that starts with "log:" and is extended by saveLog.
     */
    private StringBuilder logInfo;
    private WifiManager wifiManager;
    private WifiInfo wifiInfo;
    private ConnectivityManager CM;
    private NetworkInfo info;
    private Mesh mesh;
    private boolean p2pPause;
    /**
     * A single "S" prints milliseconds unpadded, so 5 ms shows as ".5" and 500 ms as ".500".
     */
    SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.S");
    /**
     * Number of activities started and not yet stopped; zero means the app is in the background.
     */
    private int mCount;
    public static boolean runDisconnect;

    public static void setOnNetworkConnectListener(OnNetworkConnectListener l) {
        onNetworkConnectListener = l;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mCount = 0;
        isBackstage = false;
        runDisconnect = false;
        instance = this;
        LOCAL = false;
        PAUSE = false;
        p2pPause = false;
        add_page = false;
        SSID = "";
        // Applies a default Configuration to the app's Resources, replacing the device's current
        // settings such as font scale.
        Resources resources = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        logInfo = new StringBuilder("log:");

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        CM = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Both fields refer to the same receiver; connectionReceiver is cleared on unregister,
        // while networkReceiver keeps the instance so it can be registered again.
        connectionReceiver = networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Returning before connectEnable leaves LOCAL, SSID and isNetworkConnect at their
                // previous values.
                if (bridging) {
                    return;
                }
                connectEnable();
                if (isNetworkConnect) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "eBEEApplication network connect");
                } else {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "eBEEApplication network disconnect");
                    if (connectP2P != null) {
                        connectP2P.all_disconnect();
                        if (BltcHomeActivity.mGatewayItems != null) {
                            for (int i = 0; i < BltcHomeActivity.mGatewayItems.size(); i++) {
                                // Each close runs in its own try block, so one failing socket does
                                // not stop the others from closing; sockets are closed only when
                                // connectP2P exists.
                                try {
                                    if (BltcHomeActivity.mGatewayItems.get(i).socketConnect != null) {
                                        BltcHomeActivity.mGatewayItems.get(i).socketConnect.close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // The listener is called on every processed broadcast, with true or false.
                if (onNetworkConnectListener != null) {
                    onNetworkConnectListener.isNetworkConnect(isNetworkConnect);
                }
            }
        };
        registerReceiver(connectionReceiver, filter);

        activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

            // Decrements the started count; at zero the app has gone to the background and the
            // exit runnable may be scheduled.
            @Override
            public void onActivityStopped(Activity activity) {
                mCount--;
                ShowMessenge.DbgLogWarm(activity.getClass().getSimpleName(), "onActivityStopped");
                if (mCount == 0) {
                    ShowMessenge.DbgLogWarm(activity.getClass().getSimpleName(), "mCount: " + mCount);
                    isBackstage = true;
                    ShowMessenge.DbgLogWarm(activity.getClass().getSimpleName(), "add_page: " + add_page);
                    if (!add_page) {
                        all_disconnect_runnable = new Runnable() {
                            @Override
                            public void run() {
                                runDisconnect = true;
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "all_disconnect_runnable");
                                if (connectP2P != null) {
                                    connectP2P.all_pause();
                                }
                                PAUSE = true;
                                if (BltcHomeActivity.mGatewayItems != null) {
                                    for (int i = 0; i < BltcHomeActivity.mGatewayItems.size(); i++) {
                                        // Each gateway is marked not running and written back into
                                        // mGatewayMap under its mDID, so the map holds the same
                                        // items as the list.
                                        BltcHomeActivity.mGatewayItems.get(i).mP2PRun = false;
                                        BltcHomeActivity.mGatewayMap.put(BltcHomeActivity.mGatewayItems.get(i).mDID, BltcHomeActivity.mGatewayItems.get(i));
                                    }
                                }
                                // Terminates the process, so the static state set above does not
                                // survive into a later launch.
                                System.exit(0);
                            }
                        };
                        handler.postDelayed(all_disconnect_runnable, EXIT_TIME);
                    }
                }
            }

            // A count of 1 means the first visible activity after launch or after returning from
            // the background, so the pending exit is cancelled here.
            @Override
            public void onActivityStarted(Activity activity) {
                ShowMessenge.DbgLogWarm(activity.getClass().getSimpleName(), "onActivityStarted");
                mCount++;
                if (mCount == 1) {
                    if (eBEEApplication.PAUSE) {
                        ebeeNetGW.ebeeNetResume();
                    }
                    ShowMessenge.DbgLogWarm(activity.getClass().getSimpleName(), "mCount: " + mCount);
                    handler.removeCallbacks(all_disconnect_runnable);
                    // connectionReceiver is set only after registerReceiver succeeds, so a failed
                    // registration leaves it null and the next first start tries again.
                    if (connectionReceiver == null) {
                        ShowMessenge.DbgLog(activity.getClass().getSimpleName(), "registerReceiver connectionReceiver");
                        try {
                            registerReceiver(networkReceiver, filter);
                            connectionReceiver = networkReceiver;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            // The receiver is released only when no started activity remains; clearing the field
            // lets onActivityStarted register it again.
            @Override
            public void onActivityDestroyed(Activity activity) {
                ShowMessenge.DbgLog(activity.getClass().getSimpleName(), "eBEEApplication onActivityDestroyed");
                if (mCount == 0) {
                    ShowMessenge.DbgLog(activity.getClass().getSimpleName(), "eBEEApplication Destroyed");
                    if (connectionReceiver != null) {
                        ShowMessenge.DbgLog(activity.getClass().getSimpleName(), "unregisterReceiver connectionReceiver");
                        try {
                            unregisterReceiver(connectionReceiver);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        connectionReceiver = null;
                    }
                }
            }

            // Runs when an activity is created while none is started, initializing the
            // PhoneDataHelper singleton through getInstance.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (mCount == 0) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "開啟APP");
                    PhoneDataHelper.getInstance();
                }
            }
        };
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    /**
     * Recomputes LOCAL, SSID and isNetworkConnect. For example, BSSID "6a:12:34:56:78:9a" becomes
     * "6a123456789a", then "68123456789a", which is compared with each gateway's mMac.
     * isNetworkConnect comes from the active network whether or not Wi-Fi is on, so a mobile data
     * connection also counts as connected.
     */
    private void connectEnable() {
        info = CM.getActiveNetworkInfo();
        // LOCAL and SSID are recomputed only while Wi-Fi is enabled. Otherwise they are
        // cleared.
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            LOCAL = false;
            try {
                wifiInfo = wifiManager.getConnectionInfo();
                // If getBSSID returns null, replace throws a NullPointerException, and the catch
                // below clears SSID and LOCAL.
                SSID = wifiInfo.getBSSID().replace(":", "");
                if (SSID.startsWith("6a")) {
                    SSID = "68" + SSID.substring(2);
                }
                ShowMessenge.DbgLog(getClass().getSimpleName(), "SSID: " + SSID);
                if (BltcHomeActivity.mGatewayItems != null) {
                    for (int i = 0; i < BltcHomeActivity.mGatewayItems.size(); i++) {
                        // The loop does not stop at the first hit; any matching gateway sets LOCAL
                        // to true.
                        if (SSID.equals(BltcHomeActivity.mGatewayItems.get(i).mMac)) {
                            LOCAL = true;
                        }
                    }
                }
            } catch (Exception e) {
                SSID = "";
                LOCAL = false;
                e.printStackTrace();
            }
            ShowMessenge.DbgLog(getClass().getSimpleName(), "LOCAL: " + LOCAL);
        } else {
            SSID = "";
            LOCAL = false;
        }
        if (info != null) {
            isNetworkConnect = info.isConnected();
        } else {
            isNetworkConnect = false;
        }
        ShowMessenge.DbgLog(getClass().getSimpleName(), "isAvailable: " + isNetworkConnect);
    }

    /**
     * Returns the instance stored in onCreate; before that it is null.
     */
    public static Context getAppContext() {
        return instance;
    }

    /**
     * Throws a NullPointerException if called before onCreate has stored the instance.
     */
    public static Resources getAppResources() {

        return instance.getResources();

    }

    public static eBEEApplication getApp() {
        return instance;
    }

    /**
     * Instance method that writes a static flag, so the value is shared across the whole process.
     */
    public void setAdd_page(boolean add_page) {
        eBEEApplication.add_page = add_page;
    }

    public static boolean isAdd_page() {
        return add_page;
    }

    /**
     * Sets up logging before super.doInit, then installs the mesh and starts TelinkLightService so
     * the service sees the mesh set here.
     */
    @Override
    public void doInit() {
        //log init
        String fileName = "telink-" + System.currentTimeMillis() + ".log";
        // File logging is turned off before TelinkLog.onCreate, so the timestamped name such as
        // "telink-<millis>.log" is passed but file output stays disabled.
        TelinkLog.LOG2FILE_ENABLE = false;
        TelinkLog.onCreate(fileName);

        super.doInit();

        // init mesh
        final Mesh mesh = this.getMesh();
        this.setupMesh(mesh);
        this.startLightService(TelinkLightService.class);
    }

    @Override
    public void doDestroy() {
        TelinkLog.onDestroy();
        super.doDestroy();
    }

    /**
     * Creates the mesh lazily on first call with the factory name and password as UTF-8 bytes;
     * later calls return the same object until setupMesh replaces it.
     */
    public Mesh getMesh() {
        if (mesh == null) {
            mesh = new Mesh();
            try {
                mesh.factoryName = "telink_mesh1".getBytes("UTF-8");
                mesh.factoryPassword = "123".getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return mesh;
    }


    /**
     * setup the configurations of mesh
     *
     * @param mesh configuration of mesh
     */
    public void setupMesh(Mesh mesh) {
        this.mesh = mesh;
    }

    /**
     * A mesh object that exists but has an empty name or password byte array still counts as
     * empty.
     */
    public boolean isEmptyMesh() {
        return mesh == null || mesh.name.length == 0 || mesh.password.length == 0;
    }


    /**
     * Appends a line such as "\n\t14:03:07.5:\tmsg" to logInfo and also writes the message to
     * TelinkLog at warning level.
     */
    @Override
    public void saveLog(String msg) {
        Calendar c = Calendar.getInstance();
        String time = format.format(c.getTimeInMillis());
        logInfo.append("\n\t").append(time).append(":\t").append(msg);
        TelinkLog.w("SaveLog: " + msg);
    }
}
