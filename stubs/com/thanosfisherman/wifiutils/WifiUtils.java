// Stand-in for com.thanosfisherman:wifiutils WifiUtils (not served); works over Android's WifiManager.
package com.thanosfisherman.wifiutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;
import com.thanosfisherman.wifiutils.wifiScan.ScanResultsListener;
import com.thanosfisherman.wifiutils.wifiState.WifiStateListener;

/**
 * Builder chain over WifiManager: turn Wi-Fi on, scan, or join a network by SSID and password.
 * Listeners are called on the main thread.
 */
public class WifiUtils {
    private final Context mContext;
    private final WifiManager mWifiManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ScanResultsListener mScanResultsListener;
    private String mSsid;
    private String mPassword;
    private long mTimeoutMillis = 30000;
    private ConnectionSuccessListener mConnectionSuccessListener;
    private boolean mConnectionDone;

    private WifiUtils(Context context) {
        mContext = context.getApplicationContext();
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiUtils withContext(Context context) {
        return new WifiUtils(context);
    }

    /**
     * Turns Wi-Fi on. The listener hears true once it is on, false when the system refuses.
     */
    public void enableWifi(final WifiStateListener listener) {
        if (mWifiManager.isWifiEnabled()) {
            listener.isSuccess(true);
            return;
        }
        if (!mWifiManager.setWifiEnabled(true)) {
            listener.isSuccess(false);
            return;
        }
        if (mWifiManager.isWifiEnabled()) {
            listener.isSuccess(true);
            return;
        }
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                if (state == WifiManager.WIFI_STATE_ENABLED) {
                    mContext.unregisterReceiver(this);
                    listener.isSuccess(true);
                }
            }
        }, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    public WifiUtils scanWifi(ScanResultsListener listener) {
        mScanResultsListener = listener;
        return this;
    }

    public WifiUtils connectWith(String ssid, String password) {
        mSsid = ssid;
        mPassword = password;
        return this;
    }

    public WifiUtils setTimeout(long timeOutMillis) {
        mTimeoutMillis = timeOutMillis;
        return this;
    }

    public WifiUtils onConnectionResult(ConnectionSuccessListener listener) {
        mConnectionSuccessListener = listener;
        return this;
    }

    /**
     * Runs what the chain asked for: a scan, or joining the network given to connectWith.
     */
    public void start() {
        if (mScanResultsListener != null) {
            startScan();
        } else if (mSsid != null) {
            // Both branches join the network by SSID without scanning for it first, so a network
            // that is out of range only shows up as a failure once the request is refused or the
            // timeout passes; the library scans and looks for the SSID before it connects.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                connectWithSpecifier();
            } else {
                connectWithConfiguration();
            }
        }
    }

    /**
     * The results come with the next scan-results broadcast; when the system refuses a new scan
     * (scans are throttled), the last results are handed over at once.
     */
    private void startScan() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mContext.unregisterReceiver(this);
                mScanResultsListener.onScanResults(mWifiManager.getScanResults());
            }
        };
        registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if (!mWifiManager.startScan()) {
            mContext.unregisterReceiver(receiver);
            mScanResultsListener.onScanResults(mWifiManager.getScanResults());
        }
    }

    /**
     * Android 10 and later: ask the system for the network; it stays joined while the request is
     * kept, and the app's traffic is bound to it.
     */
    private void connectWithSpecifier() {
        WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(mSsid);
        if (!TextUtils.isEmpty(mPassword)) {
            specifier.setWpa2Passphrase(mPassword);
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier.build())
                .build();
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                connectivityManager.bindProcessToNetwork(network);
                mHandler.post(() -> connectionResult(true));
            }

            @Override
            public void onUnavailable() {
                mHandler.post(() -> connectionResult(false));
            }
        }, (int) mTimeoutMillis);
    }

    /**
     * Before Android 10: add the network, switch to it and wait until Wi-Fi reports it connected.
     */
    private void connectWithConfiguration() {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + mSsid + "\"";
        if (TextUtils.isEmpty(mPassword)) {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            configuration.preSharedKey = "\"" + mPassword + "\"";
        }
        int networkId = mWifiManager.addNetwork(configuration);
        if (networkId == -1) {
            connectionResult(false);
            return;
        }
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                if (networkInfo != null && networkInfo.isConnected() && wifiInfo != null
                        && configuration.SSID.equals(wifiInfo.getSSID())) {
                    mContext.unregisterReceiver(this);
                    connectionResult(true);
                }
            }
        };
        registerReceiver(receiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        mHandler.postDelayed(() -> {
            if (!mConnectionDone) {
                mContext.unregisterReceiver(receiver);
                connectionResult(false);
            }
        }, mTimeoutMillis);
        mWifiManager.disconnect();
        mWifiManager.enableNetwork(networkId, true);
        mWifiManager.reconnect();
    }

    private void connectionResult(boolean isSuccess) {
        if (mConnectionDone) {
            return;
        }
        mConnectionDone = true;
        if (mConnectionSuccessListener != null) {
            mConnectionSuccessListener.isSuccessful(isSuccess);
        }
    }

    private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, filter);
        }
    }
}
