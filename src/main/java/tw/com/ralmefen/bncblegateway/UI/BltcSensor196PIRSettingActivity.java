/*
 * Shows and edits a motion sensor node's PIR settings: the enable flag, hold time, sensitivity, a
 * lux threshold, and a choice between an existence mode and a movement mode. onCreate binds the
 * views. When a gateway connection exists, onResume looks up the NodeItem for the mesh id from the
 * intent, and setView copies its fields into the widgets on the UI thread. Clicks and user
 * seek-bar moves write the chosen values back into that same NodeItem's fields. A motion
 * notification for this gateway and mesh id closes the busy dialog, reloads the node and redraws
 * the view.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcSensor196PIRSettingActivity extends Bltc_eBEEActivity implements View.OnClickListener {
    private int meshId;
    /**
     * Fetched from the gateway's socket connection in onResume and on each matching motion
     * notification; the click, seek-bar and update methods below read or write its fields, so they
     * rely on one of those having run.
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
    private RadioButton detectMove30secButton;
    private RadioButton detectMove1minButton;
    private RadioButton detectMove2minButton;
    private RadioButton sensitivityLowButton;
    private RadioButton sensitivityMiddleButton;
    private RadioButton sensitivityHighButton;
    private BrightnessBar brightnessThresholdSeekbar;

    //Detect mode setting
    private RelativeLayout detectExistClickLayout;
    private RelativeLayout detectMoveClickLayout;
    private LinearLayout detectExistSettingLayout;
    private LinearLayout detectMoveSettingLayout;
    private TextView detectExistEnterTxv;
    private TextView detectExistLeaveTxv;
    private ImageView detectExistImage;
    private ImageView detectMoveImage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_sensor196_pir_setting);
        busyDialog = new BltcBusyDialog(this);
        busyCnt = 0;
        initView();
    }

    private void initView() {
        // Both extras default to 0 when the intent lacks them; eBEE_position is a field of the
        // base activity.
        eBEE_position = (int)getIntent().getIntExtra("POSITION", 0);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);

        imgBack = (ImageView)findViewById(R.id.sensor196_pir_setting_image_back);
        imgBack.setOnClickListener(this);

        pirCheckbox = (CheckBox) findViewById(R.id.sensor196_pir_setting_pir_checkbox);
        pirCheckbox.setOnClickListener(this);

        detectMove30secButton = (RadioButton)findViewById(R.id.sensor196_pir_setting_detect_mode_move_30_sec);
        detectMove30secButton.setOnClickListener(this);

        detectMove1minButton = (RadioButton)findViewById(R.id.sensor196_pir_setting_detect_mode_move_1_min);
        detectMove1minButton.setOnClickListener(this);

        detectMove2minButton = (RadioButton)findViewById(R.id.sensor196_pir_setting_detect_mode_move_2_min);
        detectMove2minButton.setOnClickListener(this);

        sensitivityLowButton = (RadioButton)findViewById(R.id.sensor196_pir_setting_sensitivity_setting_low_radio_button);
        sensitivityLowButton.setOnClickListener(this);

        sensitivityMiddleButton = (RadioButton)findViewById(R.id.sensor196_pir_setting_sensitivity_setting_middle_radio_button);
        sensitivityMiddleButton.setOnClickListener(this);

        sensitivityHighButton = (RadioButton)findViewById(R.id.sensor196_pir_setting_sensitivity_setting_high_radio_button);
        sensitivityHighButton.setOnClickListener(this);

        brightnessThresholdSeekbar = (BrightnessBar)findViewById(R.id.sensor196_pir_setting_brightness_threshold_seekbar);
        // This listener also hears programmatic setProgress calls, but it ignores them because
        // they report fromUser as false.
        brightnessThresholdSeekbar.setOnSeekBarChangeListener(brightnessThresholdListener);
        FrameLayout.LayoutParams bubbleParams = new FrameLayout.LayoutParams((int)getResources().getDimension(R.dimen.sensor_bubble_width), (int)getResources().getDimension(R.dimen.sensor_bubble_height));
        brightnessThresholdSeekbar.setBubbleLayout(bubbleParams);

        //Detect mode setting
        detectExistClickLayout = (RelativeLayout)findViewById(R.id.sensor196_pir_setting_detect_mode_exist_layout);
        detectExistClickLayout.setOnClickListener(this);

        detectMoveClickLayout = (RelativeLayout)findViewById(R.id.sensor196_pir_setting_detect_mode_move_layout);
        detectMoveClickLayout.setOnClickListener(this);

        detectExistSettingLayout = (LinearLayout)findViewById(R.id.sensor196_pir_setting_detect_mode_exist_setting_layout);
        // Both mode panels start hidden; setView later shows one of them through setDetectExist or
        // setDetectMove.
        detectExistSettingLayout.setVisibility(View.GONE);

        detectMoveSettingLayout = (LinearLayout)findViewById(R.id.sensor196_pir_setting_detect_mode_move_setting_layout);
        detectMoveSettingLayout.setVisibility(View.GONE);

        detectExistEnterTxv = (TextView)findViewById(R.id.sensor196_pir_setting_exist_enter_time_text);
        detectExistEnterTxv.setOnClickListener(this);

        detectExistLeaveTxv = (TextView)findViewById(R.id.sensor196_pir_setting_exist_leave_time_text);
        detectExistLeaveTxv.setOnClickListener(this);

        detectMove30secButton = (RadioButton)findViewById(R.id.sensor196_pir_setting_detect_mode_move_30_sec);
        detectMove30secButton.setOnClickListener(this);

        detectMove1minButton = (RadioButton)findViewById(R.id.sensor196_pir_setting_detect_mode_move_1_min);
        detectMove1minButton.setOnClickListener(this);

        detectMove2minButton = (RadioButton)findViewById(R.id.sensor196_pir_setting_detect_mode_move_2_min);
        detectMove2minButton.setOnClickListener(this);

        detectExistImage = (ImageView)findViewById(R.id.sensor196_pir_setting_detect_mode_exist_image);
        detectMoveImage = (ImageView)findViewById(R.id.sensor196_pir_setting_detect_mode_move_image);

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
        // Only notifications from this activity's gateway and for this mesh id refresh the screen.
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
                    // Only user drags are handled here. updateBrightnessThreshold itself calls
                    // setProgress, which arrives here with fromUser false, so the two never loop.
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
     * Puts the value in the bubble (300 gives "300 lux"), moves the thumb to it and stores it as
     * sensorEventLux.
     */
    private void updateBrightnessThreshold(int progress){
        brightnessThresholdSeekbar.setBubbleText(progress + " lux");
        brightnessThresholdSeekbar.setProgress(progress);

        nodeItem.sensorEventLux = progress;
    }

    /**
     * Copies nodeItem into the widgets inside one UI-thread task, so gateway callbacks can call it
     * from any thread.
     */
    protected void setView() {

        runOnUiThread(() -> {
            // set pir check box
            pirCheckbox.setChecked(nodeItem.pir_enable == 1);

            // Any keep time other than 60 or 120 checks the 30 second button here, without
            // changing sensorKeepTime itself.
            switch (nodeItem.sensorKeepTime) {
                case 60:
                    detectMove1minButton.setChecked(true);
                    break;
                case 120:
                    detectMove2minButton.setChecked(true);
                    break;
                default:
                    detectMove30secButton.setChecked(true);
            }

            // The trigger the sensitivity buttons write: 50 high, 70 middle, 90 low. Other values
            // leave the sensitivity buttons as they were.
            switch (nodeItem.sensorTrigger) {
                case 50:
                    sensitivityHighButton.setChecked(true);
                    break;
                case 70:
                    sensitivityMiddleButton.setChecked(true);
                    break;
                case 90:
                    sensitivityLowButton.setChecked(true);
                    break;
            }

            // This also writes sensorEventLux back, but with the value just read, so the node is
            // unchanged.
            updateBrightnessThreshold(nodeItem.sensorEventLux);

            // sensorPresence 1 marks movement mode; any other value is shown as existence mode.
            if(nodeItem.sensorPresence == 1) {
                setDetectMove();
            }else {
                setDetectExist();
            }

            // These run after the mode switch, so a keep time that setDetectMove reset is shown as
            // reset. For example, a keep time of 45 becomes 30 in movement mode but stays 45 in
            // existence mode.
            updateDetectExistEnter(nodeItem.sensorDetect);
            updateDetectExistLeave(nodeItem.sensorKeepTime);
        });

    }

    /**
     * Stores the seconds in sensorDetect and shows them split into minutes and seconds through the
     * wn196_time_unit format; 150 gives minute 2 and sec 30.
     */
    private void updateDetectExistEnter(int update_time){
        nodeItem.sensorDetect = update_time;
        int minute = update_time / 60;
        int sec = update_time % 60;
        detectExistEnterTxv.setText(String.format(getString(R.string.wn196_time_unit), minute, sec));
    }

    /**
     * Same split for sensorKeepTime, so the existence leave time and the movement hold time share
     * one field.
     */
    private void updateDetectExistLeave(int update_time){
        nodeItem.sensorKeepTime = update_time;
        int minute = update_time / 60;
        int sec = update_time % 60;
        detectExistLeaveTxv.setText(String.format(getString(R.string.wn196_time_unit), minute, sec));
    }

    @Override
    public void onClick(View v) {

        if (v == imgBack) {
            onBackPressed();
        } else if(v == pirCheckbox) {

            // The flag follows the checkbox state after the click.
            nodeItem.pir_enable = pirCheckbox.isChecked() ? 1 : 0; // 0 : off | 1 : on

            // Turning PIR on sets sensorOption 13, turns the light sensor off and sets
            // light_sensor_adv_cfg to 129. Turning it off sets sensorOption 12, and sets 129 only
            // when the light sensor is already off.
            if (pirCheckbox.isChecked()) {
                nodeItem.sensorOption = 13;
                nodeItem.light_sensor_enable = 0;  // 0 : off
                nodeItem.light_sensor_adv_cfg = 129;
            } else {
                nodeItem.sensorOption = 12;
                if (nodeItem.light_sensor_enable == 0)
                    nodeItem.light_sensor_adv_cfg = 129;
            }
        }  else if(v == detectMove30secButton) { // 30 sec
            ShowMessenge.DbgLog(this.getClass().getSimpleName(),"click 30 sec");

            // Each keep time value is written only if its button is checked after the click.
            if(detectMove30secButton.isChecked()){
                nodeItem.sensorKeepTime = 30; // sec
            }
        } else if(v == detectMove1minButton) { // 1 min
            ShowMessenge.DbgLog(this.getClass().getSimpleName(),"click 1 min");

            if(detectMove1minButton.isChecked()){
                nodeItem.sensorKeepTime = 60; // sec
            }

        } else if(v == detectMove2minButton) { // 2 min
            ShowMessenge.DbgLog(this.getClass().getSimpleName(),"click 2 min");

            if(detectMove2minButton.isChecked()){
                nodeItem.sensorKeepTime = 120; // sec
            }


        } else if(v == sensitivityLowButton) {
            // Each sensitivity button sets sensorTrigger (90 low, 70 middle, 50 high). Unless
            // movement mode is active (sensorPresence 1), it also stores 5, 10 or 15 in
            // sensorPresence as the existence sensitivity.
            if(sensitivityLowButton.isChecked()){

                if(nodeItem.sensorPresence != 1)
                    nodeItem.sensorPresence = 5;

                nodeItem.sensorTrigger = 90;
            }
        } else if(v == sensitivityMiddleButton) {
            if(sensitivityMiddleButton.isChecked()) {

                if(nodeItem.sensorPresence != 1)
                    nodeItem.sensorPresence = 10;

                nodeItem.sensorTrigger = 70;
            }
        } else if(v == sensitivityHighButton) {
            if(sensitivityHighButton.isChecked()){

                if(nodeItem.sensorPresence != 1)
                    nodeItem.sensorPresence = 15;

                nodeItem.sensorTrigger = 50;
            }
        } else if(v == detectExistEnterTxv || v == detectExistLeaveTxv) {

        } else if(v == detectExistClickLayout) {

            // Entering existence mode takes sensorPresence from the checked sensitivity button. If
            // none is checked, sensorPresence keeps its old value.
            if(sensitivityLowButton.isChecked()){
                nodeItem.sensorPresence = 5;
            }else if(sensitivityMiddleButton.isChecked()){
                nodeItem.sensorPresence = 10;
            }else if(sensitivityHighButton.isChecked()){
                nodeItem.sensorPresence = 15;
            }

            setDetectExist();

        } else if(v == detectMoveClickLayout) {
            // Movement mode sets sensorDetect and sensorPresence to 1; after this, the sensitivity
            // handlers leave sensorPresence alone.
            nodeItem.sensorDetect = 1;
            nodeItem.sensorPresence = 1;
            setDetectMove();
        }
    }

    private void setDetectExist(){
        detectExistImage.setImageResource(R.drawable.icon_circle_checked_white);
        detectMoveImage.setImageResource(R.drawable.icon_circle_no_check_white);

        detectExistSettingLayout.setVisibility(View.VISIBLE);
        detectMoveSettingLayout.setVisibility(View.GONE);
    }

    private void setDetectMove(){

        // A keep time of 30, 60 or 120 seconds is kept as it is. Any other value is reset to 30
        // and its radio button is checked, so the movement panel shows one of its three choices.
        if(nodeItem.sensorKeepTime == 30 || nodeItem.sensorKeepTime == 60 ||  nodeItem.sensorKeepTime == 120) {

        }
        else
        {
            detectMove30secButton.setChecked(true);
            nodeItem.sensorKeepTime = 30;
        }

        detectExistImage.setImageResource(R.drawable.icon_circle_no_check_white);
        detectMoveImage.setImageResource(R.drawable.icon_circle_checked_white);

        detectExistSettingLayout.setVisibility(View.GONE);
        detectMoveSettingLayout.setVisibility(View.VISIBLE);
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
     * Closes the dialog only if busyShow counted one, so repeated motion notifications close it at
     * most once.
     */
    protected void busyDismiss(){
        if(busyCnt > 0){
            busyCnt --;
            runOnUiThread(()-> busyDialog.dismiss());
        }
    }
}
