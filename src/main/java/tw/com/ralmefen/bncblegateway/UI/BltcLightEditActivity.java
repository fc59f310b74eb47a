/*
 * Shows the edit menu for one mesh node, chosen by the mesh address in the launching intent, and
 * runs whichever menu action is tapped. onStart rebuilds the list of menu rows from the node's
 * type id and the MOTION_SETTING extra, and onItemClick dispatches by matching the tapped row's
 * title against the title strings stored in this activity's fields. Removal and node-info requests
 * are sent through the gateway connection and completed asynchronously by the ebee_* callbacks,
 * which use the getNodeInfo and removeLight flags to know a reply is awaited. A removal that gets
 * no callback within 10 seconds runs deleteRunnable, which shows a failure message. The busy
 * dialog is shown and hidden through busyCnt, so overlapping requests show it only once.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.BltcMenuList;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.SceneController;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcLightEditActivity extends Bltc_eBEEActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Intent extra keys: MOTION_SETTING is read in onStart to pick the menu variant, and BLEUID
     * and MACADDRESS carry gateway and node data into the about screen.
     */
    public static final String BLEUID = "BLEUID";
    public static final String MACADDRESS = "Mac address";
    public static final String MOTION_SETTING = "Motion setting";

    private TextView textName;
    private RelativeLayout lightEditBackground, layoutLabel;

    /**
     * Menu rows in display order; onItemClick reads the row at the tapped position, so the list
     * order must match what the adapter shows.
     */
    private ArrayList<BltcMenuList> editAction;
    private int meshAddress;
    private NodeItem nodeItem;
    /**
     * Titles of the menu entries that onItemClick compares against, tested in a fixed order where
     * the first match wins; stringWMode is assigned in two places in onStart from the same
     * resource.
     */
    private String stringRemoveLight, stringRename, stringWMode, stringAbout, stringMotionSetting, stringDayNight, stringSensorSetting, stringPIRSetting, stringAutoDimSetting;

    private BltcDialogInfo dialogInfo;
    /**
     * True while a node-get request is outstanding; set after sendNodeGet and cleared by the
     * node-change or disconnect callback.
     */
    private boolean getNodeInfo;

    private Handler mHandler = new Handler();
    /**
     * Set once a remove command is sent, then consumed by the next notify or trigger-listen
     * callback from this gateway, which treats it as a successful removal. Being static, it is
     * shared by every instance of this class in the process, which is why onCreate resets it.
     */
    private static boolean removeLight;

    /**
     * textColor 0 keeps the adapter's default styling; -1 is the int value of opaque white and is
     * chosen for types drawn on the peripheral background. busyCnt only ever holds 0 or 1, because
     * busyShow increments it only from 0.
     */
    private int textColor, busyCnt;
    /**
     * Timeout for a pending removal: posted 10 seconds ahead when the remove is confirmed, and
     * cancelled in removeLight() once a gateway callback reports back.
     */
    private Runnable deleteRunnable;
    private BltcBusyDialog busyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_light_edit);

        // Falls back to address 0 when the extra is missing; eBEE_position is inherited from the
        // base activity and forwarded to every launched activity.
        meshAddress = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);

        // Clears any removal left pending by an earlier instance, so it cannot be consumed by this
        // screen's callbacks.
        removeLight = false;
        getNodeInfo = false;
        textColor = 0;
        busyCnt = 0;

        stringRemoveLight = stringRename = stringWMode = stringAbout = stringMotionSetting = stringDayNight = stringSensorSetting = stringPIRSetting = stringAutoDimSetting = "";

        dialogInfo = new BltcDialogInfo(this);
        busyDialog= new BltcBusyDialog(this);

        textName = (TextView)findViewById(R.id.text_group_name);
        ImageView imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);
        lightEditBackground = (RelativeLayout)findViewById(R.id.layout_light_edit);
        layoutLabel = (RelativeLayout)findViewById(R.id.layout_label);

        // A single Runnable instance is kept so removeCallbacks in removeLight() can cancel
        // exactly the object that postDelayed queued.
        deleteRunnable = this::showDeleteFailed;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without a gateway or its connection the menu is never built and the list gets no adapter.
        if ((eBEE_gateway == null) || (eBEE_gateway.socketConnect == null)) return;
        if (eBEE_gateway.socketConnect != null) {
            // Looks up the node record cached by the gateway connection; every later type and
            // online check in this activity reads this reference.
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshAddress);
            runOnUiThread(() -> textName.setText(nodeItem.nodeName));
        }
        // Rebuilt on every start, so returning from a child screen shows a menu based on the
        // current node record.
        editAction = new ArrayList<>();
        // Two variants: the normal edit menu, or a motion-setting submenu when the activity was
        // launched with MOTION_SETTING true.
        if (!getIntent().getBooleanExtra(MOTION_SETTING, false)) {
            // Sensor types 32, 34 and 35 get sensor setting and work mode as their first two rows,
            // above the remove entry added by the switch.
            if ((nodeItem.typeId == 32) || (nodeItem.typeId == 34) || (nodeItem.typeId == 35)) {
                stringSensorSetting = getString(R.string.sensor_setting);
                BltcMenuList info = new BltcMenuList();
                info.mTitle = stringSensorSetting;
                info.mContent = "";
                info.Type = 0;
                editAction.add(info);

                stringWMode = getString(R.string.light_triac_change_work_mode);
                BltcMenuList info1 = new BltcMenuList();
                info1.mTitle = stringWMode;
                info1.mContent = "";
                info1.Type = 0;
                editAction.add(info1);
            }

            // Picks the remove label for each type, and for types 20, 13, 32, 34, 35, 12, 28 and
            // 38 also the peripheral background with white text. For example, type 24 at mesh
            // address 5 ends up with rows: triac delete, rename, work mode, and about only if an
            // update is reported.
            switch (nodeItem.typeId) { //my peripheral UI
                case 20:
                    lightEditBackground.setBackground(getDrawable(R.drawable.peripheral_background));
                    layoutLabel.setBackgroundResource(0);
                    textColor = -1;

                    stringRemoveLight = getString(R.string.light_switch_edit_delete);
                    BltcMenuList info = new BltcMenuList();
                    info.mTitle = stringRemoveLight;
                    info.mContent = "";
                    info.Type = 0;
                    editAction.add(info);
                    break;
                case 13:
                    lightEditBackground.setBackground(getDrawable(R.drawable.peripheral_background));
                    layoutLabel.setBackgroundResource(0);
                    textColor = -1;

                    stringRemoveLight = getString(R.string.light_motion_edit_delete);
                    BltcMenuList info3 = new BltcMenuList();
                    info3.mTitle = stringRemoveLight;
                    info3.mContent = "";
                    info3.Type = 0;
                    editAction.add(info3);
                    break;
                case 32:
                case 34:
                case 35:
                    lightEditBackground.setBackground(getDrawable(R.drawable.peripheral_background));
                    layoutLabel.setBackgroundResource(0);
                    textColor = -1;

                    stringRemoveLight = getString(R.string.sensor_remove);
                    BltcMenuList info4 = new BltcMenuList();
                    info4.mTitle = stringRemoveLight;
                    info4.mContent = "";
                    info4.Type = 0;
                    editAction.add(info4);
                    break;
                case 29:
                case 30:
                    // At mesh address 255 types 29 and 30 get no remove row; the default branch
                    // applies the same rule.
                    if (meshAddress != 255) {
                        stringRemoveLight = getString(R.string.light_adapter_0_10_edit_delete);
                        BltcMenuList info5 = new BltcMenuList();
                        info5.mTitle = stringRemoveLight;
                        info5.mContent = "";
                        info5.Type = 0;
                        editAction.add(info5);
                    }
                    break;
                case 31:
                    stringRemoveLight = getString(R.string.strip_edit_delete);
                    BltcMenuList info6 = new BltcMenuList();
                    info6.mTitle = stringRemoveLight;
                    info6.mContent = "";
                    info6.Type = 0;
                    editAction.add(info6);
                    break;
                case 16:
                    stringRemoveLight = getString(R.string.light_repeater_edit_delete);
                    BltcMenuList info8 = new BltcMenuList();
                    info8.mTitle = stringRemoveLight;
                    info8.mContent = "";
                    info8.Type = 0;
                    editAction.add(info8);
                    break;
                case 24:
                    stringRemoveLight = getString(R.string.light_triac_edit_delete);
                    BltcMenuList info9 = new BltcMenuList();
                    info9.mTitle = stringRemoveLight;
                    info9.mContent = "";
                    info9.Type = 0;
                    editAction.add(info9);
                    break;
                case 26:
                    stringRemoveLight = getString(R.string.light_triac_1_10_edit_delete);
                    BltcMenuList info10 = new BltcMenuList();
                    info10.mTitle = stringRemoveLight;
                    info10.mContent = "";
                    info10.Type = 0;
                    editAction.add(info10);
                    break;
                case 12:
                case 28:
                case 38:
                    lightEditBackground.setBackground(getDrawable(R.drawable.peripheral_background));
                    layoutLabel.setBackgroundResource(0);
                    textColor = -1;

                    stringRemoveLight = getString(R.string.light_remote_edit_delete);
                    BltcMenuList info7 = new BltcMenuList();
                    info7.mTitle = stringRemoveLight;
                    info7.mContent = "";
                    info7.Type = 0;
                    editAction.add(info7);
                    break;
                default:
                    if (meshAddress != 255) {
                        stringRemoveLight = getString(R.string.light_edit_remove);
                        BltcMenuList info2 = new BltcMenuList();
                        info2.mTitle = stringRemoveLight;
                        info2.mContent = "";
                        info2.Type = 0;
                        editAction.add(info2);
                    }
                    break;
            }
            // Rename is added for every type in the normal variant, after the remove row.
            stringRename = getString(R.string.light_edit_rename);
            BltcMenuList info7 = new BltcMenuList();
            info7.mTitle = stringRename;
            info7.mContent = "";
            info7.Type = 0;
            editAction.add(info7);

            // These types get work mode after rename; types 32, 34 and 35 already received it at
            // the top of the list.
            if ((nodeItem.typeId == 24)
                    || (nodeItem.typeId == 26)
                    || (nodeItem.typeId == 29)
                    || (nodeItem.typeId == 30)
                    || (nodeItem.typeId == 31)) {
                stringWMode = getString(R.string.light_triac_change_work_mode);
                BltcMenuList info1 = new BltcMenuList();
                info1.mTitle = stringWMode;
                info1.mContent = "";
                info1.Type = 0;
                editAction.add(info1);
            }

            // Type 30 also gets motion setting in the normal menu; its tap goes to the adapter
            // motion screen rather than the sensor one.
            if (nodeItem.typeId == 30) {
                stringMotionSetting = getString(R.string.light_motion_setting);
                BltcMenuList info5 = new BltcMenuList();
                info5.mTitle = stringMotionSetting;
                info5.mContent = "";
                info5.Type = 0;
                editAction.add(info5);
            }

            // The about row is added only when BltcFWUpdateCheck, built with argument 1, reports
            // true from getNewVer.
            if ((eBEE_gateway != null) && (eBEE_gateway.socketConnect != null)) {
                BltcFWUpdateCheck fwUpdateCheck = new BltcFWUpdateCheck(eBEE_gateway, 1);
                if (fwUpdateCheck.getNewVer()) {
                    stringAbout = getString(R.string.light_edit_about_device);
                    BltcMenuList info8 = new BltcMenuList();
                    info8.mTitle = stringAbout;
                    info8.mContent = "";
                    info8.Type = 0;
                    editAction.add(info8);
                }
            }
        } else {
            // Motion submenu: sensors 32, 34 and 35 get PIR and auto-dim rows; every other type
            // gets motion setting and day/night on the peripheral background.
            if ((nodeItem.typeId == 32) || (nodeItem.typeId == 34) || (nodeItem.typeId == 35)) {
                stringPIRSetting = getString(R.string.sensor_pir);
                BltcMenuList info = new BltcMenuList();
                info.mTitle = stringPIRSetting;
                info.mContent = "";
                info.Type = 0;
                editAction.add(info);

                stringAutoDimSetting = getString(R.string.sensor_auto_dim);
                BltcMenuList info1 = new BltcMenuList();
                info1.mTitle = stringAutoDimSetting;
                info1.mContent = "";
                info1.Type = 0;
                editAction.add(info1);
            } else {
                lightEditBackground.setBackground(getDrawable(R.drawable.peripheral_background));
                layoutLabel.setBackgroundResource(0);
                textColor = -1;

                stringMotionSetting = getString(R.string.light_motion_setting);
                BltcMenuList info1 = new BltcMenuList();
                info1.mTitle = stringMotionSetting;
                info1.mContent = "";
                info1.Type = 0;
                editAction.add(info1);

                stringDayNight = getString(R.string.light_motion_setting_day_night);
                BltcMenuList info2 = new BltcMenuList();
                info2.mTitle = stringDayNight;
                info2.mContent = "";
                info2.Type = 0;
                editAction.add(info2);
            }
        }

        BltcMenuAdapter menuAdapter = new BltcMenuAdapter(this, editAction);
        ListView listEdit = findViewById(R.id.list_light_edit);
        // A nonzero textColor also switches the list to white dividers 2 pixels high, to suit the
        // darker peripheral background.
        if (textColor != 0) {
            menuAdapter.setTextColor(textColor);
            listEdit.setDivider(new ColorDrawable(getResources().getColor(R.color.white)));
            listEdit.setDividerHeight(2);
        }
        listEdit.setAdapter(menuAdapter);
        listEdit.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The gateway checks come first, so nodeItem is only read when onStart could have loaded
        // it; offline nodes are not queried and no busy dialog appears for them.
        if ((eBEE_gateway != null) && (eBEE_gateway.socketConnect != null) && nodeItem.isOnline) {
            eBEE_gateway.socketConnect.sendNodeGet(meshAddress);
            getNodeInfo = true;
            busyShow();
        }
    }

    @Override
    protected void ebee_notifyChange(String did, boolean result) {
        super.ebee_notifyChange(did, result);
        // Callbacks from other gateways are ignored; any notify from this gateway while a removal
        // is pending is taken as completion of that removal.
        if (did.equals(eBEE_gateway.mDID)) {
            if (removeLight) {
                removeLight = false;
                removeLight();
            }
        }
    }

    @Override
    protected void ebee_notifyNodeChange(String did, ArrayList<NodeItem> items) {
        super.ebee_notifyNodeChange(did, items);
        // Ends a pending node-get and reloads nodeItem, so later MAC and online checks see the
        // gateway's fresh data.
        if (did.equals(eBEE_gateway.mDID)) {
            if (getNodeInfo) {
                busyDismiss();
                getNodeInfo = false;
                nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshAddress);
            }
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String did, int meshId) {
        super.ebee_notifyTriggerListen(did, meshId);
        if (did.equals(eBEE_gateway.mDID)) {
            // A trigger-listen event also completes a pending removal, the same way as
            // ebee_notifyChange.
            if (removeLight) {
                removeLight = false;
                removeLight();
            }

            // For this node, node info is requested again while its MAC is still unknown and it is
            // online; busyShow does nothing if the busy dialog is already up.
            if (meshId == meshAddress) {
                nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshAddress);
                if ((nodeItem.MAC == null) && (nodeItem.isOnline)) {
                    eBEE_gateway.socketConnect.sendNodeGet(meshAddress);
                    getNodeInfo = true;
                    busyShow();
                }
            }
        }
    }

    @Override
    protected void ebee_disconnect(String did, String result) {
        super.ebee_disconnect(did, result);
        // A disconnect ends a pending node-get but leaves any pending removal alone, so that case
        // ends only when the 10-second timeout runs.
        if (did.equals(eBEE_gateway.mDID)) {
            if (getNodeInfo) {
                getNodeInfo = false;
                busyDismiss();
            }
        }
    }

    //AdapterView.OnItemClickListener
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Offline and online nodes get different warning dialogs, but confirming either one runs
        // the same steps: arm the 10-second timeout, send the remove, mark it pending, show busy.
        if (editAction.get(position).mTitle.equals(stringRemoveLight)) {
            if (!nodeItem.isOnline) {
                showOffLineWarning(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View view) {
                        mHandler.postDelayed(deleteRunnable, 10000);
                        eBEE_gateway.socketConnect.removeNode(meshAddress);
                        removeLight = true;
                        busyShow();
                    }

                    @Override
                    public void onNegativeButtonClick(View view) {
                    }
                });
            } else {
                showRemoveLightWarning(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View view) {
                        mHandler.postDelayed(deleteRunnable, 10000);
                        eBEE_gateway.socketConnect.removeNode(meshAddress);
                        removeLight = true;
                        busyShow();
                    }

                    @Override
                    public void onNegativeButtonClick(View view) {
                    }
                });
            }
        } else if (editAction.get(position).mTitle.equals(stringRename)) {
            showEditNameDialog();
        } else if (editAction.get(position).mTitle.equals(stringWMode)) {
            showChangeWModeDialog();
        } else if (editAction.get(position).mTitle.equals(stringAbout)) {
            startAbout();
        } else if (editAction.get(position).mTitle.equals(stringMotionSetting)) {
            // In the normal menu only type 30 has a motion-setting row, so other types reach
            // startMotionSetting from the motion submenu.
            if (nodeItem.typeId == 30) {
                startAdapterMotionSetting();
            } else {
                startMotionSetting();
            }
        } else if (editAction.get(position).mTitle.equals(stringDayNight)) {
            startDayNight();
        } else if (editAction.get(position).mTitle.equals(stringSensorSetting)) {
            startSensorSetting();
        } else if (editAction.get(position).mTitle.equals(stringPIRSetting)) {
            startSensorPIRSetting();
        } else if (editAction.get(position).mTitle.equals(stringAutoDimSetting)) {
            startSensorAutoDimSetting();
        }
    }

    //Start next activity
    private void startAbout() {
        // The MAC comes from the latest node record and can still be null if node info has not
        // arrived yet; it is logged before launch.
        Intent intent = new Intent(this, BltcLightAboutActivity.class);
        intent.putExtra("POSITION", eBEE_position);
        intent.putExtra(MainActivity.MESH_ID, nodeItem.meshId);
        intent.putExtra(BLEUID, eBEE_gateway.mBLEUID);
        intent.putExtra(MACADDRESS, nodeItem.MAC);

        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "startAbout MAC: " + nodeItem.MAC);
        startActivity(intent);
    }

    /**
     * The motion, adapter-motion and day/night screens all receive the same two extras, position
     * and the node's mesh id.
     */
    private void startMotionSetting() {
        Intent intent = new Intent(this, BltcMotionSensorSettingActivity.class);
        intent.putExtra("POSITION", eBEE_position);
        intent.putExtra(MainActivity.MESH_ID, nodeItem.meshId);
        startActivity(intent);
    }

    private void startAdapterMotionSetting() {
        Intent intent = new Intent(this, BltcAdapterMotionSettingActivity.class);
        intent.putExtra("POSITION", eBEE_position);
        intent.putExtra(MainActivity.MESH_ID, nodeItem.meshId);
        startActivity(intent);
    }

    private void startDayNight() {
        Intent intent = new Intent(this, BltcMotionDayNightSettingActivity.class);
        intent.putExtra("POSITION", eBEE_position);
        intent.putExtra(MainActivity.MESH_ID, nodeItem.meshId);
        startActivity(intent);
    }

    private void startSensorSetting() {
        // Sensor setting is reached only from rows added for types 32, 34 and 35.
        Intent intent = new Intent(this, BltcSensorTitlePageActivity.class);
        intent.putExtra(MainActivity.MESH_ID, nodeItem.meshId);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
    }

    private void startSensorPIRSetting() {
        Intent intent;
        // Types 34 and 35 open the 196 PIR screen; any other type, which in practice means 32,
        // opens the 198 screen.
        if ((nodeItem.typeId == 34) || (nodeItem.typeId == 35)) {
            intent = new Intent(this, BltcSensor196PIRSettingActivity.class);
        } else {
            intent = new Intent(this, BltcSensor198PIRSettingActivity.class);
        }
        intent.putExtra("POSITION", eBEE_position);
        intent.putExtra(MainActivity.MESH_ID, nodeItem.meshId);
        startActivity(intent);
    }

    private void startSensorAutoDimSetting() {
        Intent intent = new Intent(this, BltcSensorAutoDimSettingActivity.class);
        intent.putExtra(MainActivity.MESH_ID, nodeItem.meshId);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
    }

    //Start Dialog
    private void showRemoveLightWarning(BltcDialogConfirm.OnButtonClickListener onButtonClickListener) {
        BltcDialogConfirm objWarning = new BltcDialogConfirm(this);
        objWarning.setTitle(getString(R.string.ebee_warning_title));

        // Messages follow the same type grouping as the remove labels in onStart; types 32, 34 and
        // 35 share the sensor message.
        switch (nodeItem.typeId) {
            case 32:
                objWarning.setMessage(getString(R.string.sensor_remove_warning_message));
                break;
            case 34:
            case 35:
                objWarning.setMessage(getString(R.string.sensor_remove_warning_message));
                break;
            case 29:
            case 30:
                objWarning.setMessage(getString(R.string.light_adapter_0_10_message_delete));
                break;
            case 20:
                objWarning.setMessage(getString(R.string.light_switch_message_delete));
                break;
            case 24:
                objWarning.setMessage(getString(R.string.light_triac_message_delete));
                break;
            case 26:
                objWarning.setMessage(getString(R.string.light_triac_1_10_message_delete));
                break;
            case 16:
                objWarning.setMessage(getString(R.string.light_repeater_message_delete));
                break;
            case 31:
                objWarning.setMessage(getString(R.string.strip_edit_message_delete));
                break;
            case 12:
            case 28:
            case 38:
                objWarning.setMessage(getString(R.string.light_remote_message_delete));
                break;
            case 13:
                objWarning.setMessage(getString(R.string.light_motion_message_delete));
                break;
            default:
                objWarning.setMessage(getString(R.string.light_remove_light_attention_message));
                break;
        }
        objWarning.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        objWarning.setOnButtonClickListener(onButtonClickListener);
        runOnUiThread(objWarning::show);
    }

    private void showOffLineWarning(BltcDialogConfirm.OnButtonClickListener onButtonClickListener) {
        BltcDialogConfirm objWarning = new BltcDialogConfirm(this);
        objWarning.setTitle(getString(R.string.ebee_alert_target_offline_title));
        // The localized format string receives the node name, so the warning identifies which node
        // is offline.
        objWarning.setMessage(String.format(getString(R.string.light_message_target_offline), nodeItem.nodeName));
        objWarning.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        objWarning.setOnButtonClickListener(onButtonClickListener);

        // No dialog is shown once the activity is finishing, so it is never attached to a window
        // that is going away.
        if (!isFinishing()) {
            runOnUiThread(objWarning::show);
        }
    }

    private void showEditNameDialog() {
        BltcDialogInputText inputText = new BltcDialogInputText(this);
        // Types 20 and 16 use the peripheral rename title; every other type uses the light title.
        if ((nodeItem.typeId == 20) || (nodeItem.typeId == 16)) {
            inputText.setTitle(getString(R.string.light_peripheral_name_edit_title));
        } else {
            inputText.setTitle(getString(R.string.light_name_edit_title));
        }
        inputText.setInputText(nodeItem.nodeName);
        inputText.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        inputText.setOnButtonClickListener(new BltcDialogInputText.OnButtonClickListener() {
            @Override public void onPositiveButtonClick(View view) {
                // changeLightName may finish the activity on success; the dialog is dismissed
                // either way.
                changeLightName(inputText.getInputText());
                runOnUiThread(inputText::dismiss);
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(inputText::dismiss);
            }
        });

        if (!isFinishing()) {
            runOnUiThread(inputText::show);
        }
    }

    private void showChangeWModeDialog() {
        BltcDialogMessage messageDialog = new BltcDialogMessage(this);
        messageDialog.setTitle(getString(R.string.ebee_warning_title));
        messageDialog.setMessage(getString(R.string.light_triac_message_change_work_mode));
        messageDialog.setButtonName(getString(R.string.button_i_know));
        // The work-mode screen opens only after the user acknowledges the warning, and the dialog
        // is dismissed first.
        messageDialog.setOnButtonClickListener(view -> {
            runOnUiThread(messageDialog::dismiss);
            startTriacSetting();
        });

        if (!isFinishing()) {
            runOnUiThread(messageDialog::show);
        }
    }

    private void startTriacSetting() {
        Intent intent = new Intent(this, BltcTriacSettingActivity.class);
        // The triac setting screen is the default; adapters 29 and 30 and sensors 32, 34 and 35
        // use the adapter screen, and type 31 uses the strip screen. It passes meshAddress from
        // the intent, while the other launchers pass nodeItem.meshId.
        if ((nodeItem.typeId == 29) || (nodeItem.typeId == 30)
                || (nodeItem.typeId == 32) || (nodeItem.typeId == 34)
                || (nodeItem.typeId == 35)) {
            intent = new Intent(this, BltcAdapterSettingActivity.class);
        } else if (nodeItem.typeId == 31) {
            intent = new Intent(this, BltcStripSettingActivity.class);
        }
        intent.putExtra(MainActivity.MESH_ID, meshAddress);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
    }

    //changeName
    private void changeLightName(String name) {
        // Only a zero-length name is rejected here; a name made only of spaces passes this check.
        if (name.length() == 0) {
            BltcDialogMessage messageDialog = new BltcDialogMessage(this);
            messageDialog.setTitle(getString(R.string.light_name_empty_title));
            messageDialog.setMessage(getString(R.string.light_name_empty_message));
            messageDialog.setButtonName(getString(R.string.button_confirm));
            if (!isFinishing()) {
                runOnUiThread(messageDialog::show);
            }
        } else {
            boolean isExist = false;
            // Duplicate check with exact, case-sensitive equals against every node name in the
            // gateway's NODES list, stopping at the first match.
            ArrayList<NodeItem> items = eBEE_gateway.socketConnect.NODES;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).nodeName.equals(name)) {
                    isExist = true;
                    break;
                }
            }
            if (isExist) {
                BltcDialogMessage messageDialog = new BltcDialogMessage(this);
                messageDialog.setTitle(getString(R.string.light_name_duplicate_title));
                messageDialog.setMessage(getString(R.string.light_name_duplicate_message));
                messageDialog.setButtonName(getString(R.string.button_confirm));
                if (!isFinishing()) {
                    runOnUiThread(messageDialog::show);
                }
            } else {
                // Updates the local record, sends the new name to the gateway, refreshes the
                // header and closes the screen without waiting for a reply.
                nodeItem.nodeName = name;
                eBEE_gateway.socketConnect.setNodeSet(meshAddress, name); //set
                runOnUiThread(()-> textName.setText(name));
                finish();
            }
        }
    }

    //removeLight
    private void removeLight() {
        // Cancels the timeout first, so the failure dialog cannot follow a success, then hides the
        // busy dialog.
        mHandler.removeCallbacks(deleteRunnable);
        busyDismiss();

        BltcDialogMessage messageDialog = new BltcDialogMessage(this);
        messageDialog.setTitle(getString(R.string.light_removed_title));
        messageDialog.setMessage(nodeItem.nodeName + getString(R.string.light_removed_message));
        messageDialog.setButtonName(getString(R.string.button_confirm));
        messageDialog.setOnButtonClickListener(view -> {
            // On acknowledgment, scenes stored for this node's mesh id are removed before going
            // back to the main screen.
            SceneController.getInstance().removeAllScene(nodeItem.meshId); //remove scene in this light
            startBltcGridLightListActivity();
        });
        if (!isFinishing()) {
            runOnUiThread(messageDialog::show);
        }
    }

    private void showDeleteFailed() {
        // Clearing the flag means a late gateway callback no longer shows the removed dialog after
        // a failure has already been reported.
        removeLight = false;
        busyDismiss();
        dialogInfo.setTitle(getString(R.string.light_message_remove_all_running_title));
        dialogInfo.setMessage(getString(R.string.ebee_alert_web_api_command_failed));
        if (!isFinishing()) {
            runOnUiThread(() -> dialogInfo.show());
        }
        // The failure dialog closes itself 2 seconds after the timeout fires.
        mHandler.postDelayed(() -> runOnUiThread(() -> dialogInfo.dismiss()), 2000);
    }

    private void startBltcGridLightListActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP returns to the existing MainActivity and closes the activities
        // above it, instead of stacking a new copy of it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.image_back) {
            onBackPressed();
        }
    }

    private void busyShow() {
        // Example: onResume shows the dialog and sets the count to 1, a trigger-listen busyShow
        // then does nothing, and the node-change busyDismiss hides it and sets the count back to
        // 0.
        if (!isFinishing() && (busyCnt == 0)) {
            busyCnt++;
            runOnUiThread(()-> busyDialog.show());
        }
    }
    private void busyDismiss() {
        // Extra dismiss calls while nothing is shown are ignored, so the count never goes below 0.
        if (busyCnt > 0) {
            busyCnt--;
            runOnUiThread(()-> busyDialog.dismiss());
        }
    }
}
