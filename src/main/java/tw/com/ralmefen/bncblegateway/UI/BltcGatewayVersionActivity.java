/*
 * Shows a gateway's firmware, hardware, BLE gateway and BLE firmware versions and its IP address
 * in a list, refreshes them from the gateway's web API, and can trigger an over-the-air update. On
 * resume it asks network.cgi for WAN info. That reply updates the IP row, stores the gateway in
 * the home activity's list, map and database, then posts phone info to info.cgi, whose reply
 * refreshes the version rows. The hidden OTA buttons send a check request to ota.cgi, and a
 * confirmed update resends it as the update step. The step field records which request was sent
 * last, and ebee_notifyChange uses it to route each reply.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.PhoneDataHelper;
import tw.com.ralmefen.bncblegateway.model.BltcMenuList;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.PhoneInfo;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcGatewayVersionActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    /**
     * Request phases kept in step. VERSION_CHECK and VERSION_OTA are also sent as the "step" value
     * to ota.cgi (1 checks, 2 updates), and VERSION_CHECK doubles as the Type of every list row.
     */
    private final int VERSION_CHECK = 1, VERSION_OTA = 2, GET_IP_ADDRESS = 3, GET_INFO = 4;

    /**
     * Sent as "rtype" to ota.cgi: 1 from the release button, 2 from the beta button.
     */
    private final int VERSION_RELEASE = 1, VERSION_BETA = 2;

    // Front
    private BltcMenuAdapter menuAdapter;
    private ArrayList<BltcMenuList> menuLists;
    private ListView listView;
    private BltcBusyDialog busyDialog;
    private BltcDialogMessage dialogMessage;
    private BltcDialogConfirm dialogConfirm;
    private BltcDialogInfo dialogInfo;
    private Handler handler;
    /**
     * These are static, so they outlive this activity instance and are shared with any other
     * instance. clickOTABtn blocks a second OTA request until a result, failure, cancel or
     * finished update clears it.
     */
    private static boolean clickOTABtn = false;
    /**
     * busyCount tracks whether the info dialog is open (0 or 1), clickCount counts taps on the
     * first row, and busyCnt tracks the busy dialog (0 or 1). onCreate resets all of them.
     */
    private static int busyCount = 0, clickCount = 0;
    private static int busyCnt = 0;
    /**
     * dbItem is reassigned by sendPhoneInfo and by each putGatewayItemToJSON result, so it holds
     * whatever was produced last.
     */
    private EBEEDB eBEEDB;
    private DBItem dbItem;

    // Behind
    private String ipAddress;

    // XML
    private String fwver, hwver, blegwver, blefwver, ipaddr;

    // Check
    private int step, rtype;

    private RelativeLayout otaBtn, betaBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_gateway_version);

        // Index into BltcHomeActivity.mGatewayItems that parseIPAddress and parseInfo overwrite; 0
        // if the extra is missing.
        eBEE_position = this.getIntent().getIntExtra("POSITION", 0);

        ImageView imageBack = findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        otaBtn = findViewById(R.id.layout_ota);
        otaBtn.setOnClickListener(this);
        betaBtn = findViewById(R.id.layout_beta_ota);
        betaBtn.setOnClickListener(this);

        busyDialog = new BltcBusyDialog(this);
        dialogConfirm = new BltcDialogConfirm(this);
        dialogMessage = new BltcDialogMessage(this);
        dialogInfo = new BltcDialogInfo(this);
        handler = new Handler();
        // The counters are static, so values left by an earlier instance would otherwise block the
        // dialogs or the OTA buttons.
        busyCount = clickCount = 0;
        clickOTABtn = false;
        busyCnt = 0;

        eBEEDB = new EBEEDB(this);
        dbItem = new DBItem();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rows, adapter and ipAddress are set only here; with no gateway, menuLists stays null and
        // the list has no adapter.
        if (eBEE_gateway != null) {
            fwver = getString(R.string.gateway_setting_device_firmware_version);
            hwver = getString(R.string.gateway_setting_device_hw_version);
            blegwver = getString(R.string.gateway_setting_device_blegw_version);
            blefwver = getString(R.string.gateway_setting_device_blefw_version);
            ipaddr = "IP";

            // Front
            menuLists = new ArrayList<>();
            BltcMenuList menuList = new BltcMenuList();
            menuList.mTitle = fwver;
            menuList.mContent = eBEE_gateway.mVersion;
            menuList.Type = VERSION_CHECK;
            menuLists.add(menuList);
            menuList = new BltcMenuList();
            menuList.mTitle = hwver;
            menuList.mContent = eBEE_gateway.mHWVER;
            menuList.Type = VERSION_CHECK;
            menuLists.add(menuList);
            menuList = new BltcMenuList();
            menuList.mTitle = blegwver;
            menuList.mContent = eBEE_gateway.mBLEGWVER;
            menuList.Type = VERSION_CHECK;
            menuLists.add(menuList);
            menuList = new BltcMenuList();
            menuList.mTitle = blefwver;
            menuList.mContent = eBEE_gateway.mBLEFWVER;
            menuList.Type = VERSION_CHECK;
            menuLists.add(menuList);
            menuList = new BltcMenuList();
            menuList.mTitle = ipaddr;
            menuList.mContent = eBEE_gateway.mHostAddress;
            menuList.Type = VERSION_CHECK;
            menuLists.add(menuList);

            // Seeded from the cached address so the OTA buttons respond before the refresh reply
            // arrives.
            ipAddress = eBEE_gateway.mHostAddress;

            menuAdapter = new BltcMenuAdapter(this, menuLists);
            listView = findViewById(R.id.list_version);
            listView.setAdapter(menuAdapter);
            // Tapping the first row ten times reveals both OTA buttons. clickCount then returns to
            // 0, so taps 11 to 20 reveal them again.
            listView.setOnItemClickListener((adapterView, view, i, l) -> {
                if (i == 0) {
                    clickCount++;
                    if (clickCount >= 10) {
                        runOnUiThread(() -> {
                            otaBtn.setVisibility(View.VISIBLE);
                            betaBtn.setVisibility(View.VISIBLE);
                            setListViewLayoutParams();
                        });
                        clickCount = 0;
                    }
                }
            });
            // A firmware version containing "demo" hides the release button. The beta button is
            // hidden on every start, so the ten-tap reveal has to be repeated after the activity
            // comes back.
            if (eBEE_gateway.mVersion.contains("demo")) {
                runOnUiThread(() -> otaBtn.setVisibility(View.INVISIBLE));
            }
            runOnUiThread(() -> betaBtn.setVisibility(View.INVISIBLE));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (eBEE_gateway != null && !clickOTABtn) {
            // Runs on every resume unless an OTA request is pending. Its reply leads to
            // sendPhoneInfo, so each such resume refreshes both the IP and the version info.
            getIpAddress();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending 8-second jump to the home screen, so it cannot start after this
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.layout_ota:
                // The release and beta branches differ only in rtype and the method they call.
                // clickOTABtn is set before the request, so a second tap is ignored until the flag
                // is cleared.
                if (!ipAddress.equals("--")) {
                    if (!clickOTABtn) {
                        clickOTABtn = true;
                        step = VERSION_CHECK;
                        rtype = VERSION_RELEASE;
                        showDialogInfo(getString(R.string.gateway_setting_ota_dialog_check_update));
                        startOTA();
                    }
                } else {
                    showNoInternet();
                }
                break;
            case R.id.layout_beta_ota:
                if (!ipAddress.equals("--")) {
                    if (!clickOTABtn) {
                        clickOTABtn = true;
                        step = VERSION_CHECK;
                        rtype = VERSION_BETA;
                        showDialogInfo(getString(R.string.gateway_setting_ota_dialog_check_update));
                        startBetaOTA();
                    }
                } else {
                    showNoInternet();
                }
                break;
        }
    }

    @Override
    protected void ebee_notifyOTAMode(String gwMac, boolean isEnter) {

    }

    @Override
    protected void ebee_notifyPairMode(String gwMac, boolean isEnter) {

    }

    /**
     * Replies for other gateways are ignored by matching the DID. Status 3 is routed by the
     * current step, status 5 is used only while step is GET_INFO, and status 6 closes any open
     * busy or info dialog, clears the OTA guard and shows a failure toast.
     */
    @Override
    protected void ebee_notifyChange(String gwUid, int status, String messenge) {
        // Replies are matched against the DID currently held in eBEE_gateway, which parseInfo may
        // overwrite.
        if (gwUid.equals(eBEE_gateway.mDID)) {
            switch (status) {
                case 3:
                    switch (step) {
                        case VERSION_CHECK:
                            versionCheck(messenge);
                            break;
                        case VERSION_OTA:
                            // The guard is cleared at once, but the info dialog stays up for 8
                            // seconds before the home screen is opened. FLAG_ACTIVITY_SINGLE_TOP
                            // reuses the home activity if it is already on top.
                            clickOTABtn = false;
                            handler.postDelayed(() -> {
                                dismissDialogInfo();
                                Intent intent = new Intent(BltcGatewayVersionActivity.this,
                                        BltcHomeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            }, 8000);
                            break;
                        // sendPhoneInfo runs whether or not the IP reply parsed, so the version
                        // refresh always follows an IP reply.
                        case GET_IP_ADDRESS:
                            busyDismiss();
                            parseIPAddress(messenge);
                            sendPhoneInfo(eBEE_gateway);
                            break;
                    }
                    break;
                case 5:
                    if (step == GET_INFO) {
                        busyDismiss();
                        parseInfo(messenge);
                    }
                    break;
                case 6:
                    busyDismiss();
                    dismissDialogInfo();
                    clickOTABtn = false;
                    runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(BltcGatewayVersionActivity.this, getString(R.string.ebee_alert_web_api_command_failed)));
                    break;
            }
        }
    }

    /**
     * INVISIBLE keeps a view's space, so the list is anchored above whichever button is outermost.
     * addRule with the same verb replaces the earlier ABOVE anchor. A GONE button changes nothing.
     */
    private void setListViewLayoutParams() {
        if (betaBtn.getVisibility() == View.INVISIBLE) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.layout_ota);
            listView.setLayoutParams(layoutParams);
        } else if (betaBtn.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.layout_beta_ota);
            listView.setLayoutParams(layoutParams);
        }
    }

    /**
     * step is set before the request so that its status-3 reply is routed to parseIPAddress.
     */
    private void getIpAddress() {
        busyShow();
        step = GET_IP_ADDRESS;
        // mP2PServer and mLocalPort are joined with no separator, so any ":" before the port has
        // to come from those fields.
        String addr = "http://" + eBEE_gateway.mP2PServer + eBEE_gateway.mLocalPort + "/cgi-bin/network.cgi";
        eBEE_gateway.webAPIDigest.requestCommand(
                addr, "{\"command\":\"getInfo\",\"data\":[\"wanInfo\"]}",
                getResources().getInteger(R.integer.retry_connect));
    }

    private void sendPhoneInfo(GatewayItem gatewayItem) {
        busyShow();
        step = GET_INFO;
        PhoneInfo phoneInfo = new PhoneInfo();
        // Each pass overwrites phoneInfo, so only the last stored record is sent. With no stored
        // records, an empty PhoneInfo is sent.
        for (int i = 0; i < PhoneDataHelper.getInstance().dbPhoneInfos.size(); i++) {
            dbItem = PhoneDataHelper.getInstance().dbPhoneInfos.get(i);
            phoneInfo = dbItem.getPhoneInfoJsonParse(dbItem);
        }
        String addr = "http://" + gatewayItem.mP2PServer + gatewayItem.mLocalPort + "/cgi-bin/info.cgi";
        gatewayItem.webAPIDigest.requestInfoSetandGet(
                addr, phoneInfo, gatewayItem.mName,
                getResources().getInteger(R.integer.retry_connect));
    }

    /**
     * Sends the current step and rtype, so callers set both first. It is called for the check
     * (step 1) and again for the update (step 2).
     */
    private void startOTA() {
        String addr = "http://" + eBEE_gateway.mP2PServer + eBEE_gateway.mLocalPort + "/cgi-bin/ota.cgi";
        String param = "{ \"step\":" + step + ", \"rtype\":" + rtype + "}";
        eBEE_gateway.webAPIDigest.requestCommand(
                addr, param,
                getResources().getInteger(R.integer.retry_connect));
    }

    /**
     * Builds the same request as startOTA; only the rtype chosen in onClick tells release and beta
     * apart.
     */
    private void startBetaOTA() {
        String addr = "http://" + eBEE_gateway.mP2PServer + eBEE_gateway.mLocalPort + "/cgi-bin/ota.cgi";
        String param = "{ \"step\":" + step + ", \"rtype\":" + rtype + "}";
        eBEE_gateway.webAPIDigest.requestCommand(
                addr, param,
                getResources().getInteger(R.integer.retry_connect));
    }

    /**
     * No "new" in the reply means up to date, and "new" plus "xml" is treated the same. Otherwise
     * {"new":"1.2.3"} prompts with "1.2.3". If JSON parsing fails, hasUpdate stays true and the
     * prompt shows an empty version.
     */
    private void versionCheck(String message) {
        boolean hasUpdate = true;
        String version = "";
        if (message.contains("new")) {
            try {
                if (message.contains("xml")) {
                    hasUpdate = false;
                } else {
                    JSONObject object = new JSONObject(message);
                    version = object.getString("new");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (hasUpdate) {
                showUpdate(version);
            } else {
                showIsNew();
            }
        } else {
            showIsNew();
        }
    }

    /**
     * A reply without "status" changes nothing. "succeed" stores wanInfo.ipaddr, while any other
     * status or unparsable JSON sets the IP row and ipAddress to "--".
     */
    private void parseIPAddress(String message) {
        try {
            JSONObject object = new JSONObject(message);
            if (message.contains("status")) {
                String status = object.getString("status");
                if (status.equals("succeed")) {
                    JSONObject data = object.getJSONObject("data");
                    JSONObject wanInfo = data.getJSONObject("wanInfo");
                    eBEE_gateway.mHostAddress = wanInfo.getString("ipaddr");

                    // Keeps the home activity's list and DID map, and the database, in step with
                    // the new address.
                    BltcHomeActivity.mGatewayItems.set(eBEE_position, eBEE_gateway);
                    BltcHomeActivity.mGatewayMap.put(eBEE_gateway.mDID, eBEE_gateway);
                    dbItem = dbItem.putGatewayItemToJSON(eBEE_gateway);
                    ShowMessenge.DbgLog(getClass().getSimpleName(), dbItem.toString());
                    eBEEDB.update(dbItem);

                    // Searches from the end for the row titled ipaddr and updates only the first
                    // match.
                    for (int i = menuLists.size()-1; i >= 0; i--) {
                        if (menuLists.get(i).mTitle.equals(ipaddr)) {
                            menuLists.get(i).mContent = eBEE_gateway.mHostAddress;
                            ipAddress = eBEE_gateway.mHostAddress;
                            menuLists.set(i, menuLists.get(i));
                            break;
                        }
                    }
                    runOnUiThread(() -> menuAdapter.notifyData(menuLists));
                } else {
                    for (int i = menuLists.size()-1; i >= 0; i--) {
                        if (menuLists.get(i).mTitle.equals(ipaddr)) {
                            menuLists.get(i).mContent = "--";
                            ipAddress = "--";
                            menuLists.set(i, menuLists.get(i));
                            break;
                        }
                    }
                    runOnUiThread(() -> menuAdapter.notifyData(menuLists));
                }
            }
        } catch (JSONException e) {
            for (int i = menuLists.size()-1; i >= 0; i--) {
                if (menuLists.get(i).mTitle.equals(ipaddr)) {
                    menuLists.get(i).mContent = "--";
                    ipAddress = "--";
                    menuLists.set(i, menuLists.get(i));
                    break;
                }
            }
            runOnUiThread(() -> menuAdapter.notifyData(menuLists));
            e.printStackTrace();
        }
    }

    /**
     * Every key but BLEUID is read before any field is assigned, so one missing key throws and
     * leaves the gateway unchanged. BLEUID is looked up only if its name appears anywhere in the
     * raw text.
     */
    private void parseInfo(String message) {
        try {
            JSONObject object = new JSONObject(message);
            String mac = object.getString("MAC");
            String did = object.getString("DID");
            String type = object.getString("BLEHWTYPE");
            String version = object.getString("FWVER");
            String hwVersion = object.getString("HWVER");
            String bleGwVersion = object.getString("BLEGWVER");
            String bleFwVersion = object.getString("BLEFWVER");
            String bleUid = message.contains("BLEUID") ? object.getString("BLEUID") : null;
            eBEE_gateway.mMac = mac;
            eBEE_gateway.mDID = did;
            eBEE_gateway.mType = type;
            eBEE_gateway.mVersion = version;
            eBEE_gateway.mHWVER = hwVersion;
            eBEE_gateway.mBLEGWVER = bleGwVersion;
            eBEE_gateway.mBLEFWVER = bleFwVersion;
            if (bleUid != null) { eBEE_gateway.mBLEUID = bleUid; }

            // Stores the refreshed gateway the same way parseIPAddress does; the map entry is
            // keyed by the DID just read.
            BltcHomeActivity.mGatewayItems.set(eBEE_position, eBEE_gateway);
            BltcHomeActivity.mGatewayMap.put(eBEE_gateway.mDID, eBEE_gateway);
            dbItem = dbItem.putGatewayItemToJSON(eBEE_gateway);
            ShowMessenge.DbgLog(getClass().getSimpleName(), dbItem.toString());
            eBEEDB.update(dbItem);

            // Matches rows by title and updates the four version rows; the IP row is left
            // untouched.
            for (int i = menuLists.size() - 1; i >= 0; i--) {
                if (menuLists.get(i).mTitle.equals(fwver)) {
                    menuLists.get(i).mContent = eBEE_gateway.mVersion;
                    menuLists.set(i, menuLists.get(i));
                } else if (menuLists.get(i).mTitle.equals(hwver)) {
                    menuLists.get(i).mContent = eBEE_gateway.mHWVER;
                    menuLists.set(i, menuLists.get(i));
                } else if (menuLists.get(i).mTitle.equals(blegwver)) {
                    menuLists.get(i).mContent = eBEE_gateway.mBLEGWVER;
                    menuLists.set(i, menuLists.get(i));
                } else if (menuLists.get(i).mTitle.equals(blefwver)) {
                    menuLists.get(i).mContent = eBEE_gateway.mBLEFWVER;
                    menuLists.set(i, menuLists.get(i));
                }
            }
            runOnUiThread(() -> menuAdapter.notifyData(menuLists));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends an OTA check with no update: it clears the guard and swaps the info dialog for a
     * message dialog.
     */
    private void showIsNew() {
        clickOTABtn = false;
        dialogMessage.setTitle(getString(R.string.gateway_setting_ota));
        dialogMessage.setMessage(getString(R.string.gateway_setting_ota_dialog_already));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dismissDialogInfo();
        if (!isFinishing()) {
            runOnUiThread(() -> dialogMessage.show());
        }
    }

    private void showUpdate(String version) {
        dialogConfirm.setTitle(getString(R.string.gateway_setting_ota));
        String msg = getString(R.string.gateway_setting_ota_dialog_update);
        dialogConfirm.setMessage(String.format(msg, version));
        dialogConfirm.setButtonName(getString(R.string.button_confirm),
                getString(R.string.button_cancel));
        // Confirming switches step to VERSION_OTA before resending, so the next status-3 reply
        // goes to the delayed return home. clickOTABtn stays true until that reply or a status-6
        // failure.
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                step = VERSION_OTA;
                showDialogInfo(getString(R.string.gateway_setting_ota_dialog_updating));
                startOTA();
            }

            @Override
            public void onNegativeButtonClick(View v) {
                clickOTABtn = false;
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        // Closes the "checking" info dialog and sets busyCount back to 0, so showDialogInfo can
        // reopen it with the updating text.
        dismissDialogInfo();
        if (!isFinishing()) {
            runOnUiThread(() -> dialogConfirm.show());
        }
    }

    /**
     * The text is always replaced, but show is called only when busyCount is 0. A second call
     * while the dialog is open just changes the message.
     */
    private void showDialogInfo(String message) {
        dialogInfo.setTitle(getString(R.string.gateway_setting_ota));
        dialogInfo.setMessage(message);
        if (busyCount == 0) {
            busyCount++;
            if (!isFinishing()) {
                runOnUiThread(() -> dialogInfo.show());
            }
        }
    }

    /**
     * Only warns; both buttons just close the dialog, and clickOTABtn is never set on this path.
     */
    private void showNoInternet() {
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setMessage(getString(R.string.gateway_setting_ota_alert));
        dialogConfirm.setButtonName(getString(R.string.button_confirm),
                getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        if (!isFinishing()) {
            runOnUiThread(() -> dialogConfirm.show());
        }
    }

    /**
     * An extra dismiss while busyCount is 0 is ignored, so repeated calls on failure paths cannot
     * drive the count negative.
     */
    private void dismissDialogInfo() {
        if (busyCount > 0) {
            busyCount--;
            runOnUiThread(() -> dialogInfo.dismiss());
        }
    }
    /**
     * Nothing is shown or counted while finishing. Otherwise only the first call shows the dialog,
     * so back-to-back requests share one busy dialog.
     */
    private void busyShow() {
        if (!isFinishing()) {
            if (busyCnt == 0) {
                busyCnt++;
                runOnUiThread(() -> busyDialog.show());
            }
        }
    }
    /**
     * Mirrors busyShow: it dismisses only while counted as shown, so the status-6 path and parse
     * paths can both call it safely.
     */
    private void busyDismiss() {
        if (busyCnt > 0) {
            busyCnt--;
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }
}
