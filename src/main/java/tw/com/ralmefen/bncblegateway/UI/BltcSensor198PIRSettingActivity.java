/*
 * Shows and edits a PIR motion sensor node's settings: the enable flag, keep time, sensitivity and
 * a lux threshold. When a gateway connection exists, onResume loads the NodeItem for the mesh id
 * from the intent, and setView copies its fields into the widgets on the UI thread. Clicks and
 * user seek-bar moves write the choices back into that NodeItem's fields. A motion notification
 * for this gateway and mesh id closes the busy dialog, reloads the node and redraws the view.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

public class BltcSensor198PIRSettingActivity extends Bltc_eBEEActivity implements View.OnClickListener {
    private int meshId;
    /**
     * Assigned in onResume and on each matching motion notification; the click and seek-bar
     * handlers write into it, so they rely on one of those having run.
     */
    private NodeItem nodeItem;
    /**
     * Count of busy dialogs shown. busyShow only raises it from 0 and busyDismiss only lowers it
     * when positive, so it stays 0 or 1.
     */
    private int busyCnt;
    private BltcBusyDialog busyDialog;
    //PIR setting
    private ImageView imgBack;
    private CheckBox pirCheckbox;
    private RadioButton keepTime30secButton;
    private RadioButton keepTime1minButton;
    private RadioButton keepTime2minButton;
    private RadioButton sensitivityLowButton;
    private RadioButton sensitivityMiddleButton;
    private RadioButton sensitivityHighButton;
    private BrightnessBar brightnessThresholdSeekbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_sensor198_pir_setting);
        busyDialog = new BltcBusyDialog(this);
        busyCnt = 0;
        initView();
    }

    private void initView() {
        eBEE_position = (int)getIntent().getIntExtra("POSITION", 0);
        // Both extras default to 0 when missing; eBEE_position is a field of the base activity.
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);

        imgBack = (ImageView)findViewById(R.id.sensor198_pir_setting_image_back);
        imgBack.setOnClickListener(this);

        pirCheckbox = (CheckBox) findViewById(R.id.sensor198_pir_setting_pir_checkbox);
        pirCheckbox.setOnClickListener(this);

        keepTime30secButton = (RadioButton)findViewById(R.id.sensor198_pir_setting_keep_time_30sec_radio_button);
        keepTime30secButton.setOnClickListener(this);

        keepTime1minButton = (RadioButton)findViewById(R.id.sensor198_pir_setting_keep_time_1min_radio_button);
        keepTime1minButton.setOnClickListener(this);

        keepTime2minButton = (RadioButton)findViewById(R.id.sensor198_pir_setting_keep_time_2min_radio_button);
        keepTime2minButton.setOnClickListener(this);

        sensitivityLowButton = (RadioButton)findViewById(R.id.sensor198_pir_setting_sensitivity_setting_low_radio_button);
        sensitivityLowButton.setOnClickListener(this);

        sensitivityMiddleButton = (RadioButton)findViewById(R.id.sensor198_pir_setting_sensitivity_setting_middle_radio_button);
        sensitivityMiddleButton.setOnClickListener(this);

        sensitivityHighButton = (RadioButton)findViewById(R.id.sensor198_pir_setting_sensitivity_setting_high_radio_button);
        sensitivityHighButton.setOnClickListener(this);

        brightnessThresholdSeekbar = (BrightnessBar)findViewById(R.id.sensor198_pir_setting_brightness_threshold_seekbar);
        // This listener also hears programmatic setProgress calls, but it ignores them because
        // they report fromUser as false.
        brightnessThresholdSeekbar.setOnSeekBarChangeListener(brightnessThresholdListener);
        FrameLayout.LayoutParams bubbleParams = new FrameLayout.LayoutParams((int)getResources().getDimension(R.dimen.sensor_bubble_width), (int)getResources().getDimension(R.dimen.sensor_bubble_height));
        brightnessThresholdSeekbar.setBubbleLayout(bubbleParams);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a gateway connection, nodeItem is not loaded and the widgets keep their layout
        // defaults.
        if(eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            setView();
        }
    }

    @Override
    protected void ebee_notifyNodeGetMotion(String did, NodeItem item) {
        super.ebee_notifyNodeGetMotion(did, item);
        // Only notifications from this gateway and for this mesh id refresh the screen.
        // busyDismiss does nothing unless busyShow raised the count.
        if (did.equals(eBEE_gateway.mDID)) {
            if (item.meshId == meshId) {
                busyDismiss();
                nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
                setView();
            }

        }
    }

    @Override
    protected void ebee_notifyError(String did) {
        super.ebee_notifyError(did);
        if (did.equals(eBEE_gateway.mDID)) {
        }
    }

    @Override
    protected void ebee_notifyChange(String did, boolean isConnect) {
        super.ebee_notifyChange(did, isConnect);
        if (did.equals(eBEE_gateway.mDID)) {
            if (isConnect) {

            } else {

            }
        }
    }
    private final SeekBar.OnSeekBarChangeListener brightnessThresholdListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
            if (seekBar == brightnessThresholdSeekbar) {
                if (fromUser) {
                    // Only user drags are handled. The setProgress inside
                    // updateBrightnessThreshold arrives with fromUser false, so it does not loop
                    // back here.
                    runOnUiThread(() -> updateBrightnessThreshold(progress));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    /**
     * Puts the value in the bubble (300 gives "300 lux"), moves the thumb and stores it as
     * sensorEventLux.
     */
    private void updateBrightnessThreshold(int progress){
        brightnessThresholdSeekbar.setBubbleText(progress + " lux");
        brightnessThresholdSeekbar.setProgress(progress);
        nodeItem.sensorEventLux = progress;
    }
    protected void setView() {

        // One UI-thread task, so gateway callbacks on other threads can call setView.
        runOnUiThread(() -> {
            // set pir check box
            pirCheckbox.setChecked(nodeItem.pir_enable == 1);

            // Any keep time other than 60 or 120 checks the 30 second button, without changing
            // sensorKeepTime.
            switch (nodeItem.sensorKeepTime) {
                case 60:
                    keepTime1minButton.setChecked(true);
                    break;
                case 120:
                    keepTime2minButton.setChecked(true);
                    break;
                default: keepTime30secButton.setChecked(true);
            }

            // A threshold of 10 shows high and 50 shows low. Every other value, including the 25
            // that the middle button writes, shows middle.
            switch (nodeItem.pir_threshold) {
                case 10:
                    sensitivityHighButton.setChecked(true);
                    break;
                case 50:
                    sensitivityLowButton.setChecked(true);
                    break;
                default: sensitivityMiddleButton.setChecked(true);
            }

            // This writes sensorEventLux back with the value just read, so the node is unchanged.
            updateBrightnessThreshold(nodeItem.sensorEventLux);
        });

    }

    @Override
    public void onClick(View v) {

        if (v == imgBack) {
            onBackPressed();
        } else if(v == pirCheckbox) {

            nodeItem.pir_enable = pirCheckbox.isChecked() ? 1 : 0; // 0 : off | 1 : on

            // Turning PIR on turns the light sensor off and sets light_sensor_adv_cfg to 1.
            // Turning it off sets 129, but only when the light sensor is already off.
            if (pirCheckbox.isChecked()) {
                nodeItem.light_sensor_enable = 0;  // 0 : off
                nodeItem.light_sensor_adv_cfg = 1;
            } else {
                if (nodeItem.light_sensor_enable == 0)
                    nodeItem.light_sensor_adv_cfg = 129;
            }
        }  else if(v == keepTime30secButton) { // 30 sec
            // Each keep time value is written only if its button is checked after the click.
            if(keepTime30secButton.isChecked()){
                nodeItem.sensorKeepTime = 30; // sec
            }
        } else if(v == keepTime1minButton) { // 1 min
            if(keepTime1minButton.isChecked()){
                nodeItem.sensorKeepTime = 60; // sec
            }
        } else if(v == keepTime2minButton) { // 2 min
            if(keepTime2minButton.isChecked()){
                nodeItem.sensorKeepTime = 120; // sec
            }
        } else if(v == sensitivityLowButton) {
            // Sensitivity maps to pir_threshold: low 50, middle 25, high 10, so a lower threshold
            // means higher sensitivity.
            if(sensitivityLowButton.isChecked()){
                nodeItem.pir_threshold = 50;
            }
        } else if(v == sensitivityMiddleButton) {
            if(sensitivityMiddleButton.isChecked()) {
                nodeItem.pir_threshold = 25;
            }
        } else if(v == sensitivityHighButton) {
            if(sensitivityHighButton.isChecked()){
                nodeItem.pir_threshold = 10;
            }
        }
    }

    /**
     * Shows the dialog only when the count is 0 and the activity is not finishing; the show is
     * posted to the UI thread.
     */
    protected void busyShow(){
        if(!isFinishing()){
            if(busyCnt == 0){
                busyCnt ++ ;
                runOnUiThread(()-> busyDialog.show());
            }
        }
    }

    /**
     * Closes the dialog only if busyShow counted one, so repeated notifications close it at most
     * once.
     */
    protected void busyDismiss(){
        if(busyCnt > 0){
            busyCnt --;
            runOnUiThread(()-> busyDialog.dismiss());
        }
    }
}
