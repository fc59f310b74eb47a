/*
 * Lets the user choose whether a sensor node uses its PIR motion input or automatic dimming, shows
 * which group, node or all-lights target the sensor currently drives, and writes the choice back
 * through the gateway connection. onResume takes the NodeItem for the mesh id and asks for the
 * group list, and the group-change callback then fills in the screen through setView. The
 * checkboxes only edit the shared nodeItem. startSave sends one or two set commands, and
 * ebee_notifyNodeGetMotion chains the second command and finishes the save. The saveClick,
 * setMotionSensorV2 and setMMWavePh13 flags record which step of that sequence is pending.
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

public class BltcSensorSettingOptionActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    /**
     * Mesh address of the sensor node, read from the intent; it is 0 when the extra is missing.
     */
    private int meshId;

    /**
     * saveClick blocks a second save while one is pending; setMotionSensorV2 and setMMWavePh13
     * mark which set command the next motion reply answers.
     */
    private boolean
            activityResult,
            saveClick,
            setMotionSensorV2,
            setMMWavePh13;

    private TextView
            nameTxv,
            currentSettingTxv;

    private Handler
            handler;

    private BltcBusyDialog
            busyDialog;

    /**
     * Count of shown busy dialogs, kept between 0 and 1 by busyShow and busyDismiss so the dialog
     * is never stacked and a dismiss without a show does nothing.
     */
    private int
            busyCnt;

    private LiteSwipeDetector
            swipeDetector;

    /**
     * Label for the sensor's current target, built by setView and read later inside its UI-thread
     * runnable.
     */
    private String
            groupName;

    private ArrayList<GroupItem>
            groupItems;

    /**
     * The node being edited; the checkbox handlers change its fields directly and startSave sends
     * it, so edits live only in this object until they are saved.
     */
    private NodeItem
            nodeItem;

    private CheckBox
            pirCheckBox,
            autoDimCheckBox;

    private BltcDialogMessage
            dialogMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_sensor_setting_option);

        initView();
    }

    private void initView() {
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);

        saveClick = false;
        activityResult = false;
        setMotionSensorV2 = false;
        setMMWavePh13 = false;

        busyCnt = 0;
        groupName = "";

        // Handler on the main looper, used by startSave to delay the save commands.
        handler = new Handler();
        groupItems = new ArrayList<>();

        busyDialog = new BltcBusyDialog(this);
        dialogMessage = new BltcDialogMessage(this);

        ((ImageView) findViewById(R.id.sensor_setting_option_image_back)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.sensor_setting_option_image_setting)).setOnClickListener(this);

        pirCheckBox = findViewById(R.id.sensor_setting_option_pir_checkbox);
        pirCheckBox.setOnClickListener(this);

        autoDimCheckBox = findViewById(R.id.sensor_setting_option_auto_dim_checkbox);
        autoDimCheckBox.setOnClickListener(this);

        nameTxv = findViewById(R.id.sensor_setting_option_name_txv);
        currentSettingTxv = findViewById(R.id.sensor_setting_option_current_setting);

        ((TextView) findViewById(R.id.sensor_setting_option_button_save)).setOnClickListener(this);
        ((TextView) findViewById(R.id.sensor_setting_option_button_setting)).setOnClickListener(this);

        ((RelativeLayout) findViewById(R.id.sensor_setting_option_content_layout)).setOnTouchListener(onTouchListener);
        // A right swipe over the content layout acts as back; a left swipe does nothing.
        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the gateway or its socket is absent, nodeItem keeps its old value and no group
        // request is made.
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);

            // Unless activityResult is set, each resume asks for the group list and shows the busy
            // dialog; the reply arrives in ebee_notifyGroupChange, which closes the dialog and
            // draws the screen.
            if (!activityResult) {
                eBEE_gateway.socketConnect.sendGListNoMember();
                busyShow();
            }
        }
    }

    /**
     * Turns settingIds[0] into a display name: a matching group name from groupItems, a default
     * group label, the all-lights label, the n/a label, or the name of the single node with that
     * mesh id.
     */
    private void setView() {
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "setView: " + nodeItem.sensorToString() + ", " + nodeItem.motionV2ToString());

        // Ids above 1000 are groups (offset by 1000), 256 is all lights, 1..255 a single node
        if (nodeItem.settingIds[0] > 1000) {
            boolean exactGroupName = false;

            if (groupItems.size() > 0) {
                for (int i = 0; i < groupItems.size(); i++) {
                    if (nodeItem.settingIds[0] == groupItems.get(i).groupId) {
                        groupName = groupItems.get(i).groupName;
                        exactGroupName = true;
                        break;
                    }
                }
            }
            // When no group in the list has this id, the default group name plus the group number
            // is used; for example, 1003 with no match gives the default name followed by 3.
            groupName = exactGroupName ? groupName : getString(R.string.group_default_group_name) + (nodeItem.settingIds[0] - 1000);
        }
        else if(nodeItem.settingIds[0] == 256) groupName = getString(R.string.light_all_default);
        else if (nodeItem.settingIds[0] == 0) groupName = getString(R.string.sensor_select_na);
        else if (nodeItem.settingIds[0] < 256) groupName = eBEE_gateway.socketConnect.getNodeItem(nodeItem.settingIds[0]).nodeName;
        else groupName = getString(R.string.sensor_select_na);

        // The widgets are set on the UI thread because setView is reached from the gateway group
        // callback.
        runOnUiThread(() -> {
            nameTxv.setText(nodeItem.nodeName);
            currentSettingTxv.setText(groupName);
            pirCheckBox.setChecked(nodeItem.pir_enable == 1);
            // Auto dim shows as checked when either light_sensor_time_enable or
            // light_sensor_enable is 1.
            autoDimCheckBox.setChecked(nodeItem.light_sensor_time_enable == 1 || nodeItem.light_sensor_enable == 1);
        });
    }

    private final View.OnTouchListener
            onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return swipeDetector.detectSwipe(event);
        }
    };

    private final LiteSwipeDetector.LiteSwipeListener
            swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toLeft() {

        }

        @Override
        public void toRight() {
            onBackPressed();
        }
    };

    @Override
    protected void ebee_notifyGroupChange(String deviceId, ArrayList groupItems) {
        super.ebee_notifyGroupChange(deviceId, groupItems);

        // Callbacks for other gateways are ignored; the new group list replaces the local copy
        // before setView resolves the target name.
        if (deviceId.equals(eBEE_gateway.mDID)) {
            busyDismiss();
            this.groupItems = groupItems;
            setView();
        }
    }

    @Override
    protected void ebee_notifyNodeGetMotion(String deviceId, NodeItem data) {
        super.ebee_notifyNodeGetMotion(deviceId, data);

        // Only replies that arrive during a save are handled. For typeId 32, a single V2 command
        // completes the save. For other nodes the order depends on the reply's pir_enable: with
        // PIR on, the V2 reply triggers the MMWave command and the MMWave reply completes; with
        // PIR off, the MMWave reply triggers the V2 command and the V2 reply completes.
        if (deviceId.equals(eBEE_gateway.mDID) && saveClick) {
            if (data.typeId == 32) {
                if (setMotionSensorV2) {
                    saveClick = false;
                    busyDismiss();

                    startCompleted();
                }
            }
            else if (data.pir_enable == 1) {
                if (setMotionSensorV2) {
                    setMotionSensorV2 = false;
                    setMMWavePh13 = true;
                    // The second command is built from the reply's NodeItem, not from nodeItem.
                    eBEE_gateway.socketConnect.sendNodeSetMMWavePh13Sensor(data);
                }
                else if(setMMWavePh13) {
                    setMMWavePh13 = false;
                    saveClick = false;
                    busyDismiss();

                    startCompleted();
                }
            }
            else {
                if (setMotionSensorV2) {
                    setMotionSensorV2 = false;
                    saveClick = false;
                    busyDismiss();

                    startCompleted();
                }
                else if(setMMWavePh13) {
                    setMotionSensorV2 = true;
                    eBEE_gateway.socketConnect.sendNodeSetMotionSensorV2(data);
                }
            }
        }
    }

    @Override
    protected void ebee_notifyError(String deviceId) {
        super.ebee_notifyError(deviceId);

        // Any error from this gateway ends the wait and shows the failure dialog.
        if (deviceId.equals(eBEE_gateway.mDID)) showFailed();
    }

    @Override
    protected void ebee_disconnect(String deviceId, String msg) {
        super.ebee_disconnect(deviceId, msg);

        // Only the two listed disconnect messages count as failure; any other disconnect message
        // leaves the screen as it is.
        if (deviceId.equals(eBEE_gateway.mDID) && (msg.equals("Not found device") || msg.equals("Timeout"))) showFailed();
    }

    @Override
    protected void ebee_notifyOTAMode(String deviceId, boolean isOTA) {
        super.ebee_notifyOTAMode(deviceId, isOTA);

        // Entering OTA mode is treated as a failed command, whatever the isOTA value.
        if (deviceId.equals(eBEE_gateway.mDID)) showFailed();
    }

    @Override
    protected void ebee_notifyPairMode(String deviceId, boolean isPairMode) {
        super.ebee_notifyPairMode(deviceId, isPairMode);

        // Pair mode is handled the same way, regardless of isPairMode.
        if (deviceId.equals(eBEE_gateway.mDID)) showFailed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sensor_setting_option_image_back:
                onBackPressed();
                break;

            // Checking PIR clears auto dim, sets sensorOption 13, and sets light_sensor_adv_cfg to
            // 1 for typeId 32 or 129 for other types; unchecking sets sensorOption 12 and resets
            // adv_cfg to 129 only if the light sensor is also off.
            case R.id.sensor_setting_option_pir_checkbox:
                nodeItem.pir_enable = pirCheckBox.isChecked() ? 1 : 0;
                if (pirCheckBox.isChecked()) {
                    autoDimCheckBox.setChecked(false);
                    nodeItem.sensorOption = 13;
                    nodeItem.light_sensor_enable = 0;
                    if (nodeItem.typeId == 32) nodeItem.light_sensor_adv_cfg = 1;
                    else nodeItem.light_sensor_adv_cfg = 129;
                }
                else {
                    nodeItem.sensorOption = 12;
                    if (nodeItem.light_sensor_enable == 0) nodeItem.light_sensor_adv_cfg = 129;
                }
                break;

            // Checking auto dim clears PIR and sets sensorOption 12, pir_enable 0 and adv_cfg 1;
            // unchecking resets adv_cfg to 129 only when PIR is also off, so the two options are
            // never both on.
            case R.id.sensor_setting_option_auto_dim_checkbox:
                nodeItem.light_sensor_enable = autoDimCheckBox.isChecked() ? 1 : 0;
                if (autoDimCheckBox.isChecked()) {
                    pirCheckBox.setChecked(false);
                    nodeItem.sensorOption = 12;
                    nodeItem.pir_enable = 0;
                    nodeItem.light_sensor_adv_cfg = 1;
                }
                else {
                    if (nodeItem.pir_enable == 0) nodeItem.light_sensor_adv_cfg = 129;
                }
                break;

            case  R.id.sensor_setting_option_button_save:
                startSave();
                break;

            case R.id.sensor_setting_option_image_setting:
                startEdit();
                break;

            case R.id.sensor_setting_option_button_setting:
                startSetting();
                break;

            default:
                break;
        }
    }

    /**
     * Starts at most one pending save: the busy dialog shows at once and the commands go out 4000
     * ms later, after which the sequence continues in ebee_notifyNodeGetMotion.
     */
    private void startSave() {
        if (!saveClick) {
            saveClick = true;
            busyShow();

            handler.postDelayed(() -> {
                if (nodeItem.isOnline) {
                    // A keep time other than 30, 60 or 120 is reset to 30; for example, 45 becomes
                    // 30.
                    if (!(nodeItem.sensorKeepTime == 30 || nodeItem.sensorKeepTime == 60 || nodeItem.sensorKeepTime == 120)) nodeItem.sensorKeepTime = 30;

                    if (nodeItem.pir_enable == 1) {
                        // With PIR on, a threshold other than 50, 25 or 10 becomes 25; with PIR
                        // off it is sent as 165.
                        if (!(nodeItem.pir_threshold == 50 || nodeItem.pir_threshold == 25 || nodeItem.pir_threshold == 10)) nodeItem.pir_threshold = 25;
                    }
                    else nodeItem.pir_threshold = 165;

                    // typeId 32 gets only the V2 command; other nodes start with V2 when PIR is on
                    // and with MMWave when it is off, which matches the chaining in
                    // ebee_notifyNodeGetMotion.
                    if (nodeItem.typeId == 32) {
                        setMotionSensorV2 = true;
                        eBEE_gateway.socketConnect.sendNodeSetMotionSensorV2(nodeItem);
                    }
                    else {
                        if (nodeItem.pir_enable == 1) {
                            setMotionSensorV2 = true;
                            eBEE_gateway.socketConnect.sendNodeSetMotionSensorV2(nodeItem);
                        }
                        else {
                            setMMWavePh13 = true;
                            eBEE_gateway.socketConnect.sendNodeSetMMWavePh13Sensor(nodeItem);
                        }
                    }
                }
                else {
                    // An offline node is sent nothing; the busy dialog closes and the user is
                    // asked to wake the peripheral.
                    busyDismiss();
                    showOfflinePeripheral();
                }
            }, 4000);
        }
    }

    private void startEdit() {
        Intent intent = new Intent(BltcSensorSettingOptionActivity.this, BltcLightEditActivity.class);
        intent.putExtra("POSITION", eBEE_position);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("Motion setting" , true);

        startActivity(intent);
    }

    private void startSetting() {
        Intent intent = new Intent(BltcSensorSettingOptionActivity.this, BltcSensorSettingActivity.class);
        intent.putExtra("POSITION", eBEE_position);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        // Request code 333 is not checked anywhere; onActivityResult only logs the node's sensor
        // state.
        startActivityForResult(intent, 333);
    }

    private void startCompleted() {
        Intent intent = new Intent(BltcSensorSettingOptionActivity.this, BltcPeripheralSettingCompletedActivity.class);
        intent.putExtra("TYPE", 13);
        startActivity(intent);
    }

    /**
     * Closes the busy dialog and shows a one-button warning; pressing the button clears saveClick
     * so the user can save again.
     */
    private void showFailed() {
        busyDismiss();

        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.ebee_alert_web_api_command_failed));
        dialogMessage.setOnButtonClickListener(view -> {
            saveClick = false;
            runOnUiThread(() -> dialogMessage.dismiss());
        });
        dialogMessage.setButtonName(getString(R.string.button_i_know));

        // The dialog is shown only while the activity is not finishing.
        if(!isFinishing()) runOnUiThread(() -> dialogMessage.show());
    }

    private void showOfflinePeripheral() {
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(String.format(getString(R.string.light_peripheral_check_wake_up), nodeItem.nodeName));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(view -> runOnUiThread(() -> dialogMessage.dismiss()));

        if (!isFinishing()) runOnUiThread(() -> dialogMessage.show());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "activityResult: " + nodeItem.sensorToString());
    }

    /**
     * Shows the busy dialog only when none is shown and the activity is not finishing.
     */
    private void busyShow() {
        if (!this.isFinishing() && (busyCnt == 0)) {
            busyCnt++;
            runOnUiThread(() -> busyDialog.show());
        }
    }

    /**
     * Closes the dialog only if busyShow counted one, so extra calls from several callbacks do
     * nothing.
     */
    private void busyDismiss() {
        if (busyCnt > 0) {
            busyCnt--;
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }
}
