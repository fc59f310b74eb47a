/*
 * Shows and edits the motion-sensor settings of one mesh node, picked by the MESH_ID extra, and
 * saves them through the gateway socket connection. Each resume requests the group list. The group
 * reply fills groupItems and lets setView turn the node's current target into a label and set both
 * checkboxes. Checkbox taps only change fields of the cached nodeItem, and nothing is sent until
 * Save. Save waits four seconds, checks that the node is online and sends the whole item. A motion
 * reply after that send opens the completion screen, while gateway errors, a lost device, OTA mode
 * or pair mode show a failure dialog.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcMotionSettingOptionActivity extends Bltc_eBEEActivity implements View.OnClickListener{
    private NodeItem nodeItem;
    private ArrayList<GroupItem> groupItems;
    private CheckBox motionCheck,dayNightCheck;
    private TextView nameTxv,currentSettingTxv;
    private Handler handler;
    private String groupName;
    /**
     * saveClick marks a save in progress and saveSent marks that the set command has actually gone
     * out. activityResult is only ever assigned false, so onResume requests the group list on
     * every resume.
     */
    private boolean saveClick,activityResult,saveSent;
    /**
     * busyShow and busyDismiss keep busyCnt at 0 or 1, so it records whether the busy dialog is up
     * rather than counting nested requests.
     */
    private int meshId,busyCnt;

    private LiteSwipeDetector swipeDetector;
    private BltcDialogMessage dialogMessage;
    private BltcBusyDialog busyDialog;

    /**
     * Touches on the content layout go to the swipe detector, and its return value decides whether
     * the event is consumed.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return swipeDetector.detectSwipe(motionEvent);
        }
    };
    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toLeft() {

        }

        @Override
        public void toRight() {
            // A right swipe acts like the back button.
            onBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_motion_setting_option);
        initView();
    }

    private void initView(){
        // eBEE_position belongs to the base activity and is passed unchanged to the edit and
        // setting screens.
        eBEE_position = getIntent().getIntExtra("POSITION",0);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID,0);
        saveClick = false;
        activityResult = false;
        busyCnt =0;
        groupName = "";
        handler = new Handler();
        groupItems = new ArrayList<>();
        busyDialog = new BltcBusyDialog(BltcMotionSettingOptionActivity.this);
        dialogMessage = new BltcDialogMessage(BltcMotionSettingOptionActivity.this);

        ((ImageView)findViewById(R.id.motion_setting_option_image_back)).setOnClickListener(BltcMotionSettingOptionActivity.this);
        ((ImageView)findViewById(R.id.motion_setting_option_image_setting)).setOnClickListener(BltcMotionSettingOptionActivity.this);

        motionCheck = findViewById(R.id.motion_setting_option_motion_checkbox);
        motionCheck.setOnClickListener(this);
        dayNightCheck = findViewById(R.id.motion_setting_option_day_night_checkbox);
        dayNightCheck.setOnClickListener(this);


        nameTxv = findViewById(R.id.motion_setting_option_name_txv);
        currentSettingTxv = findViewById(R.id.motion_setting_option_current_setting);

        ((TextView)findViewById(R.id.motion_setting_option_button_save)).setOnClickListener(BltcMotionSettingOptionActivity.this);
        ((TextView)findViewById(R.id.motion_setting_option_button_setting)).setOnClickListener(BltcMotionSettingOptionActivity.this);

        ((RelativeLayout)findViewById(R.id.motion_setting_option_content_layout)).setOnTouchListener(onTouchListener);
        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a gateway connection nothing is loaded, and nodeItem keeps its previous value,
        // which is null on the first resume.
        if(eBEE_gateway !=null && eBEE_gateway.socketConnect!=null){
            // The node is looked up again on every resume, so nodeItem follows the connection's
            // current entry for meshId after returning from other screens.
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            if(!activityResult) {
                // Only the group list is requested here. setView runs once ebee_notifyGroupChange
                // delivers it, so the labels and checkboxes stay unset behind the busy dialog
                // until then.
                eBEE_gateway.socketConnect.sendGListNoMember();
                busyShow();
            }
        }
    }

    /**
     * settingIds[0] selects what the motion sensor controls: above 1000 a group, exactly 256 all
     * lights, below 256 a single node by mesh id. For 257 to 1000, groupName keeps its previous
     * value.
     */
    private void setView(){
        ShowMessenge.DbgLog(getClass().getSimpleName(),"setView: "+nodeItem.motionToString());
        if(nodeItem.settingIds[0] >1000){
            boolean hasName = false;
            if(groupItems.size() >0){
                for(int i = 0;i<groupItems.size();i++){
                    if(nodeItem.settingIds[0] == groupItems.get(i).groupId){
                        hasName = true;
                        groupName = groupItems.get(i).groupName;
                        break;
                    }
                }
            }
            // A group missing from the list gets the default group name plus the id minus 1000, so
            // id 1003 shows the default name followed by 3.
            if(!hasName){
                groupName = getString(R.string.group_default_group_name)+(nodeItem.settingIds[0]-1000);
            }
        }else if(nodeItem.settingIds[0] == 256){
            groupName = getString(R.string.light_all_default);
        }else if(nodeItem.settingIds[0] < 256){
            groupName = eBEE_gateway.socketConnect.getNodeItem(nodeItem.settingIds[0]).nodeName;
        }

        // Views are updated through runOnUiThread, so setView can be called from any thread,
        // including the gateway callbacks.
        runOnUiThread(()->{
            nameTxv.setText(nodeItem.nodeName);
            currentSettingTxv.setText(groupName);
            motionCheck.setChecked(nodeItem.pir_enable==1);
            // Day/night shows as checked when either the timed mode or the sensor-based mode is
            // on.
            dayNightCheck.setChecked(nodeItem.light_sensor_time_enable==1 || nodeItem.light_sensor_enable==1);
        });
    }

    @Override
    protected void ebee_notifyGroupChange(String did, ArrayList groupList) {
        super.ebee_notifyGroupChange(did, groupList);
        // Callbacks are filtered by the gateway's device id, so events from other gateways are
        // ignored.
        if(did.equals(eBEE_gateway.mDID)){
            busyDismiss();
            groupItems = groupList;
            setView();
        }
    }

    @Override
    protected void ebee_notifyNodeGetMotion(String did, NodeItem nodeItem) {
        super.ebee_notifyNodeGetMotion(did, nodeItem);
        // saveSent is required as well as saveClick. This way a motion reply that arrives during
        // the four-second wait before sending is not taken as confirmation of this save.
        if(did.equals(eBEE_gateway.mDID) && saveClick && saveSent){
            saveClick = false;
            busyDismiss();
            startMotinoCompleted();
        }
    }

    @Override
    protected void ebee_notifyError(String did) {
        super.ebee_notifyError(did);
        if(did.equals(eBEE_gateway.mDID)){
            showFailed();
        }
    }

    @Override
    protected void ebee_disconnect(String did, String error) {
        super.ebee_disconnect(did, error);
        // Only the "Not found device" disconnect reason counts as a failure here; other reasons
        // are ignored.
        if(did.equals(eBEE_gateway.mDID)&& error.equals("Not found device")){
            showFailed();
        }
    }

    @Override
    protected void ebee_notifyOTAMode(String did, boolean mode) {
        super.ebee_notifyOTAMode(did, mode);
        // Entering OTA mode is treated like a command error and ends any pending operation with
        // the failure dialog.
        if(did.equals(eBEE_gateway.mDID)){
            showFailed();
        }
    }

    @Override
    protected void ebee_notifyPairMode(String did, boolean mode) {
        super.ebee_notifyPairMode(did, mode);
        if(did.equals(eBEE_gateway.mDID)){
            showFailed();
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.motion_setting_option_image_back:
                onBackPressed();
                break;
            case R.id.motion_setting_option_image_setting:
                startMotionEdit();
                break;
            case R.id.motion_setting_option_button_save:
                startSave();
                break;
            case R.id.motion_setting_option_button_setting:
                startSetting();
                break;
            case R.id.motion_setting_option_motion_checkbox:
                // Checkbox edits only change the in-memory nodeItem. They reach the device when
                // Save sends the whole item.
                if(motionCheck.isChecked()){
                    nodeItem.pir_enable =1;
                }else {
                    nodeItem.pir_enable =0;
                }
                break;
            case R.id.motion_setting_option_day_night_checkbox:
                if(dayNightCheck.isChecked()){
                    // Which day/night flag is set depends on light_sensor_time_on_sec: with 0 the
                    // timed flag is set and the sensor flag cleared, with any other value the
                    // reverse. So after a check exactly one of the two is on.
                    if(nodeItem.light_sensor_time_on_sec == 0){
                        nodeItem.light_sensor_time_enable =1;
                        nodeItem.light_sensor_enable =0;
                    }else {
                        nodeItem.light_sensor_time_enable =0;
                        nodeItem.light_sensor_enable =1;
                    }
                }else {
                    // Unchecking clears both flags, matching setView, which checks the box when
                    // either flag is 1.
                    nodeItem.light_sensor_enable =0;
                    nodeItem.light_sensor_time_enable =0;
                }
                break;
        }
    }

    private void startSave(){
        // saveClick blocks repeat taps while a save is pending. It is cleared by the motion reply,
        // by the offline check or by dismissing the failure dialog.
        if(!saveClick) {
            saveClick =true;
            saveSent = false;
            // The busy dialog stays up through the delay until the motion reply, the offline
            // branch or a failure dismisses it.
            busyShow();
            // isOnline is read when the 4000 ms delay ends, not at the tap, so a node that goes
            // offline during the wait gets the offline dialog instead of the command.
            handler.postDelayed(()->{
                if(nodeItem.isOnline){
                    saveSent = true;
                    eBEE_gateway.socketConnect.sendNodeSetMotionSensor(nodeItem);
                }else {
                    saveClick = false;
                    busyDismiss();
                    showOfflinePeripheral();
                }
            },4000);
        }
    }
    private void startMotionEdit(){
        Intent intent = new Intent(BltcMotionSettingOptionActivity.this,BltcLightEditActivity.class);
        intent.putExtra("POSITION", eBEE_position);
        intent.putExtra(MainActivity.MESH_ID,meshId);
        // This extra, set to true, is the only difference from the edit intent the title page
        // sends.
        intent.putExtra("Motion setting",true);
        startActivity(intent);
    }

    private void startSetting(){
        Intent intent = new Intent(BltcMotionSettingOptionActivity.this,BltcSwitchSelectedOptionActivity.class);
        intent.putExtra("POSITION", eBEE_position);
        intent.putExtra(MainActivity.MESH_ID,meshId);
        // Request code 333 is never checked, since onActivityResult only logs the node's motion
        // settings.
        startActivityForResult(intent,333);
    }

    private void startMotinoCompleted(){
        Intent intent = new Intent(BltcMotionSettingOptionActivity.this,BltcPeripheralSettingCompletedActivity.class);
        intent.putExtra("TYPE",13);
        startActivity(intent);
    }

    private void showFailed() {
        busyDismiss();
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.ebee_alert_web_api_command_failed));
        // Dismissing the failure dialog clears saveClick so Save can be tapped again; busyDismiss
        // above has already hidden the busy dialog.
        dialogMessage.setOnButtonClickListener((view)->{
            saveClick = false;
            runOnUiThread(()->{
                dialogMessage.dismiss();
            });
        });
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        if(!isFinishing()) {
            runOnUiThread(() -> {
                dialogMessage.show();
            });
        }
    }

    private void showOfflinePeripheral() {
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(String.format(getString(R.string.light_peripheral_check_wake_up),nodeItem.nodeName));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        // This listener only dismisses, because saveClick was already cleared before this dialog
        // is shown.
        dialogMessage.setOnButtonClickListener((view)->{
            runOnUiThread(()->{
                dialogMessage.dismiss();
            });
        });
        if(!isFinishing()) {
            runOnUiThread(() -> {
                dialogMessage.show();
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ShowMessenge.DbgLog(getClass().getSimpleName(),"activityResult: "+nodeItem.motionToString());
    }

    /**
     * Only the first call shows the dialog. While busyCnt is 1, further calls do nothing, so one
     * busyDismiss hides it.
     */
    private void busyShow() {
        if(!isFinishing()) {
            if(busyCnt ==0) {
                busyCnt++;
                runOnUiThread(() -> {
                    busyDialog.show();
                });
            }
        }
    }

    private void busyDismiss() {
        // With busyCnt at 0 this does nothing, so several callbacks may each call it without
        // driving the count negative.
        if(busyCnt >0) {
            busyCnt--;
            runOnUiThread(()->{
                busyDialog.dismiss();
            });
        }
    }
}
