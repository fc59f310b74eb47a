package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Preparation steps before the new-device list: a 2.4 GHz Wi-Fi on the phone and the device
 * powered and ready. It stays below the list and the Wi-Fi screens, which the 5 GHz warning clears
 * back to this screen.
 */
public class BltcGatewayNewDeviceInstructionActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_gateway_new_device_instruction);

        ImageView imgBack = (ImageView) findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);
        RelativeLayout next = (RelativeLayout) findViewById(R.id.image_continue);
        next.setOnClickListener(this);
    }

    /**
     * Reached again through CLEAR_TOP and SINGLE_TOP from the Wi-Fi screen: the steps are shown
     * once more and the user starts over with Continue.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "back to the instruction");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_continue:
                startNewDeviceList();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void startNewDeviceList() {
        Intent intent = new Intent(this, BltcGatewayNewDeviceListActivity.class);
        // A phone that has already joined a device's own access point sets that device up
        // directly: the list then looks for that one SSID (getSSID wraps the name in quotes).
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
        if (ssid.contains("Gateway") || ssid.contains("CMLamp III"))
            intent.putExtra("SSID", ssid);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the reply data only when it carries a DID. A cancelled reply leaves this screen
        // open.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.getStringExtra("DID") != null) {
                setResult(Activity.RESULT_OK, data);
            } else {
                setResult(Activity.RESULT_OK);
            }
            finish();
        }
    }
}
