/*
 * Lets the user pick one of the Wi-Fi networks a gateway device reports and bridges that device
 * onto it. Each resume shows the busy dialog and posts the getScan command over WebAPIDigest to
 * the device named by the DEVICE extra. parseJson turns the reply into WIFI records, and
 * startWifiList shows their names in the list. Tapping a row opens the password dialog, and an
 * accepted password starts BltcGatewayBridgingActivity one second later. An OK result from there
 * is passed back to the caller and this screen closes.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.httpDigest.OnWebAPIDigestCallBack;
import tw.com.ralmefen.bncblegateway.httpDigest.WebAPIDigest;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcGatewayNewDeviceWifiListActivity extends Activity implements View.OnClickListener {

    private ListView listView;
    private ImageView imgBack;
    private Handler handler;
    /**
     * Device taken from the DEVICE extra; it is used for the digest connection and passed on to
     * bridging.
     */
    private String directDevie;
    private BltcDialogMessage dialogMessage;
    private BltcDialogWifiPassword dialogWifiPassword;
    private BltcBusyDialog busyDialog;
    private WebAPIDigest webAPIDigest;
    /**
     * Request body kept so that parseJson can read back which command its reply belongs to.
     */
    private String PostData;
    private String wifiPassword;

    /**
     * Rebuilt from each successful getScan reply; list row positions follow its order.
     */
    private ArrayList<BltcGatewayBridgingActivity.WIFI> wifis;
    private WifiAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_gateway_new_device_wifi_list);

        directDevie = getIntent().getStringExtra("DEVICE");
        handler = new Handler();
        listView = (ListView) findViewById(R.id.list_wifi);
        imgBack = (ImageView) findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);
        busyDialog = new BltcBusyDialog(this);
        dialogWifiPassword = new BltcDialogWifiPassword(this);

        dialogMessage = new BltcDialogMessage(this);
        // Title and button are fixed here, so each alert only changes the message.
        dialogMessage.setTitle(this.getString(R.string.ebee_warning_title));
        dialogMessage.setButtonName(this.getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(view -> runOnUiThread(() -> dialogMessage.dismiss()));
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so coming back from bridging without an OK result fetches a fresh
        // scan.
        super.onResume();
        // Closed in parseJson or startWifiList once a response is parsed, or in Fail.
        runOnUiThread(() -> busyDialog.show());

        // A new WebAPIDigest is made for each resume, and the callback below is set on that new
        // object.
        webAPIDigest = new WebAPIDigest(directDevie, "12345678");
        String url = getString(R.string.gateway_local_url);
        PostData = "{\"command\":\"getScan\"}";
        webAPIDigest.setOnWebAPIDigestCallBack(new OnWebAPIDigestCallBack() {
            @Override
            public void PostCallBack(String command) {
                parseJson(command);
            }

            @Override
            public void PostCallBack(String filename, String command) {

            }

            @Override
            public void GetCallBack(String command) {

            }

            @Override
            public void GetRecPhoto(String filename, Bitmap bitmap) {

            }

            @Override
            public void GetSnapshot(Bitmap bitmap) {

            }

            @Override
            public void Fail(String message) {
                runOnUiThread(() -> {
                    busyDialog.dismiss();
                    ShowMessenge.showToastMessengeSHORT(BltcGatewayNewDeviceWifiListActivity.this, getString(R.string.ebee_alert_web_api_command_failed));
                });
            }
        });
        // The retry count comes from the retry_connect integer resource; the reply arrives through
        // PostCallBack(String) and errors through Fail.
        webAPIDigest.requestCommand(url, PostData, getResources().getInteger(R.integer.retry_connect));
    }

    /**
     * A reply such as {"status":"succeed","data":[{"essid":"Home","bssid":"b","flag":"f"}]} yields
     * one record named Home. Any other status text is shown as a toast as it stands. A missing key
     * or malformed JSON throws JSONException, which is only printed, so the list is not rebuilt,
     * though the busy dialog has already been closed by the first line.
     */
    private void parseJson(String data) {
        runOnUiThread(() -> busyDialog.dismiss());
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONObject getCommand = new JSONObject(PostData);
            String command = getCommand.getString("command");
            String status = jsonObject.getString("status");
            ShowMessenge.DbgLog(getClass().getSimpleName(), "command: " + command);
            if (status.equals("succeed")) {
                if (command.equals("getScan")) {
                    JSONArray array = jsonObject.getJSONArray("data");
                    wifis = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        String ssid = json.getString("essid");
                        String bssid = json.getString("bssid");
                        String flags = json.getString("flag");
                        BltcGatewayBridgingActivity.WIFI wifi = new BltcGatewayBridgingActivity.WIFI();
                        wifi.essid = ssid;
                        wifi.bssid = bssid;
                        wifi.flags = flags;
                        wifis.add(wifi);
                    }
                }
                startWifiList();
            } else {
                runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(this, status));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds parallel name and icon lists with one identical icon per network, so list position i
     * corresponds to wifis.get(i).
     */
    private void startWifiList() {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Integer> icons = new ArrayList<>();
        for (BltcGatewayBridgingActivity.WIFI wifi : wifis) {
            names.add(wifi.essid);
            icons.add(R.drawable.icon_wifi_connecting_n);
        }
        adapter = new WifiAdapter(this, names, icons);
        // The adapter handles its own row taps through onItemClick.
        adapter.setOnItemClickListeners(adapter);
        // Both UI changes are posted to the UI thread because this runs from parseJson, the web
        // reply handler.
        runOnUiThread(() -> {
            busyDialog.dismiss();
            listView.setAdapter(adapter);
        });
    }

    private class WifiAdapter extends BltcIconListAdapter implements BltcIconListAdapter.OnItemClickListener {
        /**
         * Kept so that a tapped position can be turned back into its SSID.
         */
        private ArrayList<String> names;

        public WifiAdapter(Context context, ArrayList<String> names, ArrayList<Integer> icons) {
            super(context);
            setData(icons, names);
            this.names = names;
            setItemType(ItemType.NEW_DEVICES);
        }

        @Override
        public void onItemClick(final int position) {
            showWifiPassword(position);
        }

        /**
         * The SSID is captured at tap time. Each tap installs a new button listener on the shared
         * password dialog, replacing the one from any earlier tap.
         */
        private void showWifiPassword(int position) {
            String wifiSSID = names.get(position);
            handler.post(() -> {
                if (!isFinishing()) {
                    runOnUiThread(() -> dialogWifiPassword.show());
                }

                dialogWifiPassword.setOnButtonClickListener(new BltcDialogChangePassword.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View view) {
                        // The code from wifiPasswordPositive decides the outcome: 1, 2 and 3 each
                        // put a different alert into dialogMessage and leave the password dialog
                        // open for another try; 4 accepts; any other value does nothing.
                        switch (dialogWifiPassword.wifiPasswordPositive()) {
                            case 1:
                                dialogMessage.setMessage(getString(R.string.gateway_setting_alert_password_null));
                                if (!isFinishing()) {
                                    runOnUiThread(() -> dialogMessage.show());
                                }

                                break;
                            case 2:
                                dialogMessage.setMessage(getString(R.string.gateway_setting_alert_password_count));
                                if (!isFinishing()) {
                                    runOnUiThread(() -> dialogMessage.show());
                                }

                                break;
                            case 3:
                                dialogMessage.setMessage(getString(R.string.gateway_setting_alert_new_confirm));
                                if (!isFinishing()) {
                                    runOnUiThread(() -> dialogMessage.show());
                                }

                                break;
                            case 4:
                                runOnUiThread(() -> dialogWifiPassword.dismiss());
                                wifiPassword = dialogWifiPassword.getNewPassword();
                                // The password is read before the delayed call, and bridging
                                // starts 1000 ms after the dialog is dismissed.
                                handler.postDelayed(() -> startBridging(wifiSSID, wifiPassword), 1000);
                                break;
                            default:
                                // do nothing.
                                break;
                        }
                    }

                    @Override
                    public void onNegativeButtonClick(View view) {
                        runOnUiThread(() -> dialogWifiPassword.dismiss());
                        dialogWifiPassword.dismiss();
                    }
                });

                if (!isFinishing()) {
                    runOnUiThread(() -> dialogWifiPassword.show());
                }
            });
        }
    }
    /**
     * Unlike the phone Wi-Fi screen, this sends KIND DIRECT_DEVICE with the device from this
     * screen's DEVICE extra; request code 0 is not checked on return.
     */
    private void startBridging(String ssid, String password) {
        Intent intent = new Intent(this, BltcGatewayBridgingActivity.class);
        intent.putExtra("KIND", "DIRECT_DEVICE");
        intent.putExtra("DEVICE", directDevie);
        intent.putExtra("WIFI_SSID", ssid);
        intent.putExtra("PASSWORD", password);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result is passed up, with its data when that has a DID extra, and this screen
        // closes; other results keep the list open, and onResume then scans again.
        if (resultCode == Activity.RESULT_OK) {
            if (data.getStringExtra("DID") != null) {
                setResult(Activity.RESULT_OK, data);
            } else {
                setResult(Activity.RESULT_OK);
            }
            finish();
        }
    }
}
