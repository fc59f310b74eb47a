/*
 * Sets up the gateway's instructions page. onCreate binds the views, reads the list position and
 * stores this instance in a static field that getActivity returns. onStart then shows the
 * gateway's picture and text, or the camera lamp's, by the gateway's type.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.R;

/**
 * The gateway's instructions page. It sends nothing to the gateway, and the base activity shows
 * no disconnect dialog on it (see getActivity).
 */
public class BltcGatewayInstructionsActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    /**
     * Holds the most recently created instance, set in onCreate and read through getActivity.
     */
    private static Activity _Activity;

    private ImageView imgDevice;
    private TextView gatewayText, cameraText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_gateway_instructions);
        // Falls back to 0 when the intent has no POSITION extra.
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        _Activity = this;

        ImageView imgBack = (ImageView) findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);
        imgDevice = (ImageView) findViewById(R.id.image_device);
        gatewayText = (TextView) findViewById(R.id.text_instructions_gateway);
        cameraText = (TextView) findViewById(R.id.text_instructions_camera);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Types "0" and "t" are gateways without a camera; the others are camera lamps.
        if (eBEE_gateway != null) {
            // Runs on every start, so the page follows the current eBEE_gateway. While
            // eBEE_gateway is null the layout keeps its own defaults.
            switch (eBEE_gateway.mType) {
                case "0":
                case "t":
                    imgDevice.setImageResource(R.drawable.icon_gateway);
                    gatewayText.setVisibility(View.VISIBLE);
                    cameraText.setVisibility(View.GONE);
                    break;
                // Every other type, including unknown ones, gets the camera lamp picture and text.
                default:
                    imgDevice.setImageResource(R.drawable.icon_cmlamp_view);
                    gatewayText.setVisibility(View.GONE);
                    cameraText.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
        }
    }

    public static Activity getActivity(){
        return _Activity;
    }
}
