/*
 * Loads a node's remote key settings from the gateway, lets the user change the mapping of each
 * button, and writes the result back on save. On resume it runs a chain of requests, each started
 * by the previous reply: the node (ebee_notifyNodeChange), its remote keys
 * (ebee_notifyRemote14Key), the group list (ebee_notifyGroupChange), then a scene list for each
 * shown button in turn (getTargetSceneList and getSceneMap). Only after that chain does setView
 * fill the fragment. The flags startNodeGet, getSceneList and setRemote make each callback act
 * only while its own step is pending. The static buttonSettings list holds every key entry;
 * entries from index 2 on are shown, and fragment position p maps to entry p + 2.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEAppcompatActivity;
import tw.com.ralmefen.bncblegateway.Fragment.WsSettingBaseFragment;
import tw.com.ralmefen.bncblegateway.Fragment.WsSettingKey1Fragment;
import tw.com.ralmefen.bncblegateway.Fragment.WsSettingKey2Fragment;
import tw.com.ralmefen.bncblegateway.Fragment.WsSettingKey3Fragment;
import tw.com.ralmefen.bncblegateway.Fragment.WsSettingKey4Fragment;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.BltcScene;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.Remote14Key;
import tw.com.ralmefen.bncblegateway.model.SceneController;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcWsSettingOptionActivity extends Bltc_eBEEAppcompatActivity implements View.OnClickListener {
    /**
     * Request code for the per-button settings screen; onActivityResult only handles results that
     * carry it.
     */
    public static final int WS_SETTING_CODE = 8258;
    /**
     * Extra keys shared by the intents sent to and returned from BltcWsButtonSettingActivity;
     * WORKING_MODE is also set by the title page and gives the number of buttons shown.
     */
    public static final String WORKING_MODE = "working mode";
    public static final String CURRENT_GROUP = "current group";
    public static final String CURRENT_GROUP_NAME = "current group name";
    public static final String CURRENT_FUNCTION = "current function";
    public static final String CURRENT_SCENE = "current scene";
    public static final String SELECT_BUTTON = "select button";

    private int meshId;
    private BltcDialogMessage dialogMessage = null;
    private BltcBusyDialog busyDialog;
    private int workingMode;
    private NodeItem nodeItem;
    protected ArrayList<GroupItem> groupItems;
    private WsSettingKey1Fragment wsSettingKey1Fragment;
    private WsSettingKey2Fragment wsSettingKey2Fragment;
    private WsSettingKey3Fragment wsSettingKey3Fragment;
    private WsSettingKey4Fragment wsSettingKey4Fragment;
    /**
     * True from sendNodeGet until the node reply or a not-found disconnect, so those callbacks
     * only act on this screen's own request.
     */
    private boolean startNodeGet;
    /**
     * Set by onActivityResult so that the following onResume redraws from buttonSettings instead
     * of reloading everything from the gateway.
     */
    private boolean activityResult;
    private SceneController sceneController;

    /**
     * Number of open busy dialogs, kept at 0 or 1 by busyShow and busyDismiss.
     */
    private int busyCnt;
    /**
     * Index of the buttonSettings entry whose scenes are being fetched, starting at 2;
     * getInfoCount counts the entries handled, and the chain stops once that count reaches
     * workingMode.
     */
    private int getSceneIndex;
    private int getInfoCount;
    /**
     * True while a scene list request is outstanding, so that the set_id 0 change notification is
     * routed to getSceneMap.
     */
    private boolean getSceneList;
    /**
     * True from saveRemote until the gateway reports the save, which then opens the completion
     * screen.
     */
    private boolean setRemote;
    /**
     * Every key entry of the node, replaced with a fresh list in initView on each onCreate;
     * because it is static, all instances share the same list.
     */
    public static ArrayList<Remote14Key> buttonSettings;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_ws_setting_option);

        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        // Without a WORKING_MODE extra the screen falls back to mode 1.
        workingMode = getIntent().getIntExtra(WORKING_MODE, 1);

        groupItems = new ArrayList<>();
        startNodeGet = false;
        // initView must run before onResume, because it creates buttonSettings and the busy dialog
        // that the callbacks use.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a gateway connection nothing is loaded and no offline dialog is built.
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            initDialog();
            // A return from the button settings screen keeps the edited buttonSettings and only
            // redraws; any other resume restarts the load chain with a node request.
            if (!activityResult) {
                if (nodeItem.isOnline) {
                    startNodeGet = true;
                    eBEE_gateway.socketConnect.sendNodeGet(meshId);
                    busyShow();
                } else {
                    showOffline();
                }
            } else {
                activityResult = false;
                setView();
            }
        }
    }

    @Override
    protected void ebee_disconnect(String deviceId, String message) {
        super.ebee_disconnect(deviceId, message);
        // The node is marked offline only on a not-found disconnect of this gateway while the node
        // request is pending; other disconnects leave the screen as it is.
        if (deviceId.equals(eBEE_gateway.mDID) && startNodeGet && message.equals("Not found device")) {
            busyDismiss();
            startNodeGet = false;
            nodeItem.isOnline = false;
            showOffline();
        }
    }

    @Override
    protected void ebee_notifyNodeChange(String deviceId, ArrayList<NodeItem> nodeItems) {
        super.ebee_notifyNodeChange(deviceId, nodeItems);
        // The node reply moves the chain on to the remote key request; clearing startNodeGet first
        // stops later node change notifications from sending that request again.
        if (deviceId.equals(eBEE_gateway.mDID) && startNodeGet) {
            startNodeGet = false;
            eBEE_gateway.socketConnect.sendNodeGetRemoteKey(meshId);
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String deviceId, int triggerMeshId) {
        super.ebee_notifyTriggerListen(deviceId, triggerMeshId);
        if (deviceId.equals(eBEE_gateway.mDID) && triggerMeshId == meshId) {
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "nodeItem.isOnline: " + nodeItem.isOnline);
        }
    }

    @Override
    protected void ebee_notifyRemote14Key(String deviceId, int id, ArrayList<Remote14Key> remote14Keys) {
        super.ebee_notifyRemote14Key(deviceId, id, remote14Keys);
        if (deviceId.equals(eBEE_gateway.mDID) && id == meshId) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "remote14Keys: " + remote14Keys.toString());
            busyDismiss();
            // The list is refilled only for an online node. Each entry's keyS is converted from
            // the gateway's scene id to the app scene id for its group before storing, and
            // saveRemote converts it back.
            if (nodeItem.isOnline) {
                buttonSettings.clear();
                for (int i = 0; i < remote14Keys.size(); i++) {
                    remote14Keys.get(i).keyS = SceneController.getInstance().getAppSceneId(remote14Keys.get(i).keyG, remote14Keys.get(i).keyS);
                }
                buttonSettings.addAll(remote14Keys);
                ShowMessenge.DbgLog(getClass().getSimpleName(), "buttonSettings: " + buttonSettings.toString());
                nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
                // setView needs group names, so the group list is requested next; the reply
                // arrives in ebee_notifyGroupChange.
                eBEE_gateway.socketConnect.sendGList();
                busyShow();
            } else {
                showOffline();
            }
        }
    }

    @Override
    protected void ebee_notifyGroupChange(String deviceId, ArrayList<GroupItem> groupItems) {
        super.ebee_notifyGroupChange(deviceId, groupItems);
        if (deviceId.equals(eBEE_gateway.mDID)) {
            busyDismiss();
            this.groupItems.addAll(groupItems);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "groupItems: " + this.groupItems.toString());
            // Scene fetching starts at entry 2, the first shown button, with no entries handled
            // yet.
            getSceneIndex = 2;
            getInfoCount = 0;
            getTargetSceneList();
        }
    }

    private void initDialog() {
        if (dialogMessage == null) {
            dialogMessage = new BltcDialogMessage(this);
        }
        dialogMessage.setTitle(getResources().getString(R.string.ebee_alert_target_offline_title));
        String msg = String.format(getResources().getString(R.string.light_peripheral_check_wake_up), nodeItem.nodeName);
        dialogMessage.setMessage(msg);
        String back = getResources().getString(R.string.button_confirm);
        dialogMessage.setButtonName(back);
        dialogMessage.setOnButtonClickListener(v -> {
            runOnUiThread(() -> dismissOffline());
            onBackPressed();
        });
    }

    private void showOffline() {
        runOnUiThread(() -> dialogMessage.show());
    }

    private void dismissOffline() {
        runOnUiThread(() -> dialogMessage.dismiss());
    }

    /**
     * Walks buttonSettings from getSceneIndex, one entry per call, until workingMode entries are
     * handled. An entry with a non-zero keyG sends a scene list request and waits for
     * ebee_notifyChange; an entry with keyG 0 is skipped by recursing at once. Example: with
     * workingMode 2 and keyG values 0 and 1003 at entries 2 and 3, entry 2 is skipped and entry 3
     * is requested. After getSceneMap, getInfoCount reaches 2 and setView runs.
     */
    private void getTargetSceneList() {
        // Repeated calls do not stack dialogs, because busyShow only opens one when none is open.
        busyShow();
        // With no key entries at all there is nothing to fetch, and the view is drawn straight
        // away.
        if (buttonSettings.size() > 0) {
            if (workingMode > getInfoCount) {
                if (buttonSettings.get(getSceneIndex).keyG != 0) {
                    getSceneList = true;
                    eBEE_gateway.socketConnect.sendSceneList(buttonSettings.get(getSceneIndex).keyG);
                } else {
                    getSceneIndex++;
                    getInfoCount++;
                    getTargetSceneList();
                }
            } else {
                getSceneList = false;
                setView();
                busyDismiss();
            }
        } else {
            getSceneList = false;
            setView();
            busyDismiss();
        }
    }

    /**
     * Maps a click on fragment position index to entry index + 2. A click whose entry is missing
     * is ignored, and an offline node shows the offline dialog instead.
     */
    private final WsSettingBaseFragment.OnRemoteKeyClickListener listener = new WsSettingBaseFragment.OnRemoteKeyClickListener() {
        @Override
        public void onClickListener(View v, int index) {
            if (nodeItem.isOnline) {
                if (buttonSettings.size() > index + 2) {
                    startSettingActivity(index);
                }
            } else {
                showOffline();
            }
        }
    };

    /**
     * Reuses a fragment already in the container, such as one restored by the fragment manager,
     * storing it in the matching field and setting the click listener on it again. Otherwise it
     * builds the fragment for workingMode, and any unknown mode gets the one-button fragment.
     * updateUI depends on the field set here for the current mode.
     */
    private void setFragment() {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.ws_setting_fragment_layout);
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        if (fragment != null && fragment instanceof WsSettingKey1Fragment) {
            wsSettingKey1Fragment = (WsSettingKey1Fragment) fragment;
            wsSettingKey1Fragment.setOnClickListener(listener);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "find wsSettingKey1Fragment");
            fragmentTransaction.replace(R.id.ws_setting_fragment_layout, wsSettingKey1Fragment).commit();
        } else if (fragment != null && fragment instanceof WsSettingKey2Fragment) {
            wsSettingKey2Fragment = (WsSettingKey2Fragment) fragment;
            wsSettingKey2Fragment.setOnClickListener(listener);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "find wsSettingKey2Fragment");
            fragmentTransaction.replace(R.id.ws_setting_fragment_layout, wsSettingKey2Fragment).commit();
        } else if (fragment != null && fragment instanceof WsSettingKey3Fragment) {
            wsSettingKey3Fragment = (WsSettingKey3Fragment) fragment;
            wsSettingKey3Fragment.setOnClickListener(listener);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "find wsSettingKey3Fragment");
            fragmentTransaction.replace(R.id.ws_setting_fragment_layout, wsSettingKey3Fragment).commit();
        } else if (fragment != null && fragment instanceof WsSettingKey4Fragment) {
            wsSettingKey4Fragment = (WsSettingKey4Fragment) fragment;
            wsSettingKey4Fragment.setOnClickListener(listener);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "find wsSettingKey4Fragment");
            fragmentTransaction.replace(R.id.ws_setting_fragment_layout, wsSettingKey4Fragment).commit();
        } else {
            switch (workingMode) {
                case 1:
                default:
                    wsSettingKey1Fragment = new WsSettingKey1Fragment();
                    wsSettingKey1Fragment.setOnClickListener(listener);
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "new wsSettingKey1Fragment");
                    fragmentTransaction.replace(R.id.ws_setting_fragment_layout, wsSettingKey1Fragment).commit();
                    break;
                case 2:
                    wsSettingKey2Fragment = new WsSettingKey2Fragment();
                    wsSettingKey2Fragment.setOnClickListener(listener);
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "new wsSettingKey2Fragment");
                    fragmentTransaction.replace(R.id.ws_setting_fragment_layout, wsSettingKey2Fragment).commit();
                    break;
                case 3:
                    wsSettingKey3Fragment = new WsSettingKey3Fragment();
                    wsSettingKey3Fragment.setOnClickListener(listener);
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "new wsSettingKey3Fragment");
                    fragmentTransaction.replace(R.id.ws_setting_fragment_layout, wsSettingKey3Fragment).commit();
                    break;
                case 4:
                    wsSettingKey4Fragment = new WsSettingKey4Fragment();
                    wsSettingKey4Fragment.setOnClickListener(listener);
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "new wsSettingKey4Fragment");
                    fragmentTransaction.replace(R.id.ws_setting_fragment_layout, wsSettingKey4Fragment).commit();
                    break;
            }
        }
    }

    @Override
    protected void ebee_notifyChange(String deviceId, int set_id, String msg) {
        super.ebee_notifyChange(deviceId, set_id, msg);
        // set_id 0 while a scene list request is pending is taken as the reply, and the scenes are
        // then read from socketConnect.sceneItems.
        if (eBEE_gateway.mDID.equals(deviceId) && (set_id == 0) && getSceneList) {
            getSceneMap();
        }
    }

    /**
     * Replaces the stored scenes owned by the current entry's keyG with the named scenes from the
     * gateway reply, then moves the chain on to the next entry.
     */
    private void getSceneMap() {
        int deviceId = buttonSettings.get(getSceneIndex).keyG;
        // Scenes of this owner are removed first, so scenes no longer reported by the gateway are
        // not kept.
        for (BltcScene scene : sceneController.getScenesByOwnerId(deviceId)) {
            sceneController.removeScene(scene);
        }
        ArrayList<BltcScene> scenes = sceneController.getScenesByOwnerId(deviceId);
        for (BltcScene sceneItem : eBEE_gateway.socketConnect.sceneItems) {
            // Scenes with an empty name are skipped. Each kept scene gets this owner id, then
            // either replaces an entry with the same owner and scene id in the list read back or
            // is added to the controller.
            if (!sceneItem.name.equals("")) {
                sceneItem.ownerId = deviceId;
                boolean r = false;
                for (int i = 0; i < scenes.size(); i++) {
                    if ((scenes.get(i).ownerId == sceneItem.ownerId) && (scenes.get(i).sceneId == sceneItem.sceneId)) {
                        scenes.set(i, sceneItem);
                        r = true;
                    }
                }
                if (!r) {
                    sceneController.addScene(sceneItem);
                }
            }
        }
        for (BltcScene scene : sceneController.getScenesByOwnerId(deviceId)) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), scene.toString());
        }
        // Both counters advance here just as on the skip path in getTargetSceneList, so
        // getSceneIndex stays at getInfoCount + 2.
        getSceneIndex++;
        getInfoCount++;
        getTargetSceneList();
    }

    @Override
    protected void ebee_notifyChange(String deviceId, boolean saved) {
        super.ebee_notifyChange(deviceId, saved);
        // Only a save started by saveRemote leads to the completion screen.
        if (deviceId.equals(eBEE_gateway.mDID) && setRemote) {
            setRemote = false;
            busyDismiss();
            startCompleted();
        }
    }

    protected void initView() {
        ImageView back = findViewById(R.id.ws_setting_image_back);
        back.setOnClickListener(this);
        TextView save = findViewById(R.id.ws_setting_save_button);
        save.setOnClickListener(this);
        buttonSettings = new ArrayList<>();
        activityResult = false;
        busyDialog = new BltcBusyDialog(this);
        busyCnt = 0;
        getSceneList = false;
        setRemote = false;
        sceneController = SceneController.getInstance();
        // setFragment needs workingMode and the listener field, and both are set before this
        // point.
        setFragment();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ws_setting_image_back:
                onBackPressed();
                break;
            case R.id.ws_setting_save_button:
                saveRemote();
                break;
        }
    }

    /**
     * Converts every keyS from the app scene id back to the gateway's scene id before sending, the
     * reverse of the conversion in ebee_notifyRemote14Key. It then waits for ebee_notifyChange
     * with setRemote set.
     */
    protected void saveRemote() {
        if (nodeItem.isOnline) {
            setRemote = true;
            for (int i = 0; i < buttonSettings.size(); i++) {
                buttonSettings.get(i).keyS = SceneController.getSceneId(buttonSettings.get(i).keyG, buttonSettings.get(i).keyS);
            }
            ShowMessenge.DbgLog(getClass().getSimpleName(), "saveRemote buttonSettings: " + buttonSettings.toString());
            eBEE_gateway.socketConnect.sendNodeSetRemoteKey(meshId, buttonSettings);
            busyShow();
        } else {
            showOffline();
        }
    }

    /**
     * Opens the settings screen for the entry behind fragment position index and passes its
     * current values. SELECT_BUTTON carries the entry index (index + 2), so onActivityResult can
     * write the reply back to the same entry.
     */
    protected void startSettingActivity(int index) {
        int i = index + 2;
        // The selected entry's keyG is stored in settingIds[0] of the node item that the gateway
        // connection returned.
        nodeItem.settingIds[0] = buttonSettings.get(i).keyG;
        Intent intent = new Intent(this, BltcWsButtonSettingActivity.class);
        intent.putExtra("POSITION", eBEE_position);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra(CURRENT_GROUP, buttonSettings.get(i).keyG);
        intent.putExtra(CURRENT_GROUP_NAME, buttonSettings.get(i).groupName);
        intent.putExtra(CURRENT_FUNCTION, buttonSettings.get(i).keyF);
        intent.putExtra(CURRENT_SCENE, buttonSettings.get(i).keyS);
        intent.putExtra(SELECT_BUTTON, i);
        startActivityForResult(intent, WS_SETTING_CODE);
    }

    private void startCompleted() {
        Intent intent = new Intent(this, BltcPeripheralSettingCompletedActivity.class);
        intent.putExtra("TYPE", 38);
        startActivity(intent);
    }

    /**
     * Fills groupName for the entries from index 2 on according to keyG, then sends each to
     * fragment position i - 2. keyG 0 leaves the name as it is. Above 1000 is a group: it is named
     * from the gateway's group or, if that is unknown, the default group name plus keyG - 1000, so
     * 1003 gives the default name followed by 3. Exactly 256 gets the light_all_default string.
     * Below 256 is a node whose name is used. Values from 257 to 1000 keep their current name.
     */
    private void setView() {
        int index = 0;
        ShowMessenge.DbgLog(getClass().getSimpleName(), "buttonSettings: " + buttonSettings.toString());
        for (int i = 0; i < buttonSettings.size(); i++) {
            if(i<2) continue;
            ShowMessenge.DbgLog(getClass().getSimpleName(), "index: " + index);
            int setId = buttonSettings.get(i).keyG;
            if (setId == 0) {
            } else if (setId > 1000) {
                GroupItem group = eBEE_gateway.socketConnect.getGroupItem(setId);
                if (group == null) {
                    buttonSettings.get(i).groupName = getString(R.string.group_default_group_name) + (setId - 1000);
                } else {
                    buttonSettings.get(i).groupName = group.groupName;
                }
            } else if (setId == 256) {
                buttonSettings.get(i).groupName = getString(R.string.light_all_default);
            } else if (setId < 256) {
                NodeItem node = eBEE_gateway.socketConnect.getNodeItem(setId);
                buttonSettings.get(i).groupName = node.nodeName;
                ShowMessenge.DbgLog(getClass().getSimpleName(), "node: " + node);
            }
            updateUI(index, i);
            index++;
        }
    }

    private void updateUI(final int index, final int buttonSettingIndex) {
        // Positions at or beyond workingMode are dropped, so extra entries never reach the
        // fragment; the write itself is posted to the UI thread so that callers on any thread can
        // use it.
        if (index >= workingMode) return;
        runOnUiThread(() -> {
            switch (workingMode) {
                case 1:
                    wsSettingKey1Fragment.setPositionSetting(index, buttonSettings.get(buttonSettingIndex).keyF, buttonSettings.get(buttonSettingIndex).keyG, buttonSettings.get(buttonSettingIndex).groupName, buttonSettings.get(buttonSettingIndex).keyS);
                    break;
                case 2:
                    wsSettingKey2Fragment.setPositionSetting(index, buttonSettings.get(buttonSettingIndex).keyF, buttonSettings.get(buttonSettingIndex).keyG, buttonSettings.get(buttonSettingIndex).groupName, buttonSettings.get(buttonSettingIndex).keyS);
                    break;
                case 3:
                    wsSettingKey3Fragment.setPositionSetting(index, buttonSettings.get(buttonSettingIndex).keyF, buttonSettings.get(buttonSettingIndex).keyG, buttonSettings.get(buttonSettingIndex).groupName, buttonSettings.get(buttonSettingIndex).keyS);
                    break;
                case 4:
                    wsSettingKey4Fragment.setPositionSetting(index, buttonSettings.get(buttonSettingIndex).keyF, buttonSettings.get(buttonSettingIndex).keyG, buttonSettings.get(buttonSettingIndex).groupName, buttonSettings.get(buttonSettingIndex).keyS);
                    break;
            }
        });
    }

    private void busyShow() {
        // Opens a dialog only when none is open and the activity is not finishing, so a single
        // dismiss always closes it.
        if (busyCnt == 0 && !isFinishing()) {
            busyCnt++;
            runOnUiThread(() -> busyDialog.show());
        }
    }

    private void busyDismiss() {
        // Does nothing when no dialog is open, so extra dismiss calls from the chain have no
        // effect.
        if (busyCnt > 0) {
            busyCnt--;
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == WS_SETTING_CODE) {
            // activityResult is set for any result with this code, even a cancel, so the next
            // onResume only redraws instead of reloading.
            activityResult = true;
            if (resultCode == RESULT_OK && data != null) {
                // The returned extras overwrite the entry named by SELECT_BUTTON, and only that
                // entry's fragment position (entry index - 2) is redrawn.
                int index = data.getIntExtra(SELECT_BUTTON, 0);
                int group = data.getIntExtra(CURRENT_GROUP, 0);
                String groupName = data.getStringExtra(CURRENT_GROUP_NAME);
                int function = data.getIntExtra(CURRENT_FUNCTION, 0);
                int scene = data.getIntExtra(CURRENT_SCENE, 0);
                buttonSettings.get(index).keyG = group;
                buttonSettings.get(index).groupName = groupName;
                buttonSettings.get(index).keyF = function;
                buttonSettings.get(index).keyS = scene;
                updateUI((index - 2), index);
            }
        }
    }
}
