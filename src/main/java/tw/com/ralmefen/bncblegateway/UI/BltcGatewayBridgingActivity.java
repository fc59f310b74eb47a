/*
 * Walks the user through adding a gateway device in one of two ways, chosen by the launching
 * intent's KIND extra. For UPNP, the device is already on the network: the user enters a name and
 * password, and an info.json GET to the device address returns the record that is saved. For the
 * other kinds, the phone joins the Wi-Fi network named deviceName (DIRECT_DEVICE skips this join),
 * reads the device info, and pushes the target SSID and password with a setInfo command. It then
 * polls the device status and checks the phone's BSSID to decide between success and failure. The
 * shared fields setWifiStatus and PostData link each reply or failure back to the step that sent
 * it, and results go into BltcHomeActivity's static gateway collections, the local database and
 * the DID result.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.thanosfisherman.wifiutils.WifiUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.PhoneDataHelper;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.httpDigest.OnWebAPIDigestCallBack;
import tw.com.ralmefen.bncblegateway.httpDigest.WebAPIDigest;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Each step runs from Handler posts and runOnUiThread calls. Network replies come back through
 * OnWebAPIDigestCallBack, and the next step is picked from the command text in PostData or from
 * setWifiStatus.
 */
public class BltcGatewayBridgingActivity extends Activity implements View.OnClickListener {
    private final Context mContext = this;
    /**
     * Client for the Wi-Fi path, built in wifiConnected once the join has settled; onStop closes
     * it. The UPnP path makes its own local client instead.
     */
    private WebAPIDigest webAPIDigest;
    private RelativeLayout layoutConnect, confirm, layoutSearch, layoutSet, layoutWait;
    private ImageView imgAddGateway;
    /**
     * deviceName is both the Wi-Fi network joined in connectWifi and the first argument of every
     * WebAPIDigest. PostData holds the body of the latest request, and parseJson and
     * parseJsonCheckWiFi parse it again to learn what a reply answers. Overwriting it before the
     * matching reply arrives sends that reply down the wrong branch.
     */
    private String deviceName, UrlLocation, UrlInfoGet, PostData, password, devicePassword, deviceAddress;
    private EditText nameDev, passwordDev;
    private String searchKind;
    /**
     * upnpSearch is set only for KIND UPNP and isDirectDevice only for KIND DIRECT_DEVICE, so both
     * are false for any other kind.
     */
    private boolean upnpSearch , isDirectDevice;
    private TextView txv, confirmTxv, waitTxv;
    private GatewayItem gatewayItem;
    private EBEEDB eBEEDB;
    private DBItem dbItem;
    private Handler handler;
    /**
     * deviceSet turns true once the device accepts the target network, which moves checkResult to
     * its post-setup branch. addDevice lets the continue button save the gateway. onstop drops
     * replies after onStop. sendStaInfo keeps at most one getStatus request pending.
     */
    private boolean deviceSet, addDevice, onstop, sendStaInfo;
    private boolean sendCheckWiFi;
    private BridgingCallBack callBack;
    private Runnable checkWiFiRunnable, scanDeviceRunnable;
    private ArrayList<WIFI> wifis;
    /**
     * Seconds. 40 becomes a 40000 ms WifiUtils timeout in connectWifi and is sent as 45 in the
     * step-1 wifi check body; CHECK_WIFI_TIMEOUT delays scanDeviceRunnable by 40000 ms.
     */
    private final int CHECK_TIMEOUT = 40;
    private final int CHECK_WIFI_TIMEOUT = 40;
    /**
     * isExist is set when the phone's normalized BSSID still contains the fixed prefix after
     * setup. isCheckWifiTimeout is set once scanDeviceRunnable has run, and after that getStatus
     * replies are ignored.
     */
    private boolean isExist, isCheckWifiTimeout;
    /**
     * Values stored in setWifiStatus to mark the pending request; the Fail callback switches on
     * them to choose a retry, a fallback or the failed view.
     */
    private final int SCAN_WIFI = 0, GET_CONFIG = 1, SET_WIFI = 2, SET_WIFI_NONE = 3, START_SET_CHECK_WIFI = 4, STOP_CHECK_WIFI = 5, CLEAR_CHECK = 6, CHECK_SET_WIFI = 7, START_CHECK_WIFI = 8, START_CHECK_WIFI_RETRY = 9;
    private final int WIFI_CHECK_VERSION = 20200201;
    private final String none = "nonenone";
    /**
     * busyCnt only ever holds 0 or 1 (see busyShow). scanWifiRetry counts repeated getScan
     * requests when the target network is not in the device's scan list.
     */
    private int busyCnt, scanWifiRetry;
    /**
     * setWifiStatus starts at NOTHING, which matches no Fail case, so a failure reported then is
     * ignored. connectDeviceRetry counts repeated joins of the device network.
     */
    private int setWifiStatus, connectDeviceRetry;
    private final int NOTHING = -1;
    private BltcDialogMessage dialogMessage;
    private BltcBusyMessageDialog busyDialog;
    private WifiManager wifiManager;
    private NetworkInfo info;
    private WifiInfo wifiInfo;
    /**
     * Holds the phone's current BSSID with its colons removed, not a network name; the lowercase
     * ssid below is the target network name from the intent.
     */
    private String SSID;
    private String ssid;

    /**
     * Screen states applied by setLayoutVisibility: searching with the wait text, naming with the
     * confirm button, or failed with a home button.
     */
    private enum BridgingStatus {
        SEARCH,
        CONNECT,
        FAILED
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_gateway_bridging);
        isCheckWifiTimeout = false;
        sendStaInfo = false;
        deviceSet = false;
        addDevice = false;
        onstop = false;
        sendCheckWiFi = false;
        busyCnt = 0;
        scanWifiRetry = 0;
        connectDeviceRetry = 0;
        // Every flag and counter is reset on creation, so a recreated activity starts the flow
        // from the beginning.
        setWifiStatus = NOTHING;
        UrlLocation = getString(R.string.gateway_local_url);
        devicePassword = getString(R.string.gateway_password);

        Intent intent = getIntent();
        // KIND must be present, because a missing extra makes the equals calls below throw. UPNP
        // and DIRECT_DEVICE are matched; any other value follows the plain Wi-Fi join path.
        searchKind = intent.getStringExtra("KIND");
        deviceName = intent.getStringExtra("DEVICE");
        isDirectDevice = false;

        if (searchKind.equals("UPNP")) {
            upnpSearch = true;
            deviceAddress = intent.getStringExtra("ADDRESS");
        } else {
            upnpSearch = false;
            // Target network credentials; deviceSetWifi and the wifi check step 1 quote them into
            // the setInfo body.
            ssid = intent.getStringExtra("WIFI_SSID");
            password = intent.getStringExtra("PASSWORD");

            if (searchKind.equals("DIRECT_DEVICE")) {
                isDirectDevice = true;
            }
        }
        ShowMessenge.DbgLog(getClass().getSimpleName(), "device: " + deviceName + ", upnpSearch: " + upnpSearch);

        ((ImageView) findViewById(R.id.image_back)).setOnClickListener(this);
        layoutConnect = (RelativeLayout) findViewById(R.id.layout_connect);
        layoutSearch = (RelativeLayout) findViewById(R.id.layout_search);
        layoutSet = (RelativeLayout) findViewById(R.id.layout_set);
        layoutWait = (RelativeLayout) findViewById(R.id.layout_wait);

        imgAddGateway = (ImageView) findViewById(R.id.image_add_gateway);
        confirm = (RelativeLayout) findViewById(R.id.image_continue);
        confirm.setOnClickListener(this);

        txv = (TextView) findViewById(R.id.device_text);
        confirmTxv = (TextView) findViewById(R.id.confirm_txv);
        waitTxv = (TextView) findViewById(R.id.waiting);

        nameDev = (EditText) findViewById(R.id.device_name);
        passwordDev = (EditText) findViewById(R.id.gateway_setting_device_password);
        // Every path starts on the search view; the UPnP branch below switches to naming right
        // away.
        setLayoutVisibility(BridgingStatus.SEARCH);

        eBEEDB = new EBEEDB(mContext);
        dbItem = new DBItem();
        handler = new Handler();
        gatewayItem = new GatewayItem();
        dialogMessage = new BltcDialogMessage(this);
        busyDialog = new BltcBusyMessageDialog(this);
        // The busy dialog cannot be cancelled by the user; only busyDismiss closes it.
        busyDialog.setCancelable(false);
        busyDialog.setMessage(String.format(getResources().getString(R.string.gateway_add_bridging_device), deviceName));
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (upnpSearch == true) {
            // Suggested name: "CMLamp01" splits on "Lamp" into "CM" and "01", giving "CM01". Text
            // must follow "Lamp", since index 1 is read. "MyGateway12" becomes "MyGW12"; any other
            // name is used unchanged.
            if(deviceName.contains("CMLamp")) {
                String[] newDevName = deviceName.split("Lamp");
                ShowMessenge.DbgLog(getClass().getSimpleName(), newDevName[0] + newDevName[1]);
                String finalNewDevName = newDevName[0] + newDevName[1];
                runOnUiThread(() -> nameDev.setText(finalNewDevName));
            } else if(deviceName.contains("Gateway")) {
                String newDevName = deviceName.replace("Gateway", "GW");
                runOnUiThread(() -> nameDev.setText(newDevName));
            } else {
                runOnUiThread(() -> nameDev.setText(deviceName));
            }
            // UPnP needs no join. The naming view appears at once, and the continue button then
            // runs startUPnPConnect with the typed password.
            setLayoutVisibility(BridgingStatus.CONNECT);
            runOnUiThread(() -> imgAddGateway.setImageResource(R.drawable.icon_add_gateway_succeed));
        } else {
            // A direct device is treated as already reachable: no join is made, and wifiConnected
            // is entered straight away, which itself waits 8 s.
            if (isDirectDevice) {
                busyShow();
                runOnUiThread(() -> busyDialog.setMessage(getString(R.string.gateway_add_set_wifi)));
                wifiCallBack.wifiConnected();
            } else {
                IsEnableWifi();
            }
        }
    }

    /**
     * The join starts only if the Wi-Fi radio is on. Otherwise a toast is shown and the screen
     * stays on the search view with no busy dialog.
     */
    private void IsEnableWifi() {
        if (wifiManager.isWifiEnabled()) {
            busyShow();
            startBriging(deviceName);
        } else {
            runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(mContext, "wifi disable"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replies are handled again after the activity returns to the foreground.
        onstop = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Callbacks check onstop and drop late replies, and closing the client stops further
        // requests on it.
        onstop = true;
        if (webAPIDigest != null) {
            webAPIDigest.closeWebapi();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the application-wide bridging flag that startContinue also clears on save.
        eBEEApplication.bridging = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_continue:
                // On the Wi-Fi path the same button either saves (addDevice true after a
                // successful finish) or, from the failed view where it reads home, returns the
                // literal string "null" as DID.
                if (upnpSearch == true) {
                    startUPnPConnect();
                } else {
                    if (addDevice == true) {
                        startContinue();
                    } else {
                        Intent getIntent = new Intent();
                        getIntent.putExtra("DID", "null");
                        setResult(RESULT_OK, getIntent);
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves a gateway found on the Wi-Fi path after checking that the name and password fields are
     * both non-empty, then returns its DID to the caller.
     */
    private void startContinue() {
        eBEEApplication.bridging = false;
        String tempName = nameDev.getText().toString();
        if (tempName.equals("")) {
            showDialogMessage(getString(R.string.gateway_setting_alert_gateway_name_empty));
        } else {
            String tempPwd = passwordDev.getText().toString();
            if (tempPwd.equals("")) {
                showDialogMessage(getString(R.string.gateway_setting_alert_gateway_password_empty));
            } else {
                gatewayItem.mName = tempName;
                gatewayItem.mFriendlyName = deviceName;
                gatewayItem.mPassword = tempPwd;
                ShowMessenge.DbgLog(getClass().getSimpleName(), "bridge update: " + gatewayItem.toString());
                // Looks up by the DID read from the device info reply, so re-adding a known
                // gateway updates its entry instead of duplicating it.
                GatewayItem oldItem = BltcHomeActivity.mGatewayMap.get(gatewayItem.mDID);
                // The gateway is already known: replace the stored entry.
                if (oldItem != null) {
                    // A position of -1 means the old item has no list slot. Otherwise the slot is
                    // kept, and every list entry with the old MAC is replaced by the new item.
                    if (oldItem.mPosition != -1) {
                        gatewayItem.mPosition = oldItem.mPosition;
                        for (int i = 0; i < BltcHomeActivity.mGatewayItems.size(); i++) {
                            if (BltcHomeActivity.mGatewayItems.get(i).mMac.equals(oldItem.mMac)) {
                                BltcHomeActivity.mGatewayItems.set(i, gatewayItem);
                            }
                        }
                    } else {
                        gatewayItem.mPosition = BltcHomeActivity.mGatewayItems.size();
                        BltcHomeActivity.mGatewayItems.add(gatewayItem);
                    }
                    BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                    // The database row is replaced by a delete followed by an insert of the same
                    // JSON.
                    eBEEDB.delete(dbItem.putGatewayItemToJSON(gatewayItem));
                    eBEEDB.insert(dbItem.putGatewayItemToJSON(gatewayItem));
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "update 1");
                } else {
                    gatewayItem.mPosition = BltcHomeActivity.mGatewayItems.size();
                    BltcHomeActivity.mGatewayItems.add(gatewayItem);
                    BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                    // The row returned by insert replaces dbItem, so later calls build on it.
                    dbItem = eBEEDB.insert(dbItem.putGatewayItemToJSON(gatewayItem));
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "dbItem: " + dbItem.toString());
                }
                // A gateway re-added after deletion is taken out of both the delete map and the
                // delete list, so it is not handled as deleted.
                GatewayItem oldItemInDelete = BltcHomeActivity.mGatewayDeleteMap.remove(gatewayItem.mDID);
                if (oldItemInDelete != null) {
                    BltcHomeActivity.mGatewayDeleteItems.remove(oldItemInDelete);
                }
                eBEEApplication.connectP2P.set_rejoin_delete_gateway(gatewayItem);
                Intent getIntent = new Intent();
                getIntent.putExtra("DID", gatewayItem.mDID);
                setResult(RESULT_OK, getIntent);
                finish();

            }
        }
    }

    private void startBriging(String device) {
        // Example: on SDK 27 the phone disconnects and then connects at once; on SDK 28 it
        // connects at once without disconnecting; on SDK 29 it does not disconnect and connects
        // 1000 ms later.
        if (Build.VERSION.SDK_INT < 28) {
            disconnectWifi();
        }
        // Above API 28 the connection attempt is delayed by a second.
        if (Build.VERSION.SDK_INT > 28) {
            handler.postDelayed(() -> connectWifi(device, devicePassword), 1000);
        } else {
            connectWifi(device, devicePassword);
        }
    }

    private void disconnectWifi() {
        wifiManager.disconnect();
    }

    private void connectWifi(String device, String password) {
        // Joins the network named device; WifiUtils reports success, or failure after the 40000 ms
        // timeout, to checkResult.
        WifiUtils.withContext(this)
                .connectWith(device, password)
                .setTimeout(CHECK_TIMEOUT * 1000)
                .onConnectionResult(this::checkResult)
                .start();
    }

    /**
     * Before setup (deviceSet false) the join result is passed to wifiCallBack. After setup, a
     * result with a status other than SET_WIFI_NONE finishes on success when isExist is false, or
     * rejoins the device when isExist is true. A result with SET_WIFI_NONE sends the clear
     * command.
     */
    private void checkResult(boolean isSuccess) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "deviceSet: " + deviceSet);
        if (deviceSet) {
            if (setWifiStatus != SET_WIFI_NONE) {
                if (!isExist) {
                    callBack.finishConnect();
                    runOnUiThread(() -> imgAddGateway.setImageResource(R.drawable.icon_add_gateway_succeed));
                } else {
                    // Reconnect to the device to clear its station settings.
                    if (Build.VERSION.SDK_INT < 28) {
                        disconnectWifi();
                    }
                    // After 1 s the device network is joined again, and the status is set to
                    // SET_WIFI_NONE so that the next result takes the setWifiNone branch.
                    handler.postDelayed(() -> {
                        connectWifi(deviceName, devicePassword);
                        setWifiStatus = SET_WIFI_NONE;
                    }, 1000);
                }
            } else {
                setWifiNone();
            }
        } else {
            if (isSuccess) {
                wifiCallBack.wifiConnected();
            } else {
                wifiCallBack.wifiDisconnected();
            }
        }
    }

    /**
     * Overwrites the device's station settings with the none string as both essid and password. A
     * succeeded reply reaches parseJson's setInfo branch and shows the failed view; a request
     * failure goes to Fail, which runs checkDeviceWifiFinal.
     */
    private void setWifiNone() {
        setWifiStatus = SET_WIFI_NONE;
        PostData = "{\"command\":\"setInfo\",\"data\":{\"staInfo\":{\"enable\":1," +
                "\"essid\":\"" + none + "\",\"auth\":4,\"cipher\":0,\"password\":\"" + none + "\"}}}";
        webAPIDigest.requestCommand(UrlLocation, PostData, getResources().getInteger(R.integer.retry_connect));
    }

    /**
     * Called from connectedWifi once the device accepts the target network. It arms a 40 s
     * fallback check of the phone's BSSID and starts polling the device status; whichever decides
     * first removes or ignores the other.
     */
    private void scanDevice() {
        isCheckWifiTimeout = false;
        sendStaInfo = false;
        ShowMessenge.DbgLog(getClass().getSimpleName(), "scanDevice");
        handler.post(() -> busyDialog.setMessage(getString(R.string.gateway_add_wifi_configure)));
        // Version parse: "1.0.2020031512" becomes "1/0/2020031512", its last part "2020031512" is
        // cut to eight characters, giving 20200315. The last part must start with eight digits or
        // this throws; the value is only logged.
        String[] newversion = gatewayItem.mVersion.replace(".", "/").split("/");
        int version = Integer.parseInt(newversion[newversion.length - 1].substring(0, 8));
        ShowMessenge.DbgLog(getClass().getSimpleName(), "version: " + version);

        scanDeviceRunnable = () -> {
            if (wifiManager != null) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "wifiManager.isWifiEnabled(): " + wifiManager.isWifiEnabled());
                if (wifiManager.isWifiEnabled()) {
                    // Marks that the fallback has run, so parseJson ignores getStatus replies that
                    // arrive later.
                    isCheckWifiTimeout = true;
                    try {
                        wifiInfo = wifiManager.getConnectionInfo();
                        // Example: "6a:ec:62:01:02:03" loses its colons to "6aec62010203", and its
                        // leading "6a" is rewritten to "68", so both forms meet the same prefix
                        // check.
                        SSID = wifiInfo.getBSSID().replace(":", "");
                        if (SSID.startsWith("6a")) {
                            SSID = "68" + SSID.substring(2);
                        }
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "SSID: " + SSID);
                        // Still being attached to a BSSID with this prefix sets isExist and clears
                        // the device's station settings; any other BSSID counts as success.
                        if (SSID.contains("68ec62")) {
                            isExist = true;
                            setWifiNone();
                        } else {
                            isExist = false;
                            callBack.finishConnect();
                            runOnUiThread(() -> imgAddGateway.setImageResource(R.drawable.icon_add_gateway_succeed));
                        }

                    } catch (Exception ex) {
                        // Any exception here, for example getBSSID returning null when the phone
                        // is not connected, is also treated as success.
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "error: " + ex.toString());
                        SSID = "";
                        ex.printStackTrace();
                        callBack.finishConnect();
                        runOnUiThread(() -> imgAddGateway.setImageResource(R.drawable.icon_add_gateway_succeed));
                    }
                }
            }
        };
        // Runs after 40000 ms unless a getStatus reply of connect or wait_for_key removes it
        // first; the Fail path can instead run it at once.
        handler.postDelayed(scanDeviceRunnable, CHECK_WIFI_TIMEOUT * 1000);
        sendStaInfoCheckWifi(START_CHECK_WIFI);
    }

    private void sendStaInfoCheckWifi(int waitStatus) {
        // At most one status request is outstanding. The flag is cleared when a getStatus
        // reply is parsed or the request fails.
        if (!sendStaInfo) {
            sendStaInfo = true;
            PostData = "{\"command\":\"getStatus\",\"data\":[\"staInfo\"]}";
            // The status is recorded so that a failed poll can tell a first try (START_CHECK_WIFI)
            // from its single retry (START_CHECK_WIFI_RETRY).
            setWifiStatus = waitStatus;
            // Status polls go to status.cgi, while getScan and setInfo are posted to UrlLocation
            // itself.
            webAPIDigest.requestCommand(UrlLocation + "/cgi-bin/status.cgi",
                    PostData,
                    getResources().getInteger(R.integer.retry_connect));
        }
    }

    /**
     * Sends a wifi_check.cgi step unless the activity is stopped. Step 1 sends
     * {"step":1,"timeout":45}; other steps send only the number. Step 0 sets STOP_CHECK_WIFI
     * unless the status is already CLEAR_CHECK.
     */
    private void sendCheckWiFiCommand(int step) {
        if(onstop != true) {
            if (step == 1) {
                String timeOut = String.valueOf(CHECK_TIMEOUT + 5);
                PostData = "{\"step\":1,\"timeout\":" + timeOut + "}";
                setWifiStatus = START_CHECK_WIFI;
            } else {
                PostData = "{\"step\":" + step + "}";
                if (setWifiStatus != CLEAR_CHECK) {
                    if (step == 0) {
                        setWifiStatus = STOP_CHECK_WIFI;
                    }
                }
            }
            webAPIDigest.requestCommand(UrlLocation + "/cgi-bin/wifi_check.cgi",
                    PostData,
                    getResources().getInteger(R.integer.retry_connect));
        }
    }

    private void checkDeviceWifiFinal() {
        // Runs 8000 ms after the clear request failed. A BSSID with the prefix (or an exception)
        // ends in the failed view; any other BSSID dismisses the busy dialog, enables saving and
        // shows the naming view.
        handler.postDelayed(() -> {
            if (wifiManager != null) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "wifiManager.isWifiEnabled(): " + wifiManager.isWifiEnabled());
                if (wifiManager.isWifiEnabled()) {
                    try {
                        wifiInfo = wifiManager.getConnectionInfo();
                        SSID = wifiInfo.getBSSID().replace(":", "");
                        if (SSID.startsWith("6a")) {
                            SSID = "68" + SSID.substring(2);
                        }
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "SSID: " + SSID);
                        if (SSID.contains("68ec62")) {
                            isExist = true;
                            setFailedView();
                        } else {
                            isExist = false;
                            busyDismiss();
                            addDevice = true;
                            setLayoutVisibility(BridgingStatus.CONNECT);
                            runOnUiThread(() -> imgAddGateway.setImageResource(R.drawable.icon_add_gateway_succeed));
                        }
                    } catch (Exception ex) {
                        SSID = "";
                        ex.printStackTrace();
                        setFailedView();
                    }
                }
            }
        }, 8000);
    }

    /**
     * The command is taken from PostData, not from the reply, which must carry status "succeed".
     * Any other status is shown as a toast and ends in the failed view, as does any JSON error
     * such as a missing key.
     */
    private void parseJson(String json) {
        try {
            JSONObject reply = new JSONObject(json);
            JSONObject sendCmd = new JSONObject(PostData);
            String command = sendCmd.getString("command");
            String status = reply.getString("status");
            ShowMessenge.DbgLog(getClass().getSimpleName(), "command: " + command);
            if (status.equals("succeed")) {
                if (command.equals("getScan")) {
                    // Each entry needs essid, bssid and flag; the new list replaces the previous
                    // scan before connectedDevice looks for the target network.
                    JSONArray devicArray = reply.getJSONArray("data");
                    wifis = new ArrayList<>();
                    for (int i = 0; i < devicArray.length(); i++) {
                        JSONObject device = devicArray.getJSONObject(i);
                        WIFI wf = new WIFI();
                        wf.essid = device.getString("essid");
                        wf.bssid = device.getString("bssid");
                        wf.flags = device.getString("flag");
                        wifis.add(wf);
                    }
                    callBack.connectedDevice();
                } else if (command.equals("setInfo")) {
                    // CHECK_SET_WIFI moves on to wifi check step 2 after 1 s. Otherwise SET_WIFI
                    // leads to connectedWifi, while a succeeded clear (SET_WIFI_NONE) still ends
                    // in the failed view.
                    if (setWifiStatus == CHECK_SET_WIFI){
                        setWifiStatus = START_CHECK_WIFI;
                        handler.postDelayed(() -> sendCheckWiFiCommand(2), 1000);
                    } else {
                        if (setWifiStatus != SET_WIFI_NONE) {
                            callBack.connectedWifi();
                        } else {
                            setFailedView();
                        }
                    }
                } else if (command.equals("getStatus")) {
                    JSONObject data = reply.getJSONObject("data");
                    JSONObject staInfo = data.getJSONObject("staInfo");
                    String state = staInfo.getString("state");
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "staInfo state: " + state);
                    String connectSSID = staInfo.getString("essid");
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "staInfo essid: " + connectSSID);
                    // The guard is cleared before branching, so the re-poll below can send another
                    // request.
                    sendStaInfo = false;
                    // Once the fallback has run, replies are ignored. A reply naming a different
                    // essid is also dropped without another poll, which leaves the decision to the
                    // fallback runnable.
                    if (isCheckWifiTimeout != true) {
                        if (connectSSID.equals(ssid)) {
                            if (state.equals("connect")) {
                                // success
                                handler.removeCallbacks(scanDeviceRunnable);
                                isExist = false;
                                callBack.finishConnect();
                                runOnUiThread(() -> imgAddGateway.setImageResource(R.drawable.icon_add_gateway_succeed));
                            } else if (state.equals("wait_for_key")) {
                                // false. Already exist(6xEC62).
                                handler.removeCallbacks(scanDeviceRunnable);
                                isExist = true;
                                setWifiNone();
                            } else {
                                // Any other state polls again at once; the loop ends on connect,
                                // wait_for_key, a request failure or the fallback.
                                sendStaInfoCheckWifi(START_CHECK_WIFI);
                            }
                        }
                    }
                }
            } else {
                runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(mContext, status));
                setFailedView();
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            setFailedView();
        }
    }

    /**
     * Handles wifi_check.cgi replies, with the step read from PostData. With err 0 and
     * sendCheckWiFi set: step 2 leads to step 3, step 1 sends setInfo marked CHECK_SET_WIFI, and
     * step 3 finishes. Otherwise CLEAR_CHECK restarts at step 1 after 2 s, and anything else
     * fails. err 1 or 2 repeats step 2 after 1 s; other err values are ignored.
     */
    private void parseJsonCheckWiFi(String json) {
        try {
            JSONObject reply = new JSONObject(json);
            JSONObject sendCmd = new JSONObject(PostData);
            int cmd = sendCmd.getInt("step");
            int errStatus = reply.getInt("err");
            if (errStatus == 0) {
                if (sendCheckWiFi) {
                    if (cmd == 2) {
                        handler.postDelayed(() -> sendCheckWiFiCommand(3), 1000);
                    } else if (cmd == 1) {
                        handler.postDelayed(() -> {
                            if (onstop != true) {
                                PostData = "{\"command\":\"setInfo\",\"data\":{\"staInfo\":{\"enable\":1," +
                                        "\"essid\":" + JSONObject.quote(ssid) + ",\"auth\":4,\"cipher\":0,\"password\":" + JSONObject.quote(password) + "}}}";
                                setWifiStatus = CHECK_SET_WIFI;
                                webAPIDigest.requestCommand(UrlLocation,
                                        PostData,
                                        getResources().getInteger(R.integer.retry_connect));
                            }
                        }, 1000);
                    } else if (cmd == 3) {
                        // success
                        sendCheckWiFi = false;
                        handler.removeCallbacks(scanDeviceRunnable);
                        callBack.finishConnect();
                        runOnUiThread(() -> imgAddGateway.setImageResource(R.drawable.icon_add_gateway_succeed));
                    } else if (setWifiStatus == CLEAR_CHECK) {
                        handler.postDelayed(() -> sendCheckWiFiCommand(1), 2000);
                        setWifiStatus = START_SET_CHECK_WIFI;
                    } else {
                        handler.removeCallbacks(scanDeviceRunnable);
                        runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(mContext, String.format(getString(R.string.gateway_add_alert_scan_wifi_error), deviceName)));
                        setFailedView();
                    }
                }
            } else if ((errStatus == 1) || (errStatus == 2)) {
                if (sendCheckWiFi) {
                    handler.postDelayed(() -> sendCheckWiFiCommand(2), 1000);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            setFailedView();
        }
    }

    /**
     * Any reply whose text contains "result" is read as a status reply: "error" shows the failed
     * view, and other values do nothing more. Otherwise all info keys except the optional BLEUID
     * are required before deviceSetWifi sends the target network.
     */
    private void parseGetJson(String json) {
        try {
            JSONObject reply = new JSONObject(json);
            if (json.contains("result")) {
                String errStatus = reply.getString("result");
                if (errStatus.equals("error")) {
                    setFailedView();
                }
            } else {
                gatewayItem.mMac = reply.getString("MAC");
                gatewayItem.mDID = reply.getString("DID");
                gatewayItem.mType = reply.getString("BLEHWTYPE");
                gatewayItem.mVersion = reply.getString("FWVER");
                gatewayItem.mHWVER = reply.getString("HWVER");
                gatewayItem.mBLEGWVER = reply.getString("BLEGWVER");
                gatewayItem.mBLEFWVER = reply.getString("BLEFWVER");
                if (json.contains("BLEUID")) {
                    String bleuid = reply.getString("BLEUID");
                    gatewayItem.mBLEUID = bleuid;
                }
                callBack.deviceSetWifi();
            }
        } catch (JSONException ex) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "error: " + ex.getMessage());
            ex.printStackTrace();
            setFailedView();
        }
    }

    public WifiCallBack wifiCallBack = new WifiCallBack() {
        // Runs 8000 ms after the join. It builds a fresh client from deviceName and
        // devicePassword, wires its callbacks, sends the first request and then installs callBack,
        // whose methods drive the rest of the flow.
        @Override
        public void wifiConnected() {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(() -> busyDialog.setMessage(getString(R.string.gateway_add_set_wifi)));
                    webAPIDigest = new WebAPIDigest(deviceName, devicePassword);
                    webAPIDigest.setOnWebAPIDigestCallBack(new OnWebAPIDigestCallBack() {
                        @Override
                        public void PostCallBack(String json) {
                            if (!onstop) {
                                parseJson(json);
                            }
                        }

                        @Override
                        public void PostCallBack(String URL, String Result) {
                        }

                        @Override
                        public void GetSnapshot(Bitmap Img) {
                        }

                        @Override
                        public void GetRecPhoto(String ImgPath, Bitmap MImg) {
                        }

                        @Override
                        public void GetCallBack(String json) {
                            if (!onstop) {
                                parseGetJson(json);
                            }
                        }

                        // Chooses the failure handling from setWifiStatus, which records the last
                        // request sent.
                        @Override
                        public void Fail(String URL) {
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "web api fail: " + setWifiStatus);
                            switch (setWifiStatus) {
                                case SCAN_WIFI:
                                    runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(mContext, String.format(getString(R.string.gateway_add_alert_scan_wifi_error), deviceName)));
                                    setFailedView();
                                    break;
                                case GET_CONFIG:
                                    runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(mContext, String.format(getString(R.string.gateway_add_alert_get_config_error), deviceName)));
                                    setFailedView();
                                    break;
                                case SET_WIFI:
                                    runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(mContext, String.format(getString(R.string.gateway_add_alert_set_wifi_error), deviceName)));
                                    setFailedView();
                                    break;
                                case SET_WIFI_NONE:
                                    // A failed clear is not final: checkDeviceWifiFinal decides 8
                                    // s later from the phone's BSSID.
                                    checkDeviceWifiFinal();
                                    break;
                                case START_SET_CHECK_WIFI:
                                case STOP_CHECK_WIFI:
                                case CLEAR_CHECK:
                                case CHECK_SET_WIFI:
                                    ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "check wifi error");
                                    handler.removeCallbacks(scanDeviceRunnable);
                                    runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(mContext, String.format(getString(R.string.gateway_add_alert_set_wifi_error), deviceName)));
                                    setFailedView();
                                    break;
                                // A failed status poll runs the fallback at once if the phone is
                                // on the target network. Otherwise it retries once as
                                // START_CHECK_WIFI_RETRY, and a second failure shows the failed
                                // view.
                                case START_CHECK_WIFI:
                                case START_CHECK_WIFI_RETRY:
                                    sendStaInfo = false;
                                    wifiInfo = wifiManager.getConnectionInfo();
                                    if (wifiInfo != null) {
                                        // WifiInfo.getSSID wraps the name in double quotes, so
                                        // they are removed before comparing with the target ssid.
                                        String currentSSID = wifiInfo.getSSID().replace("\"", "");
                                        ShowMessenge.DbgLog(getClass().getSimpleName(), "current wifi ssid: " + currentSSID);
                                        if (currentSSID.equals(ssid)) {
                                            handler.removeCallbacks(scanDeviceRunnable);
                                            handler.post(scanDeviceRunnable);
                                        } else {
                                            if (setWifiStatus != START_CHECK_WIFI_RETRY) {
                                                sendStaInfoCheckWifi(START_CHECK_WIFI_RETRY);
                                            } else {
                                                ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "check wifi error");
                                                handler.removeCallbacks(scanDeviceRunnable);
                                                runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(mContext, String.format(getString(R.string.gateway_add_alert_set_wifi_error), deviceName)));
                                                setFailedView();
                                            }
                                        }
                                    } else {
                                        if (setWifiStatus != START_CHECK_WIFI_RETRY) {
                                            sendStaInfoCheckWifi(START_CHECK_WIFI_RETRY);
                                        } else {
                                            ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "check wifi error");
                                            handler.removeCallbacks(scanDeviceRunnable);
                                            runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(mContext, String.format(getString(R.string.gateway_add_alert_set_wifi_error), deviceName)));
                                            setFailedView();
                                        }
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }
                    });
                    // A direct device is asked for its info at once; otherwise the device is first
                    // asked to scan, 1 s later, so the target network can be confirmed in range.
                    if (isDirectDevice) {
                        UrlInfoGet = UrlLocation + "/cgi-bin/info.cgi";
                        setWifiStatus = GET_CONFIG;
                        // The first stored phone-info row, if any, replaces PhoneDataHelper's
                        // value before it is sent; with no rows the previously held value is sent.
                        ArrayList<DBItem> dbItems = eBEEDB.getPhoneInfo();
                        if (dbItems.size() > 0) {
                            DBItem dbItem = dbItems.get(0);
                            PhoneDataHelper.getInstance().mPhoneInfo = dbItem.getPhoneInfoJsonParse(dbItem);
                        }
                        webAPIDigest.requestInfoSetandGet(UrlInfoGet, PhoneDataHelper.getInstance().mPhoneInfo, deviceName, getResources().getInteger(R.integer.retry_connect));
                    } else {
                        setWifiStatus = SCAN_WIFI;
                        PostData = "{\"command\":\"getScan\"}";
                        handler.postDelayed(() ->
                                        webAPIDigest.requestCommand(UrlLocation, PostData, getResources().getInteger(R.integer.retry_connect)),
                                1000);
                    }

                    // The chain runs connectedDevice, then getInfo, then deviceSetWifi from
                    // parseGetJson, then connectedWifi after setInfo succeeds, and ends in
                    // finishConnect.
                    callBack = new BridgingCallBack() {
                        @Override
                        public void connectedDevice() {
                            if (!onstop) {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "connect success device");
                                // This local flag shadows the field and only decides whether the
                                // scan list contains the target essid.
                                boolean isExist = false;
                                for (int i = 0; i < wifis.size(); i++) {
                                    WIFI wi = wifis.get(i);
                                    if (wi.essid.equals(ssid)) {
                                        isExist = true;
                                        break;
                                    }
                                }
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "isExist: " + isExist);
                                if (isExist) {
                                    getInfo();
                                } else {
                                    // If retry_connect is n, up to n extra getScan requests are
                                    // sent while the target stays missing, each with a toast, and
                                    // then the failed view is shown.
                                    if (scanWifiRetry < getResources().getInteger(R.integer.retry_connect)) {
                                        scanWifiRetry++;
                                        runOnUiThread(() -> {
                                            busyDialog.setMessage(getString(R.string.gateway_add_set_wifi));
                                            ShowMessenge.showToastMessengeSHORT(mContext, String.format(getString(R.string.gateway_add_alert_scan_error), deviceName, ssid));
                                        });
                                        PostData = "{\"command\":\"getScan\"}";
                                        setWifiStatus = SCAN_WIFI;
                                        webAPIDigest.requestCommand(UrlLocation, PostData, getResources().getInteger(R.integer.retry_connect));
                                    } else {
                                        setFailedView();
                                    }
                                }
                            }
                        }

                        @Override
                        public void getInfo() {
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "getInfo");
                            UrlInfoGet = UrlLocation + "/cgi-bin/info.cgi";
                            setWifiStatus = GET_CONFIG;
                            ArrayList<DBItem> dbItems = eBEEDB.getPhoneInfo();
                            if (dbItems.size() > 0) {
                                DBItem dbItem = dbItems.get(0);
                                PhoneDataHelper.getInstance().mPhoneInfo = dbItem.getPhoneInfoJsonParse(dbItem);
                            }

                            // mPhoneInfo must be non-null here, since toString is called on it.
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "phone info: " + PhoneDataHelper.getInstance().mPhoneInfo.toString());
                            webAPIDigest.requestInfoSetandGet(UrlInfoGet, PhoneDataHelper.getInstance().mPhoneInfo, deviceName, getResources().getInteger(R.integer.retry_connect));
                        }

                        @Override
                        public void connectedWifi() {
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "device set wifi success");
                            deviceSet = true;
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "wifi: " + ssid);
                            scanDevice();
                        }

                        @Override
                        public void deviceSetWifi() {
                            String[] newversion = gatewayItem.mVersion.replace(".", "/").split("/");
                            int version = Integer.parseInt(newversion[newversion.length - 1].substring(0, 8));
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "version: " + version);
                            if (!onstop) {
                                // JSONObject.quote escapes quotes and backslashes in the SSID and
                                // password, so they cannot break the JSON body.
                                PostData = "{\"command\":\"setInfo\",\"data\":{\"staInfo\":{\"enable\":1," +
                                        "\"essid\":" + JSONObject.quote(ssid) + ",\"auth\":4,\"cipher\":0,\"password\":" + JSONObject.quote(password) + "}}}";
                                setWifiStatus = SET_WIFI;
                                webAPIDigest.requestCommand(UrlLocation,
                                        PostData,
                                        getResources().getInteger(R.integer.retry_connect));
                            }
                        }

                        @Override
                        public void finishConnect() {
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "finishConnect");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            addDevice = true;
                                            busyDismiss();
                                            if (deviceName.contains("CMLamp")) {
                                                String[] newDevName = deviceName.split("Lamp");
                                                ShowMessenge.DbgLog(getClass().getSimpleName(), newDevName[0] + newDevName[1]);
                                                String finalNewDevName = newDevName[0] + newDevName[1];
                                                runOnUiThread(() -> nameDev.setText(finalNewDevName));
                                            } else if (deviceName.contains("Gateway")) {
                                                String newDevName = deviceName.replace("Gateway", "GW");
                                                runOnUiThread(() -> nameDev.setText(newDevName));
                                            } else {
                                                runOnUiThread(() -> nameDev.setText(deviceName));
                                            }
                                            setLayoutVisibility(BridgingStatus.CONNECT);
                                        }
                                    });
                                }
                            });
                        }
                    };
                }
            }, 8000);
        }

        @Override
        public void wifiDisconnected() {
            // Each failed join is retried after 2 s through startBriging. If retry_connect is 3,
            // up to four joins are tried before the failed view and error toast.
            if (connectDeviceRetry < getResources().getInteger(R.integer.retry_connect)) {
                connectDeviceRetry++;
                handler.postDelayed(() -> startBriging(deviceName), 2000);
            } else {
                setFailedView();
                runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(mContext, String.format(getString(R.string.gateway_add_alert_connect_gateway_error), deviceName)));
            }
        }
    };

    /**
     * One access point from the device's getScan reply.
     */
    public static class WIFI {
        public String essid;
        public String bssid;
        public String flags;
    }

    /**
     * Results of joining the device network, passed on by checkResult.
     */
    public interface WifiCallBack {
        public void wifiConnected();

        public void wifiDisconnected();
    }

    /**
     * Steps of the Wi-Fi bridging flow, implemented by the instance made in wifiConnected.
     */
    public interface BridgingCallBack {
        public void connectedDevice();

        public void connectedWifi();

        public void deviceSetWifi();

        public void getInfo();

        public void finishConnect();
    }

    /**
     * Fills gatewayItem from the info.json reply. Any JSON error, such as a missing MAC key,
     * closes the busy dialog and shows the password error dialog. The finishConnect called here is
     * this activity's private method, not the BridgingCallBack one.
     */
    private void parseUPnPGetJson(String json) {
        try {
            JSONObject reply = new JSONObject(json);
            gatewayItem.mMac = reply.getString("MAC");
            gatewayItem.mDID = reply.getString("DID");
            gatewayItem.mType = reply.getString("BLEHWTYPE");
            gatewayItem.mVersion = reply.getString("FWVER");
            gatewayItem.mHWVER = reply.getString("HWVER");
            gatewayItem.mBLEGWVER = reply.getString("BLEGWVER");
            gatewayItem.mBLEFWVER = reply.getString("BLEFWVER");
            if (json.contains("BLEUID")) {
                String bleuid = reply.getString("BLEUID");
                gatewayItem.mBLEUID = bleuid;
            }
            finishConnect();
        } catch (JSONException ex) {
            runOnUiThread(() -> busyDismiss());
            showDialogMesange(getString(R.string.gateway_add_alert_password_error));
            ex.printStackTrace();
        }
    }

    private void startUPnPConnect() {
        // Both fields must be non-empty. The typed password replaces devicePassword, and the local
        // client is closed on both success and failure.
        if (!passwordDev.getText().toString().equals("") && !nameDev.getText().toString().equals("")) {
            if (!isFinishing()) {
                runOnUiThread(() -> busyShow());
            }
            devicePassword = passwordDev.getText().toString();
            UrlInfoGet = "http://" + deviceAddress + "/admin/info.json";
            WebAPIDigest webAPIDigest = new WebAPIDigest(deviceName, devicePassword);
            webAPIDigest.setOnWebAPIDigestCallBack(new OnWebAPIDigestCallBack() {

                @Override
                public void PostCallBack(String json) {
                }

                @Override
                public void PostCallBack(String URL, String Result) {
                }

                @Override
                public void GetSnapshot(Bitmap Img) {
                }

                @Override
                public void GetRecPhoto(String ImgPath, Bitmap MImg) {
                }

                @Override
                public void GetCallBack(String json) {
                    webAPIDigest.closeWebapi();
                    parseUPnPGetJson(json);
                }

                @Override
                public void Fail(String URL) {
                    webAPIDigest.closeWebapi();
                    runOnUiThread(() -> busyDismiss());
                    runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(mContext, getString(R.string.ebee_alert_web_api_command_failed)));
                }
            });
            webAPIDigest.requestGetCommand(UrlInfoGet, mContext.getResources().getInteger(R.integer.retry_connect));
        } else {
            showDialogMesange(getString(R.string.gateway_add_alert_no_data));
        }
    }

    /**
     * Shows the dialog only while the activity is not finishing, unlike showDialogMessage, which
     * always shows it.
     */
    private void showDialogMesange(String message) {
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener((view) -> {
            runOnUiThread(() -> dialogMessage.dismiss());
        });
        if (!isFinishing()) {
            runOnUiThread(() -> dialogMessage.show());
        }
    }

    private void finishConnect() {
        // After 3000 ms the busy dialog is dismissed and the typed name, password, friendly name
        // and host address are stored. A DID already in the gateway map shows the exists dialog
        // and keeps the activity open; otherwise the item is appended with its list index as
        // position.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                busyDismiss();
                gatewayItem.mName = nameDev.getText().toString();
                gatewayItem.mPassword = passwordDev.getText().toString();
                gatewayItem.mFriendlyName = deviceName;
                gatewayItem.mHostAddress = deviceAddress;
                if (BltcHomeActivity.mGatewayMap.get(gatewayItem.mDID) != null) {
                    showDialogMesange(getString(R.string.gateway_add_alert_device_is_exist));
                } else {
                    gatewayItem.mPosition = BltcHomeActivity.mGatewayItems.size();
                    BltcHomeActivity.mGatewayItems.add(gatewayItem);
                    BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                    GatewayItem oldItemInDelete = BltcHomeActivity.mGatewayDeleteMap.remove(gatewayItem.mDID);
                    // A gateway found in the delete map is rejoined and its database row is
                    // updated; a new one is inserted instead.
                    if (oldItemInDelete != null) {
                        BltcHomeActivity.mGatewayDeleteItems.remove(oldItemInDelete);
                        eBEEApplication.connectP2P.set_rejoin_delete_gateway(gatewayItem);
                        eBEEDB.update(dbItem.putGatewayItemToJSON(gatewayItem));
                    } else {
                        dbItem = dbItem.putGatewayItemToJSON(gatewayItem);
                        eBEEDB.insert(dbItem);
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "insert");
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "gatewayItem: " + gatewayItem.toString());
                    }
                    Intent getIntent = new Intent();
                    getIntent.putExtra("DID", gatewayItem.mDID);
                    setResult(RESULT_OK, getIntent);
                    finish();
                }
            }
        }, 3000);
    }

    private void setFailedView() {
        // Always dismisses the busy dialog and shows the failed view, whose confirm button returns
        // DID "null" on the Wi-Fi path.
        runOnUiThread(() -> {
            busyDismiss();
            setLayoutVisibility(BridgingStatus.FAILED);
            imgAddGateway.setImageResource(R.drawable.icon_add_gateway_failed);
        });
    }

    /**
     * Each state is applied on the UI thread, so callers on other threads can use it.
     */
    private void setLayoutVisibility(BridgingStatus status) {
        switch (status) {
            case SEARCH:
                runOnUiThread(() -> {
                    layoutSearch.setVisibility(View.VISIBLE);
                    layoutWait.setVisibility(View.VISIBLE);
                    layoutConnect.setVisibility(View.INVISIBLE);
                    layoutSet.setVisibility(View.GONE);
                    confirm.setVisibility(View.INVISIBLE);
                    txv.setText(getString(R.string.gateway_add_find_device));
                });
                break;
            case CONNECT:
                runOnUiThread(() -> {
                    layoutSearch.setVisibility(View.INVISIBLE);
                    layoutWait.setVisibility(View.INVISIBLE);
                    layoutConnect.setVisibility(View.VISIBLE);
                    layoutSet.setVisibility(View.VISIBLE);
                    confirm.setVisibility(View.VISIBLE);
                    confirmTxv.setText(getString(R.string.button_confirm));
                    txv.setText(getString(R.string.gateway_add_device_naming));
                });
                break;
            case FAILED:
                runOnUiThread(() -> {
                    layoutSearch.setVisibility(View.INVISIBLE);
                    layoutWait.setVisibility(View.VISIBLE);
                    layoutConnect.setVisibility(View.VISIBLE);
                    layoutSet.setVisibility(View.GONE);
                    confirm.setVisibility(View.VISIBLE);
                    confirmTxv.setText(getString(R.string.button_home));
                    waitTxv.setText(getString(R.string.gateway_add_alert_bridging));
                    txv.setText("");
                });
                break;
        }
    }

    private void busyShow() {
        // busyCnt stays at most 1: repeated shows stack no dialogs, and nothing is shown while the
        // activity is finishing.
        if (busyCnt == 0 && !isFinishing()) {
            busyCnt += 1;
            runOnUiThread(() -> busyDialog.show());
        }
    }

    private void busyDismiss() {
        // Dismissing with the count at zero does nothing, so extra calls from several failure
        // paths are harmless.
        if (busyCnt > 0) {
            busyCnt -= 1;
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }

    /**
     * Warning dialog used by startContinue for empty fields; unlike showDialogMesange it does not
     * check isFinishing.
     */
    private void showDialogMessage(String message) {
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener((view) -> {
            runOnUiThread(() -> dialogMessage.dismiss());
        });
        runOnUiThread(() -> dialogMessage.show());
    }

}
