/*
 * Lets the user register a network gateway, either from a scanned QR code or from a device found
 * by UPnP discovery on the local Wi-Fi, and then stores it. Discovery runs on a Handler. It drops
 * devices whose friendly name matches a registered gateway, keeps only entries that pass a UDN and
 * name filter, and lists them. Confirm follows one of two paths. After a scan, the gateway item is
 * filled from the QR fields, with host and version fields set to "-1". After a list pick, a
 * digest-authenticated GET of /admin/info.json fills it. Both paths end in finishConnect, which
 * updates BltcHomeActivity's static list, its maps and the database, then opens the home screen.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.WiFiGpsUtil;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.ebeenetserver.UPnPDevice;
import tw.com.ralmefen.bncblegateway.ebeenetserver.UPnPDiscovery;
import tw.com.ralmefen.bncblegateway.httpDigest.OnWebAPIDigestCallBack;
import tw.com.ralmefen.bncblegateway.httpDigest.WebAPIDigest;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;
import tw.com.ralmefen.bncblegateway.qrcode.QRCodeItem;

/**
 * The activity is its own click listener for the back, QR, confirm and search buttons, and the
 * item-click listener for the discovered-device list.
 */
public class BltcGatewayAddActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Context mContext;
    private EditText uid, password;
    /**
     * activityResult marks that the scanner returned, which selects the QR path in
     * startUPnPConnect and skips the automatic search in onResume. resultCancel records that the
     * scan was cancelled. confirmClick blocks repeated confirm taps until a failure clears it, and
     * it also gates the final navigation.
     */
    private boolean resultCancel, activityResult, confirmClick;
    /**
     * Passed to startActivityForResult for the scanner. onActivityResult does not compare against
     * it and reacts to resultCode alone.
     */
    private static final int Request_Code_Scan = 1;
    private EBEEDB eBEEDB;
    private GatewayItem gatewayItem;
    private DBItem dbItem;
    private QRCodeItem qrCodeItem;
    private BltcBusyDialog busy;
    private BltcDialogMessage dialogMessage;
    /**
     * Raw discovered devices from one search, deduplicated by serial number and excluding gateways
     * that are already registered.
     */
    private ArrayList<UPnPDevice> uPnPDevices;
    /**
     * The name/address pairs actually shown in the list, index-aligned with list positions, which
     * onItemClick relies on.
     */
    private ArrayList<UPnP> uPnPs;
    /**
     * Remaining automatic re-searches after an empty discovery. Only onCreate sets it (to 3), so
     * at most three retries happen over the activity's life.
     */
    private int retry;
    private TextView searchingTxv;
    /**
     * mHandler runs discovery retries and list rebuilds. The separate handler runs the first and
     * manual searches and both delayed finishConnect steps.
     */
    private Handler mHandler;
    private ImageView imgAutoSearch;
    private Handler handler = new Handler();
    /**
     * deviceAddress is the host used to build the info URL, or "-1" on the QR path.
     * deviceFriendlyName keeps the unshortened device name.
     */
    private String deviceFriendlyName, deviceName, deviceAddress;
    private GatewayDeviceAdapter adapter;
    private WifiManager wifiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bltc_gateway_add);

        mContext = this;
        resultCancel = false;
        activityResult = false;
        confirmClick = false;
        // Retry budget consumed by uPnPsearch when a search returns no new devices.
        retry = 3;

        //QR Code
        CheckBox QRCodebutton = (CheckBox) findViewById(R.id.image_qrcode);
        QRCodebutton.setOnClickListener(this);

        //edit fields
        uid = (EditText) findViewById(R.id.uid_edit);
        password = (EditText) findViewById(R.id.pwd_edit);

        //back
        ImageView btnBack = (ImageView) findViewById(R.id.image_back);
        btnBack.setOnClickListener(this);

        //confirm
        ImageView btnWithConfirm = (ImageView) findViewById(R.id.image_confirm);
        btnWithConfirm.setOnClickListener(this);

        imgAutoSearch = (ImageView) findViewById(R.id.image_auto_search);
        // Starts with the pressed search icon because onResume normally begins a search. The icon
        // turns gray when searching ends or cannot start.
        imgAutoSearch.setImageResource(R.drawable.icon_lansearch_press);
        imgAutoSearch.setOnClickListener(this);

        searchingTxv = (TextView) findViewById(R.id.search_txv);

        //UPnP Device
        uPnPs = new ArrayList<>();
        uPnPDevices = new ArrayList<>();

        eBEEDB = new EBEEDB(this);
        dbItem = new DBItem();
        gatewayItem = new GatewayItem();
        qrCodeItem = new QRCodeItem();

        busy = new BltcBusyDialog(this);
        dialogMessage = new BltcDialogMessage(this);

        mHandler = new Handler();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the scanner does not restart discovery, so the scanned fields and the
        // current list are left as they are.
        if (!activityResult)
            wifiEnable();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Starts a search only when both Wi-Fi and location (WiFiGpsUtil.isOpenGps) are on. Otherwise
     * it grays the icon and tells which one to enable. It also caches wifiManager, which onClick
     * reads for the search button.
     */
    private void wifiEnable() {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            if (WiFiGpsUtil.isOpenGps(BltcGatewayAddActivity.this))
                startUPnPSearch();
            else
                runOnUiThread(() -> {
                    imgAutoSearch.setImageResource(R.drawable.icon_lansearch_gray);
                    searchingTxv.setText(getString(R.string.ebee_alert_open_gps));
                });
        } else {
            runOnUiThread(() -> {
                searchingTxv.setText(getString(R.string.gateway_add_instruction_step_2));
                imgAutoSearch.setImageResource(R.drawable.icon_lansearch_gray);
            });
        }
    }

    private void startUPnPSearch() {
        // The first automatic search waits one second after resume.
        handler.postDelayed(uPnPsearch, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the search runnable from mHandler, where retries are queued, and clears
        // everything pending on handler, including the delayed finishConnect steps.
        mHandler.removeCallbacks(uPnPsearch);
        handler.removeCallbacksAndMessages(null);

        if (busy != null)
            runOnUiThread(() -> busy.dismiss());

    }

    /**
     * Rebuilds the list from uPnPs with a fresh adapter each time. Names and addresses are copied
     * into parallel lists in order, so list position i matches uPnPs index i.
     */
    private void setAdapter() {
        ArrayList<String> strName = new ArrayList<>(), strAddress = new ArrayList<>();
        for (int i = 0, j = uPnPs.size(); i < j; i++) {
            UPnP uPnP = uPnPs.get(i);
            strName.add(uPnP.Name);
            strAddress.add(uPnP.Address);
        }

        adapter = new GatewayDeviceAdapter(mContext, strName, strAddress);
        ListView listview = (ListView) findViewById(R.id.list_device);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 222222 finishes the activity whatever the result. The resultCode checks
        // below still run afterwards.
        if (requestCode == 222222) {
            finish();
        }
        if (resultCode == RESULT_OK) {
            activityResult = true;
            // On RESULT_OK, data must carry a "QRCODE" string list with at least six entries in
            // this order: device, password, MAC, hardware version, type, UID. Fewer entries throw.
            Bundle bundle = data.getExtras();
            ArrayList<String> stringArrayList = bundle.getStringArrayList("QRCODE");

            qrCodeItem.mDevice = stringArrayList.get(0);
            qrCodeItem.mPassword = stringArrayList.get(1);
            // The MAC is lowercased before it is stored and sliced. substring(9, 12) below needs
            // at least 12 characters.
            qrCodeItem.mMAC = stringArrayList.get(2).toLowerCase();
            qrCodeItem.mHWVER = stringArrayList.get(3);
            qrCodeItem.mType = stringArrayList.get(4);
            qrCodeItem.mUID = stringArrayList.get(5);
            // Friendly name is device + "_" + HWVER + type + MAC characters 9 to 11. For example,
            // device "CMLamp", HWVER "3", type "A" and MAC "aabbccddeeff" give "CMLamp_3Aeff".
            qrCodeItem.mFirendlyName = qrCodeItem.mDevice + "_" + qrCodeItem.mHWVER + qrCodeItem.mType + qrCodeItem.mMAC.substring(9, 12);

            // The first "Lamp" is cut out for the uid field. Splitting "CMLamp_3Aeff" on "Lamp"
            // gives "CM" and "_3Aeff", which join to "CM_3Aeff". Only the first two pieces are
            // joined, so text after a second "Lamp" is dropped.
            if (qrCodeItem.mFirendlyName.contains("CMLamp")) {
                String strSplit[] = qrCodeItem.mFirendlyName.split("Lamp");
                ShowMessenge.DbgLog(getClass().getSimpleName(), strSplit[0] + strSplit[1]);
                String tempUid = strSplit[0] + strSplit[1];
                runOnUiThread(() -> uid.setText(tempUid));
            } else if (qrCodeItem.mFirendlyName.contains("Gateway")) {
                // Names containing "Gateway" get every occurrence shortened to "GW" for the uid
                // field. mFirendlyName itself keeps the full name.
                String tempUid = qrCodeItem.mFirendlyName.replace("Gateway", "GW");
                runOnUiThread(() -> uid.setText(tempUid));
            } else
                runOnUiThread(() -> uid.setText(qrCodeItem.mFirendlyName));

            runOnUiThread(() -> password.setText(qrCodeItem.mPassword));

            // A good scan clears any earlier cancel, so the next confirm takes the QR path with
            // these fields.
            resultCancel = false;
        } else if (resultCode == RESULT_CANCELED) {
            activityResult = true;
            resultCancel = true;
        }


    }

    /**
     * Writes the raw friendly name, without the CMLamp/Gateway shortening that onActivityResult
     * applies.
     */
    private void setUidFriendlyName() {
        uid.setText(qrCodeItem.mFirendlyName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_qrcode:
                startQRCordScanActivity();
                break;
            case R.id.image_confirm:
                // Ignores taps while a confirm is in progress. Every failure branch sets
                // confirmClick back to false so the user can try again.
                if (!confirmClick) {
                    confirmClick = true;
                    startUPnPConnect();
                }
                break;
            case R.id.image_auto_search: {
                // wifiManager is assigned in wifiEnable, so this relies on onResume having run
                // first.
                if (wifiManager.isWifiEnabled()) {
                    if (WiFiGpsUtil.isOpenGps(BltcGatewayAddActivity.this)) {
                        runOnUiThread(() -> {
                            if (adapter != null) {
                                // Empties the shown list before the new search fills it.
                                adapter.setStringData();
                            }
                            searchingTxv.setText(getString(R.string.gateway_add_searching));
                            imgAutoSearch.setImageResource(R.drawable.icon_lansearch_press);
                        });

                        // A manual search starts after 500 ms, shorter than the one-second delay
                        // of the automatic start.
                        handler.postDelayed(uPnPsearch, 500);
                    } else {

                        runOnUiThread(() -> {
                            imgAutoSearch.setImageResource(R.drawable.icon_lansearch_gray);
                            searchingTxv.setText(getString(R.string.ebee_alert_open_gps));
                        });
                        WiFiGpsUtil.showGpsOpenMessage(BltcGatewayAddActivity.this, BltcGatewayAddActivity.this, false);
                    }
                } else {

                    runOnUiThread(() -> {
                        searchingTxv.setText(getString(R.string.gateway_add_instruction_step_2));
                        imgAutoSearch.setImageResource(R.drawable.icon_lansearch_gray);
                    });
                    WiFiGpsUtil.showWiFiOpenMessage(BltcGatewayAddActivity.this, BltcGatewayAddActivity.this, false);
                }
            }
            break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "gateway add position=" + position);

        // Guards against a tap arriving after uPnPs was cleared by a new search.
        if (position >= uPnPs.size())
            return;
        // Picking a listed device switches confirm to the web API path, even if a scan happened
        // earlier.
        activityResult = false;
        deviceName = uPnPs.get(position).Name;
        deviceFriendlyName = deviceName;
        deviceAddress = uPnPs.get(position).Address;

        // Same shortening as the QR path: the uid field gets "CM..." or "GW..." forms, while
        // deviceName and deviceFriendlyName keep the full name.
        if (deviceName.contains("CMLamp")) {
            String strSplit[] = deviceName.split("Lamp");
            ShowMessenge.DbgLog(getClass().getSimpleName(), strSplit[0] + strSplit[1]);
            String tempUid = strSplit[0] + strSplit[1];
            runOnUiThread(() -> uid.setText(tempUid));
        } else if (deviceName.contains("Gateway")) {
            String tempUid = deviceName.replace("Gateway", "GW");
            runOnUiThread(() -> uid.setText(tempUid));
        } else
            runOnUiThread(() -> uid.setText(deviceName));


    }

    /**
     * Writes the unshortened device name into the uid field.
     */
    private void setUidDeviceName() {
        uid.setText(deviceName);
    }

    private void startQRCordScanActivity() {
        PackageManager pm = getPackageManager();
        // The scanner activity is started only on hardware reporting a camera. Its result comes
        // back in onActivityResult.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "This device has camera!");
            // this device has a camera

            Intent intent = new Intent(BltcGatewayAddActivity.this, BltcQRCodeScanActivity.class);
            startActivityForResult(intent, Request_Code_Scan);

        } else {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "This device has no camera!");
            // no camera on this device

            runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(BltcGatewayAddActivity.this, "Your device does not support this feature."));
        }
    }

    /**
     * Chooses the confirm path. After a scan, no network request is made and the item is built
     * from QR fields. Otherwise it queries the picked device over HTTP digest and continues in
     * parseGetJson. Both routes reach finishConnect, and each validation failure resets
     * confirmClick.
     */
    private void startUPnPConnect() {

        if (activityResult) {
            if (!resultCancel) {
                // Both the uid and password fields must be non-empty. Edited fields are checked
                // here, but the stored MAC, DID and type still come from the QR code.
                if (password.getText().toString().equals("") || uid.getText().toString().equals("")) {
                    confirmClick = false;
                    showDialogMesange(getString(R.string.gateway_add_alert_no_data));
                } else {
                    // Clearing activityResult means a later confirm without a new scan uses the
                    // web API path.
                    activityResult = false;
                    runOnUiThread(() -> busy.show());

                    deviceFriendlyName = qrCodeItem.mFirendlyName;
                    // With no request made, the host address and the firmware and BLE version
                    // fields are stored as "-1" for QR-added gateways.
                    deviceAddress = "-1";

                    gatewayItem.mMac = qrCodeItem.mMAC;
                    gatewayItem.mDID = qrCodeItem.mUID;
                    gatewayItem.mType = qrCodeItem.mType;
                    gatewayItem.mVersion = "-1";
                    gatewayItem.mHWVER = qrCodeItem.mHWVER;
                    gatewayItem.mBLEGWVER = "-1";
                    gatewayItem.mBLEFWVER = "-1";

                    finishConnect();
                }
            } else {
                activityResult = false;
                confirmClick = false;
                showDialogMesange(getString(R.string.gateway_add_alert_no_data));
            }

        } else {
            if (password.getText().toString().equals("") || uid.getText().toString().equals("")) {
                confirmClick = false;
                showDialogMesange(getString(R.string.gateway_add_alert_no_data));
            } else {
                if (!isFinishing())
                    runOnUiThread(() -> busy.show());

                String password_str = password.getText().toString();
                // The host comes from the picked list entry. The digest username is the discovered
                // device name and the password is whatever the user typed.
                String strURL = "http://" + deviceAddress + "/admin/info.json";

                WebAPIDigest webAPIDigest = new WebAPIDigest(deviceName, password_str);
                webAPIDigest.setOnWebAPIDigestCallBack(new OnWebAPIDigestCallBack() {

                    @Override
                    public void GetCallBack(String strJson) {
                        // The connection is closed before parsing. A parse failure is handled
                        // inside parseGetJson.
                        webAPIDigest.closeWebapi();
                        parseGetJson(strJson);
                    }

                    @Override
                    public void PostCallBack(String strJson) {

                    }

                    @Override
                    public void PostCallBack(String strJson, String strUrl) {

                    }

                    @Override
                    public void GetSnapshot(Bitmap bmpImage) {

                    }

                    @Override
                    public void GetRecPhoto(String name, Bitmap bitmap) {

                    }

                    @Override
                    public void Fail(String error) {
                        webAPIDigest.closeWebapi();
                        runOnUiThread(() -> busy.dismiss());
                        // On request failure the busy dialog is closed and confirm is re-enabled.
                        // The user sees a toast rather than a dialog.
                        confirmClick = false;
                        runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(mContext, getString(R.string.ebee_alert_web_api_command_failed)));
                    }
                });

                // The retry count for the GET comes from an integer resource.
                webAPIDigest.requestGetCommand(strURL, mContext.getResources().getInteger(R.integer.retry_connect));
            }
        }
    }

    /**
     * MAC, DID, BLEHWTYPE, FWVER, HWVER, BLEGWVER and BLEFWVER are required. A missing key or a
     * non-JSON body throws JSONException, which is shown to the user as a password error.
     */
    private void parseGetJson(String strJSON) {
        try {
            JSONObject jsonObject = new JSONObject(strJSON);

            gatewayItem.mMac = jsonObject.getString("MAC");
            gatewayItem.mDID = jsonObject.getString("DID");
            gatewayItem.mType = jsonObject.getString("BLEHWTYPE");
            gatewayItem.mVersion = jsonObject.getString("FWVER");
            gatewayItem.mHWVER = jsonObject.getString("HWVER");
            gatewayItem.mBLEGWVER = jsonObject.getString("BLEGWVER");
            gatewayItem.mBLEFWVER = jsonObject.getString("BLEFWVER");
            // BLEUID is optional and detected by a substring test on the raw text. Without it,
            // mBLEUID keeps its previous value.
            if (strJSON.contains("BLEUID"))
                gatewayItem.mBLEUID = jsonObject.getString("BLEUID");

            ShowMessenge.DbgLog(getClass().getSimpleName(), "gatewayItem.mMac: " + gatewayItem.mMac + ", mDID: " + gatewayItem.mDID + ", mType: " + gatewayItem.mType);

            finishConnect();
        } catch (JSONException e) {
            runOnUiThread(() -> busy.dismiss());
            showDialogMesange(getString(R.string.gateway_add_alert_password_error));
            confirmClick = false;
            e.printStackTrace();
        }
    }

    private void showDialogMesange(String strMssage) {
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(strMssage);
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(v -> runOnUiThread(() -> dialogMessage.dismiss()));
        if (!isFinishing())
            runOnUiThread(() -> dialogMessage.show());
    }

    /**
     * Schedules two steps from the same moment. At 3000 ms the gateway is stored, or rejected as a
     * duplicate. At 3500 ms the home screen opens, but only if confirmClick is still true, so a
     * duplicate rejection, which clears it, also cancels navigation.
     */
    private void finishConnect() {

        ShowMessenge.DbgLog(getClass().getSimpleName(), "finishConnect");

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                runOnUiThread(() -> busy.dismiss());

                // Name and password come from the edit fields as they stand when the step runs,
                // not when confirm was tapped.
                gatewayItem.mName = uid.getText().toString();
                gatewayItem.mPassword = password.getText().toString();
                gatewayItem.mFriendlyName = deviceFriendlyName;
                gatewayItem.mHostAddress = deviceAddress;

                // Gateways are keyed by DID in BltcHomeActivity.mGatewayMap.
                GatewayItem findItem = BltcHomeActivity.mGatewayMap.get(gatewayItem.mDID);
                if (findItem != null) {
                    //Update
                    if (findItem.mPosition != -1) {
                        confirmClick = false;
                        showDialogMesange(getString(R.string.gateway_add_alert_device_is_exist));
                        return;
                    } else {
                        // The item is appended with position equal to the current list size; with
                        // 2 items it gets position 2. Its database row is replaced by a delete
                        // followed by an insert.
                        gatewayItem.mPosition = BltcHomeActivity.mGatewayItems.size();
                        BltcHomeActivity.mGatewayItems.add(gatewayItem);
                        BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);

                        dbItem = dbItem.putGatewayItemToJSON(gatewayItem);
                        eBEEDB.delete(dbItem);
                        eBEEDB.insert(dbItem);
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "update");
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "gatewayItem: " + gatewayItem.toString());
                    }

                } else {
                    //Insert
                    gatewayItem.mPosition = BltcHomeActivity.mGatewayItems.size();
                    BltcHomeActivity.mGatewayItems.add(gatewayItem);
                    BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);

                    // If this DID was earlier deleted, it leaves the delete map and list, rejoin
                    // is requested, and its old row is deleted before the fresh insert.
                    GatewayItem findDeleteItem = BltcHomeActivity.mGatewayDeleteMap.remove(gatewayItem.mDID);
                    if (findDeleteItem != null) {
                        BltcHomeActivity.mGatewayDeleteItems.remove(findDeleteItem);
                        eBEEApplication.connectP2P.set_rejoin_delete_gateway(gatewayItem);
                        eBEEDB.delete(dbItem.putGatewayItemToJSON(gatewayItem));

                    }

                    dbItem = dbItem.putGatewayItemToJSON(gatewayItem);
                    eBEEDB.insert(dbItem);
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "insert");
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "gatewayItem: " + gatewayItem.toString());
                }

                // Runs on both branches. On the insert branch the DID was already removed above,
                // so this finds nothing there.
                GatewayItem findDeleteItem = BltcHomeActivity.mGatewayDeleteMap.remove(gatewayItem.mDID);
                if (findDeleteItem != null) {
                    BltcHomeActivity.mGatewayDeleteItems.remove(findDeleteItem);
                }

                // Rejoin is requested for every stored gateway. Duplicates returned before this
                // point.
                eBEEApplication.connectP2P.set_rejoin_delete_gateway(gatewayItem);
            }
        }, 3000);

        handler.postDelayed(() -> {
            if (!confirmClick)
                return;
            Intent intent = new Intent(BltcGatewayAddActivity.this, BltcHomeActivity.class);
            // CLEAR_TOP brings an existing home activity forward. The DID extra identifies the new
            // gateway, and setResult also serves a caller that started this activity for a result.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("DID", gatewayItem.mDID);
            setResult(Activity.RESULT_OK, intent);
            startActivity(intent);
        }, 3500);
    }

    /**
     * List adapter for discovered devices, using the UPnP_LIST item layout of BltcIconListAdapter.
     */
    private class GatewayDeviceAdapter extends BltcIconListAdapter {

        GatewayDeviceAdapter(Context context, ArrayList<String> strName, ArrayList<String> strAddress) {
            super(context);
            setStringData(strName, strAddress);
            setItemType(BltcIconListAdapter.ItemType.UPnP_LIST);
            // The constructor also writes the passed context back into the activity's mContext.
            BltcGatewayAddActivity.this.mContext = context;
        }

        /**
         * Empties the adapter's data and refreshes, so the list is blank while a manual search
         * runs.
         */
        void setStringData() {
            ArrayList<String> strName = new ArrayList<>();
            ArrayList<String> strAddress = new ArrayList<>();

            setStringData(strName, strAddress);

            super.notifyDataSetChanged();
        }
    }

    /**
     * One discovery pass. It is rescheduled on mHandler after an empty result while retry lasts,
     * and it rebuilds the list when done.
     */
    Runnable uPnPsearch = new Runnable() {

        @Override
        public void run() {
            // Both lists start empty on each pass. The serial-number check below therefore
            // deduplicates only within a single result set.
            uPnPDevices.clear();
            uPnPs.clear();
            UPnPDiscovery.discoveryDevices(BltcGatewayAddActivity.this, new UPnPDiscovery.OnDiscoveryListener() {
                @Override
                public void OnError(Exception e) {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "error: " + e.getMessage());
                }

                @Override
                public void OnStart() {
                }

                @Override
                public void OnFinish(HashSet<UPnPDevice> uPnPDeviceHashSet) {
                    Iterator iterator = uPnPDeviceHashSet.iterator();
                    while (iterator.hasNext()) {
                        UPnPDevice uPnPDevice = (UPnPDevice) iterator.next();
                        boolean isNew = true;
                        // A device is new unless its serial number equals one already collected.
                        // An exception during the comparison is printed and that entry is skipped.
                        for (int i = uPnPDevices.size() - 1; i >= 0; i--) {
                            try {
                                if (uPnPDevices.get(i).getSerialNumber().equals(uPnPDevice.getSerialNumber())) {
                                    //device already add
                                    isNew = false;
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (isNew) {
                            //new device found
                            boolean isFind = false;
                            // Devices whose friendly name equals a registered gateway's
                            // mFriendlyName are left out, so registered gateways are not offered
                            // again.
                            if (BltcHomeActivity.mGatewayItems != null) {
                                //check mGatewayItem list
                                for (int i = 0, j = BltcHomeActivity.mGatewayItems.size(); i < j; i++) {
                                    try {
                                        //if find the equal friendlyName
                                        if (uPnPDevice.getFriendlyName().equals(BltcHomeActivity.mGatewayItems.get(i).mFriendlyName)) {
                                            isFind = true;
                                            break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (!isFind) {
                                //if the device is not in mGatewayItem list
                                uPnPDevices.add(uPnPDevice);
                            }
                        }
                    }
                    for (int i = 0, j = uPnPDevices.size(); i < j; i++) {
                        UPnP uPnP = new UPnP();
                        try {
                            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "uPnPDevices: " + uPnPDevices.get(i).toString());
                            // Only devices whose UDN contains "-68EC62" and whose name contains
                            // "Gateway" or "CMLamp III" are shown. Others stay in uPnPDevices but
                            // never reach the list.
                            if (uPnPDevices.get(i).getUDN().contains("-68EC62")) {
                                uPnP.Name = uPnPDevices.get(i).getFriendlyName();
                                uPnP.Address = uPnPDevices.get(i).getHostAddress();
                                if (uPnP.Name.contains("Gateway") || uPnP.Name.contains("CMLamp III")) {
                                    uPnPs.add(uPnP);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The retry test counts uPnPDevices, not uPnPs, so devices that were found but
                    // filtered out still end retrying. Starting from 3, three empty passes rerun
                    // at 1100 ms intervals, and the fourth empty pass shows not found.
                    if (uPnPDevices.size() == 0 && retry > 0) {
                        retry--;
                        mHandler.postDelayed(uPnPsearch, 1100);
                    } else {
                        if (uPnPs.size() < 1) {
                            runOnUiThread(() -> {
                                searchingTxv.setText(getString(R.string.gateway_add_alert_search_not_found_device));
                                imgAutoSearch.setImageResource(R.drawable.icon_lansearch_gray);
                            });
                        } else {
                            runOnUiThread(() -> {
                                // At least one listable device was found, so the status text is
                                // cleared and the list below carries the result.
                                searchingTxv.setText("");
                                imgAutoSearch.setImageResource(R.drawable.icon_lansearch_gray);
                            });
                        }

                        // mHandler was created in onCreate on the main thread, so the list is
                        // rebuilt on the UI thread.
                        mHandler.post(() -> setAdapter());
                    }
                }

                @Override
                public void OnFoundNewDevice(UPnPDevice device) {
                }
            });
        }
    };

    /**
     * Name and host address of one listable device, as copied from its UPnPDevice.
     */
    static class UPnP {
        String Name;
        String Address;
    }

}
