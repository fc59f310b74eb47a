/*
 * Shows the node grid for one gateway, chosen by the POSITION extra, and keeps it in step with the
 * events that the gateway's socket connection reports through the inherited ebee_* callbacks.
 * Reloads are requested with sendList(). Each request raises the static counter san, and a node
 * list reply or an errCode 0 change lowers it, so san tells a requested reply from an unsolicited
 * update. A busy dialog, tracked by busyCnt and closed after at most 10 seconds, covers the
 * reloads started from resume, port open, pair mode and unsolicited list updates. Taps toggle
 * power, long presses open a settings screen picked by the node's typeId and wMode, and the
 * toolbar icons open other screens.
 */
package tw.com.ralmefen.bncblegateway;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.UI.BltcBleSystemSettingActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcBusyDialog;
import tw.com.ralmefen.bncblegateway.UI.BltcDialogConfirm;
import tw.com.ralmefen.bncblegateway.UI.BltcFWUpdateCheck;
import tw.com.ralmefen.bncblegateway.UI.BltcGroupListActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcIconListAdapter;
import tw.com.ralmefen.bncblegateway.UI.BltcLightEditActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcMotionTitlePageActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcNewLightSelectActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcNodesIconListAdapter;
import tw.com.ralmefen.bncblegateway.UI.BltcRemoteControlTitlePageActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcSwitchTitlePageActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcWsTitlePageActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcXKeyTitlePageActivity;
import tw.com.ralmefen.bncblegateway.UI.FiveColorSettingActivity;
import tw.com.ralmefen.bncblegateway.UI.FiveControlSettingActivity;
import tw.com.ralmefen.bncblegateway.UI.FourColorSettingActivity;
import tw.com.ralmefen.bncblegateway.UI.SingleColorSettingActivity;
import tw.com.ralmefen.bncblegateway.UI.ThreeColorSettingActivity;
import tw.com.ralmefen.bncblegateway.UI.TwoColorSettingActivity;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.RequestPermissions;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * The ebee_* overrides read eBEE_gateway and its socketConnect directly, so a gateway must be
 * selected before any event reaches this screen.
 */
public class MainActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    /**
     * Intent extra key under which each settings screen launched from here receives the target
     * mesh id.
     */
    public static String MESH_ID = "MESH_ID";

    /**
     * Index from the POSITION extra, or 0 when the extra is absent. It is copied into
     * eBEE_position and forwarded unchanged as POSITION to every screen opened from here.
     */
    private int position;
    private TextView appTitle;
    private GridView nodeGridView;
    public BltcNodesIconListAdapter nodesAdapter;
    private BltcDialogConfirm bltcDialogConfirm;
    private BltcDialogConfirm dialogPermissionConfirm;

    /**
     * Count of commands whose reply is still expected. It is static, so every instance shares it,
     * and each onCreate resets it to 0. Example: tapping the title makes it 1, and the next node
     * list reply brings it back to 0 and is drawn through the pending-request branch.
     */
    private static int san = 0;
    /**
     * busyShow only raises this from 0 to 1, and busyDismiss only lowers it while it is above 0,
     * so it stays 0 or 1 and marks whether the busy dialog is up.
     */
    private static int busyCnt;
    private BltcBusyDialog busyDialog;
    /**
     * Posted for 10 seconds whenever the busy dialog opens, so the dialog still closes when no
     * reply arrives. busyDismiss removes it.
     */
    private Runnable busyDismissRunnable;
    /**
     * Created lazily and then reused. Because each post is preceded by removeCallbacks, several
     * triggers within 500 ms collapse into a single sendList call.
     */
    private Runnable sendListRunnable;

    /**
     * Request code for the system app details screen. onActivityResult passes every result to the
     * superclass without looking at the code.
     */
    private final int REQUEST_CODE_PERMISSION = 1000;

    /**
     * Rebuilt on each onResume once a connection exists. It stays null before that, and
     * ebee_notifyNodeChange checks for null before using it.
     */
    private BltcFWUpdateCheck fwUpdateCheck;

    /**
     * Wires the listeners and builds the dialogs and the adapter, but sends nothing to the
     * gateway. The first list request waits for onResume or ebee_open_port.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only the back icon and the back key clear this flag again.
        isMainActivityActive = true;
        position = getIntent().getIntExtra("POSITION", 0);
        eBEE_position = position;
        // Clears any count left by an earlier instance, so a stale value can't send the first
        // unsolicited update through the pending branch.
        san = 0;

        // add listener
        ImageView group = (ImageView) findViewById(R.id.image_group);
        group.setOnClickListener(this);

        ImageView set = (ImageView) findViewById(R.id.image_menu);
        set.setOnClickListener(this);

        ImageView addNewLight = (ImageView) findViewById(R.id.image_add_new_light);
        addNewLight.setOnClickListener(this);

        ImageView back = (ImageView) findViewById(R.id.image_back);
        back.setOnClickListener(this);

        nodeGridView = (GridView) findViewById(R.id.node_gridview);

        appTitle = (TextView) findViewById(R.id.main_title);
        appTitle.setOnClickListener(this);

        busyDialog = new BltcBusyDialog(this);
        busyCnt = 0;

        bltcDialogConfirm = new BltcDialogConfirm(this);
        nodesAdapter = null;
        // The grid itself only receives this adapter when a node list arrives in
        // ebee_notifyNodeChange. Until then the adapter just holds the listeners.
        nodesAdapter = new BltcNodesIconListAdapter(this, (byte) 0);
        nodesAdapter.setOnItemClickListeners(onItemClickListener);
        nodesAdapter.setOnItemLongClickListener(onItemLongClickListener);

        busyDismissRunnable = () -> busyDismiss();

        // Builds the permission dialog once. showPermission later only swaps its message before
        // showing it.
        initDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Does nothing while no gateway connection exists. Otherwise it schedules a list request 300
     * ms later, sets the title to the gateway name, and redraws at once from the cached NODES
     * list.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (nodesAdapter == null || eBEE_gateway == null || eBEE_gateway.socketConnect == null)
            return;

        mHandler.postDelayed(runnableWaitAwsConnRdy, 300);

        runOnUiThread(() -> appTitle.setText(eBEE_gateway.mName));

        // A new check object is made on every resume. On the next node list callback its goback
        // flag is cleared, and its message is shown when getNewVer() returns false.
        fwUpdateCheck = new BltcFWUpdateCheck(this, this, eBEE_position, eBEE_gateway, 1, null, null);

        nodesAdapter.notifyChanged(eBEE_gateway, eBEE_gateway.socketConnect.NODES);
    }

    /**
     * After the base class handles the port, a list request is scheduled 300 ms later, but only
     * for this screen's gateway.
     */
    @Override
    protected void ebee_open_port(P2P_Port port) {
        super.ebee_open_port(port);
        if (port.did.equals(eBEE_gateway.mDID)) {
            mHandler.postDelayed(runnableWaitAwsConnRdy, 300);
        }
    }

    /**
     * Handles node lists for this gateway only. It first closes the busy dialog and runs the
     * firmware check. It then redraws, for a pending request or a list whose first entry isn't
     * mesh id 0x100, or else schedules another request 500 ms later. Both drawing branches draw
     * the grid from socketConnect.NODES and take the all-on state from the nodes argument.
     */
    @Override
    protected void ebee_notifyNodeChange(final String did, final ArrayList nodes){
        if (!did.equals(eBEE_gateway.mDID)) return;
        boolean getAllOn;
        NodeItem nodeItem = new NodeItem();

        // Runs before san is checked, so any node list for this gateway ends the busy state,
        // requested or not.
        busyDismiss();
        if (fwUpdateCheck != null) {
            fwUpdateCheck.setGoback(false);
            if (!fwUpdateCheck.getNewVer())
                fwUpdateCheck.showMessage();
        }
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), eBEE_gateway.mName +  ": " + eBEE_gateway.socketConnect.NODES.size());

        // A pending request is consumed here and its reply is drawn whatever its first entry is. A
        // reply that starts with 0x100 therefore does not trigger yet another request.
        if (san > 0) {
            san--;
            nodesAdapter.setData(eBEE_gateway, eBEE_gateway.socketConnect.NODES);
            // Setting the adapter again makes the grid rebuild its views. notifyChanged then
            // pushes the data on the UI thread.
            nodeGridView.setAdapter(nodesAdapter);

            // NodeItem.getAllOn derives the flag for the whole-mesh tile from the received list,
            // and the adapter stores it for drawing.
            getAllOn = nodeItem.getAllOn(nodes);
            nodesAdapter.setAllOn(getAllOn);
            runOnUiThread(() -> nodesAdapter.notifyChanged(eBEE_gateway, eBEE_gateway.socketConnect.NODES));
        } else {
            // With no request pending, this is an unsolicited update. An empty nodes list is
            // drawn as it is. A first entry with mesh id 0x100 (the address this screen uses for
            // the whole mesh) triggers a fresh list request instead of drawing it.
            if (!nodes.isEmpty() && ((NodeItem) nodes.get(0)).meshId == 0x100) {
                if (sendListRunnable == null) {
                    sendListRunnable = () -> {
                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "ebee_notifyNodeChange sendListRunnable");
                        busyShow();
                        san++;
                        eBEE_gateway.socketConnect.sendList();
                    };
                }
                mHandler.removeCallbacks(sendListRunnable);
                mHandler.postDelayed(sendListRunnable, 500);
            } else {
                nodesAdapter.setData(eBEE_gateway, eBEE_gateway.socketConnect.NODES);
                nodeGridView.setAdapter(nodesAdapter);

                getAllOn = nodeItem.getAllOn(nodes);
                nodesAdapter.setAllOn(getAllOn);
                runOnUiThread(() -> nodesAdapter.notifyChanged(eBEE_gateway, eBEE_gateway.socketConnect.NODES));
            }
        }
    }

    /**
     * Recomputes the all-on flag from the cached NODES list and redraws the grid for this gateway.
     */
    @Override
    protected void ebee_notifyTriggerListen(final String did, int meshId) {
        if (!did.equals(eBEE_gateway.mDID)) return;
        NodeItem nodeItem;

        nodeItem = new NodeItem();
        isAllOn = nodeItem.getAllOn(eBEE_gateway.socketConnect.NODES);
        nodesAdapter.setAllOn(isAllOn);
        runOnUiThread(() -> nodesAdapter.notifyChanged(eBEE_gateway, eBEE_gateway.socketConnect.NODES));
    }

    /**
     * errCode 0 counts as the reply to a pending command. It redraws and lowers san only while san
     * is above 0, so unsolicited successes leave the count alone. errCode 6 shows a short toast,
     * and every other code is ignored.
     */
    @Override
    protected void ebee_notifyChange(final String did, int errCode, String errMsg) {
        if (!did.equals(eBEE_gateway.mDID)) return;
        switch (errCode) {
            case 0x00:
                if (san > 0) {
                    runOnUiThread(() -> nodesAdapter.notifyChanged(eBEE_gateway, eBEE_gateway.socketConnect.NODES));
                    san--;
                }
                break;
            case 0x06:      // WEB API command failed.
                runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(MainActivity.this, getResources().getString(R.string.ebee_alert_web_api_command_failed)));
                break;
        }
    }

    /**
     * The all-on flag is recomputed from the whole cached list rather than taken from the single
     * reported state.
     */
    @Override
    protected void ebee_notifyChange(final String did, boolean isPowerOn) {
        if (!did.equals(eBEE_gateway.mDID)) return;
        NodeItem nodeItem;

        nodeItem = new NodeItem();
        isAllOn = nodeItem.getAllOn(eBEE_gateway.socketConnect.NODES);
        nodesAdapter.setAllOn(isAllOn);
        runOnUiThread(() -> nodesAdapter.notifyChanged(eBEE_gateway, eBEE_gateway.socketConnect.NODES));
    }

    /**
     * The base class handles the rename first. Here only the grid is redrawn, and the title keeps
     * the name set in onResume.
     */
    @Override
    protected void ebee_notifyChangeName(final String did) {
        super.ebee_notifyChangeName(did);
        if (!did.equals(eBEE_gateway.mDID)) return;
        runOnUiThread(() -> nodesAdapter.notifyChanged(eBEE_gateway, eBEE_gateway.socketConnect.NODES));
    }

    /**
     * Entering pair mode (status true) does nothing here. Leaving it schedules a list request 500
     * ms later, which shows the busy dialog and raises san when it runs. Whichever of this method
     * or ebee_notifyNodeChange first creates sendListRunnable fixes its body, so its log line may
     * name the other method.
     */
    @Override
    protected void ebee_notifyPairMode(final String did, boolean status) {
        super.ebee_notifyPairMode(did, status);
        if (!did.equals(eBEE_gateway.mDID)) return;
        if (status) return;
        if (sendListRunnable == null) {
            sendListRunnable = () -> {
                busyShow();
                san++;
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "ebee_notifyPairMode sendListRunnable");
                eBEE_gateway.socketConnect.sendList();
            };
        }
        mHandler.removeCallbacks(sendListRunnable);
        mHandler.postDelayed(sendListRunnable, 500);
    }

    /**
     * Closing the busy dialog here also cancels its pending 10 second timeout. san is left
     * unchanged.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (busyCnt != 0) {
            busyDismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Grid position 0 is the whole-mesh tile, and positions from 1 map to NODES[position - 1].
     * Example: tapping position 3 toggles NODES[2], but only if its typeId is not 12, 13, 16, 17,
     * 20, 21 or 28 and it is online. Each command sent raises san, and the grid is redrawn at once
     * from the local state without waiting for the reply.
     */
    private BltcIconListAdapter.OnItemClickListener onItemClickListener = new BltcIconListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            NodeItem nodeItem;
            if (position == 0) {
                // The new state is the opposite of what the adapter shows: when all are on,
                // everything is switched off; otherwise everything is switched on.
                isAllOn = nodesAdapter.isAllOn() ? false : true;
                san++;
                // 0x0100 is the same mesh id that the whole-mesh long press passes to
                // FiveColorSettingActivity.
                eBEE_gateway.socketConnect.setNodePOW(0x0100, isAllOn);
            } else {
                nodeItem = eBEE_gateway.socketConnect.NODES.get(position - 1);
                if (nodeItem.typeId != 12
                    && nodeItem.typeId != 13
                    && nodeItem.typeId != 28
                    && nodeItem.typeId != 16
                    && nodeItem.typeId != 17
                    && nodeItem.typeId != 20
                    && nodeItem.typeId != 21) {
                    if (nodeItem.isOnline) {
                        // The cached node is flipped before the command is sent, so the redraw at
                        // the end already shows the new state.
                        nodeItem.isPowerOn = !nodeItem.isPowerOn;
                        san++;
                        eBEE_gateway.socketConnect.setNodePOW(nodeItem.meshId, nodeItem.isPowerOn);
                    }
                }
            }
            nodesAdapter.notifyChanged(eBEE_gateway, eBEE_gateway.socketConnect.NODES);
        }
    };

    /**
     * Long-press positions index NODES directly, unlike tap positions, and -1 stands for the
     * whole-mesh tile, which opens the five-color screen with mesh id 0x100. Other nodes are
     * routed by typeId, and for some types also by wMode, to a settings screen, or for typeId 21
     * to a remove confirmation. A typeId with no case, other than 27, does nothing.
     */
    private BltcIconListAdapter.OnItemLongClickListener onItemLongClickListener = position -> {
        NodeItem nodeItem;
        if (position == -1) {
            startFiveColorSetting(null);
            return;
        }
        nodeItem = eBEE_gateway.socketConnect.NODES.get(position);
        switch (nodeItem.typeId) {
            case 13:   //13:人體紅外線感應器
                startMotionSetting(nodeItem.meshId);
                break;
            case 12:   //12:遙控器感測器
                startRemoteControlSetting(nodeItem.meshId);
                break;
            case 20:   //20:WiFi 通用插座
                startSwitchSetting(nodeItem.meshId);
                break;
            case 26:
                // For typeId 26, wMode 1 opens the single-color screen and every other wMode opens
                // the two-color screen.
                if (nodeItem.wMode == 0x01) {
                    startSingleColorSetting(nodeItem);
                } else {
                    startTwoColorSetting(nodeItem);
                }
                break;
            case 34:
            case 35:
                // For 34 and 35, wMode 6 or 2 picks the two-color screen and anything else picks
                // single color.
                if (nodeItem.wMode == 6 ||
                    nodeItem.wMode == 2) {
                    startTwoColorSetting(nodeItem);
                } else {
                    startSingleColorSetting(nodeItem);
                }
                break;
            case 3:   //單純的三合一LED燈泡
                startThreeColorSetting(nodeItem);
                break;
            case 1:   //單純的單色LED燈泡
                startSingleColorSetting(nodeItem);
                break;
            case 21:
                showRemoveConfirm(nodeItem.meshId, true);
                break;
            case 2:
            case 23:
                startTwoColorSetting(nodeItem);
                break;
            case 24:
                // wMode 1, 2 and 5 map to the single, two and four color screens, and any other
                // mode falls back to single color.
                switch (nodeItem.wMode) {
                    case 1:
                        startSingleColorSetting(nodeItem);
                        break;
                    case 2:
                        startTwoColorSetting(nodeItem);
                        break;
                    case 5:
                        startFourColorSetting(nodeItem);
                        break;
                    default:
                        startSingleColorSetting(nodeItem);
                        break;
                }
                break;
            case 31:
                // Same as typeId 24, plus wMode 12 for three colors, and unknown modes fall back
                // to five colors instead of one.
                switch (nodeItem.wMode) {
                    case 1:
                        startSingleColorSetting(nodeItem);
                        break;
                    case 2:
                        startTwoColorSetting(nodeItem);
                        break;
                    case 5:
                        startFourColorSetting(nodeItem);
                        break;
                    case 12:
                        startThreeColorSetting(nodeItem);
                        break;
                    default:
                        startFiveColorSetting(nodeItem);
                        break;
                }
                break;
            case 29:
            case 30:
            case 32:
                if (nodeItem.wMode == 6 ||
                    nodeItem.wMode == 2) {
                    startTwoColorSetting(nodeItem);
                } else {
                    startSingleColorSetting(nodeItem);
                }
                break;
            case 4:   //單純的四合一LED燈泡
                startFourColorSetting(nodeItem);
                break;
            case 5:   //單純的五合一LED燈泡
                startFiveColorSetting(nodeItem);
                break;
            case 28:   //28: "按鈕開關" {XK series)
                startXKeyControlSetting(nodeItem.meshId);
                break;
            case 38:   //38: "WIFI智能燈泡" {WS series)
                startWsSetting(nodeItem.meshId);
                break;
            case 16:   //16: "repeater"
                // Repeaters open the generic light edit screen, keyed only by mesh id.
                startRepeaterSetting(nodeItem.meshId);
                break;
            default:
                // Only typeId 27 acts in the default branch; every other unlisted type is ignored.
                if (nodeItem.typeId == 27) {
                    startFiveControlSetting(nodeItem);
                }
                break;
        }
    };

    /**
     * Reuses the single bltcDialogConfirm and replaces its title, message, buttons and listener on
     * each call. With isNeedDelete false the message includes the node's name, so mesh_id must
     * then match a node in NODES. Confirming raises san, sends removeNode, and drops the node from
     * the cached list at once, so the grid stops showing it before the gateway answers.
     */
    private void showRemoveConfirm(final int mesh_id, boolean isNeedDelete) {
        NodeItem nodeItem = new NodeItem();

        final NodeItem finalNodeItem = nodeItem.getNodeByMeshId(mesh_id, eBEE_gateway.socketConnect.NODES);
        if (isNeedDelete) {
            bltcDialogConfirm.setTitle(getString(R.string.ebee_warning_title));
            bltcDialogConfirm.setMessage(getString(R.string.light_remove_light_attention_message));
        } else {
            bltcDialogConfirm.setTitle(getString(R.string.ebee_alert_target_offline_title));
            bltcDialogConfirm.setMessage(String.format(getString(R.string.light_message_target_offline), finalNodeItem.nodeName));
        }
        bltcDialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        bltcDialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                san++;
                eBEE_gateway.socketConnect.removeNode(mesh_id);
                eBEE_gateway.socketConnect.NODES.remove(finalNodeItem);
                MainActivity.this.runOnUiThread(() -> {
                    bltcDialogConfirm.dismiss();
                    nodesAdapter.notifyChanged(eBEE_gateway, eBEE_gateway.socketConnect.NODES);
                });
            }

            @Override
            public void onNegativeButtonClick(View view) {
                MainActivity.this.runOnUiThread(() -> bltcDialogConfirm.dismiss());
            }
        });
        runOnUiThread(() -> bltcDialogConfirm.show());
    }

    /**
     * A null node stands for the whole mesh and is sent as mesh id 0x100. Like every launcher
     * here, this method forwards POSITION unchanged.
     */
    private void startFiveColorSetting(NodeItem nodeItem) {
        Intent intent;

        intent = new Intent(this, FiveColorSettingActivity.class);
        if (nodeItem != null) {
            intent.putExtra(MESH_ID, nodeItem.meshId);
        } else {
            intent.putExtra(MESH_ID, 0x100);
        }
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    /**
     * This launcher and the other node-based ones dereference the node, so they need a non-null
     * NodeItem. Only its meshId and POSITION are passed on.
     */
    private void startThreeColorSetting(NodeItem nodeItem) {
        Intent intent;

        intent = new Intent(this, ThreeColorSettingActivity.class);
        intent.putExtra(MESH_ID, nodeItem.meshId);
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    private void startFourColorSetting(NodeItem nodeItem) {
        Intent intent;

        intent = new Intent(this, FourColorSettingActivity.class);
        intent.putExtra(MESH_ID, nodeItem.meshId);
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    private void startTwoColorSetting(NodeItem nodeItem) {
        Intent intent;

        intent = new Intent(this, TwoColorSettingActivity.class);
        intent.putExtra(MESH_ID, nodeItem.meshId);
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    private void startSingleColorSetting(NodeItem nodeItem) {
        Intent intent;

        intent = new Intent(this, SingleColorSettingActivity.class);
        intent.putExtra(MESH_ID, nodeItem.meshId);
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    private void startRepeaterSetting(int mesh_id) {
        Intent intent;

        intent = new Intent(this, BltcLightEditActivity.class);
        intent.putExtra(MESH_ID, mesh_id);
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    private void startWsSetting(int mesh_id) {
        Intent intent;

        intent = new Intent(this, BltcWsTitlePageActivity.class);
        intent.putExtra(MESH_ID, mesh_id);
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    private void startSwitchSetting(int mesh_id) {
        Intent intent;

        intent = new Intent(this, BltcSwitchTitlePageActivity.class);
        intent.putExtra(MESH_ID, mesh_id);
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    private void startRemoteControlSetting(int mesh_id) {
        Intent intent;

        intent = new Intent(this, BltcRemoteControlTitlePageActivity.class);
        intent.putExtra(MESH_ID, mesh_id);
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    private void startXKeyControlSetting(int mesh_id) {
        Intent intent;

        intent = new Intent(this, BltcXKeyTitlePageActivity.class);
        intent.putExtra(MESH_ID, mesh_id);
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    private void startMotionSetting(int mesh_id) {
        Intent intent;

        intent = new Intent(this, BltcMotionTitlePageActivity.class);
        intent.putExtra(MESH_ID, mesh_id);
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    private void startFiveControlSetting(NodeItem nodeItem) {
        Intent intent;

        intent = new Intent(this, FiveControlSettingActivity.class);
        intent.putExtra(MESH_ID, nodeItem.meshId);
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    /**
     * Starts true. Each getAllOn recomputation and each whole-mesh tap overwrite it.
     */
    private boolean isAllOn = true;

    /**
     * Dispatches the toolbar icons and the title. Tapping the title forces a list reload that
     * raises san but shows no busy dialog, unlike the automatic requests.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_add_new_light:
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "click add new light");
                // Bluetooth permissions are checked first, and result true means something is
                // still missing. The marker string requestPermissions makes the app ask the system
                // directly with request code 3000. Any other failPermission name is shown in the
                // settings dialog. Only result false opens new light selection.
                RequestPermissions.checkBluetoothPermission(this, new RequestPermissions.RequestPermissionsListener() {
                    @Override
                    public void callback(boolean result, String failPermission, String[] permissions) {
                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "showPermissionDialog: " + result + ", showAlert: " + failPermission);
                        for (int i = 0; i < permissions.length; i++) {
                            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "permission: " + permissions[i]);
                        }
                        if (result) {
                            if (failPermission.equals("requestPermissions")) {
                                MainActivity.this.requestPermissions(permissions, 3000);
                            } else {
                                MainActivity.this.showPermission(failPermission);
                            }
                        } else {
                            MainActivity.this.startSelectNewLight();
                        }
                    }
                });
                break;
            case R.id.image_group:
                startGroup();
                break;
            case R.id.image_menu:
                startMenu();
                break;
            case R.id.image_back:
                // Cleared before onBackPressed, so the flag is already false while the activity
                // closes.
                isMainActivityActive = false;
                onBackPressed();
                break;
            case R.id.main_title:
                san++;
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "socketCommand: " + san);
                eBEE_gateway.socketConnect.sendList();
                break;
        }
    }

    /**
     * The positive button opens this app's system details page, built from a package URI. The
     * result returns to onActivityResult under REQUEST_CODE_PERMISSION.
     */
    private void initDialog() {
        dialogPermissionConfirm = new BltcDialogConfirm(this);
        dialogPermissionConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogPermissionConfirm.setMessage(String.format(getString(R.string.permission_dialog), getString(R.string.app_name)));
        dialogPermissionConfirm.setButtonName(getString(R.string.permission_setting), getString(R.string.button_cancel));
        dialogPermissionConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                MainActivity.this.dismissPermission();
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", MainActivity.this.getPackageName(), null);
                intent.setData(uri);
                MainActivity.this.startActivityForResult(intent, REQUEST_CODE_PERMISSION);
            }

            @Override
            public void onNegativeButtonClick(View v) {
                MainActivity.this.dismissPermission();
            }
        });
    }

    /**
     * Replaces the generic message set in initDialog with one that names the failing permission.
     * The new message stays for any later show.
     */
    private void showPermission(String failPermission) {
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "show permission dialog");
        runOnUiThread(() -> {
            dialogPermissionConfirm.setMessage(String.format(getString(R.string.permission_new_dialog), getString(R.string.app_name), failPermission));
            dialogPermissionConfirm.show();
        });
    }

    private void dismissPermission() {
        runOnUiThread(() -> dialogPermissionConfirm.dismiss());
    }

    /**
     * Selection, group and menu screens are all started for a result with code 8666.
     * onActivityResult only hands results to the superclass, so on return the list is reloaded
     * through onResume.
     */
    private void startSelectNewLight() {
        Intent intent = new Intent(this, BltcNewLightSelectActivity.class);
        intent.putExtra("POSITION", position);
        startActivityForResult(intent, 8666);
    }

    private void startGroup() {
        Intent intent = new Intent(this, BltcGroupListActivity.class);
        intent.putExtra("POSITION", position);
        startActivityForResult(intent, 8666);
    }

    private void startMenu() {
        Intent intent = new Intent(this, BltcBleSystemSettingActivity.class);
        intent.putExtra("POSITION", position);
        startActivityForResult(intent, 8666);
    }

    /**
     * Shows at most one dialog. A call while busyCnt is already 1 does nothing, and the 10 second
     * timeout is armed only on the first show. If the activity is finishing, the count still
     * becomes 1 without a dialog, and busyDismiss later brings it back to 0.
     */
    private void busyShow() {
        if (busyCnt == 0) {
            busyCnt++;

            if (!isFinishing()) {
                runOnUiThread(() -> busyDialog.show());
                mHandler.postDelayed(busyDismissRunnable, 10000);
            }
        }
    }

    /**
     * Does nothing at count 0, so the callbacks can call it on every reply without knowing whether
     * the dialog is up. Removing the timeout keeps it from firing after a reply has already closed
     * the dialog.
     */
    private void busyDismiss() {
        if (busyCnt > 0) {
            busyCnt--;

            runOnUiThread(() -> busyDialog.dismiss());
            mHandler.removeCallbacks(busyDismissRunnable);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Created while the activity is built on the main thread, so its posted runnables run there,
     * with that thread's Looper.
     */
    private Handler mHandler = new Handler();
    /**
     * Polls every 300 ms until socketConnect and its NODES list both exist. It then shows the busy
     * dialog, raises san and requests the list once. Each post from onResume or ebee_open_port
     * starts its own poll.
     */
    private Runnable runnableWaitAwsConnRdy = new Runnable() {
        public void run() {
            if (eBEE_gateway.socketConnect == null) {
                mHandler.postDelayed(this, 300);
            } else if (eBEE_gateway.socketConnect.NODES == null) {
                mHandler.postDelayed(this, 300);
            } else {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "runnableWaitAwsConnRdy");
                busyShow();
                san++;
                eBEE_gateway.socketConnect.sendList();
            }
        }
    };

    /**
     * The back key clears isMainActivityActive just as the back icon does, then leaves the key to
     * the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isMainActivityActive = false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
