/*
 * Drives the settings screen for one lighting group behind a gateway connection. It shows and
 * changes the group's name, brightness, colour temperature, motor value and RGBTW values, lists
 * the member nodes, and adds, applies, edits and removes group scenes. User input goes out through
 * eBEE_gateway.socketConnect, and the gateway's ebee_notify callbacks come back here to refresh
 * groupItem, the member list adapter and the scene bar. A scene add or edit collects its payload
 * in groupscenes: the group's own entry at index 0, then per-member overrides and the special
 * ownerId -2 and -1 entries, sent by sendSceneAdd or sendSceneEdit. The group record is also kept
 * in EBEEDB, read in resume and written in onPause and after colour results.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.BltcUtil;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.BltcScene;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.SceneController;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcGroupSettingActivity extends Bltc_eBEEActivity implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Result tokens returned by checkSceneName and compared with equals or in a switch by the two
     * scene-name dialog listeners; only their identity as tokens matters, and none of them is
     * shown to the user.
     */
    private final static String SCENE_NAME_OK = "scene name is ok";
    private final static String SCENE_NAME_EMPTY = "scene name empty";
    private final static String SCENE_NAME_DULPLICATE = "scene name duplicate";
    private final static String SCENE_NAME_SPACE_AT_START = "space at start";

    /**
     * Request code used by the RGBTW image set up in showMotorRGBTW; its answer is handled in the
     * REQUEST_CODE_RGBTW branch of onActivityResult, which reads the five channel extras below.
     */
    public static final int REQUEST_CODE_RGBTW = 112234;

    private static final int UNBOUNDED = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    /**
     * Extra keys whose text equals the literal keys read in the REQUEST_CODE_RGBTW branch of
     * onActivityResult; a key that is missing reads as -1 there and leaves the stored channel
     * unchanged.
     */
    public static final String RESULT_GROUP_SETTING_RGBTW_CW = "groups setting rgbtw cw";
    public static final String RESULT_GROUP_SETTING_RGBTW_WW = "groups setting rgbtw ww";
    public static final String RESULT_GROUP_SETTING_RGBTW_RED = "groups setting rgbtw red";
    public static final String RESULT_GROUP_SETTING_RGBTW_GREEN = "groups setting rgbtw green";
    public static final String RESULT_GROUP_SETTING_RGBTW_BLUE = "groups setting rgbtw blue";

    /**
     * Shared scene registry; this screen looks up its scenes with groupItem.groupId as the owner
     * id, and getSceneMap rebuilds that owner's entries from the gateway's scene list after each
     * scene reply.
     */
    private SceneController sceneController = SceneController.getInstance();
    private ImageView imageGroupNameEdit, imageAddNewMemberLight, imageTimer;
    private TextView textName;
    private ListView listMembers;
    private BrightnessBar groupBrightness;
    private BubbleChatSeekBar groupCT;
    private EBEEDB eBEEDB;
    private DBItem dbItem;
    /**
     * Group being shown. resume replaces it with the database copy when a matching row exists, and
     * the REQUEST_CODE_RGBTW result replaces it with the socket copy for the returned id; the
     * handlers below dereference it without null checks, so resume must have run first.
     */
    private GroupItem groupItem;
    /**
     * sendList is set just before a list request goes out and cleared when member or group data
     * arrives, so the delayed member request in resume is skipped while one is pending.
     * startAddScene blocks a second scene add until ebee_notifyChange sees timer 0.
     * activityResulte makes the next resume skip its reload once. motorChange records that the
     * motor bar moved.
     */
    private boolean sendList, startAddScene, activityResulte, motorChange, memberPower;
    private BltcBusyDialog busyDialog;
    /**
     * Static counter that busyShow and busyDismiss keep at 0 or 1: busyShow only increments from
     * 0, so several requests in a row show one dialog, and the first reply that calls busyDismiss
     * closes it.
     */
    private static int busyCnt=0;
    private BltcGroupMemberListAdapter memberListAdapter;
    private GestureDetectorCompat mDetector;
    private Timer senderTimer;
    private String labelNameBeforePause;
    /**
     * meshAddress is the group address taken from the GROUP_ADDRESS extra, 0 when absent.
     * temperatureProgress is the latest colour-temperature bar value, resent by the drag timer.
     * removeMemberId is the mesh id of a member removal awaiting its reply, -1 when none is
     * pending.
     */
    private int meshAddress, temperatureProgress, removeMemberId;
    private Runnable sendListRunnable;
    private Handler handler;
    private BltcTwoButtonBar twoButtonBar;
    /**
     * Scene mode flags; while either is set, brightness, colour temperature, colour, motor and
     * member on/off changes are also written into groupscenes and memberScenes, and the Confirm
     * button may be enabled through getEnable.
     */
    private boolean addScene, editScene;
    /**
     * editingSceneName keeps the scene's name from when editing began, so modifyGroupScene can
     * still find the stored scene after the label shows a new name; newSceneName holds the last
     * name accepted in the rename dialog.
     */
    private String editSceneName, editingSceneName, newSceneName;
    private BltcSceneFunctionBar sceneFunctionBar;
    private BltcDialogInputText dialogEditSceneName;
    private BltcDialogMessage dialogMessage;
    /**
     * groupscenes is the payload being built for a scene add or edit and is cleared after each
     * send. memberScenes holds the unnamed per-member scene entries from the gateway, matched by
     * ownerId and sceneId.
     */
    private ArrayList<BltcScene> groupscenes, memberScenes;
    private RelativeLayout motor_rgbtw_layout, layout_divider;
    private BubbleChatSeekBar motor_bar;
    private ImageView imgRGBTW;

    /**
     * Change flags read by getEnable to decide whether the scene Confirm button may be enabled.
     * Being static they are shared across instances, so onCreate resets them, and they are cleared
     * again after each add or edit and when adding is cancelled.
     */
    public static boolean brChange, ctChange, rgbtwChange, colorChange;
    /**
     * Intent extra key carrying the group's mesh address into this screen; onCreate reads it with
     * a default of 0.
     */
    public static String GROUP_ADDRESS = "GROUP_ADDRESS";

    /**
     * Shared by BltcGroupColorSettingActivity and BltcGroupMemberSettingActivity; onActivityResult
     * tells the two apart by the returned MESH_ID, above 256 for the group and a non-zero value
     * below 256 for a member.
     */
    public final static int REQUEST_CODE_IS_DESLECT_GROUP_SCENE = 112233;
    /**
     * Request code for BltcGroupAddActivity; a RESULT_OK answer shows the busy dialog and requests
     * the member list again.
     */
    public final static int REQUEST_CODE_IS_ADD_MEMBER = 123456789;
    /**
     * Bit flags that getLightType ORs together, one per kind of member light; getEnable tests them
     * in the order SC, CCT, RGB, RGBW, RGBWW and uses only the first bit found.
     */
    private final byte GROUP_SC = 0x01;
    private final byte GROUP_CCT = 0x02;
    private final byte GROUP_RGB = 0x04;
    private final byte GROUP_RGBW = 0x08;
    private final byte GROUP_RGBWW = 0x10;


    private int getMemberItemHeight(){
        View item = listMembers.getAdapter().getView(0, null, listMembers);
        item.measure(UNBOUNDED, UNBOUNDED);
        return item.getMeasuredHeight();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only views and state are set up here; group data is loaded later by resume from onStart,
        // once the gateway socket exists.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_group_setting);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "onCreate");
        meshAddress = getIntent().getIntExtra(GROUP_ADDRESS, 0);
        groupscenes = new ArrayList<>();
        memberScenes = new ArrayList<>();
        handler = new Handler();
        eBEEDB = new EBEEDB(this);
        dbItem = new DBItem();
        // The static change flags outlive any single activity instance, so they are cleared on
        // every create.
        brChange=false;
        sendList = false;
        ctChange = false;
        colorChange = false;
        startAddScene = false;
        activityResulte = false;
        // -1 marks that no member removal is waiting for ebee_notifyGroupEdit.
        removeMemberId = -1;
        motorChange = false;
        rgbtwChange = false;
        memberPower = false;

        ImageView imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);
        imageAddNewMemberLight = (ImageView) findViewById(R.id.image_add_member_light);
        imageAddNewMemberLight.setOnClickListener(this);
        ImageView imageColor=(ImageView) findViewById(R.id.image_group_color_setting);
        imageColor.setOnClickListener(this);
        imageGroupNameEdit = (ImageView) findViewById(R.id.image_group_name_edit);
        imageGroupNameEdit.setOnClickListener(this);

        textName = (TextView) findViewById(R.id.text_group_name);
        groupBrightness=(BrightnessBar)findViewById(R.id.seek_bar_brightness);
        groupBrightness.setThumbOffset(0);
        groupBrightness.setOnBrightnessChangedListener(onBrightnessChangedListener);
        groupCT=(BubbleChatSeekBar)findViewById(R.id.seek_bar_color_temperature);
        groupCT.setOnSeekBarChangeListener(this);
        // The colour temperature bar never shows its bubble; the motor bar is switched to AlwaysOn
        // later in showMotorRGBTW.
        groupCT.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOff);
        groupCT.setThumbOffset(0);
        // The detector is fed from dispatchTouchEvent rather than from the list, so a swipe over a
        // row is seen even when a child view of that row consumes the touch.
        mDetector = new GestureDetectorCompat(this, new SwipeOnItemListener());
        listMembers = (ListView) findViewById(R.id.list_members);

        imageTimer=(ImageView)findViewById(R.id.image_timer);
        imageTimer.setOnClickListener(this);
        imageTimer.setVisibility(View.VISIBLE);
        busyDialog=new BltcBusyDialog(this);
        // busyCnt is static and may still hold a count from an earlier instance, so it is reset
        // before any request is sent.
        busyCnt=0;

        motor_rgbtw_layout=(RelativeLayout)findViewById(R.id.motor_rgbtw_layout);
        motor_bar=(BubbleChatSeekBar)findViewById(R.id.single_ct_motor);
        motor_bar.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOff);
        imgRGBTW=(ImageView)findViewById(R.id.image_rgbtw);
        layout_divider=(RelativeLayout)findViewById(R.id.layout_divider);
    }

    @Override
    protected void ebee_notifyChange(String did, boolean b) {

    }

    /**
     * Reply handler that only acts on events from this gateway's DID. Every such reply closes the
     * busy dialog. When timer is 0 the scene map is rebuilt from socketConnect, the scene bar
     * refreshed, the selection cleared, and startAddScene released so another scene can be added.
     */
    @Override
    protected void ebee_notifyChange(String did, int timer, String timer_json) {
        if(did.equals(eBEE_gateway.mDID)){
            ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyChange busyCnt: " + busyCnt);
            busyDismiss();
            if(timer==0){
                ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyChange response: " + timer_json);
                getSceneMap();
                updateSceneFunctionBar();
                deSelectScene();
                startAddScene = false;
            }
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String did, int meshId) {
        // Refreshes only power, online and alert from the socket's copy of this group; setData
        // then rebuilds the row flags, so any remove icon revealed by a swipe is hidden again.
        if(did.equals(eBEE_gateway.mDID)) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyChange");
            if (listMembers != null && memberListAdapter!=null) {
                // A null socket copy skips the refresh; otherwise getGroupItem is called again for
                // each copied field.
                if(eBEE_gateway.socketConnect.getGroupItem(groupItem.groupId) != null) {
                    groupItem.isPowerOn = eBEE_gateway.socketConnect.getGroupItem(groupItem.groupId).isPowerOn;
                    groupItem.isOnline = eBEE_gateway.socketConnect.getGroupItem(groupItem.groupId).isOnline;
                    groupItem.alert = eBEE_gateway.socketConnect.getGroupItem(groupItem.groupId).alert;
                    memberListAdapter.setData(groupItem);
                }
            }
        }
    }

    @Override
    protected void ebee_notifyGroupMemberChange(String did, ArrayList<NodeItem> GroupNodeItems) {
        // Member list reply: the new members replace the old list, the group is published back to
        // socketConnect, and showMember builds a fresh adapter for it.
        if(did.equals(eBEE_gateway.mDID)) {
            busyDismiss();
            sendList = false;
            groupItem.groupNodeItems = GroupNodeItems;
            ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyGroupMemberChange");
            eBEE_gateway.socketConnect.setGroupItem(groupItem);
            showMember();
        }
    }

    @Override
    protected void ebee_notifyGroupListChange(String did, ArrayList groups) {
        // Group list changes are debounced: each event cancels the pending runnable and posts it
        // again, so a burst of events ends in a single sendGList 500 ms after the last one. The
        // runnable is created once and reused so removeCallbacks can find it.
        super.ebee_notifyGroupListChange(did, groups);
        if(did.equals(eBEE_gateway.mDID)) {
            busyDismiss();
            if (sendListRunnable == null) {
                sendListRunnable = new Runnable() {
                    @Override
                    public void run() {
                        sendList=true;
                        eBEE_gateway.socketConnect.sendGList();
                    }
                };
            }
            handler.removeCallbacks(sendListRunnable);
            handler.postDelayed(sendListRunnable,500);
        }
    }

    @Override
    protected void ebee_notifyGroupChange(String did, ArrayList groups) {
        super.ebee_notifyGroupChange(did, groups);
        // Copies power, online, alert and the member list from the entry whose groupId matches;
        // other groups are ignored, and with no match groupItem keeps its values but is still
        // republished.
        if(did.equals(eBEE_gateway.mDID)) {
            busyDismiss();
            sendList = false;
            ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyGroupChange");
            for (int i = 0; i < groups.size(); i++) {
                if (((GroupItem) groups.get(i)).groupId == groupItem.groupId) {
                    groupItem.isPowerOn = ((GroupItem) groups.get(i)).isPowerOn;
                    groupItem.isOnline = ((GroupItem) groups.get(i)).isOnline;
                    groupItem.alert = ((GroupItem) groups.get(i)).alert;
                    groupItem.groupNodeItems = ((GroupItem) groups.get(i)).groupNodeItems;
                }
            }
            ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyGroupChange group node.size: " + groupItem.groupNodeItems.size());
            eBEE_gateway.socketConnect.setGroupItem(groupItem);
            if (memberListAdapter != null) {
                memberListAdapter.setData(groupItem);
            }
        }
    }

    @Override
    protected void ebee_notifyGroupEdit(String did, ArrayList<GroupItem> groups) {
        super.ebee_notifyGroupEdit(did, groups);
        // Edit reply, for example after a member removal or a rename: the same debounced group
        // list request as in ebee_notifyGroupListChange is posted, then the matching group's state
        // is merged.
        if(did.equals(eBEE_gateway.mDID)) {
            busyDismiss();
            if (sendListRunnable == null) {
                sendListRunnable = new Runnable() {
                    @Override
                    public void run() {
                        sendList = true;
                        eBEE_gateway.socketConnect.sendGList();
                    }
                };
            }
            handler.removeCallbacks(sendListRunnable);
            handler.postDelayed(sendListRunnable, 500);

            // Cleared right after posting; the runnable sets it again when it fires.
            sendList = false;
            ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyGroupEdit");
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).groupId == groupItem.groupId) {
                    groupItem.isPowerOn = groups.get(i).isPowerOn;
                    groupItem.isOnline = groups.get(i).isOnline;
                    groupItem.alert = groups.get(i).alert;
                    groupItem.groupNodeItems = groups.get(i).groupNodeItems;
                }
            }

            // The member removed through memberLightRemove is dropped locally even if the reply
            // still lists it; only the first match is removed, then the marker goes back to -1.
            if (removeMemberId != -1) {
                for (int i = 0; i < groupItem.groupNodeItems.size(); i++) {
                    if (groupItem.groupNodeItems.get(i).meshId == removeMemberId) {
                        groupItem.groupNodeItems.remove(i);
                        break;
                    }
                }
                removeMemberId = -1;
            }
            ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyGroupEdit group node.size: " + groupItem.groupNodeItems.size());
            // With no members left, updateSceneFunctionBar also runs checkShowAddScenee, which
            // hides the add-scene entry.
            if (groupItem.groupNodeItems.size() == 0) {
                updateSceneFunctionBar();
            }

            eBEE_gateway.socketConnect.setGroupItem(groupItem);
            memberListAdapter.setData(groupItem);
        }
    }

    @Override
    protected void ebee_notifyError(String did) {
        super.ebee_notifyError(did);
        // Failure reply from this gateway: the busy dialog closes and showFailed reports it;
        // acknowledging that message also leaves scene editing.
        if(did.equals(eBEE_gateway.mDID)) {
            busyDismiss();
            showFailed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading happens only while the app is in front and the gateway socket exists; resume
        // runs before showMotorRGBTW because that method reads groupItem.motor.
        if(!eBEEApplication.isBackstage && eBEE_gateway!=null && eBEE_gateway.socketConnect!=null){
            resume();
            showMotorRGBTW();
        }
    }

    @Override
    protected void ebee_open_port(P2P_Port port) {
        super.ebee_open_port(port);

        // When this gateway's port opens, the group list is requested 500 ms later with sendList
        // marked, which also stops the delayed member request in resume from going out while that
        // flag stays set.
        if(port.did.equals(eBEE_gateway.mDID)){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendList=true;
                    eBEE_gateway.socketConnect.sendGList();
                }
            },500);
        }
    }

    private void resume(){
        // Starts from the socket's copy of the group for the address this screen was opened with.
        groupItem = eBEE_gateway.socketConnect.getGroupItem(meshAddress);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "socketConnect get groupItem: " + groupItem.toString());

        // After a result from another activity the reload is skipped once and the flag cleared, so
        // the values just applied in onActivityResult stay in place.
        if(!activityResulte) {
            // Stored rows are parsed one by one until a groupId matches; the parsed row then
            // replaces groupItem, its row ID is kept in groupDBId, and getMemberNodeItem resolves
            // its members through the gateway.
            ArrayList<DBItem> items = eBEEDB.getGroupLamp();
            boolean has = false;
            for (int i = 0; i < items.size(); i++) {
                GroupItem item = dbItem.getGroupJsonParse(items.get(i));
                if (groupItem.groupId == item.groupId) {
                    groupItem = item;
                    groupItem.groupDBId = items.get(i).ID;
                    groupItem.getMemberNodeItem(eBEE_gateway);
                    has = true;
                    break;
                }
            }
            ShowMessenge.DbgLog(getClass().getSimpleName(), "DB groupItem: " + groupItem.toString());
            // No stored row for this group yet: a new one is inserted and its ID kept, so onPause
            // and onActivityResult can update the row by ID.
            if (!has) {
                dbItem = dbItem.putGroupItemToJSON(groupItem, eBEE_gateway.mDID);
                groupItem.groupDBId = eBEEDB.insert(dbItem).ID;
            }
            // Publishes whichever copy won back to socketConnect, so later getGroupItem calls
            // return the same object state.
            eBEE_gateway.socketConnect.setGroupItem(groupItem);
            // initSceneUI needs groupItem set, because updateSceneFunctionBar reads its groupId
            // and members.
            initSceneUI();
            if (groupItem != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textName.setText(groupItem.groupName);
                    }
                });
                labelNameBeforePause = groupItem.groupName;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    groupCT.setProgress(groupItem.ct);
                    groupBrightness.setBrightness(groupItem.brightness);
                }
            });
            // The scene list is requested at once and the member list 300 ms later, unless a list
            // request is already marked pending; the busy dialog stays up until the first reply
            // calls busyDismiss.
            eBEE_gateway.socketConnect.sendSceneList(groupItem.groupId);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!sendList) {
                        sendList = true;
                        eBEE_gateway.socketConnect.sendList(1, groupItem.groupId);
                    }
                }
            },300);
            busyShow();
        }else{
            activityResulte = false;
        }
    }

    private void showMember() {
        // A fresh adapter discards every revealed remove icon; the label is restored from
        // labelNameBeforePause rather than the group name, so a scene name shown before a pause
        // comes back.
        memberListAdapter = new BltcGroupMemberListAdapter(groupItem);
        listMembers.setAdapter(memberListAdapter);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textName.setText(labelNameBeforePause);
                updateSceneFunctionBar();
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes to the swipe detector first, and the normal dispatch result is still
        // returned, so taps and scrolling behave as usual.
        mDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Brightness listener. Values below 4 are raised to 4, so 2 becomes 4 while 60 stays 60. When
     * getGroupMemberOff returns true, the group is powered on first and the brightness is sent 300
     * ms later; otherwise setNodeLUX goes out at once.
     */
    private BrightnessBar.OnBrightnessChangedListener onBrightnessChangedListener = new BrightnessBar.OnBrightnessChangedListener() {
        @Override
        public void onBrightnessChanged(int brightness) {
            if(brightness<4){
                brightness=4;
            }
            groupItem.brightness = brightness;
            if(groupItem.getGroupMemberOff(eBEE_gateway.socketConnect.NODES)){
                groupItem.isPowerOn = true;
                eBEE_gateway.socketConnect.setNodePOW(groupItem.groupId, true);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        eBEE_gateway.socketConnect.setNodeLUX(groupItem.groupId, groupItem.brightness);
                    }
                },300);
            }else{
                eBEE_gateway.socketConnect.setNodeLUX(groupItem.groupId, groupItem.brightness);
            }

            // In scene mode the change also sets brChange, may enable Confirm, and updates the
            // scene payload.
            if(addScene || editScene) {
                brChange = true;
                boolean enable = getEnable(true);
                ShowMessenge.DbgLog(getClass().getSimpleName(), "button enable: " + enable);
                // Only enables: a false result never disables the button here.
                if(enable) {
                    setLeftButtonEnable(enable);
                }
                // While editing, the label holds the scene name; when no stored scene has that
                // name, which is the case for a scene being added, an entry is built from the
                // group's current values.
                String sceneName = textName.getText().toString();
                BltcScene scene = sceneController.getSceneByName(groupItem.groupId, sceneName);
                if (scene == null) {
                    scene = new BltcScene();
                    scene.brightness = groupItem.brightness;
                    scene.mode = groupItem.mode;
                    scene.color = groupItem.color;
                    scene.colorTemperature = groupItem.ct;
                    scene.cycleTime = groupItem.cycleTime;
                    scene.ownerId = groupItem.groupId;
                }
                // Member entries of this scene that had brightness 0 are collected and removed
                // after the loop, so indexes do not shift during it; other entries take the new
                // brightness unless their mode is 3. Example: {owner 5, br 0} is dropped, {owner
                // 7, br 40, mode 1} takes the new value, {owner 9, mode 3} is unchanged.
                ArrayList<BltcScene> cscenes=new ArrayList<>();
                for (int i = 0; i < memberScenes.size(); i++) {
                    if (memberScenes.get(i).sceneId == scene.sceneId ) {
                        if(memberScenes.get(i).brightness == 0){
                            cscenes.add(memberScenes.get(i));
                        }
                        if(memberScenes.get(i).mode!=3){
                            memberScenes.get(i).brightness = brightness;
                        }
                    }
                }
                for (int i = 0; i < cscenes.size(); i++) {
                    memberScenes.remove(cscenes.get(i));
                }
                // Index 0 of groupscenes is the group's own entry; it is replaced when present and
                // inserted when the list is empty.
                if (groupscenes.size() > 0)
                    groupscenes.set(0, scene);
                else
                    groupscenes.add(0, scene);
            }
            // Member copies are brought in line with the group, and the scene bar selection is
            // cleared unless the edit bar is visible.
            updateSettingToGroupMembers();
            deSelectScene();
        }
    };

    /**
     * Copies brightness, colour temperature and colour to every member. Mode is copied to all
     * members unless the group mode is 0, in which case only members with typeId 3, 4 or 5 take
     * it. Example: group mode 1 sets every member to 1; group mode 0 leaves a typeId 2 member's
     * mode as it was.
     */
    private void updateSettingToGroupMembers() {
        for(int i = 0; i < groupItem.groupNodeItems.size(); i++){
            NodeItem item = groupItem.groupNodeItems.get(i);
            item.brightness = groupItem.brightness;
            item.ct = groupItem.ct;
            item.color = groupItem.color;
            if(groupItem.mode==0) {
                if (item.typeId == 3 || item.typeId == 4 || item.typeId == 5)
                    item.mode = groupItem.mode;
            } else
                item.mode = groupItem.mode;

            groupItem.groupNodeItems.set(i, item);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls, for example from resume or onActivityResult, are
        // ignored. User drags update temperatureProgress, and a touch starts from the bar's value.
        if(!fromUser) {
            return;
        }
        // Only the colour temperature bar is routed here; the motor bar has its own listener set
        // in showMotorRGBTW.
        if(seekBar.equals(groupCT)) {
            onValueChange(seekBar, seekBar.getProgress(), true);
        }
    }

    /**
     * While the thumb is held, the CT value is resent every 500 ms, timed by the Timer and run on
     * the UI thread.
     * The first send happens at once, with the value the bar shows. Any earlier timer is
     * cancelled, so only one runs at a time.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        temperatureProgress = seekBar.getProgress();
        if(senderTimer!=null){
            senderTimer.cancel();
            senderTimer=null;
        }
        senderTimer=new Timer();
        senderTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        temperatureChanged(temperatureProgress);
                    }
                });
            }
        },0,500);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The repeat timer is stopped and the final value sent once, so the release position is
        // always applied even when it fell between two 500 ms ticks.
        if(senderTimer!=null){
            senderTimer.cancel();
            senderTimer=null;
        }
        temperatureChanged(temperatureProgress);
    }

    private void onValueChange(View view, int progress, boolean fromUser){
        // Only records the value; the running timer or onStopTrackingTouch sends it.
        temperatureProgress = progress;
    }

    /**
     * Sending a colour temperature always sets group mode 1. The power-first rule matches the
     * brightness listener: if getGroupMemberOff returns true, power goes out first and setNodeCT
     * follows 300 ms later.
     */
    private void temperatureChanged(int progress){
        groupItem.ct = progress;
        groupItem.mode = 1;
        if(groupItem.getGroupMemberOff(eBEE_gateway.socketConnect.NODES)){
            groupItem.isPowerOn = true;
            eBEE_gateway.socketConnect.setNodePOW(groupItem.groupId, true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    eBEE_gateway.socketConnect.setNodeCT(groupItem.groupId, groupItem.ct);
                }
            },300);
        }else{
            eBEE_gateway.socketConnect.setNodeCT(groupItem.groupId, groupItem.ct);
        }

        if(addScene || editScene) {
            ctChange = true;
            boolean enable = getEnable(true);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "button enable: " + enable);
            if(enable) {
                setLeftButtonEnable(enable);
            }
            String sceneName = textName.getText().toString();
            BltcScene scene = sceneController.getSceneByName(groupItem.groupId, sceneName);
            if (scene == null) {
                scene = new BltcScene();
                scene.brightness = groupItem.brightness;
                scene.mode = groupItem.mode;
                scene.color = groupItem.color;
                scene.colorTemperature = groupItem.ct;
                scene.cycleTime = groupItem.cycleTime;
                scene.ownerId = groupItem.groupId;
            }
            // Entries of this scene take the new colour temperature unless their mode is 3, and
            // those with brightness 0 are then dropped, so a member switched off in the scene
            // falls back to the group entry.
            ArrayList<BltcScene> cscenes=new ArrayList<>();
            for (int i = 0; i < memberScenes.size(); i++) {
                if (memberScenes.get(i).sceneId == scene.sceneId ) {
                    if(memberScenes.get(i).mode!=3){
                        memberScenes.get(i).colorTemperature = progress;
                    }
                    if(memberScenes.get(i).brightness == 0){
                        cscenes.add(memberScenes.get(i));
                    }
                }
            }
            for (int i = 0; i < cscenes.size(); i++) {
                memberScenes.remove(cscenes.get(i));
            }
            if (groupscenes.size() > 0)
                groupscenes.set(0, scene);
            else
                groupscenes.add(0, scene);
        }
        updateSettingToGroupMembers();
        deSelectScene();
    }

    /**
     * Group rename dialog. Checks run in order: empty shows a warning and keeps the dialog open; a
     * name isGroupNameExist reports closes the dialog if it equals the current name and otherwise
     * warns; a leading space warns; anything else is sent with sendGListEditName and shown in the
     * label. Emptiness is checked first, so isNameLegal never sees an empty string.
     */
    private void modifyGrouName() {
        BltcDialogInputText dialog = new BltcDialogInputText(this);
        dialog.setTitle(getString(R.string.group_name_input_title));
        dialog.setInputText(groupItem.groupName);
        dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(new BltcDialogInputText.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                String newName = dialog.getInputText();
                if (newName == null || newName.isEmpty()) {
                    warningDialog(getString(R.string.group_name_empty_title),
                            getString(R.string.group_name_empty_message));
                    return;
                }
                if(eBEE_gateway.socketConnect.isGroupNameExist(newName)) {
                    if(newName.equals(groupItem.groupName)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });
                    }else {
                        warningDialog(getString(R.string.group_name_duplicate_title),
                                getString(R.string.group_name_dulplicate_message));
                    }
                }else if(!isNameLegal(newName)){
                    warningDialog(getString(R.string.group_name_duplicate_title),
                            getString(R.string.group_name_dulplicate_message));
                    return;
                } else {
                    groupItem.groupName = newName;
                    eBEE_gateway.socketConnect.sendGListEditName(groupItem.groupId, groupItem.groupName);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textName.setText(groupItem.groupName);
                            dialog.dismiss();
                        }
                    });

                }
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        });
        // The dialog is not shown while the activity is finishing.
        if(!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }
    }

    /**
     * Builds a new one-button message dialog per call and sets no click listener on it.
     */
    private void warningDialog(String title, String message){
        final BltcDialogMessage dialog = new BltcDialogMessage(this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButtonName(getString(R.string.button_confirm));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    @Override
    protected void onPause() {
        // The label text is saved so showMember can restore a scene name after a pause.
        labelNameBeforePause = textName.getText().toString();
        if (groupItem != null) {
            // The motor value is stored as bar progress plus 15, so progress 20 is saved as 35;
            // the row is then updated by groupDBId, which resume set.
            groupItem.motor = motor_bar.getProgress()+15;
            dbItem = dbItem.putGroupItemToJSON(groupItem, eBEE_gateway.mDID);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "update groupItem: " + groupItem.toString());
            dbItem.ID = groupItem.groupDBId;
            eBEEDB.updateById(dbItem);
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.image_add_member_light:
                startAddNewMember();
                break;
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_group_color_setting:
                startGroupColorSetting();
                break;
            case R.id.image_group_name_edit:
                // The name edit icon renames the scene while the edit bar is visible, and the
                // group otherwise.
                if(isEditingScene()){
                    showEditSceneNameDialog();
                }else{
                    modifyGrouName();
                }
                break;
            case R.id.image_timer:
                startTimerListActivity();
                break;
        }
    }

    private void startAddNewMember(){
        Intent intent = new Intent(this, BltcGroupAddActivity.class);
        // The group address is passed as a decimal string under GROUP_ADDR_STRING, not as an int.
        intent.putExtra("GROUP_ADDR_STRING", Integer.toString(meshAddress));
        this.startActivityForResult(intent, REQUEST_CODE_IS_ADD_MEMBER);
    }

    private void startTimerListActivity() {
        Intent intent = new Intent(this, BltcTimerListActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshAddress);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
    }

    private void startGroupColorSetting(){
        Intent intent=new Intent(this, BltcGroupColorSettingActivity.class);
        intent.putExtra(MainActivity.MESH_ID,meshAddress);
        intent.putExtra("POSITION", eBEE_position);
        // The caller extra carries this class's simple name; the answer comes back under
        // REQUEST_CODE_IS_DESLECT_GROUP_SCENE.
        intent.putExtra("caller",getClass().getSimpleName());
        startActivityForResult(intent, REQUEST_CODE_IS_DESLECT_GROUP_SCENE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Set for every result, so the next resume skips its reload once.
        activityResulte = true;
        if (requestCode==REQUEST_CODE_IS_DESLECT_GROUP_SCENE) {
            boolean isDeselect = data.getBooleanExtra("groups setting color deselect scene", false);
            int meshId = data.getIntExtra(MainActivity.MESH_ID, 0);
            // Group branch: taken only for a MESH_ID above 256 with the deselect extra set. The
            // values returned by the colour screen are applied to groupItem, mirrored into the two
            // bars, and saved.
            if(meshId>256 && isDeselect) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "colorChange: " + colorChange);
                boolean enable = getEnable(true);
                ShowMessenge.DbgLog(getClass().getSimpleName(), "button enable: " + enable);
                if(enable) {
                    setLeftButtonEnable(enable);
                }
                groupItem.cycleTime = data.getIntExtra("groups setting cycle time", 0);
                // A missing or zero cycle time becomes 8.
                if (groupItem.cycleTime == 0) {
                    groupItem.cycleTime = 8;
                }
                // -1 in any of these extras means the value was not returned, and the current
                // group value is kept.
                byte Mode = data.getByteExtra("light mode", (byte) -1);
                int color = data.getIntExtra("groups setting color", -1);
                groupItem.pMode = data.getBooleanExtra("groups setting pmode", false);
                int channel_ct = data.getIntExtra("groups setting color temperature", -1);
                int brightness = data.getIntExtra("groups setting brightness", -1);
                boolean isChange = data.getBooleanExtra("groups setting isChange", false);

                if(channel_ct!=-1) {
                    groupItem.ct = channel_ct;
                }
                if(brightness!=-1) {
                    // The same floor of 4 as the brightness bar; 1 becomes 4.
                    if(brightness<4){
                        brightness=4;
                    }
                    groupItem.brightness = brightness;
                }
                if(color!=-1) {
                    groupItem.color = color;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        groupBrightness.setBrightness(groupItem.brightness);
                        groupCT.setProgress(groupItem.ct);
                    }
                });

                // pMode overrides the returned mode with -128, the byte 0x80, the same value the
                // member branch uses when pMode is set.
                if(groupItem.pMode){
                    Mode=-128;
                }
                if(Mode!=-1) {
                    groupItem.mode = Mode;
                }

                // The group is published and saved by row ID before the scene payload is touched.
                eBEE_gateway.socketConnect.setGroupItem(groupItem);
                dbItem = dbItem.putGroupItemToJSON(groupItem, eBEE_gateway.mDID);
                ShowMessenge.DbgLog(getClass().getSimpleName(), "onActivityResult groupItem: " + groupItem.toString());
                dbItem.ID = groupItem.groupDBId;
                eBEEDB.updateById(dbItem);
                // The group entry is taken from the controller by the label's name, or created,
                // and is always overwritten with the group's current values.
                if(addScene || editScene) {
                    String sceneName = textName.getText().toString();
                    BltcScene scene = sceneController.getSceneByName(groupItem.groupId, sceneName);
                    if (scene == null) {
                        scene = new BltcScene();
                    }
                    scene.brightness = groupItem.brightness;
                    scene.mode = groupItem.mode;
                    scene.color = groupItem.color;
                    scene.colorTemperature = groupItem.ct;
                    scene.cycleTime = groupItem.cycleTime;
                    scene.ownerId = groupItem.groupId;
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "onActivityResult scene: " + scene.toString());
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "onActivityResult isChange: " + isChange);

                    // Every member entry is visited here, whatever its sceneId. It takes the
                    // returned colour temperature unless mode is 3, the colour unless mode is 3, 4
                    // or 5, the mode only when its node has typeId 3, 4 or 5, and the brightness
                    // always. An entry that had brightness 0 before these updates is dropped
                    // afterwards; one at 20 with a returned 50 becomes 50.
                    if (isChange) {
                        ArrayList<BltcScene> cscenes = new ArrayList<>();
                        for (int i = 0; i < memberScenes.size(); i++) {
                            BltcScene s = null;
                            if (channel_ct != -1) {
                                if (memberScenes.get(i).mode != 3) {
                                    memberScenes.get(i).colorTemperature = channel_ct;
                                }
                                if (memberScenes.get(i).brightness == 0) {
                                    s = memberScenes.get(i);
                                }
                            }
                            if (color != -1) {
                                if (memberScenes.get(i).mode != 3 && memberScenes.get(i).mode != 5 && memberScenes.get(i).mode != 4) {
                                    memberScenes.get(i).color = color;
                                }
                                if (memberScenes.get(i).brightness == 0) {
                                    s = memberScenes.get(i);
                                }
                            }
                            if (Mode != -1) {
                                // The node is looked up by the entry's ownerId to decide whether
                                // it may take the mode.
                                NodeItem nn = eBEE_gateway.socketConnect.getNodeItem(memberScenes.get(i).ownerId);
                                if(nn.typeId==3 || nn.typeId==4 || nn.typeId==5) {
                                    memberScenes.get(i).mode = Mode;
                                }
                            }
                            if (brightness != -1) {
                                if (memberScenes.get(i).brightness == 0) {
                                    s = memberScenes.get(i);
                                }
                                memberScenes.get(i).brightness = brightness;
                            }
                            if(s!=null) {
                                cscenes.add(s);
                            }
                        }
                        for (int i = 0; i < cscenes.size(); i++) {
                            memberScenes.remove(cscenes.get(i));
                        }
                    }
                    if (groupscenes.size() > 0)
                        groupscenes.set(0, scene);
                    else
                        groupscenes.add(0, scene);
                }
            }
            // Member branch, for a non-zero MESH_ID below 256 during scene editing. An entry is
            // built from the node's socket state: typeId 27 gives mode 3 with colour from r, g, b;
            // wMode 9 gives mode 4 for typeId 2 and 5 otherwise, also from r, g, b; any other node
            // takes the returned mode, or 0x80 when pMode.
            if(addScene || editScene) {
                if(meshId != 0 && meshId<256) {
                    byte mode = data.getByteExtra("light mode", (byte) 0);
                    boolean isPMode = data.getBooleanExtra("groups setting pmode", false);
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "meshId: " + meshId);
                    NodeItem node = eBEE_gateway.socketConnect.getNodeItem(meshId);
                    ShowMessenge.DbgLog(getClass().getSimpleName(), node.toString());
                    BltcScene scene = new BltcScene();
                    if (node.typeId == 27) {
                        scene.mode = (byte) 0x03;
                        scene.color = Color.rgb(node.r, node.g, node.b);
                    } else if (node.wMode == 9) {
                        if (node.typeId == 2) {
                            scene.mode = (byte) 0x04;
                        } else {
                            scene.mode = (byte) 0x05;
                        }
                        scene.color = Color.rgb(node.r, node.g, node.b);
                    } else {
                        scene.mode = isPMode ? (byte) 0x80 : mode;
                        scene.color = node.color;
                    }
                    scene.colorTemperature = node.ct;
                    scene.cycleTime = node.cycleTime;
                    // A zero cycle time becomes 8, as in the group branch.
                    if (scene.cycleTime == 0) {
                        scene.cycleTime = 8;
                    }
                    scene.ownerId = node.meshId;
                    scene.brightness = node.brightness;
                    // An existing entry for the same owner is replaced, otherwise the new one is
                    // appended, so each member has at most one override in the payload.
                    boolean has = false;
                    for (int i = 0; i < groupscenes.size(); i++) {
                        if (groupscenes.get(i).ownerId == scene.ownerId) {
                            groupscenes.set(i, scene);
                            has = true;
                            break;
                        }
                    }
                    if (!has) {
                        groupscenes.add(scene);
                    }
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "scenes:\n" + groupscenes.toString());
                }
            }else if(isDeselect){
                deSelectScene();
            }
            // Redraws the member rows so their icons match the new state.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    memberListAdapter.notifyDataSetChanged();
                }
            });
        }else if (requestCode==REQUEST_CODE_IS_ADD_MEMBER){
            // After members were added, a fresh member list is requested with sendList marked and
            // the busy dialog shown.
            if(resultCode==RESULT_OK){
                busyShow();
                sendList = true;
                eBEE_gateway.socketConnect.sendList(1, groupItem.groupId);
            }
        }else if (requestCode==REQUEST_CODE_RGBTW){
            // RGBTW branch, only on RESULT_OK. For a MESH_ID above 256 with deselect, groupItem is
            // replaced by the socket copy for that id, each returned channel and the brightness
            // are applied when not -1, and the group is published and saved.
            if(resultCode==RESULT_OK){
                boolean isDeselect = data.getBooleanExtra("groups setting color deselect scene", false);
                int meshId = data.getIntExtra(MainActivity.MESH_ID, 0);
                ShowMessenge.DbgLog(getClass().getSimpleName(), "onActivityResult rgbtw: isDeselect: " + isDeselect);
                if(meshId>256 && isDeselect) {
                    boolean enable = getEnable(true);
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "button enable: " + enable);
                    if(enable) {
                        setLeftButtonEnable(enable);
                    }
                    groupItem = eBEE_gateway.socketConnect.getGroupItem(meshId);
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "onActivityResult rgbtw groupItem: " + groupItem.toString());
                    int red = data.getIntExtra("groups setting rgbtw red", -1);
                    if(red!=-1) {
                        groupItem.rgbtw_r = red;
                    }
                    int green = data.getIntExtra("groups setting rgbtw green", -1);
                    if(green!=-1) {
                        groupItem.rgbtw_g = green;
                    }
                    int blue = data.getIntExtra("groups setting rgbtw blue", -1);
                    if(blue!=-1) {
                        groupItem.rgbtw_b = blue;
                    }
                    int ww = data.getIntExtra("groups setting rgbtw ww", -1);
                    if(ww!=-1) {
                        groupItem.rgbtw_ww = ww;
                    }
                    int cw = data.getIntExtra("groups setting rgbtw cw", -1);
                    if(cw!=-1) {
                        groupItem.rgbtw_cw = cw;
                    }
                    int brightness = data.getIntExtra("groups setting brightness", -1);
                    if(brightness!=-1) {
                        if(brightness<4){
                            brightness=4;
                        }
                        groupItem.brightness = brightness;
                    }
                    boolean isChange = data.getBooleanExtra("groups setting isChange", false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            groupBrightness.setBrightness(groupItem.brightness);
                        }
                    });

                    eBEE_gateway.socketConnect.setGroupItem(groupItem);
                    dbItem = dbItem.putGroupItemToJSON(groupItem, eBEE_gateway.mDID);
                    dbItem.ID = groupItem.groupDBId;
                    eBEEDB.updateById(dbItem);

                    // The scene update needs isChange, scene mode, an RGBTW member and a stored
                    // scene with the label's name. Only mode 3 entries of that scene are touched:
                    // with rgbtwChange they take rgb(red, green, blue), ww in cycleTime and cw in
                    // colorTemperature, the same packing addGroupScene uses for the ownerId -1
                    // entry; with brChange, those at brightness 0 are dropped.
                    if (isChange && (addScene || editScene) && isMemberHaveRGBTW()) {
                        String sceneName = textName.getText().toString();
                        BltcScene scene = sceneController.getSceneByName(groupItem.groupId, sceneName);
                        if (scene != null) {
                            ArrayList<BltcScene> cscenes=new ArrayList<>();
                            for (int i = 0; i < memberScenes.size(); i++) {
                                if (memberScenes.get(i).sceneId == scene.sceneId) {
                                    if (memberScenes.get(i).mode == 3) {
                                        if(rgbtwChange) {
                                            memberScenes.get(i).color = Color.rgb(red, green, blue);
                                            memberScenes.get(i).cycleTime = ww;
                                            memberScenes.get(i).colorTemperature = cw;
                                        }
                                        if(brChange && memberScenes.get(i).brightness==0){
                                            cscenes.add(memberScenes.get(i));
                                        }
                                    }
                                }
                            }
                            for (int i = 0; i < cscenes.size(); i++) {
                                memberScenes.remove(cscenes.get(i));
                            }
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "rgbtw memberScenes: " + memberScenes.toString());
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "rgbtw groupscenes: " + groupscenes.toString());
                        }
                    }
                }
                // Outside scene mode a deselect result clears the bar selection, the same as the
                // group colour branch.
                if(!addScene && !editScene && isDeselect){
                    deSelectScene();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        memberListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Confirmation before removing a member; the message names the node and the group. go runs on
     * confirm and noGo on cancel, each only when non-null, and nothing is shown while the activity
     * is finishing.
     */
    private void showRemoveMemberWarning(NodeItem node, final Runnable go, final Runnable noGo) {
        BltcDialogConfirm dialog = new BltcDialogConfirm(this);
        dialog.setTitle(getString(R.string.group_remove_member_title));
        dialog.setMessage(String.format(getString(R.string.group_remove_member_message),
                node.nodeName, groupItem.groupName));
        dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                if(go!=null) {
                    go.run();
                }
            }

            @Override
            public void onNegativeButtonClick(View v) {
                if(noGo!=null) {
                    noGo.run();
                }
            }
        });
        if(!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }
    }

    /**
     * The edit bar starts hidden, and its visibility is what isEditingScene tests. The add-scene
     * listener is the default until a scene click or long press swaps it. The name input dialog
     * and message dialog are created once here and reused by the scene dialogs.
     */
    private void initSceneUI() {
        twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.group_setting_two_button_bar);
        twoButtonBar.setVisibility(View.INVISIBLE);
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_remove));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForAddScene);

        sceneFunctionBar = (BltcSceneFunctionBar) findViewById(R.id.group_setting_scene_bar);
        sceneFunctionBar.setVisibility(View.VISIBLE);
        sceneFunctionBar.setOnSceneClickListener(onSceneClickListener);
        updateSceneFunctionBar();

        dialogEditSceneName = new BltcDialogInputText(this);
        dialogMessage = new BltcDialogMessage(this);
    }

    /**
     * The names of this group's scenes, in the order the controller returns them, go to the bar on
     * the UI thread; then the add-scene entry is shown or hidden from the member list.
     */
    private void updateSceneFunctionBar() {
        List<BltcScene> scenes = sceneController.getScenesByOwnerId(groupItem.groupId);
        ArrayList<String> names = new ArrayList<>();
        for (BltcScene scene : scenes) {
            names.add(scene.name);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sceneFunctionBar.setSceneNames(names);
            }
        });
        checkShowAddScenee();
    }

    /**
     * Buttons of the add-scene bar. Confirm first looks for an offline member; if one exists the
     * offline warning is shown with goAddScene to continue and noGo to abandon, otherwise the add
     * goes ahead at once. The right button always runs noGo.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForAddScene = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            NodeItem item;
            if ((item = groupItem.getOffLine()) != null) {
                BltcUtil.showOffLineWarning(BltcGroupSettingActivity.this, item.nodeName, goAddScene, noGo);
            } else {
                goAddScene.run();
            }
        }

        private final Runnable goAddScene = new Runnable() {
            @Override
            public void run() {
                // Ignores Confirm while a previous add still waits for its reply.
                if(startAddScene){
                    return;
                }
                // The label holds the new scene's name, put there by showEditSceneUI; it is read
                // before hideEditSceneUI resets the label to the group name.
                String sceneName = textName.getText().toString();
                addGroupScene(sceneName);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sceneFunctionBar.setSelectedName(sceneName);
                    }
                });
                updateSceneFunctionBar();
                hideEditSceneUI();
            }
        };

        @Override
        public void clickRight() {
            noGo.run();
        }

        // Cancelling an add hides the edit bar, clears the selection, leaves add mode and resets
        // every change flag.
        private final Runnable noGo = new Runnable() {
            @Override
            public void run() {
                hideEditSceneUI();
                updateSceneFunctionBar();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sceneFunctionBar.setSelectedName(null);
                    }
                });
                addScene = false;
                ctChange = false;
                colorChange = false;
                motorChange = false;
                rgbtwChange = false;
                brChange = false;
                updateSceneFunctionBar();
            }
        };
    };

    /**
     * Builds and sends the add payload. Index 0 becomes the group entry under the new name,
     * followed by member overrides collected earlier; a motor entry with owner -2 and an RGBTW
     * entry with owner -1 are added or replaced when such members exist. It needs an entry already
     * at index 0, placed by showEditSceneUI, because set on an empty list throws
     * IndexOutOfBoundsException.
     */
    private void addGroupScene(String newSceneName) {
        BltcScene scene = new BltcScene();
        scene.name = newSceneName;
        scene.brightness = groupItem.brightness;
        scene.mode = groupItem.mode;
        scene.color = groupItem.color;
        scene.colorTemperature = groupItem.ct;
        ShowMessenge.DbgLog(getClass().getSimpleName(), "scene.colorTemperature: " + groupItem.ct);
        scene.cycleTime = groupItem.cycleTime;
        scene.ownerId = groupItem.groupId;
        groupscenes.set(0, scene);

        if (isMemberHaveMotorBR() || isMemberHaveMotorCT()) {
            BltcScene sceneMotor = new BltcScene();
            sceneMotor.brightness = groupItem.brightness;
            sceneMotor.mode = 0;
            // The motor value is packed into red: motor 47 or less gives motor minus 15, so 35
            // gives 20, and anything above 47 gives 32. Green and blue come from the RGBTW
            // channels, and the mode is 0.
            sceneMotor.color = Color.rgb((groupItem.motor<=47)? (byte)(groupItem.motor-15):32, groupItem.rgbtw_g, groupItem.rgbtw_b);
            sceneMotor.colorTemperature = groupItem.ct;
            ShowMessenge.DbgLog(getClass().getSimpleName(), "sceneMotor.colorTemperature: " + groupItem.ct);
            sceneMotor.cycleTime = groupItem.cycleTime;
            sceneMotor.ownerId = -2;

            boolean has = false;
            for (int i = 0; i < groupscenes.size(); i++) {
                if (groupscenes.get(i).ownerId == sceneMotor.ownerId) {
                    groupscenes.set(i, sceneMotor);
                    has = true;
                    break;
                }
            }
            if (!has) {
                groupscenes.add(sceneMotor);
            }
        }
        // The RGBTW entry always uses mode 3, colour from the r, g, b channels, cw in
        // colorTemperature and ww in cycleTime.
        if (isMemberHaveRGBTW()) {
            BltcScene sceneRGBTW = new BltcScene();
            sceneRGBTW.brightness = groupItem.brightness;
            sceneRGBTW.mode = (byte) 0x03;
            sceneRGBTW.color = Color.rgb(groupItem.rgbtw_r, groupItem.rgbtw_g, groupItem.rgbtw_b);
            sceneRGBTW.colorTemperature = groupItem.rgbtw_cw;
            sceneRGBTW.cycleTime = groupItem.rgbtw_ww;
            sceneRGBTW.ownerId = -1;

            boolean has = false;
            for (int i = 0; i < groupscenes.size(); i++) {
                if (groupscenes.get(i).ownerId == sceneRGBTW.ownerId) {
                    groupscenes.set(i, sceneRGBTW);
                    has = true;
                    break;
                }
            }
            if (!has) {
                groupscenes.add(sceneRGBTW);
            }
        }
        // reorder: motor scene (owner -2) first, then RGBTW scene (owner -1), then the rest
        ArrayList<BltcScene> scenes = new ArrayList<>();
        ArrayList<BltcScene> scenes2 = new ArrayList<>();
        BltcScene motorScene = null;
        BltcScene rgbtwScene = null;
        // Example: for [G, m5, -2, -1], G and m5 go to scenes2, -2 is taken, then -1 is taken and
        // the loop stops because both were found, giving [-2, -1, G, m5].
        for (int i = 0; i < groupscenes.size(); i++) {
            if (groupscenes.get(i).ownerId == -1) {
                rgbtwScene = groupscenes.get(i);
                if (motorScene != null) {
                    break;
                }
            } else if (groupscenes.get(i).ownerId == -2) {
                motorScene = groupscenes.get(i);
                if (rgbtwScene != null) {
                    break;
                }
            } else {
                scenes2.add(groupscenes.get(i));
            }
        }
        if(motorScene!=null){
            scenes.add(motorScene);
        }
        if(rgbtwScene!=null){
            scenes.add(rgbtwScene);
        }
        scenes.addAll(scenes2);
        groupscenes = scenes;
        ShowMessenge.DbgLog(getClass().getSimpleName(), groupscenes.toString());
        switch (eBEE_gateway.mType) {
            case "0":
                eBEE_gateway.socketConnect.sendSceneAdd(groupItem.groupId, newSceneName, groupscenes);
                busyShow();
                break;

            case "2":
            default:
                eBEE_gateway.socketConnect.sendSceneAdd(groupItem.groupId, newSceneName, groupscenes);
                busyShow();
                break;
        }

        // The payload is cleared after sending. startAddScene stays true until ebee_notifyChange
        // sees timer 0, and addScene stays true until getSceneMap resets it; the change flags
        // start again from false.
        groupscenes.clear();
        startAddScene = true;
        addScene = true;
        ctChange = false;
        colorChange = false;
        brChange = false;
        motorChange = false;
        rgbtwChange = false;
    }

    /**
     * Buttons of the edit bar for an existing scene: Confirm saves the current values through
     * goModifyScene and the right button deletes the scene through goRemoveScene. Either one shows
     * the offline warning first when a member is offline.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForEditScene = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            NodeItem item;
            if ((item = groupItem.getOffLine()) != null) {
                BltcUtil.showOffLineWarning(BltcGroupSettingActivity.this, item.nodeName, goModifyScene, null);
            } else {
                goModifyScene.run();
            }
        }

        private final Runnable goModifyScene = new Runnable() {
            @Override
            public void run() {
                String sceneName = textName.getText().toString();
                // editScene is set so modifyGroupScene looks the scene up by editingSceneName, its
                // name before any rename.
                editScene = true;
                modifyGroupScene(sceneName);
                hideEditSceneUI();
                updateSceneFunctionBar();
            }
        };

        @Override
        public void clickRight() {
            NodeItem item;
            if ((item = groupItem.getOffLine()) != null) {
                BltcUtil.showOffLineWarning(BltcGroupSettingActivity.this, item.nodeName, goRemoveScene, null);
            } else {
                goRemoveScene.run();
            }
        }

        private final Runnable goRemoveScene = new Runnable() {
            @Override
            public void run() {
                // editScene is cleared before removal so later slider moves no longer write into a
                // payload.
                editScene = false;
                removeAppSceneAndScene();
                hideEditSceneUI();
                updateSceneFunctionBar();
            }
        };
    };

    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForEditNightScene = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            NodeItem item;
            if ((item = groupItem.getOffLine()) != null) {
                BltcUtil.showOffLineWarning(BltcGroupSettingActivity.this, item.nodeName, goModifyScene, null);
            } else {
                goModifyScene.run();
            }
        }

        private final Runnable goModifyScene = new Runnable() {
            @Override
            public void run() {
                String sceneName = textName.getText().toString();
                editScene = true;
                modifyGroupScene(sceneName);
                hideEditSceneUI();
                updateSceneFunctionBar();
            }
        };

        @Override
        public void clickRight() {
            NodeItem item;
            if ((item = groupItem.getOffLine()) != null) {
                BltcUtil.showOffLineWarning(BltcGroupSettingActivity.this, item.nodeName, goCancel, null);
            } else {
                goCancel.run();
            }
        }

        private final Runnable goCancel = new Runnable() {
            @Override
            public void run() {
                hideEditSceneUI();
            }
        };
    };

    private void modifyGroupScene(String newSceneName) {
        BltcScene scene;
        // With editScene set, the stored scene is found under editingSceneName, because the label
        // may already show a new name from the rename dialog; the scene found must exist.
        if (editScene) {
            scene = sceneController.getSceneByName(groupItem.groupId, editingSceneName);
        } else {
            scene = sceneController.getSceneByName(groupItem.groupId, newSceneName);
        }
        scene.brightness = groupItem.brightness;
        scene.mode = groupItem.mode;
        scene.color = groupItem.color;
        scene.colorTemperature = groupItem.ct;
        scene.cycleTime = groupItem.cycleTime;
        scene.ownerId = groupItem.groupId;
        groupscenes.set(0, scene);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "modifyGroupScene scene:" + scene.toString());
        // Adds the stored member entries of this scene whose owner has no entry yet, so overrides
        // made during this edit take priority over stored ones.
        for (int i = 0; i < memberScenes.size(); i++) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "modifyGroupScene memberScenes:" + memberScenes.get(i).toString());
            if (memberScenes.get(i).sceneId == scene.sceneId) {
                boolean has = false;
                for (int j = 0; j < groupscenes.size(); j++) {
                    if (groupscenes.get(j).ownerId == memberScenes.get(i).ownerId) {
                        has = true;
                    }
                }
                if(!has) {
                    groupscenes.add(memberScenes.get(i));
                }
            }
        }

        // The controller entry is updated with the group's values, then renamed from the stored
        // name to the label's name.
        if (editScene) {
            sceneController.updateGroupScene(groupItem, editingSceneName);
            sceneController.renameGroup(groupItem, scene.name, newSceneName);
        } else {
            sceneController.updateGroupScene(groupItem, newSceneName);
            sceneController.renameGroup(groupItem, scene.name, newSceneName);
        }
        // An existing motor or RGBTW entry is replaced; a new one is appended only when
        // motorChange or rgbtwChange is set, so an edit that never touched those controls adds no
        // such entry.
        if (isMemberHaveMotorBR() || isMemberHaveMotorCT()) {
            BltcScene sceneMotor = new BltcScene();
            sceneMotor.brightness = groupItem.brightness;
            sceneMotor.mode = 0;
            sceneMotor.color = Color.rgb((groupItem.motor<=47)? (byte)(groupItem.motor-15):32, groupItem.rgbtw_g, groupItem.rgbtw_b);
            sceneMotor.colorTemperature = groupItem.ct;
            ShowMessenge.DbgLog(getClass().getSimpleName(), "modifyGroupScene sceneMotor.colorTemperature: " + groupItem.ct);
            sceneMotor.cycleTime = groupItem.cycleTime;
            sceneMotor.ownerId = -2;

            boolean has = false;
            for (int i = 0; i < groupscenes.size(); i++) {
                if (groupscenes.get(i).ownerId == sceneMotor.ownerId) {
                    groupscenes.set(i, sceneMotor);
                    has = true;
                    break;
                }
            }

            if (!has && motorChange) {
                groupscenes.add(sceneMotor);
            }
        }
        if (isMemberHaveRGBTW()) {
            BltcScene sceneRGBTW = new BltcScene();
            sceneRGBTW.brightness = groupItem.brightness;
            sceneRGBTW.mode = (byte) 0x03;
            sceneRGBTW.color = Color.rgb(groupItem.rgbtw_r, groupItem.rgbtw_g, groupItem.rgbtw_b);
            sceneRGBTW.colorTemperature = groupItem.rgbtw_cw;
            sceneRGBTW.cycleTime = groupItem.rgbtw_ww;
            sceneRGBTW.ownerId = -1;
            boolean has = false;
            for (int i = 0; i < groupscenes.size(); i++) {
                if (groupscenes.get(i).ownerId == sceneRGBTW.ownerId) {
                    groupscenes.set(i, sceneRGBTW);
                    has = true;
                    break;
                }
            }

            if (!has && rgbtwChange) {
                groupscenes.add(sceneRGBTW);
            }
        }

        ArrayList<BltcScene> scenes = new ArrayList<>();
        ArrayList<BltcScene> scenes2 = new ArrayList<>();
        BltcScene motorScene = null;
        BltcScene rgbtwScene = null;
        // Scans every entry: the -1 and -2 entries are picked out, and all ordinary entries are
        // kept for the rebuilt list.
        for (int i = 0; i < groupscenes.size(); i++) {
            if (groupscenes.get(i).ownerId == -1) {
                rgbtwScene = groupscenes.get(i);
            } else if (groupscenes.get(i).ownerId == -2) {
                motorScene = groupscenes.get(i);
            } else {
                scenes2.add(groupscenes.get(i));
            }
        }
        if(motorScene!=null){
            scenes.add(motorScene);
        }
        if(rgbtwScene!=null){
            scenes.add(rgbtwScene);
        }
        scenes.addAll(scenes2);
        groupscenes = scenes;

        ShowMessenge.DbgLog(getClass().getSimpleName(), "modifyGroupScene " + groupscenes.toString());
        // The edit goes out with the stored scene's sceneId and the name from the label, and the
        // busy dialog is shown until the reply.
        switch (eBEE_gateway.mType) {
            case "0":
                eBEE_gateway.socketConnect.sendSceneEdit(groupItem.groupId, scene.sceneId, newSceneName, groupscenes);
                busyShow();
                break;

            case "2":
            default:
                eBEE_gateway.socketConnect.sendSceneEdit(groupItem.groupId, scene.sceneId, newSceneName, groupscenes);
                busyShow();
                break;
        }

        // The payload and change flags are reset, and editScene is cleared so later adjustments no
        // longer touch any payload.
        groupscenes.clear();
        editScene = false;
        ctChange = false;
        colorChange = false;
        brChange = false;
        motorChange = false;
        rgbtwChange = false;
    }

    /**
     * Scene bar listener. Taps are ignored while the edit bar is visible. The entry named
     * bltc_scenebar_add_scene starts an add, unless one is already pending, by switching the bar
     * to the add listener; any other name applies that scene and marks it selected.
     */
    private BltcSceneFunctionBar.OnSceneClickListener onSceneClickListener = new BltcSceneFunctionBar.OnSceneClickListener() {
        @Override
        public void onSceneClick(final String sceneName) {
            if (isEditingScene()) {
                return;
            }
            if (sceneName.equals("bltc_scenebar_add_scene")) {
                if(startAddScene){
                    return;
                }

                addScene = true;
                twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForAddScene);
                prepareAddScene();
            } else {
                applyScene(sceneName);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sceneFunctionBar.setSelectedName(sceneName);
                    }
                });
                updateSceneFunctionBar();
            }
        }

        // A long press on a stored scene enters edit mode: only brChange and rgbtwChange are
        // reset, the scene is applied so the lights show it, the edit bar is shown, and the
        // original name is kept in editingSceneName for modifyGroupScene.
        @Override
        public void onSceneLongClick(final String sceneName) {
            if (isEditingScene()) {
                return;
            }
            if (sceneName.equals("bltc_scenebar_add_scene")) {
                return;
            }
            editScene = true;
            brChange = false;
            rgbtwChange = false;
            ShowMessenge.DbgLog(getClass().getSimpleName(), "addScene: " + addScene);
            twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForEditScene);
            applyScene(sceneName);
            showEditSceneUI(sceneName);

            editingSceneName = sceneName;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sceneFunctionBar.setSelectedName(sceneName);
                }
            });
            updateSceneFunctionBar();
        }
    };

    private boolean isGatewayNotExistOrOn(){
        switch (eBEE_gateway.mType) {
            case "0":
                return true;
            default:
                for (int i = 0; i < groupItem.groupNodeItems.size(); i++) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "meshId: " + groupItem.groupNodeItems.get(i).meshId);
                    if (groupItem.groupNodeItems.get(i).meshId == 255) {
                        NodeItem item = eBEE_gateway.socketConnect.getNodeItem(255);
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "isPowerOn: " + item.isPowerOn);
                        return item.isPowerOn;
                    }
                }
                return true;
        }
    }

    private void showTurnOnGateway() {
        final BltcDialogMessage dialog = new BltcDialogMessage(this);
        dialog.setTitle(getString(R.string.ebee_warning_title));
        dialog.setMessage(String.format(getString(R.string.bt_alert_gateway_turn_on), eBEE_gateway.socketConnect.NODES.get(0).nodeName));
        dialog.setButtonName(getString(R.string.button_i_know));
        dialog.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        });
        if(!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }
    }

    /**
     * Deletes the scene named by the label on the gateway, removes its member entries from
     * memberScenes by filtering a copy so indexes do not shift during the loop, and removes it
     * from the controller. When no scene has that name, nothing is sent.
     */
    private void removeAppSceneAndScene() {
        String sceneName = textName.getText().toString();
        BltcScene scene = sceneController.getSceneByName(groupItem.groupId, sceneName);
        if (scene != null) {
            eBEE_gateway.socketConnect.setSceDel(groupItem.groupId, scene.sceneId);
            ArrayList<BltcScene> scenes = new ArrayList<>();
            scenes.addAll(memberScenes);
            for (int i = 0; i < memberScenes.size(); i++) {
                if (memberScenes.get(i).sceneId == scene.sceneId) {
                    scenes.remove(memberScenes.get(i));
                }
            }
            memberScenes.clear();
            memberScenes.addAll(scenes);

            sceneController.removeScene(scene);

        }
    }

    /**
     * Finds this group's scene by name; when none matches, a fresh BltcScene with its default
     * fields is loaded instead. The load command is sent, then updateMembersLight mirrors the
     * scene into the member copies.
     */
    private void applyScene(String sceneName) {
        BltcScene newScene = new BltcScene();
        List<BltcScene> scenesFromController = sceneController.getScenesByOwnerId(groupItem.groupId);
        for (int i = 0; i < scenesFromController.size(); i++) {
            if (scenesFromController.get(i).name.equals(sceneName)) {
                newScene = scenesFromController.get(i);
                break;
            }
        }
        eBEE_gateway.socketConnect.setSceLoad(groupItem.groupId, newScene.sceneId);
        updateMembersLight(newScene);
    }

    private void updateMembersLight(BltcScene newScene) {
        boolean findMember = false;
        // For each member, an entry in memberScenes with the same sceneId and an ownerId equal to
        // the member's meshId supplies colour temperature, mode, cycle time, brightness and
        // colour; with several matches the last one wins. Members without one take the group
        // scene's values, and every result is published with setNodeItem.
        for (int i = 0; i < groupItem.groupNodeItems.size(); i++) {
            NodeItem temp = groupItem.groupNodeItems.get(i);
            findMember = false;
            for (int j = 0; j < memberScenes.size(); j++) {
                if (newScene.sceneId == memberScenes.get(j).sceneId && memberScenes.get(j).ownerId == temp.meshId) {
                    temp.ct = memberScenes.get(j).colorTemperature;
                    temp.mode = memberScenes.get(j).mode;
                    temp.cycleTime = memberScenes.get(j).cycleTime;
                    temp.brightness = memberScenes.get(j).brightness;
                    temp.color = memberScenes.get(j).color;
                    findMember = true;
                }
            }
            if (!findMember) {
                temp.ct = newScene.colorTemperature;
                temp.mode = newScene.mode;
                temp.cycleTime = newScene.cycleTime;
                temp.brightness = newScene.brightness;
                temp.color = newScene.color;
            }
            groupItem.groupNodeItems.set(i, temp);
            eBEE_gateway.socketConnect.setNodeItem(temp.meshId, temp);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "updateMembersLight " + temp.toString());
        }
    }

    private void prepareAddScene() {
        List<BltcScene> scenesFromController = sceneController.getScenesByOwnerId(groupItem.groupId);
        boolean[] sceneIDInUse = new boolean[6];
        Arrays.fill(sceneIDInUse, false);

        for (int i = 0; i < scenesFromController.size(); i++) {
            if (scenesFromController.get(0).sceneId < 6){
                sceneIDInUse[scenesFromController.get(0).sceneId] = true;
            }
        }
        int sceneId = 0;
        for (int i = 1; i < 6; i++) {
            if (sceneIDInUse[i] == false) {
                sceneId = i;
                break;
            }
        }
        // A new scene is offered while the group has fewer than 5 scenes; the dialog's default
        // name comes from getDefaultSceneName for 1 plus getFreeSceneId. At 5 or more, add mode is
        // cancelled and the scene-full message shown.
        if (scenesFromController.size() < 5) {
            sceneId = 1+sceneController.getFreeSceneId(groupItem.groupId);
            showAddSceneNameDialog(sceneController.getDefaultSceneName(sceneId));
        } else {
            addScene = false;
            showMessageDialog(getString(R.string.scene_full_title), groupItem.groupName + getString(R.string.scene_full_message));
        }
    }

    /**
     * Reuses the single dialogMessage and sets a listener whose positive click does nothing.
     */
    private void showMessageDialog(String title, String message) {
        dialogMessage.setTitle(title);
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(getString(R.string.button_confirm));
        dialogMessage.setOnButtonClickListener(onMessageDialogClickListener);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogMessage.show();
            }
        });
    }

    private BltcDialogMessage.OnButtonClickListener onMessageDialogClickListener = new BltcDialogMessage.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View v) {

        }
    };

    /**
     * Name dialog for a new scene. A valid name opens the edit UI with it in the label and places
     * the group entry at index 0; an invalid one only shows a message and leaves addScene set. The
     * dialog closes in every case, and Cancel leaves add mode.
     */
    private BltcDialogInputText.OnButtonClickListener onAddSceneNameDialogButtonClickLisener = new BltcDialogInputText.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View v) {
            String newSceneName = dialogEditSceneName.getInputText().toString();
            String checkSceneNameResult = checkSceneName(newSceneName);

            if (checkSceneNameResult.equals(SCENE_NAME_OK)) {
                showEditSceneUI(newSceneName);
            } else if (checkSceneNameResult.equals(SCENE_NAME_EMPTY)) {
                showMessageDialog(getString(R.string.scene_name_empty_title), getString(R.string.scene_name_empty_message));
            } else if (checkSceneNameResult.equals(SCENE_NAME_DULPLICATE)) {
                showMessageDialog(getString(R.string.scene_name_duplicate_title), getString(R.string.scene_name_duplicate_message));
            } else if (checkSceneNameResult.equals(SCENE_NAME_SPACE_AT_START)) {
                showMessageDialog(getString(R.string.scene_name_illegal_title), getString(R.string.scene_name_illegal_message));
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogEditSceneName.dismiss();
                }
            });
        }

        @Override
        public void onNegativeButtonClick(View v) {
            addScene = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogEditSceneName.dismiss();
                }
            });
        }
    };

    private void showAddSceneNameDialog(String newAppSceneName) {
        dialogEditSceneName.setTitle(getString(R.string.scene_name_input_title));
        dialogEditSceneName.setInputText(newAppSceneName);
        dialogEditSceneName.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));

        dialogEditSceneName.setOnButtonClickListener(onAddSceneNameDialogButtonClickLisener);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogEditSceneName.show();
            }
        });
    }

    /**
     * Checks run in order: empty, duplicate, leading space. Emptiness is tested first, so
     * charAt(0) is never called on an empty string. Example: "" gives SCENE_NAME_EMPTY, and "
     * Night", when not already used, gives SCENE_NAME_SPACE_AT_START.
     */
    private String checkSceneName(String newSceneName) {
        if (newSceneName.length() < 1) {
            return SCENE_NAME_EMPTY;
        } else if (isGroupSceneNameDuplicate(newSceneName) == true) {
            return SCENE_NAME_DULPLICATE;
        } else if (newSceneName.charAt(0) == ' ') {
            return SCENE_NAME_SPACE_AT_START;
        }
        return SCENE_NAME_OK;
    }

    private boolean isGroupSceneNameDuplicate(String newSceneName) {
        // Compares with exact, case-sensitive equals against every scene the controller holds for
        // this group.
        List<BltcScene> scenesFromController = sceneController.getScenesByOwnerId(groupItem.groupId);
        for (int i = 0; i < scenesFromController.size(); i++) {
            if (scenesFromController.get(i).name.equals(newSceneName)) {
                return true;
            }
        }
        return false;
    }

    private boolean isEditingScene() {
        // Visibility of the two-button bar is the edit-mode flag; hideEditSceneUI ends editing by
        // hiding it.
        return (twoButtonBar.getVisibility() == View.VISIBLE);
    }

    private void showEditSceneUI(String sceneName) {
        // Puts the scene name in the label, hides the add-member and timer icons and shows the
        // edit bar.
        textName.setText(sceneName);
        imageGroupNameEdit.setVisibility(View.VISIBLE);
        imageAddNewMemberLight.setVisibility(View.INVISIBLE);
        imageTimer.setVisibility(View.INVISIBLE);
        twoButtonBar.setVisibility(View.VISIBLE);
        // Adding: Confirm stays disabled until getEnable reports enough changes, and the right
        // button cancels. Editing a stored scene: Confirm is enabled at once, and the right button
        // removes the scene.
        if (addScene) {
            boolean enable = getEnable(true);
            if(!enable) {
                setLeftButtonEnable(false);
            }
            twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        } else {
            setLeftButtonEnable(true);
            twoButtonBar.setRightButtonName(getString(R.string.button_remove));
        }
        // The group entry at index 0 of groupscenes becomes the stored scene with this name, or,
        // for a new name, an entry built from the group's current values.
        BltcScene scene = sceneController.getSceneByName(groupItem.groupId, sceneName);
        if(scene == null){
            scene = new BltcScene();
            scene.brightness = groupItem.brightness;
            scene.mode = groupItem.mode;
            scene.color = groupItem.color;
            scene.colorTemperature = groupItem.ct;
            scene.cycleTime = groupItem.cycleTime;
            scene.ownerId = groupItem.groupId;
        }
        if (groupscenes.size() > 0)
            groupscenes.set(0, scene);
        else
            groupscenes.add(0, scene);
    }

    /**
     * Changes the drawable and the enabled state together on the UI thread, using the grey shape
     * when disabled.
     */
    private void setLeftButtonEnable(final boolean enable){
        if(enable) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    twoButtonBar.setLeftButtonColor(R.drawable.button_shape_left_raduis);
                    twoButtonBar.setLeftButtonEnable(enable);
                }
            });
        }else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    twoButtonBar.setLeftButtonColor(R.drawable.button_shape_left_raduis_gray);
                    twoButtonBar.setLeftButtonEnable(enable);
                }
            });

        }
    }

    private void hideEditSceneUI() {
        // Clears editingSceneName, restores the group name and icons, and hides the bar, which
        // ends edit mode for isEditingScene.
        editingSceneName = "";
        textName.setText(groupItem.groupName);
        imageGroupNameEdit.setVisibility(View.VISIBLE);
        imageAddNewMemberLight.setVisibility(View.VISIBLE);
        imageTimer.setVisibility(View.VISIBLE);
        twoButtonBar.setVisibility(View.INVISIBLE);
    }

    private void showEditSceneNameDialog() {
        // The original scene name is captured from the label before a rename changes it, so
        // modifyGroupScene can still look the scene up.
        if (editingSceneName == null || editingSceneName.isEmpty()) {
            editingSceneName = textName.getText().toString();
        }

        dialogEditSceneName.setTitle(getString(R.string.scene_name_input_title));
        dialogEditSceneName.setInputText(textName.getText().toString());
        dialogEditSceneName.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));

        dialogEditSceneName.setOnButtonClickListener(onEditSceneNameDialogButtonClickLisener);
        if(!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogEditSceneName.show();
                }
            });
        }
    }

    private BltcDialogInputText.OnButtonClickListener onEditSceneNameDialogButtonClickLisener = new BltcDialogInputText.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View v) {
            // The field is cleared first and then shadowed by a local variable; only a name that
            // passes checkSceneName is stored back into the field and shown through
            // showEditSceneUI.
            newSceneName = null;
            String newSceneName = dialogEditSceneName.getInputText().toString();
            String checkSceneNameResult = checkSceneName(newSceneName);
            switch (checkSceneNameResult) {
                case SCENE_NAME_OK:
                    BltcGroupSettingActivity.this.newSceneName = newSceneName;
                    showEditSceneUI(newSceneName);
                    break;
                case SCENE_NAME_EMPTY:
                    showMessageDialog(getString(R.string.scene_name_empty_title), getString(R.string.scene_name_empty_message));
                    break;
                case SCENE_NAME_DULPLICATE:
                    showMessageDialog(getString(R.string.scene_name_duplicate_title), getString(R.string.scene_name_duplicate_message));
                    break;
                case SCENE_NAME_SPACE_AT_START:
                    showMessageDialog(getString(R.string.scene_name_illegal_title), getString(R.string.scene_name_illegal_message));
            }
            dialogEditSceneName.dismiss();
        }

        @Override
        public void onNegativeButtonClick(View v) {
            dialogEditSceneName.dismiss();
        }
    };

    private View.OnLongClickListener onLongClickListenerForSceneName = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()){
                case R.id.text_group_name:
                    showEditSceneNameDialog();
                    break;
            }
            return false;
        }
    };

    private void deSelectScene() {
        // The selection is cleared only when not editing, so the scene under edit stays
        // highlighted.
        if (!isEditingScene()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sceneFunctionBar.setSelectedName("");
                }
            });
        }
    }

    private View.OnLongClickListener onLongClickListenerForGroupName = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.text_group_name:
                    modifyGrouName();
                    break;
            }
            return false;
        }
    };

    /**
     * Rebuilds this group's scenes from socketConnect.sceneItems. All of the group's scenes are
     * first removed from the controller. Unnamed scenes become member entries in memberScenes,
     * replacing an entry with the same ownerId and sceneId or being appended. Named scenes are
     * reassigned to this group's id as owner and added to the controller unless already present.
     * addScene is reset at the end.
     */
    private void getSceneMap() {
        for (BltcScene scn : sceneController.getScenesByOwnerId(groupItem.groupId)) {
            sceneController.removeScene(scn);
        }
        List<BltcScene> scenes = sceneController.getScenesByOwnerId(groupItem.groupId);
        for (BltcScene scene : eBEE_gateway.socketConnect.sceneItems) {
            if (scene.name.equals("")) {
                boolean has = false;
                for (int j = 0; j < memberScenes.size(); j++) {
                    if (memberScenes.get(j).ownerId == scene.ownerId && memberScenes.get(j).sceneId == scene.sceneId) {
                        memberScenes.set(j, scene);
                        has = true;
                    }
                }
                if (!has) {
                    memberScenes.add(scene);
                }
            } else {
                scene.ownerId = groupItem.groupId;
                boolean has = false;
                for (int j = 0; j < scenes.size(); j++) {
                    if (scenes.get(j).ownerId == scene.ownerId && scenes.get(j).sceneId == scene.sceneId) {
                        scenes.set(j, scene);
                        has = true;
                    }
                }
                if (!has) {
                    sceneController.addScene(scene);
                }
            }
        }
        ShowMessenge.DbgLog(getClass().getSimpleName(), "memberScenes: " + memberScenes.toString());
        for (BltcScene scn : sceneController.getScenesByOwnerId(groupItem.groupId)) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), scn.toString());
        }
        addScene = false;
    }

    /**
     * The add-scene entry is hidden when isMemberEmpty returns true and shown otherwise, on the UI
     * thread.
     */
    private void checkShowAddScenee() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "isMemberEmpty: " + groupItem.isMemberEmpty());
                if (groupItem.isMemberEmpty()) {
                    sceneFunctionBar.setAddSceneVisibility(View.GONE);
                } else {
                    sceneFunctionBar.setAddSceneVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * charAt(0) needs a non-empty name; modifyGrouName rejects empty names before calling this.
     */
    private boolean isNameLegal(String name) {
        return name.charAt(0) != ' ';
    }

    /**
     * Horizontal fling over the member list toggles a row's remove icon. A fling counts only when
     * vertical drift is under 108 px, it starts on a row, and the horizontal speed exceeds 1500
     * px/s. Leftward, with negative velocityX, shows the icon and rightward hides it. Example:
     * velocityX -2000 with 40 px drift starting on row 2 shows row 2's remove icon.
     */
    private class SwipeOnItemListener extends GestureDetector.SimpleOnGestureListener{
        final static int VELOCITY_X_THRESHOLD = 1500;
        final static int DELTAIL_Y_THRESHOLD = 108;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if(e1 != null && e2 != null){
                int position=-1, detailY = Math.abs((int)(e1.getY()-e2.getY()));
                int[] xy = new int[2];
                listMembers.getLocationOnScreen(xy);
                // The list's on-screen location is subtracted from the event coordinates to get a
                // point inside the list for pointToPosition.
                position = listMembers.pointToPosition((int)(e1.getX() - xy[0]), (int)(e1.getY() - xy[1]));
                int position2 = listMembers.pointToPosition((int)(e2.getX() - xy[0]), (int)(e2.getY() - xy[1]));
                if(detailY>=DELTAIL_Y_THRESHOLD || position < 0 || Math.abs(velocityX) <= VELOCITY_X_THRESHOLD) {
                    return false;
                }
                if(velocityX>0) {
                    memberListAdapter.setShowRemoveIcon(position, false);
                }else{
                    memberListAdapter.setShowRemoveIcon(position, true);
                }

                return true;
            }else{
                ShowMessenge.DbgLog(getClass().getSimpleName(), "null event");
            }
            return false;
        }
    }


    /**
     * Rows for the members of the group it was given, with isShowRemoveIcon as a parallel flag
     * list of the same length; both the constructor and setData rebuild it with every flag false.
     */
    private class BltcGroupMemberListAdapter extends BaseAdapter {
        private GroupItem mGroup;
        private ArrayList<Boolean> isShowRemoveIcon;

        public BltcGroupMemberListAdapter(GroupItem group) {
            mGroup = group;
            isShowRemoveIcon=new ArrayList<>();
            for(NodeItem i:group.groupNodeItems){
                ShowMessenge.DbgLog(getClass().getSimpleName(), i.toString());
                isShowRemoveIcon.add(false);
            }
        }

        public void setData(GroupItem group){
            mGroup = group;
            isShowRemoveIcon=new ArrayList<>();
            for(NodeItem i:mGroup.groupNodeItems){
                ShowMessenge.DbgLog(getClass().getSimpleName(), i.toString());
                isShowRemoveIcon.add(false);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mGroup.groupNodeItems.size();
        }

        @Override
        public Object getItem(int i) {
            int meshId = mGroup.groupNodeItems.get(i).meshId;
            return mGroup.groupNodeItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NodeItem node = (NodeItem)getItem(position);
            if(convertView == null){
                convertView = BltcGroupSettingActivity.this.getLayoutInflater().inflate(R.layout.item_bltc_group_member, null);
            }
            ImageView image = (ImageView)convertView.findViewById(R.id.image_item_light);
            int imageId = getMemberIcon(node);
            image.setImageResource(imageId);
            TextView name = (TextView)convertView.findViewById(R.id.text_item_name);
            name.setText(node.nodeName);
            ImageView menu = (ImageView)convertView.findViewById(R.id.image_item_menu);
            RelativeLayout removeLayout = (RelativeLayout)convertView.findViewById(R.id.layout_item_remove);
            ImageView remove = (ImageView)convertView.findViewById(R.id.image_item_remove);
            // The row's flag picks between the menu icon and the remove layout.
            if(isShowRemoveIcon.get(position)){
                menu.setVisibility(View.GONE);
                removeLayout.setVisibility(View.VISIBLE);
            }else{
                menu.setVisibility(View.VISIBLE);
                removeLayout.setVisibility(View.GONE);
            }

            // A new listener is created on every bind, so it captures the row's current position.
            OnGroupMemberClickListener listener = new OnGroupMemberClickListener(position);
            image.setOnClickListener(listener);
            menu.setOnClickListener(listener);
            remove.setOnClickListener(listener);
            return convertView;
        }

        private class OnGroupMemberClickListener implements View.OnClickListener{
            private int mPosition;

            public OnGroupMemberClickListener(int position){
                mPosition = position;
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.image_item_light:
                        memberLightToggleOnOff(mPosition);
                        break;
                    case R.id.image_item_menu:
                        memberLightSetting(mPosition);
                        break;
                    case R.id.image_item_remove:
                        memberLightRemove(mPosition);
                        checkShowAddScenee();
                        break;
                }
            }
        }

        public void setShowRemoveIcon(int position, boolean isShow){
            isShowRemoveIcon.set(position, isShow);
            notifyDataSetChanged();
        }

        /**
         * Picks a row icon from typeId, online state, power and, for some types, wMode. Types 32,
         * 34 and 35 always get the motion icon; types 24, 26, 29, 30 and 31 vary with wMode while
         * on; type 6 uses alert to choose the low icon; unlisted types fall to the default bulb
         * icons.
         */
        private int getMemberIcon(NodeItem node){
            int imageId= R.drawable.icon_bulb_disconnect;
            switch (node.typeId) {
                default:
                    if (node.isOnline) {
                        if (node.isPowerOn) {
                            imageId = R.drawable.icon_bulb_mono;
                        } else {
                            imageId = R.drawable.icon_bulb_off;
                        }
                    } else {
                        imageId = R.drawable.icon_bulb_disconnect;
                    }
                    break;
                case 3:
                case 4:
                case 5:
                    if (node.isOnline) {
                        if (node.isPowerOn) {
                            imageId = R.drawable.icon_bulb_rgb;
                        } else {
                            imageId = R.drawable.icon_bulb_off;
                        }
                    } else {
                        imageId = R.drawable.icon_bulb_disconnect;
                    }
                    break;
                case 32:
                case 34:
                case 35:
                    imageId = R.drawable.icon_motion;
                    break;
                case 24:
                case 26:
                case 29:
                    if (node.isOnline) {
                        if (node.isPowerOn) {
                            switch (node.wMode) {
                                case 2:
                                case 6:
                                    imageId = R.drawable.icon_triac_double;
                                    break;
                                case 5:
                                    imageId = R.drawable.icon_triac_four;
                                    break;
                                default:
                                    imageId = R.drawable.icon_triac_single;
                                    break;
                            }
                        } else {
                            imageId = R.drawable.icon_triac_off;
                        }

                    } else {
                        imageId = R.drawable.icon_triac_disconnect;
                    }
                    break;
                case 27:
                    if (node.isOnline) {
                        if (node.isPowerOn) {
                            imageId = R.drawable.icon_bulb_rgb;
                        } else {
                            imageId = R.drawable.icon_bulb_off;
                        }
                    } else {
                        imageId = R.drawable.icon_bulb_disconnect;
                    }
                    break;
                case 6:
                    if (node.isOnline) {
                        if (node.alert) {
                            if (node.isPowerOn) {
                                imageId = R.drawable.icon_dimmer_low_on;
                            } else {
                                imageId = R.drawable.icon_dimmer_off;
                            }
                        } else {
                            if (node.isPowerOn) {
                                imageId = R.drawable.icon_dimmer_on;
                            } else {
                                imageId = R.drawable.icon_dimmer_off;
                            }
                        }
                    } else {
                        imageId = R.drawable.icon_bulb_disconnect;
                    }
                    break;
                case 30:
                    if (node.isOnline) {
                        if (node.isPowerOn) {
                            switch (node.wMode) {
                                case 2:
                                case 6:
                                    imageId = R.drawable.icon_adapter_microwave_cct;
                                    break;
                                default:
                                    imageId = R.drawable.icon_adapter_microwave_br;
                                    break;
                            }
                        } else {
                            imageId = R.drawable.icon_adapter_microwave_off;
                        }
                    } else {
                        imageId = R.drawable.icon_adapter_microwave_offline;
                    }
                    break;
                case 31:
                    if (node.isOnline) {
                        if (node.isPowerOn) {
                            switch (node.wMode) {
                                case 1:
                                case 2:
                                    imageId = R.drawable.icon_linearlight_cct;
                                    break;
                                default:
                                    imageId = R.drawable.icon_linearlight_colors;
                                    break;
                            }
                        } else {
                            imageId = R.drawable.icon_linearlight_off;
                        }
                    } else {
                        imageId = R.drawable.icon_linearlight_offline;
                    }
                    break;
            }
            return imageId;
        }

        private void memberLightToggleOnOff(int position){
            // Flips the local power state and sends it to that member.
            final NodeItem node = groupItem.groupNodeItems.get(position);
            node.isPowerOn = !node.isPowerOn;
            eBEE_gateway.socketConnect.setNodePOW(node.meshId, node.isPowerOn);
            // In scene mode, for a meshId from 1 to 255 found in the group, an override entry is
            // built like the member branch of onActivityResult, but the mode comes from the node
            // itself with no pMode case. Brightness is the group's when switched on and 0 when
            // off; a 0 entry is what the brightness and colour temperature handlers later drop.
            if(addScene || editScene) {
                if(node.meshId!=0 && node.meshId<256 ) {
                    NodeItem gn = groupItem.getMemberLight(node.meshId);
                    boolean has = false;
                    if (gn != null) {
                        NodeItem node2= eBEE_gateway.socketConnect.getNodeItem(node.meshId);
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "meshId: " + node.meshId);
                        ShowMessenge.DbgLog(getClass().getSimpleName(), node2.toString());
                        BltcScene scene = new BltcScene();
                        if (node2.typeId == 27) {
                            scene.mode = (byte) 0x03;
                            scene.color = Color.rgb(node2.r, node2.g, node2.b);
                        } else if (node2.wMode == 9) {
                            if (node2.typeId == 2) {
                                scene.mode = (byte) 0x04;
                            } else{
                                scene.mode = (byte) 0x05;
                            }
                            scene.color = Color.rgb(node2.r, node2.g, node2.b);
                        } else {
                            scene.mode = node2.mode;
                            scene.color = node2.color;
                        }
                        if(node.isPowerOn) {
                            scene.brightness = groupItem.brightness;
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "brightness: " + groupItem.brightness);
                        }else{
                            scene.brightness = 0;
                        }
                        scene.colorTemperature = node2.ct;
                        scene.cycleTime = node2.cycleTime;
                        if (scene.cycleTime == 0) {
                            scene.cycleTime = 8;
                        }
                        scene.ownerId = node2.meshId;
                        for (int i = 0; i < groupscenes.size(); i++) {
                            if (groupscenes.get(i).ownerId == scene.ownerId) {
                                groupscenes.set(i, scene);
                                has = true;
                                break;
                            }
                        }
                        if (!has) {
                            groupscenes.add(scene);
                        }
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "scenes:\n" + groupscenes.toString());
                    }
                }
            }

            deSelectScene();
        }

        private void memberLightSetting(int position){
            int meshId = groupItem.groupNodeItems.get(position).meshId;
            if(isEditingScene()){
                sceneFunctionBar.getSelectedName();
            }
            // The member settings answer returns under REQUEST_CODE_IS_DESLECT_GROUP_SCENE with
            // the member's MESH_ID, which selects the member branch of onActivityResult.
            startMemberSettingActivity(meshId);

        }

        /**
         * Removal is sent as a group edit carrying a one-element list with the member's meshId and
         * 0 as the last argument; removeMemberId lets ebee_notifyGroupEdit drop the member
         * locally. An offline member gets the offline warning, an online one the confirmation
         * dialog.
         */
        private void memberLightRemove(int position) {
            final NodeItem node = groupItem.groupNodeItems.get(position);
            Runnable runnable=new Runnable() {
                @Override
                public void run() {
                    ArrayList<Integer> list = new ArrayList<>();
                    list.add(node.meshId);
                    removeMemberId = node.meshId;
                    eBEE_gateway.socketConnect.sendGListEdit(groupItem.groupId, groupItem.groupName, list, 0);
                    busyShow();
                }
            };

            if (!node.isOnline) {
                BltcUtil.showOffLineWarning(BltcGroupSettingActivity.this,
                        node.nodeName, runnable, null);

            } else {
                showRemoveMemberWarning(node, runnable, null);
            }
        }

        /**
         * Opens the member settings screen with the member's mesh id, position, caller name and
         * typeId.
         */
        private void startMemberSettingActivity(int meshId) {
            NodeItem item = groupItem.getMemberLight(meshId);
            Intent intent = new Intent(BltcGroupSettingActivity.this, BltcGroupMemberSettingActivity.class);
            intent.putExtra(MainActivity.MESH_ID, item.meshId);
            intent.putExtra("POSITION", eBEE_position);
            intent.putExtra("caller", getClass().getSimpleName());
            intent.putExtra("TYPE", item.typeId);
            BltcGroupSettingActivity.this.startActivityForResult(intent, BltcGroupSettingActivity.REQUEST_CODE_IS_DESLECT_GROUP_SCENE);
        }
    }

    private void showMotorRGBTW(){
        // Shows the motor and RGBTW controls and moves the divider below them.
        motor_rgbtw_layout.setVisibility(View.VISIBLE);
        ((RelativeLayout.LayoutParams)layout_divider.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.motor_rgbtw_layout);

        imgRGBTW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(BltcGroupSettingActivity.this, BltcGroupColorSettingActivity.class);
                intent.putExtra(MainActivity.MESH_ID,meshAddress);
                intent.putExtra("POSITION", eBEE_position);
                // TYPE 27 opens the colour screen for the RGBTW channels, and REQUEST_CODE_RGBTW
                // routes its answer.
                intent.putExtra("TYPE", 27);
                BltcGroupSettingActivity.this.startActivityForResult(intent, REQUEST_CODE_RGBTW);
            }
        });

        // The bar runs 15 below the stored motor value: stored 30 gives progress 15, and the
        // bubble shows 30 with a degree sign.
        motor_bar.setProgress(groupItem.motor-15);
        motor_bar.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);
        motor_bar.setBubbleText(String.valueOf(motor_bar.getProgress()+15)+"°");
        motor_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int motor;
            Timer motorTimer=null;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // motor starts at the bar's value on touch, then follows user moves, and is what
                // sendMotor sends. groupItem.motor follows every change, including the setProgress
                // call above.
                if(fromUser) {
                    motor = progress+15;
                }
                groupItem.motor = progress+15;
                motor_bar.setBubbleText(String.valueOf(groupItem.motor)+"°");
                motorChange = true;
            }

            // Starts a 500 ms repeat send, first tick at once, beginning from the bar's current
            // value; any earlier timer is cancelled so only one runs.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(motorTimer!=null){
                    motorTimer.cancel();
                    motorTimer=null;
                }
                motor = seekBar.getProgress()+15;
                motorTimer=new Timer();
                motorTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        sendMotor();
                    }
                }, 0, 500);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(motorTimer!=null){
                    motorTimer.cancel();
                    motorTimer=null;
                }
                sendMotor();
                boolean enable = getEnable(true);
                if(enable) {
                    setLeftButtonEnable(enable);
                }
            }

            // Converts motor to the byte sent: 47 or less gives motor minus 15, so 40 gives 25,
            // and anything above gives 32. In scene mode, mode 4 and 5 entries of the scene named
            // in the label take that byte as red. It runs on the Timer thread while dragging and
            // on the UI thread at release.
            private void sendMotor(){
                byte b = (motor<=47)? (byte)(motor-15):32;

                if(addScene || editScene) {
                    String sceneName = textName.getText().toString();
                    BltcScene scene = sceneController.getSceneByName(groupItem.groupId, sceneName);
                    if (scene != null) {
                        for (int i = 0; i < memberScenes.size(); i++) {
                            if (memberScenes.get(i).sceneId == scene.sceneId) {
                                if (memberScenes.get(i).mode == 5 || memberScenes.get(i).mode == 4) {
                                    memberScenes.get(i).color = Color.rgb(b, groupItem.rgbtw_g, groupItem.rgbtw_b);
                                }
                            }
                        }
                    }
                }
                if(eBEE_gateway!=null && eBEE_gateway.socketConnect!=null) {
                    eBEE_gateway.socketConnect.sendSetMotor(meshAddress, b, 0xff, 0xff);
                }
            }
        });
    }

    /**
     * True as soon as one member has typeId 27; an empty member list gives false.
     */
    private boolean isMemberHaveRGBTW(){
        for (int i = 0; i < groupItem.groupNodeItems.size(); i++) {
            if (groupItem.groupNodeItems.get(i).typeId== 27) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when a member has wMode 9 and typeId 2; empty gives false.
     */
    private boolean isMemberHaveMotorCT() {
        for (int i = 0; i < groupItem.groupNodeItems.size(); i++) {
            if (groupItem.groupNodeItems.get(i).wMode == 9 && groupItem.groupNodeItems.get(i).typeId == 2) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when a member has wMode 9 and typeId 1; empty gives false.
     */
    private boolean isMemberHaveMotorBR() {
        for (int i = 0; i < groupItem.groupNodeItems.size(); i++) {
            if (groupItem.groupNodeItems.get(i).wMode == 9 && groupItem.groupNodeItems.get(i).typeId == 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when some member matches none of the three tests above: not wMode 9 with typeId 1, not
     * wMode 9 with typeId 2, and not typeId 27.
     */
    private boolean isMemberHaveLight() {
        for (int i = 0; i < groupItem.groupNodeItems.size(); i++) {
            if ((groupItem.groupNodeItems.get(i).wMode != 9 || groupItem.groupNodeItems.get(i).typeId != 1)
                    && (groupItem.groupNodeItems.get(i).wMode != 9 || groupItem.groupNodeItems.get(i).typeId != 2)
                    && groupItem.groupNodeItems.get(i).typeId != 27) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each member adds at most one bit, from the first matching test in the order SC, CCT, RGB,
     * RGBW, RGBWW, and the bits are ORed. Example: a typeId 2 member with wMode 0 adds CCT and a
     * typeId 3 member adds RGB, giving 0x06. Members matching no test add nothing.
     */
    private byte getLightType() {
        byte type = 0;
        for (int i = 0; i < groupItem.groupNodeItems.size(); i++) {
            if ((groupItem.groupNodeItems.get(i).wMode != 9 && groupItem.groupNodeItems.get(i).typeId == 1)
                    || (groupItem.groupNodeItems.get(i).wMode == 1 && (groupItem.groupNodeItems.get(i).typeId == 24
                    || groupItem.groupNodeItems.get(i).typeId == 26
                    || groupItem.groupNodeItems.get(i).typeId == 29
                    || groupItem.groupNodeItems.get(i).typeId == 30
                    || groupItem.groupNodeItems.get(i).typeId == 32
                    || groupItem.groupNodeItems.get(i).typeId == 34
                    || groupItem.groupNodeItems.get(i).typeId == 35))
                    || (groupItem.groupNodeItems.get(i).wMode == 1 && groupItem.groupNodeItems.get(i).typeId == 31)) {
                type = (byte) (type | GROUP_SC);
            } else if ((groupItem.groupNodeItems.get(i).wMode != 9 && groupItem.groupNodeItems.get(i).typeId == 2)
                    || (groupItem.groupNodeItems.get(i).wMode == 2 && (groupItem.groupNodeItems.get(i).typeId == 24
                    || groupItem.groupNodeItems.get(i).typeId == 26
                    || groupItem.groupNodeItems.get(i).typeId == 29
                    || groupItem.groupNodeItems.get(i).typeId == 30
                    || groupItem.groupNodeItems.get(i).typeId == 32
                    || groupItem.groupNodeItems.get(i).typeId == 34
                    || groupItem.groupNodeItems.get(i).typeId == 35))
                    || (groupItem.groupNodeItems.get(i).wMode == 6 && (groupItem.groupNodeItems.get(i).typeId == 29
                    || groupItem.groupNodeItems.get(i).typeId == 30
                    || groupItem.groupNodeItems.get(i).typeId == 32
                    || groupItem.groupNodeItems.get(i).typeId == 34
                    || groupItem.groupNodeItems.get(i).typeId == 35))
                    || (groupItem.groupNodeItems.get(i).wMode == 2 && groupItem.groupNodeItems.get(i).typeId == 31)
                    || groupItem.groupNodeItems.get(i).typeId == 23) {
                type = (byte) (type | GROUP_CCT);
            } else if (groupItem.groupNodeItems.get(i).typeId == 3 || (groupItem.groupNodeItems.get(i).wMode == 12 && groupItem.groupNodeItems.get(i).typeId == 31)) {
                type = (byte) (type | GROUP_RGB);
            } else if (groupItem.groupNodeItems.get(i).typeId == 4 || (groupItem.groupNodeItems.get(i).wMode == 5 && groupItem.groupNodeItems.get(i).typeId == 31)
                    || (groupItem.groupNodeItems.get(i).wMode == 5 && groupItem.groupNodeItems.get(i).typeId == 24)) {
                type = (byte) (type | GROUP_RGBW);
            } else if (groupItem.groupNodeItems.get(i).typeId == 5 || (groupItem.groupNodeItems.get(i).wMode == 13 && groupItem.groupNodeItems.get(i).typeId == 31)) {
                type = (byte) (type | GROUP_RGBWW);
            }
        }
        return type;
    }

    /**
     * ANDs the change flags each kind of member needs: an RGBTW member needs rgbtwChange and
     * brChange, a wMode 9 typeId 1 member needs motorChange and brChange, and a wMode 9 typeId 2
     * member needs motorChange, ctChange and brChange.
     */
    private boolean getEnable(boolean enable){
        if(isMemberHaveRGBTW()) {
            enable &= rgbtwChange & brChange;
        }
        ShowMessenge.DbgLog(getClass().getSimpleName(), "is have rgbtw: " + isMemberHaveRGBTW()+
                " rgbtwChange: " + rgbtwChange + " button enable: " + enable);

        if(isMemberHaveMotorBR()) {
            enable &= motorChange & brChange;
        }
        ShowMessenge.DbgLog(getClass().getSimpleName(), "is have motor br: " + isMemberHaveMotorBR()+
                " is have motor ct: " + isMemberHaveMotorCT()+ " motorChange: " + motorChange+
                " button enable: " + enable);

        if(isMemberHaveMotorCT()) {
            enable &= motorChange & ctChange & brChange;
        }
        // For other lights only the lowest bit in getLightType decides. Example: type 0x05, SC
        // plus RGB, requires only brChange; type 0x10 requires colorChange or ctChange, together
        // with brChange.
        if(isMemberHaveLight()) {
            byte type = getLightType();
            if ((type & GROUP_SC) != 0) {
                enable &= brChange;
            } else if ((type & GROUP_CCT) != 0) {
                enable &= brChange;
                enable &= ctChange;
            } else if ((type & GROUP_RGB) != 0) {
                enable &= colorChange;
            } else if ((type & GROUP_RGBW) != 0) {
                enable &= colorChange;
                enable &= brChange;
            } else if ((type & GROUP_RGBWW) != 0) {
                enable &= colorChange | ctChange;
                enable &= brChange;
            }
        }
        ShowMessenge.DbgLog(getClass().getSimpleName(), "colorChange: " + colorChange +
                ", ctChange: " + ctChange + ", brChange: " + brChange + " button enable: " + enable);
        return enable;
    }

    /**
     * Shows the busy dialog only when none is counted, and not while finishing; a second call
     * before a reply does nothing.
     */
    private void busyShow(){
        if(busyCnt == 0) {
            busyCnt++;
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        busyDialog.show();
                    }
                });
            }
        }
    }

    /**
     * Decrements and dismisses only when a dialog is counted, so extra calls, such as the one
     * inside showFailed after ebee_notifyError, are harmless.
     */
    private void busyDismiss(){
        if(busyCnt>0) {
            busyCnt--;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    busyDialog.dismiss();
                }
            });
        }
    }

    /**
     * Reuses dialogMessage for the failure notice; acknowledging it hides the edit bar, ending any
     * scene edit in progress.
     */
    private void showFailed() {
        busyDismiss();
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.ebee_alert_web_api_command_failed));
        dialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideEditSceneUI();
                        dialogMessage.dismiss();
                    }
                });
            }
        });
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        if(!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogMessage.show();
                }
            });
        }
    }
}
