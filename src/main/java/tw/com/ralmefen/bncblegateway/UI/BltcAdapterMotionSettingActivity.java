package tw.com.ralmefen.bncblegateway.UI;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

/**
 * Motion settings of the microwave adapter (type 30). The screen is the motion sensor's, with the
 * adapter's five sensitivity steps in place of the sensor's three; the values are read from and
 * saved to the adapter through the gateway's mmWave sensor commands.
 */
public class BltcAdapterMotionSettingActivity extends BltcMotionSensorSettingActivity {

    private RadioButton[] adapterSensitivity;
    private final int[] adapterSensitivityIds = {
            R.id.adapter_sensitivity_low,
            R.id.adapter_sensitivity_lower,
            R.id.adapter_sensitivity_medium,
            R.id.adapter_sensitivity_higher,
            R.id.adapter_sensitivity_high
    };
    /**
     * pir_threshold of each radio above, in the same order.
     */
    private final int[] adapterSensitivityValues = {
            NodeItem.adapter_microwave_sensitivity_low,
            NodeItem.adapter_microwave_sensitivity_lower,
            NodeItem.adapter_microwave_sensitivity_medium,
            NodeItem.adapter_microwave_sensitivity_higher,
            NodeItem.adapter_microwave_sensitivity_high
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_bltc_adapter_motion_setting, adapterSensitivityLayout, true);
        adapterSensitivity = new RadioButton[adapterSensitivityIds.length];
        for (int i = 0; i < adapterSensitivityIds.length; i++) {
            adapterSensitivity[i] = findViewById(adapterSensitivityIds[i]);
            adapterSensitivity[i].setOnClickListener(this);
        }
    }

    /**
     * The reply fills nodeItem and comes back through ebee_notifyNodeGetMotion, which closes the
     * busy dialog and calls setView.
     */
    @Override
    protected void getData() {
        busyShow();
        eBEE_gateway.socketConnect.sendNodeGetMMWaveSensor(meshId);
    }

    @Override
    protected void setView() {
        super.setView();
        runOnUiThread(() -> {
            sensitivityLayout.setVisibility(View.GONE);
            adapterSensitivityLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < adapterSensitivityValues.length; i++) {
                if (nodeItem.pir_threshold == adapterSensitivityValues[i]) {
                    adapterSensitivity[i].setChecked(true);
                }
            }
        });
    }

    /**
     * Any change shows the save bar, which setView hides; its left button sends the edited
     * nodeItem with sendNodeSetMMWaveSensor.
     */
    @Override
    public void onClick(View view) {
        boolean isAdapterSensitivity = false;
        for (int i = 0; i < adapterSensitivityIds.length; i++) {
            if (view.getId() == adapterSensitivityIds[i]) {
                isAdapterSensitivity = true;
                if (adapterSensitivity[i].isChecked()) {
                    nodeItem.pir_threshold = adapterSensitivityValues[i];
                }
            }
        }
        if (!isAdapterSensitivity) {
            super.onClick(view);
        }
        if (view.getId() != R.id.image_back) {
            runOnUiThread(() -> twoButtonBar.setVisibility(View.VISIBLE));
        }
    }
}
