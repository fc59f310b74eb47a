package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Entry of the add-device screens, started for a result by the home screen after it has closed
 * every gateway connection. A new device goes through the preparation steps, the new-device list
 * and its Wi-Fi setup; a device already on the network is added by QR code or LAN search. A
 * success is handed back to the home screen with the child's intent, which carries the new "DID".
 */
public class BltcGatewayNewDeviceActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_gateway_new_device);

        ImageView imgBack = (ImageView) findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);
        LinearLayout newDevice = (LinearLayout) findViewById(R.id.layout_new_device);
        newDevice.setOnClickListener(this);
        LinearLayout addDevice = (LinearLayout) findViewById(R.id.layout_add_device);
        addDevice.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.layout_new_device:
                startNewDeviceInstruction();
                break;
            case R.id.layout_add_device:
                startGatewayAdd();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void startNewDeviceInstruction() {
        Intent intent = new Intent(this, BltcGatewayNewDeviceInstructionActivity.class);
        startActivityForResult(intent, 0);
    }

    private void startGatewayAdd() {
        Intent intent = new Intent(this, BltcGatewayAddActivity.class);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Same forwarding as the other add-device screens. A cancelled child leaves this screen
        // open, so the user can pick the other way.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.getStringExtra("DID") != null) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "DID: " + data.getStringExtra("DID"));
                setResult(Activity.RESULT_OK, data);
            } else {
                setResult(Activity.RESULT_OK);
            }
            finish();
        }
    }
}
