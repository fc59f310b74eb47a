/*
 * Screen that lists Wi-Fi networks seen by the current gateway, sends the chosen network and
 * password to it through the gateway's web API, then offers a reboot. Each request is a JSON
 * command posted to a cgi script, and the reply arrives later through ebee_notifyChange. parseJson
 * reads the command back out of PostData, so a reply is always interpreted as the answer to the
 * most recently sent request. The flow runs: resume sends getScan, the scan fills the list, a
 * tapped entry opens the password dialog, a valid password sends setInfo, its success shows the
 * reboot confirm dialog, and confirming sends reboot and closes the screen. The scan starts at
 * onResume when the gateway already has a web API client and the app is not in the background, or
 * 500 ms after the gateway's port opens.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * 無線網路列表
 */

public class BltcWifiListActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    /**
     * 資料庫
     */
    private EBEEDB eBEEDB;
    private DBItem dbItem;

    /**
     * 閘道器
     */
    private GatewayItem gatewayItem;

    /**
     * WEB API
     */
    private String Url;
    /**
     * Holds the body of the last request sent; parseJson depends on it to know which command a
     * reply belongs to.
     */
    private String PostData;

    /**
     * 新密碼
     */
    private String newPassword;

    private Context mContext;
    private Handler handler;
    private boolean backstage;
    private ArrayList<BltcGatewayBridgingActivity.WIFI> wifis;

    /**
     * UI
     */
    private WifiAdapter adapter;
    private ListView wifiList;

    /**
     * 控制元件管理
     */
    private BltcDialogMessage dialogMessage;
    private BltcDialogConfirm dialogConfirm;
    private BltcBusyMessageDialog busyDialog;
    private BltcDialogWifiPassword dialogWifiPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_wifi_list);

        /**
         * 取得傳入的位置
         */
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        // eBEE_position falls back to 0 when the POSITION extra is missing.
        ShowMessenge.DbgLog(getClass().getSimpleName(), "wifiList position: "+eBEE_position);

        mContext = this;
        /**
         * 返回鍵
         */
        ImageView image_back = (ImageView) findViewById(R.id.image_back);
        image_back.setOnClickListener(this);

        /**
         * 無線網路清單
         */
        wifiList = (ListView) findViewById(R.id.list_wifi);

        eBEEDB = new EBEEDB(BltcWifiListActivity.this);
        dbItem = new DBItem();

        handler = new Handler();

        /**
         * 控制元件定義
         */
        busyDialog = new BltcBusyMessageDialog(mContext);
        dialogWifiPassword = new BltcDialogWifiPassword(mContext);

        dialogMessage = new BltcDialogMessage(mContext);
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        // This message dialog is reused for every warning on the screen; its message text is set
        // just before each show.
        dialogMessage.setOnButtonClickListener(v -> runOnUiThread(() -> dialogMessage.dismiss()));


    }

    @Override
    protected void onPause() {
        super.onPause();
        // dialogConfirm is only created in resume, so it can still be null here; the other dialogs
        // are built in onCreate.
        if (busyDialog != null) {
            runOnUiThread(() -> {
                busyDialog.dismiss();
                if (dialogConfirm != null)
                    dialogConfirm.dismiss();
                dialogMessage.dismiss();
                dialogWifiPassword.dismiss();
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The background flag is read once per start and then used by onResume to decide whether
        // to scan right away.
        backstage = eBEEApplication.isBackstage;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The searching message stays up until a scan result, a failed status or a parse error
        // dismisses it.
        if (!isFinishing()) runOnUiThread(() -> {
            busyDialog.setMessage(getString(R.string.gateway_add_searching));
            busyDialog.show();
        });

        if (!backstage && eBEE_gateway != null &&
                eBEE_gateway.webAPIDigest != null) resume();
    }

    @Override
    protected void ebee_open_port(P2P_Port connect) {
        super.ebee_open_port(connect);

        // Ports opened for other gateways are ignored; for this gateway, the scan is sent 500 ms
        // after the port opens.
        if (connect.did.equals(eBEE_gateway.mDID))
            handler.postDelayed(this::resume, 500);
    }

    /**
     * Runs again on each trigger, so the confirm dialog and its listener are rebuilt each time.
     * gatewayItem refers to the same object as eBEE_gateway, so the changes made below also alter
     * the shared gateway.
     */
    private void resume() {
        gatewayItem = eBEE_gateway;
        startWebAPI();

        dialogConfirm = new BltcDialogConfirm(mContext);
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setButtonName(getString(R.string.button_reboot), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                /**
                 * 重新啟動閘道器
                 */
                Url = "http://" + gatewayItem.mP2PServer + gatewayItem.mLocalPort + "/cgi-bin/reboot.cgi";
                // Setting PostData before sending means any reply that arrives is handled as the
                // reboot case in parseJson.
                PostData = "{\"command\":\"reboot\"}";
                gatewayItem.webAPIDigest.requestCommand(Url, PostData, getResources().getInteger(R.integer.retry_connect));
                if (!isFinishing())
                    runOnUiThread(() -> {
                        busyDialog.setMessage(getString(R.string.gateway_setting_wifi_device_reboot));
                        busyDialog.show();
                    });
                // The gateway's Wi-Fi, power and P2P connection values are reset to 0 and its node
                // list is emptied, then the record is saved through dbItem. NODES is left null, so
                // later code reading it must handle null.
                gatewayItem.mWifi = 0;
                gatewayItem.mPower = 0;
                gatewayItem.mP2PConnect = 0;
                gatewayItem.socketConnect.NODES.clear();
                gatewayItem.socketConnect.NODES = null;
                dbItem = dbItem.putGatewayItemToJSON(gatewayItem);
                eBEEDB.update(dbItem);
                // The screen closes 2 seconds after the reboot command is sent, without waiting
                // for the gateway's reply.
                handler.postDelayed(() -> {
                    runOnUiThread(() -> busyDialog.dismiss());
                    finish();
                }, 2000);
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
    }


    /**
     * 返回鍵
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
        }
    }



    /**
     * web api
     */
    private void startWebAPI() {
        // Uses the same network.cgi endpoint as setInfo; only the command in the JSON body
        // differs.
        Url = "http://" + gatewayItem.mP2PServer + gatewayItem.mLocalPort + "/cgi-bin/network.cgi";
        PostData = "{\"command\":\"getScan\"}";
        gatewayItem.webAPIDigest.requestCommand(Url, PostData, getResources().getInteger(R.integer.retry_connect));
    }

    /**
     * These overrides are empty and do not call super, so OTA and pair mode notifications cause no
     * action on this screen.
     */
    @Override
    protected void ebee_notifyOTAMode(String did, boolean enable) {

    }

    @Override
    protected void ebee_notifyPairMode(String did, boolean enable) {

    }

    @Override
    protected void ebee_notifyChange(String did, int command, String message) {
        super.ebee_notifyChange(did, command, message);
        // The base class handles every notification first. Here, only notifications for this
        // screen's gateway are acted on: command 3 carries a web API reply, 6 a failed web API
        // command, and other codes are ignored.
        if (did.equals(eBEE_gateway.mDID)) {
            switch (command) {
                /**
                 * web api 端的資料
                 */
                case 3:
                    parseJson(message);
                    break;
                /**
                 * web api 指令失敗
                 */
                case 6:
                    runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(BltcWifiListActivity.this, getString(R.string.ebee_alert_web_api_command_failed)));
                    break;
            }
        }
    }

    private void parseJson(String result) {
        try {
            JSONObject json = new JSONObject(result);
            JSONObject JsonData = new JSONObject(PostData);
            String command = JsonData.getString("command");

            // A status other than succeed, or a missing status key (which throws into the catch),
            // ends with the busy dialog dismissed and no message to the user.
            if (json.getString("status").equals("succeed")) {

                switch (command) {
                    case "getScan":
                        // Each entry must have essid, bssid and flag keys. One missing key throws,
                        // so the whole list is dropped and only the busy dialog is dismissed. For
                        // example, data [{"essid":"Home","bssid":"b","flag":"f"}] yields one WIFI
                        // named Home.
                        JSONArray array = json.getJSONArray("data");
                        wifis = new ArrayList<>();
                        for (int j = 0; j < array.length(); j++) {
                            JSONObject data = array.getJSONObject(j);
                            BltcGatewayBridgingActivity.WIFI wifi = new BltcGatewayBridgingActivity.WIFI();
                            wifi.essid = data.getString("essid");
                            wifi.bssid = data.getString("bssid");
                            wifi.flags = data.getString("flag");
                            wifis.add(wifi);
                        }
                        startWifiList();
                        break;
                    case "setInfo":
                        if (!isFinishing()) runOnUiThread(() -> {
                            busyDialog.dismiss();
                            dialogConfirm.setMessage(getString(R.string.gateway_setting_wifi_message_wifi_change));
                            dialogConfirm.show();
                        });
                        break;
                    case "reboot":
                        // After a reboot reply, the screen closes 10 seconds after the reply
                        // arrives.
                        handler.postDelayed(() -> {
                            busyDialog.dismiss();
                            finish();
                        }, 10000);
                        break;
                }
            } else {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "failed");
                runOnUiThread(() -> busyDialog.dismiss());
            }
        } catch (JSONException e) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "error: " + e.getMessage());
            e.printStackTrace();
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }

    /**
     * 無線網路清單
     */
    private void startWifiList() {
        // names and iconResources are built in step, one entry per network, all with the same
        // icon, so row i in the list view is network i in names.
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Integer> iconResources
                = new ArrayList<>();

        for (BltcGatewayBridgingActivity.WIFI wifi : wifis) {
            names.add(wifi.essid);
            iconResources.
                    add(R.drawable.icon_wifi_connecting_n);
        }
        // handler was created on the main thread in onCreate, so the adapter is set on the list
        // view from the main thread.
        handler.post(() -> {
            busyDialog.dismiss();
            adapter = new WifiAdapter(mContext, names, iconResources);
            // The adapter is its own item click listener, so a tap goes to onItemClick and then to
            // showWifiPassword with that row's index.
            adapter.setOnItemClickListeners(adapter);
            wifiList.setAdapter(adapter);
        });
    }

    private class WifiAdapter extends BltcIconListAdapter implements BltcIconListAdapter.OnItemClickListener {

        private ArrayList<String> names;


        public WifiAdapter(Context mContext, ArrayList<String> names, ArrayList<Integer> iconResources) {
            super(mContext);
            setData(iconResources, names);
            this.names = names;
            setItemType(ItemType.NEW_DEVICES);
        }

        @Override
        public void onItemClick(int position) {
            showWifiPassword(position);
        }

        /**
         * 顯示密碼輸入框
         *
         * @param position
         */
        private void showWifiPassword(int position) {
            // The SSID is taken from names by the tapped position; wifis is not read, so bssid and
            // flags are not sent.
            String ssid = names.get(position);
            handler.post(() -> {
                if(!isFinishing()) runOnUiThread(() -> dialogWifiPassword.show());

                dialogWifiPassword.setOnButtonClickListener(new BltcDialogChangePassword.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View v) {
                        // wifiPasswordPositive returns a code. 1, 2 and 3 each show a warning
                        // through the shared message dialog and leave the password dialog open; 4
                        // sends the settings; any other value does nothing.
                        switch (dialogWifiPassword.wifiPasswordPositive()) {
                            case 1:
                                /**
                                 * 輸入密碼未完成的提示
                                 */
                                dialogMessage.setMessage(getString(R.string.gateway_setting_alert_password_null));
                                if (!isFinishing()) runOnUiThread(() -> dialogMessage.show());
                                break;
                            case 2:
                                dialogMessage.setMessage(getString(R.string.gateway_setting_alert_password_count));
                                if (!isFinishing()) runOnUiThread(() -> dialogMessage.show());
                                break;
                            case 3:
                                dialogMessage.setMessage(getString(R.string.gateway_setting_alert_new_confirm));
                                if (!isFinishing()) runOnUiThread(() -> dialogMessage.show());
                                break;
                            case 4:
                                /**
                                 * 輸出新設定的無線網路
                                 */
                                Url = "http://" + gatewayItem.mP2PServer + gatewayItem.mLocalPort + "/cgi-bin/network.cgi";
                                newPassword = dialogWifiPassword.getNewPassword();
                                // JSONObject.quote adds the surrounding quotes and escapes special
                                // characters, so an SSID such as My"Net is sent as "My\"Net" and
                                // the body stays valid JSON.
                                PostData = "{\"command\":\"setInfo\",\"data\":{\"staInfo\":{\"enable\":1,\"essid\":" + JSONObject.quote(ssid) + ",\"auth\":4,\"cipher\":0,\"password\":" + JSONObject.quote(newPassword) + "}}}";
                                gatewayItem.webAPIDigest.requestCommand(Url, PostData, getResources().getInteger(R.integer.retry_connect));
                                handler.post(() -> {
                                    dialogWifiPassword.dismiss();
                                    // The busy dialog is shown again here, and the setInfo reply
                                    // handled in parseJson dismisses it before showing the reboot
                                    // prompt.
                                    if(!isFinishing()) busyDialog.show();
                                });
                                break;
                        }


                    }

                    @Override
                    public void onNegativeButtonClick(View v) {
                        runOnUiThread(() -> dialogWifiPassword.dismiss());
                        dialogWifiPassword.dismiss();
                    }
                });

                if(!isFinishing()) runOnUiThread(() -> dialogWifiPassword.show());
            });
        }


    }
}
