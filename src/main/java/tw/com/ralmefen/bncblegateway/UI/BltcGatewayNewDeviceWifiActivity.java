/*
 * Collects the home Wi-Fi password for a new gateway device and hands it to
 * BltcGatewayBridgingActivity. Each resume reads the phone's current connection, fills the name
 * field with its unquoted SSID and registers the scan receiver. When that connection's frequency
 * starts with 5, a scan also starts, and the receiver warns if the same name was not seen on
 * another band. busyCnt links the scan to the receiver, so only a scan started here is acted on.
 * Continue checks the two password fields and opens the bridging screen, whose OK result is passed
 * back to the caller before this screen closes.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.WiFiGpsUtil;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcGatewayNewDeviceWifiActivity extends Activity implements View.OnClickListener {

    private EditText wifi;
    private EditText pwd;
    private EditText repwd;
    private CheckBox showPwd;
    private WifiManager wifiManager;

    /**
     * Only 0 or 1: busyShow sets it to 1 when scanDevice starts a scan, and busyDismiss returns it
     * to 0 when the receiver handles the results.
     */
    private int busyCnt;
    private BltcBusyDialog busyDialog;
    private BroadcastReceiver wifiscan;
    private String ssid;
    /**
     * One dialog is shared by the password alert and the 5G warning; each use resets its text and
     * button listener, so the last listener set wins.
     */
    private BltcDialogMessage dialogMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_gateway_new_device_wifi);

        busyCnt = 0;
        busyDialog = new BltcBusyDialog(this);

        wifi = (EditText) findViewById(R.id.wifi);
        pwd = (EditText) findViewById(R.id.password);
        repwd = (EditText) findViewById(R.id.repassword);
        showPwd = (CheckBox) findViewById(R.id.show);
        showPwd.setOnClickListener(this);

        RelativeLayout next = (RelativeLayout) findViewById(R.id.image_continue);
        next.setOnClickListener(this);
        ImageView backImg = (ImageView) findViewById(R.id.image_back);
        backImg.setOnClickListener(this);

        dialogMessage = new BltcDialogMessage(this);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Handles scan results requested by scanDevice. If no scanned network matching the
        // connected name is outside 5 GHz, the 5G warning is shown.
        wifiscan = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Results that scanDevice did not request are ignored.
                if (busyCnt == 0) {
                    return;
                }
                busyDismiss();
                List<ScanResult> scanResults = wifiManager.getScanResults();
                // Stays true unless a matching entry with a frequency other than 5xxx MHz is found. An empty
                // scan list therefore shows the warning.
                boolean isContain = true;
                for (int i = 0; i < scanResults.size(); i++) {
                    // getSSID usually returns the name in quotes, so contains is tested against
                    // the bare scanned name; a scanned entry with an empty SSID also matches,
                    // since every string contains the empty string.
                    if (wifiManager.getConnectionInfo().getSSID().contains(scanResults.get(i).SSID)) {
                        // For example, 2437 MHz gives "2437", which does not start with 5, so a
                        // 2.4 GHz entry with the same name clears the warning; 5180 MHz leaves it
                        // set.
                        if (!String.valueOf(scanResults.get(i).frequency).startsWith("5")) {
                            isContain = false;
                        }
                    }
                }
                if (isContain) {
                    dialog5GMessage();
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IsEnable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is registered in IsEnable only while Wi-Fi is on, so unregistering fails if
        // Wi-Fi was off at resume; the empty catch absorbs the IllegalArgumentException raised for
        // a receiver that is not registered.
        if (wifiscan != null) {
            try {
                unregisterReceiver(wifiscan);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Runs on every resume, so returning from the Wi-Fi settings reads the connection again. With
     * Wi-Fi off it only asks the user to turn it on and registers nothing.
     */
    private void IsEnable() {
        if (wifiManager.isWifiEnabled()) {
            // 連接wifi
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String channel = String.valueOf(wifiInfo.getFrequency());
            ShowMessenge.DbgLog(getClass().getSimpleName(), "wifiInfo.getSSID(): " + wifiInfo.getSSID());
            // Registered before scanDevice so the scan-result broadcast is not missed; it is also
            // registered off 5 GHz, where busyCnt stays 0 and the receiver ignores broadcasts.
            registerReceiver(wifiscan, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

            // Frequency starting with 5: fill the name and scan for the same network on another
            // band; an empty SSID instead asks the user to connect first.
            if (channel.startsWith("5")) {
                if (!wifiInfo.getSSID().isEmpty()) {
                    ssid = wifiInfo.getSSID();
                    // Strips the surrounding quotes: "\"Home\"" becomes "Home". A name without
                    // surrounding quotes is kept as it is.
                    if (ssid.startsWith("\"") && ssid.lastIndexOf("\"") > 0) {
                        ssid = ssid.substring(1, ssid.lastIndexOf("\""));
                    }
                    runOnUiThread(() -> wifi.setText(ssid));
                    scanDevice();
                } else {
                    WiFiGpsUtil.showWiFiConnectMessage(this, this);
                }
            } else {
                // Other frequencies only fill the name, with no scan or warning; an empty SSID
                // leaves both the field and ssid unchanged.
                if (!wifiInfo.getSSID().isEmpty()) {
                    ssid = wifiInfo.getSSID();
                    if (ssid.startsWith("\"") && ssid.lastIndexOf("\"") > 0) {
                        ssid = ssid.substring(1, ssid.lastIndexOf("\""));
                    }
                    runOnUiThread(() -> wifi.setText(ssid));
                }
            }
        } else {
            WiFiGpsUtil.showWiFiOpenMessage(this, this, true);
        }
    }

    /**
     * busyShow must come first, because it raises busyCnt, which the receiver checks before
     * handling results.
     */
    private void scanDevice() {
        busyShow();
        wifiManager.startScan();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show:
                if (showPwd.isChecked()) {
                    showPassword();
                } else {
                    hidePassword();
                }
                break;
            case R.id.image_continue:
                continueButton();
                break;
            case R.id.image_back:
                onBackPressed();
                break;
        }
    }

    private void showPassword() {
        runOnUiThread(() -> {
            pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            repwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        });
    }

    private void hidePassword() {
        runOnUiThread(() -> {
            pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            repwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        });
    }

    /**
     * Proceeds only when both fields are equal and not empty; a mismatch or an empty pair shows
     * the same password alert.
     */
    private void continueButton() {
        if (pwd.getText().toString().equals(repwd.getText().toString())) {
            if (pwd.getText().toString().equals("")) {
                dialogMessage();
            } else {
                if (repwd.getText().toString().equals("")) {
                    dialogMessage();
                } else {
                    Intent intent = new Intent(BltcGatewayNewDeviceWifiActivity.this, BltcGatewayBridgingActivity.class);
                    intent.putExtra("KIND", "WIFI");
                    intent.putExtra("DEVICE", getIntent().getStringExtra("DEVICE"));
                    // The SSID sent is the ssid field read in IsEnable, not the text of the wifi
                    // field, so edits to that field are not passed on; it is null if no name was
                    // ever read.
                    intent.putExtra("WIFI_SSID", ssid);
                    intent.putExtra("PASSWORD", pwd.getText().toString());
                    startActivityForResult(intent, 0);
                }
            }
        } else {
            dialogMessage();
        }
    }

    private void dialogMessage() {
        dialogMessage.setTitle(this.getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.gateway_add_wifi_alert_password));
        dialogMessage.setButtonName(this.getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(view -> runOnUiThread(() -> dialogMessage.dismiss()));

        if (!isFinishing()) {
            runOnUiThread(() -> dialogMessage.show());
        }
    }

    private void dialog5GMessage() {
        dialogMessage.setTitle(this.getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.gateway_add_alert_5g));
        dialogMessage.setButtonName(this.getString(R.string.button_i_know));
        // Acknowledging the warning leaves this screen: CLEAR_TOP with SINGLE_TOP brings back an
        // instruction screen already in the task, closing the screens above it, or starts one if
        // none is there.
        dialogMessage.setOnButtonClickListener(view -> runOnUiThread(() -> {
            dialogMessage.dismiss();
            Intent intent = new Intent(this, BltcGatewayNewDeviceInstructionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            this.finish();
        }));

        if (!isFinishing()) {
            runOnUiThread(() -> dialogMessage.show());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK result from bridging is forwarded, with its data when that carries a DID extra,
        // and this screen closes; any other result keeps the user here.
        if (resultCode == Activity.RESULT_OK) {
            if (data.getStringExtra("DID") != null) {
                setResult(Activity.RESULT_OK, data);
            } else {
                setResult(Activity.RESULT_OK);
            }
            finish();
        }
    }

    /**
     * Shows at most one busy dialog, since busyCnt only goes from 0 to 1; nothing is counted while
     * the activity is finishing, so the receiver then ignores the scan.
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
     * Does nothing at 0, so an extra call cannot make the count negative.
     */
    private void busyDismiss() {
        if (busyCnt > 0) {
            busyCnt--;
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }

}
