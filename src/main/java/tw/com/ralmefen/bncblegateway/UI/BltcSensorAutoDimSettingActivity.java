/*
 * Shows and edits the light-sensor auto-dim setting of one mesh node. onResume takes the NodeItem
 * for the intent's mesh id from the gateway's socket connection, and setView copies its enable
 * flag and threshold into the checkbox and seek bar on the UI thread. Motion notifications for the
 * same gateway and mesh id reload the node and close the busy dialog. The checkbox and seek bar
 * write their changes straight into that NodeItem's fields.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

public class BltcSensorAutoDimSettingActivity extends Bltc_eBEEActivity implements View.OnClickListener{

    private BltcBusyDialog busyDialog;

    /**
     * Gates the busy dialog: busyShow only raises it from 0, so it stays at 0 or 1.
     */
    private int busyCnt;

    private int meshId;
    private NodeItem nodeItem;

    private ImageView imgBack;

    private CheckBox autoDimCheckbox;
    private BubbleChatSeekBar brightnessThresholdSeekbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_sensor_auto_dim_setting);

        busyDialog = new BltcBusyDialog(this);
        busyCnt = 0;

        initView();
    }

    private void initView(){
        // eBEE_position is inherited from Bltc_eBEEActivity and defaults to 0 when the extra is
        // absent.
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);

        imgBack = findViewById(R.id.sensor_auto_dim_setting_image_back);
        imgBack.setOnClickListener(this);

        autoDimCheckbox = findViewById(R.id.sensor_auto_dim_setting_auto_dim_checkbox);
        autoDimCheckbox.setOnClickListener(this);

        brightnessThresholdSeekbar = findViewById(R.id.sensor_auto_dim_setting_brightness_threshold_seekbar);
        brightnessThresholdSeekbar.setOnSeekBarChangeListener(brightnessThresholdListener);
        
        // The bubble size comes from dimension resources, truncated to whole pixels.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) getResources().getDimension(R.dimen.sensor_bubble_width), (int) getResources().getDimension(R.dimen.sensor_bubble_height));
        brightnessThresholdSeekbar.setBubbleLayout(params);
    }

    /**
     * Clamps the threshold to 50..2450 and stores a 100-lux window around it. For example, 3000
     * becomes 2450, giving sensorMax 2500 and sensorMin 2400. Setting progress from code does not
     * re-enter this method, because the listener ignores changes that did not come from the user.
     */
    private void updateAutoDimBrightnessThreshold(int value) {
        if (value > 2450) {
            value = 2450;
        } else if (value < 50) {
            value = 50;
        }

        nodeItem.sensorMax = value + 50;
        nodeItem.sensorMin = value - 50;

        brightnessThresholdSeekbar.setBubbleText(value + " lux");
        brightnessThresholdSeekbar.setProgress(value);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a connected gateway, nodeItem stays null and the views keep their layout
        // defaults.
        if(eBEE_gateway != null && eBEE_gateway.socketConnect != null){
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            setView();
        }
    }

    @Override
    protected void ebee_notifyNodeGetMotion(String mDID, NodeItem nodeItem)
    {
        super.ebee_notifyNodeGetMotion(mDID, nodeItem);

        if(mDID.equals(eBEE_gateway.mDID))
        {
            // This reads this.nodeItem, so it needs onResume to have loaded the node first.
            if(nodeItem.meshId == this.nodeItem.meshId) {
                busyDismiss();
                // The node is fetched again by meshId rather than taken from the callback
                // argument.
                this.nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
                setView();
            }
        }
    }

    @Override
    protected void ebee_notifyError(String mDID) {
        super.ebee_notifyError(mDID);
        mDID.equals(eBEE_gateway.mDID);
    }

    @Override
    protected void ebee_notifyChange(String mDID, boolean isChange) {
        super.ebee_notifyChange(mDID, isChange);
        mDID.equals(eBEE_gateway.mDID);
    }

    protected void setView() {
        this.runOnUiThread(()->{
            autoDimCheckbox.setChecked(nodeItem.light_sensor_enable == 1);

            // get sensor min and max value, show avg value in seekbar
            int avgValue = (nodeItem.sensorMax + nodeItem.sensorMin) / 2;
            // The average round-trips with the clamp: max 2500 and min 2400 give 2450, which
            // stores the same window. Integer division drops halves, so 301 and 200 give 250.
            updateAutoDimBrightnessThreshold(avgValue);
        });
    }

    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            this.onBackPressed();
        } else if (view == autoDimCheckbox) {

            // Checking enables the light sensor, clears pir_enable and sets the option and
            // advanced-config values. Unchecking changes light_sensor_adv_cfg only when PIR is
            // already off.
            nodeItem.light_sensor_enable = autoDimCheckbox.isChecked() ? 1 : 0;
            if (autoDimCheckbox.isChecked()) {
                nodeItem.pir_enable = 0;
                nodeItem.sensorOption = 12;
                nodeItem.light_sensor_adv_cfg = 1;
            } else {
                if(nodeItem.pir_enable == 0)
                    nodeItem.light_sensor_adv_cfg = 129;
            }

        }
    }

    protected void busyShow() {
        // No dialog is shown once the activity is finishing.
        if(isFinishing()) return;
        if(busyCnt==0) {
            busyCnt++;
            this.runOnUiThread(()-> busyDialog.show());
        }
    }

    protected void busyDismiss() {
        if(busyCnt>0) {
            busyCnt--;
            this.runOnUiThread(()-> busyDialog.dismiss());
        }
    }

    private final SeekBar.OnSeekBarChangeListener brightnessThresholdListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

            // b is the fromUser flag, so only drags by the user update the threshold.
            if (seekBar == brightnessThresholdSeekbar && b)
                runOnUiThread(() -> updateAutoDimBrightnessThreshold(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
}
