/*
 * Edits a motion node's PIR settings: on/off, hold time (30, 60 or 120, tied to the 30 s, 1 min
 * and 2 min buttons) and sensitivity threshold (10 high, 25 medium, 50 low). onResume fetches the
 * NodeItem for the intent's mesh id, setView shows its values and hides the save bar, and each
 * click writes the chosen value into that node and shows the bar. The bar's left button shows a
 * busy dialog and sends the node with sendNodeSetMMWaveSensor; a later notification from this
 * gateway dismisses it, then refreshes the view, goes back, or does nothing more on error. Fields,
 * setView and getData are protected, so a subclass can reuse or replace them.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

public class BltcMotionSensorSettingActivity extends Bltc_eBEEActivity implements View.OnClickListener {
    protected NodeItem nodeItem;
    /**
     * busyCnt is 0 or 1, tracking whether the busy dialog is up; busyShow and busyDismiss keep it
     * in that range.
     */
    protected int meshId, busyCnt;
    protected CheckBox motionCheck;
    protected RadioButton motion30sec, motion1min, motion2min;
    protected RadioButton sensitivitylow, sensitivitymedium, sensitivityhigh;
    protected BltcTwoButtonBar twoButtonBar;
    protected BltcBusyDialog busyDialog;
    protected RadioGroup sensitivityLayout;
    protected LinearLayout adapterSensitivityLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_motion_sensor_setting);
        busyDialog = new BltcBusyDialog(this);
        busyCnt = 0;
        initView();
    }

    private void initView(){
        eBEE_position = getIntent().getIntExtra("POSITION",0);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID,0);
        ImageView imageBack = findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);
        motionCheck = findViewById(R.id.motion_checkbox);
        motionCheck.setOnClickListener(this);
        motion30sec = findViewById(R.id.time_30_sec);
        motion30sec.setOnClickListener(this);
        motion1min = findViewById(R.id.time_1_min);
        motion1min.setOnClickListener(this);
        motion2min = findViewById(R.id.time_2_min);
        motion2min.setOnClickListener(this);
        sensitivitylow = findViewById(R.id.sensitivity_low);
        sensitivitylow.setOnClickListener(this);
        sensitivitymedium = findViewById(R.id.sensitivity_medium);
        sensitivitymedium.setOnClickListener(this);
        sensitivityhigh = findViewById(R.id.sensitivity_high);
        sensitivityhigh.setOnClickListener(this);
        twoButtonBar = findViewById(R.id.two_button_bar);
        twoButtonBar.setOnTwoButtonClickListener(new BltcTwoButtonBar.OnTwoButtonClickListener() {
            @Override
            public void clickLeft() {
                busyShow();
                // Sends the whole edited node; the busy dialog stays until a get-motion, change or
                // error notification from this gateway dismisses it.
                eBEE_gateway.socketConnect.sendNodeSetMMWaveSensor(nodeItem);
            }

            @Override
            public void clickRight() {

            }
        });
        sensitivityLayout = findViewById(R.id.radio_group_sensitivity);
        adapterSensitivityLayout = findViewById(R.id.adapter_sensitivity_layout);
        // This screen uses the radio-group sensitivity controls and hides the adapter sensitivity
        // layout.
        runOnUiThread(() -> {
            adapterSensitivityLayout.setVisibility(View.GONE);
            sensitivityLayout.setVisibility(View.VISIBLE);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (eBEE_gateway == null){
            return;
        }
        if (eBEE_gateway.socketConnect == null){
            return;
        }
        nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
        setView();
        // getData runs after setView, once the stored values are on screen.
        getData();
    }

    @Override
    protected void ebee_notifyNodeGetMotion(String did, NodeItem nodeItem) {
        super.ebee_notifyNodeGetMotion(did, nodeItem);
        if (did.equals(eBEE_gateway.mDID)){
            // The parameter shadows the field; only a report for this screen's mesh id refreshes
            // it, and the node is then re-read from the socket connection by meshId rather than
            // taken from the parameter.
            if (nodeItem.meshId == this.nodeItem.meshId){
                busyDismiss();
                this.nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
                setView();
            }
        }
    }

    @Override
    protected void ebee_notifyError(String did) {
        super.ebee_notifyError(did);
        if (did.equals(eBEE_gateway.mDID)){
            // Any error from this gateway ends the busy state and leaves the view as it is.
            busyDismiss();
        }
    }

    @Override
    protected void ebee_notifyChange(String did, boolean isContinue) {
        super.ebee_notifyChange(did, isContinue);
        if (did.equals(eBEE_gateway.mDID)) {
            // Any change notification from this gateway dismisses the busy dialog and leaves the
            // screen, whether or not a save was pending.
            busyDismiss();
            onBackPressed();
        }
    }

    /**
     * Empty hook, called from onResume after setView.
     */
    protected void getData() {}

    protected void setView(){
        runOnUiThread(() -> {
            // Hidden on every refresh, so the save bar appears only after a later edit.
            twoButtonBar.setVisibility(View.INVISIBLE);
            motionCheck.setChecked(nodeItem.pir_enable == 1);
            // Values other than 30, 60 or 120 leave the time buttons unchanged; likewise
            // thresholds other than 10, 25 or 50 leave the sensitivity buttons unchanged.
            switch (nodeItem.pir_time) {
                case 30:
                    motion30sec.setChecked(true);
                    break;
                case 60:
                    motion1min.setChecked(true);
                    break;
                case 120:
                    motion2min.setChecked(true);
                    break;
            }
            switch (nodeItem.pir_threshold) {
                case 10:
                    sensitivityhigh.setChecked(true);
                    break;
                case 25:
                    sensitivitymedium.setChecked(true);
                    break;
                case 50:
                    sensitivitylow.setChecked(true);
                    break;
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.motion_checkbox:
                // Mirrors the box into pir_enable as 1 or 0.
                if (motionCheck.isChecked()){
                    nodeItem.pir_enable = 1;
                }else {
                    nodeItem.pir_enable = 0;
                }
                break;
            // A lower threshold means higher sensitivity: high writes 10, medium 25, low 50.
            case R.id.sensitivity_high:
                if (sensitivityhigh.isChecked()){
                    nodeItem.pir_threshold = 10;
                }
                break;
            case R.id.sensitivity_low:
                if (sensitivitylow.isChecked()){
                    nodeItem.pir_threshold = 50;
                }
                break;
            case R.id.sensitivity_medium:
                if (sensitivitymedium.isChecked()){
                    nodeItem.pir_threshold = 25;
                }
                break;
            case R.id.time_1_min:
                if (motion1min.isChecked()){
                    nodeItem.pir_time = 60;
                }
                break;
            case R.id.time_2_min:
                if (motion2min.isChecked()){
                    nodeItem.pir_time = 120;
                }
                break;
            case R.id.time_30_sec:
                if (motion30sec.isChecked()){
                    nodeItem.pir_time = 30;
                }
                break;
        }
        // A change shows the save bar that setView hides.
        if (view.getId() != R.id.image_back) {
            runOnUiThread(() -> twoButtonBar.setVisibility(View.VISIBLE));
        }
    }

    protected void busyShow(){
        if (!isFinishing()){
            // Shows the dialog only from a count of 0, so repeated saves before a reply do not
            // stack dialogs; two clicks leave busyCnt at 1.
            if (busyCnt == 0){
                busyCnt++;
                runOnUiThread(() -> busyDialog.show());
            }
        }
    }
    protected void busyDismiss(){
        // Calls at 0 do nothing, so an error followed by a change notification dismisses the
        // dialog only once.
        if (busyCnt > 0){
            busyCnt--;
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }
}
