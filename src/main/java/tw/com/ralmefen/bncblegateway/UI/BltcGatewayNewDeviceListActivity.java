/*
 * Lists nearby devices that are ready for setup and opens the matching setup screen for the one
 * the user taps. When the launching intent carries an "SSID" extra, the screen runs in direct mode
 * and only looks for that one network through WifiUtils scans. Otherwise onResume checks Wi-Fi and
 * GPS, registers a scan-results receiver and starts a platform scan; the receiver collects access
 * points by BSSID prefix and then schedules a UPnP discovery round. Both paths fill the shared
 * uPnPs list, which setAdapter turns into the shown list while closing the busy dialog. The one
 * handler carries the delayed rescans and discovery retries, and onDestroy clears it.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.thanosfisherman.wifiutils.WifiUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.WiFiGpsUtil;
import tw.com.ralmefen.bncblegateway.ebeenetserver.UPnPDevice;
import tw.com.ralmefen.bncblegateway.ebeenetserver.UPnPDiscovery;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcGatewayNewDeviceListActivity extends Activity implements View.OnClickListener {
    private ListView listView;
    private ArrayList<String> devices;
    private ArrayList<Integer> deviceIcons;
    private BroadcastReceiver wifiscan;
    private GatewayDeviceAdapter adapter;
    private WifiManager wifiManager;
    private final int WIFI_SEARCH = 0;
    private final int UPNP_SEARCH = 1;
    private ImageView imgBack, imgRefresh;
    private BltcBusyDialog busyDialog;
    private BltcDialogConfirm dialogConfirm;
    private String ssid, password, directSsid;
    private Handler handler;
    private Context mContext;
    /**
     * retry is the number of extra UPnP rounds allowed when discovery finds nothing, shared by
     * every round of this instance; busyCnt stops busyShow from opening the dialog again while it
     * is nonzero.
     */
    private int retry, busyCnt;
    /**
     * uPnPDevices holds discovered UPnP devices accumulated across rounds and deduplicated by
     * serial number, while uPnPs holds the rows actually offered to the user.
     */
    private ArrayList<UPnPDevice> uPnPDevices;
    private ArrayList<Device> uPnPs;
    /**
     * upnpSearch is true from a discovery round's OnStart until its OnFinish, and wifiScanReceive
     * checks it so a scan never queues a second overlapping round.
     */
    private boolean upnpSearch, activityResult, isDirectDevice;

    /**
     * One row of the list; onItemClick uses kind to choose the next screen, and Address is filled
     * only for rows found by UPnP.
     */
    public class Device extends BltcGatewayAddActivity.UPnP {
        public String Name;
        public String Address;
        public String UID;
        // kind : 0 = device set up over its own Wi-Fi, 1 = gateway reached by UPnP
        public int Icon, kind;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_gateway_new_device_list);
        listView = (ListView) findViewById(R.id.list_device);
        mContext = this;
        // With 3 retries, a run in which discovery keeps returning nothing makes at most four
        // rounds before the list is shown.
        retry = 3;
        busyCnt = 0;
        upnpSearch = false;
        activityResult = false;
        uPnPs = new ArrayList<>();
        uPnPDevices = new ArrayList<>();
        imgBack = (ImageView) findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);
        imgRefresh = (ImageView) findViewById(R.id.image_refresh);
        imgRefresh.setOnClickListener(this);
        busyDialog = new BltcBusyDialog(BltcGatewayNewDeviceListActivity.this);
        dialogConfirm = new BltcDialogConfirm(BltcGatewayNewDeviceListActivity.this);
        handler = new Handler();
        directSsid = getIntent().getStringExtra("SSID");
        // The "SSID" extra switches the screen to direct mode; the refresh icon is hidden there
        // because refresh starts a platform scan whose receiver is only set up in the non-direct
        // path.
        if (directSsid != null) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "directSsid: " + directSsid);
            isDirectDevice = true;
            runOnUiThread(()->{ imgRefresh.setVisibility(View.INVISIBLE);});
        } else isDirectDevice = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isDirectDevice) {
            // A new receiver is made on every resume because onStop unregisters it and sets the
            // field to null.
            wifiscan = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    wifiScanReceive();
                }
            };
            wifiEnable();
        } else {
            busyShow();
            ShowMessenge.DbgLog(getClass().getSimpleName(), "ssid: " + directSsid);
            // Direct mode asks WifiUtils to turn Wi-Fi on and continues in getWifiEnable with the
            // outcome.
            WifiUtils.withContext(this)
                    .enableWifi(this::getWifiEnable);
        }
    }

    /**
     * On success a WifiUtils scan starts and its results arrive in getWifiScanResult; on failure
     * the user is only shown a message and no scan runs.
     */
    private void getWifiEnable (boolean isSuccess) {
        if (isSuccess) {
            WifiUtils.withContext(this)
                    .scanWifi(this::getWifiScanResult)
                    .start();
        } else WiFiGpsUtil.showWiFiDirectOpenMessage(this, BltcGatewayNewDeviceListActivity.this, false);
    }

    /**
     * Each scan result whose SSID equals directSsid exactly appends a row of kind 0, so the same
     * SSID reported by two access points gives two rows.
     */
    private void getWifiScanResult (List<ScanResult> scanResults) {
        for (int i = 0; i < scanResults.size(); i++) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "scan: " + scanResults.get(i).SSID);
            if (scanResults.get(i).SSID.equals(directSsid)) {
                Device device = new Device();
                device.kind = 0;
                // The lamp marker is tested first, so a name carrying both markers gets the bulb
                // icon.
                if (directSsid.contains("CMLamp III")) {
                    device.Icon = R.drawable.icon_bulb_mono;
                } else if (directSsid.contains("Gateway")) {
                    device.Icon = R.drawable.icon_gateway;
                }
                device.Name = directSsid;
                device.Address = "";
                // A matching SSID that carries neither marker is dropped and does not count as
                // found, so the rescan below keeps going.
                if (device.Name.contains("Gateway") || device.Name.contains("CMLamp III"))
                    uPnPs.add(device);
            }
        }
        // With no match, the scan is repeated every 700 ms with no limit until the screen is
        // destroyed, and the busy dialog stays up until a match appears.
        if (uPnPs.size() > 0) runOnUiThread(() -> setAdapter());
        else if (!isDestroyed()) handler.postDelayed(()-> {
            WifiUtils.withContext(this)
                    .scanWifi(this::getWifiScanResult)
                    .start();
        }, 700);
    }

    /**
     * Each call builds a fresh adapter from the current uPnPs, so rows added later appear only
     * after the next call.
     */
    private void setAdapter () {
        handler.post(()-> busyDialog.dismiss());

        adapter = new GatewayDeviceAdapter(mContext, uPnPs);
        // Connect Listener and View
        adapter.setOnItemClickListeners(adapter);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_refresh:
                // re-scan device
                wifiManager.startScan();
                if (!isFinishing()) handler.post(()-> busyDialog.show());
                break;
        }
    }

    /**
     * Scanning starts only when both Wi-Fi and GPS are on; otherwise the matching prompt is shown
     * and no scan is started from here.
     */
    private void wifiEnable () {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            //let's look if GPS is enable now
            if (WiFiGpsUtil.isOpenGps(BltcGatewayNewDeviceListActivity.this)) {
                scanDevice();
            } else {
                WiFiGpsUtil.showGpsOpenMessage(BltcGatewayNewDeviceListActivity.this, this, true);
            }
        } else {
            WiFiGpsUtil.showWiFiOpenMessage(BltcGatewayNewDeviceListActivity.this, this, true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregisterReceiver throws when the receiver was never registered, which happens when
        // wifiEnable stopped before scanDevice, so the exception is caught and ignored.
        if (wifiscan != null) {
            try {
                unregisterReceiver(wifiscan);
            } catch (Exception e) {
                e.printStackTrace();
            }
            wifiscan = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping all queued callbacks stops pending WifiUtils rescans and UPnP retries from
        // running after the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }

    /* UPnP search */
    Runnable uPnPsearch = new Runnable() {
        @Override
        public void run() {
            // Each run is one discovery round; everything it finds is handled in OnFinish.
            UPnPDiscovery.discoveryDevices(BltcGatewayNewDeviceListActivity.this, new UPnPDiscovery.OnDiscoveryListener() {
                @Override
                public void OnStart() {
                    upnpSearch = true;
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "UPnP start");
                }

                @Override
                public void OnFinish(HashSet<UPnPDevice> devices) {
                    // The first pass merges new results into uPnPDevices and the second turns them
                    // into rows; a later round can therefore only add devices.
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "UPnP finish");
                    boolean bExist, bFriendly;
                    upnpSearch = false;
                    for (UPnPDevice device : devices) {
                        bExist = false;
                        // A device whose serial number is already stored is skipped; an exception
                        // while comparing, such as a null serial, is logged and counted as no
                        // match.
                        for (int i = uPnPDevices.size() - 1; i >= 0; i--) {
                            try {
                                if (uPnPDevices.get(i).getSerialNumber().equals(device.getSerialNumber())) {
                                    bExist = true;
                                    break;
                                }
                            } catch (Exception er) {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "on error: " + er.getMessage());
                                er.printStackTrace();
                            }
                        }
                        if (!bExist) {
                            // When BltcHomeActivity.mGatewayItems is null, no device from this
                            // round is kept at all.
                            if (BltcHomeActivity.mGatewayItems != null) {
                                bFriendly = false;
                                // Outside direct mode, a gateway whose friendly name is already
                                // among the home screen's gateway items is left out, so only
                                // gateways not yet added are offered.
                                if (!isDirectDevice) {
                                    for (int i = 0; i < BltcHomeActivity.mGatewayItems.size(); i++) {
                                        try {
                                            if (device.getFriendlyName().equals(BltcHomeActivity.mGatewayItems.get(i).mFriendlyName)) {
                                                bFriendly = true;
                                                break;
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                                if (!bFriendly) uPnPDevices.add(device);
                            }
                        }
                    }
                    boolean bChecked = false;
                    // The second pass walks every stored device, not just this round's, so the
                    // name check against uPnPs keeps earlier rows from being added twice.
                    for (int i = 0; i < uPnPDevices.size(); i++) {
                        Device device = new Device();
                        bChecked = false;
                        try {
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "uPnPDevices: " + uPnPDevices.get(i).toString());
                            // Only devices whose UDN contains this marker become rows; the
                            // friendly name then picks the gateway branch or the direct-mode
                            // branch.
                            if (uPnPDevices.get(i).getUDN().contains("-68EC62")) {
                                if (uPnPDevices.get(i).getFriendlyName().contains("Gateway")) {
                                    for (int ii = 0; ii < uPnPs.size(); ii++)
                                        if (uPnPDevices.get(i).getFriendlyName().equals(uPnPs.get(ii).Name)) {
                                            bChecked = true;
                                        }
                                    if (!bChecked) {
                                        device.Name = uPnPDevices.get(i).getFriendlyName();
                                        device.Address = uPnPDevices.get(i).getHostAddress();
                                        device.Icon = R.drawable.icon_gateway;
                                        device.kind = 1;
                                        // In direct mode only the gateway named exactly like
                                        // directSsid is kept, and it is changed to kind 0 so a tap
                                        // opens the Wi-Fi list screen instead of bridging.
                                        if (isDirectDevice) {
                                            if (device.Name.equals(directSsid)) {
                                                device.kind = 0;
                                                uPnPs.add(device);
                                            }
                                        } else uPnPs.add(device);

                                    }
                                } else if (isDirectDevice) {
                                    for (int ii = 0; ii < uPnPs.size(); ii++)
                                        if (uPnPDevices.get(i).getFriendlyName().equals(uPnPs.get(ii).Name)) {
                                            bChecked = true;
                                        }
                                    if (!bChecked) {
                                        device.Name = uPnPDevices.get(i).getFriendlyName();
                                        device.Address = uPnPDevices.get(i).getHostAddress();
                                        device.Icon = R.drawable.icon_bulb_mono;
                                        device.kind = 0;
                                        if (device.Name.equals(directSsid))
                                            uPnPs.add(device);
                                    }
                                }
                            }
                        } catch (Exception er) { er.printStackTrace(); }
                    }

                    // The retry test looks at uPnPDevices, not uPnPs: with retry at 3 and empty
                    // results, rounds rerun after 1100 ms while retry falls 3, 2, 1, 0, and the
                    // fourth empty result shows the list, even if it is empty.
                    if ((uPnPDevices.size() == 0) && (retry > 0)) {
                        retry--;
                        handler.postDelayed(uPnPsearch, 1100);
                    } else {
                        handler.post(() -> setAdapter());
                    }
                }

                @Override
                public void OnError(Exception e) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "error: " + e.getMessage());
                }

                @Override
                public void OnFoundNewDevice(UPnPDevice device) {
                }

            });
        }
    };

    private void scanDevice() {
        busyShow();
        // The receiver is registered before the scan starts so the results broadcast cannot arrive
        // before anything is listening.
        registerReceiver(wifiscan, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    private void wifiScanReceive() {
        uPnPDevices.clear();
        uPnPs.clear();
        List<ScanResult> scanResults = wifiManager.getScanResults();
        String sSsid, sBssid;
        for (int i = 0; i < scanResults.size(); i++) {
            sSsid = scanResults.get(i).SSID;
            sBssid = scanResults.get(i).BSSID;
            ShowMessenge.DbgLog(getClass().getSimpleName(), "scan results: " + scanResults.get(i).SSID + " " + scanResults.get(i).BSSID);
            // Only access points whose BSSID contains one of these two prefixes are considered,
            // and their names must still carry one of the two markers.
            if (sBssid.contains("6a:ec:62:") || sBssid.contains("68:ec:62:")) {
                Device device = new Device();
                device.kind = 0;
                if (sSsid.contains("CMLamp III")) {
                    device.Icon = R.drawable.icon_bulb_mono;
                } else if (sSsid.contains("Gateway")) {
                    device.Icon = R.drawable.icon_gateway;
                }
                device.Name = sSsid;
                device.Address = "";
                if (device.Name.contains("Gateway") || device.Name.contains("CMLamp III")) {
                    // In direct mode this path adds no rows, leaving the list to the WifiUtils
                    // scan and the UPnP name match.
                    if (!isDirectDevice) uPnPs.add(device);
                }
            }
        }
        // For example, a scan result arriving while a round is running adds no new round;
        // otherwise discovery starts 1000 ms later, giving the Wi-Fi rows and UPnP rows one
        // combined adapter.
        if (!upnpSearch) {
            handler.postDelayed(uPnPsearch, 1000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 222222 only logs, sets activityResult and finishes this screen.
        if (requestCode == 222222) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "activity gps ok");
            activityResult = true;
            finish();
        } else {
            // The setup screens are all started with request code 0; an OK result is passed on
            // with its data only when it carries a "DID" extra, and any other result finishes this
            // screen as cancelled.
            if (resultCode == RESULT_OK) {
                String did = data.getStringExtra("DID");
                if (did != null)
                    setResult(RESULT_OK, data);
                else setResult(RESULT_OK);
                finish();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Only the first call opens the dialog, since busyCnt goes from 0 to 1 and nothing here brings
     * it back to 0.
     */
    private void busyShow() {
        if (!isFinishing()) {
            if (busyCnt == 0) {
                busyCnt++;
                runOnUiThread(() -> busyDialog.show());
            }
        }
    }
    private void busyDismiss() {
        if (busyCnt > 0) {
            busyCnt--;
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }

    /**
     * The adapter keeps its own copy of the rows, so later clearing of uPnPs in wifiScanReceive
     * does not change what a tap refers to.
     */
    private class GatewayDeviceAdapter extends BltcIconListAdapter implements BltcIconListAdapter.OnItemClickListener {
        private ArrayList<Device> upnps;

        public GatewayDeviceAdapter(Context context, ArrayList<Device> _upnps) {
            super(context);
            ArrayList<Integer> icon = new ArrayList<>();
            ArrayList<String> text = new ArrayList<>();
            for (int i=0; i<_upnps.size(); i++) {
                icon.add(_upnps.get(i).Icon);
                text.add(_upnps.get(i).Name);
            }
            setData(icon, text);
            upnps = new ArrayList<>(_upnps);
            setItemType(BltcIconListAdapter.ItemType.NEW_DEVICES);
            // The context given here replaces the activity's mContext, which the start methods
            // below use to build their intents.
            BltcGatewayNewDeviceListActivity.this.mContext = context;
        }

        @Override
        public void onItemClick(int position) {
            // The size check keeps a tap from doing anything when the list is empty.
            if (upnps.size() > 0) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "mName=" + upnps.get(position).Name + ", kind: " + upnps.get(position).kind);
                // A kind 1 row opens bridging with its name and UPnP address; a kind 0 row opens
                // the Wi-Fi list screen in direct mode and the new-device Wi-Fi screen otherwise.
                if (upnps.get(position).kind == 1) startGatewayBridging(upnps.get(position).Name, upnps.get(position).Address);
                else {
                    if (isDirectDevice) startDeviceWifiList(upnps.get(position).Name);
                    else startNewDeviceWifi(upnps.get(position).Name);
                }
            }
        }

        private void startGatewayBridging (String gateway, String address) {
            Intent intent = new Intent(BltcGatewayNewDeviceListActivity.this.mContext, BltcGatewayBridgingActivity.class);
            intent.putExtra("KIND", "UPNP");
            intent.putExtra("DEVICE", gateway);
            intent.putExtra("ADDRESS", address);
            // Request code 0 sends the result to the non-222222 branch of onActivityResult, which
            // forwards it and finishes this screen.
            startActivityForResult(intent, 0);
        }

        private void startNewDeviceWifi (String device) {
            Intent intent = new Intent(BltcGatewayNewDeviceListActivity.this.mContext, BltcGatewayNewDeviceWifiActivity.class);
            intent.putExtra("DEVICE", device);
            startActivityForResult(intent, 0);
        }

        private void startDeviceWifiList (String device) {
            Intent intent = new Intent(BltcGatewayNewDeviceListActivity.this.mContext, BltcGatewayNewDeviceWifiListActivity.class);
            intent.putExtra("DEVICE", device);
            startActivityForResult(intent, 0);
        }
    }

}
