/*
 * Lets the user view and edit what each of four remote keys does, in its up and down halves, on
 * one mesh node reached through the gateway: which group, which power action and which scene. On
 * resume it asks the gateway for the node's key list. The reply triggers a group-list request,
 * then one scene-list request per group in turn, and once every group is done getRemoteInfo turns
 * the key codes into eight label strings. Selecting a half highlights it and shows its labels; the
 * setting screen edits them and returns arrays that are folded back into the key list, and save
 * sends that list. A counter keeps at most one busy dialog showing across these asynchronous
 * steps.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.BltcScene;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.Remote14Key;
import tw.com.ralmefen.bncblegateway.model.SceneController;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcRemoteControlSettingOptionNewActivity extends Bltc_eBEEActivity implements View.OnClickListener{
    /**
     * Request code for the setting screen; onActivityResult handles results without checking it.
     */
    public static final int REMOTE_SETTING_CODE = 8266;
    /**
     * Extra keys used both when opening the setting screen and when reading its result, so the two
     * sides must agree on them.
     */
    public static final String SELECT_BUTTON = "select button";

    public static final String CURRENT_GROUPS = "current groups";
    public static final String CURRENT_POWERS = "current powers";
    public static final String CURRENT_SCENES = "current scenes";

    protected NodeItem nodeItem;
    protected ArrayList<GroupItem> groupItems;
    /**
     * Key entries of the node, where entry i describes slot i (key i / 2 + 1, up when i is even).
     * It is static and is replaced by a new list in initView.
     */
    public static ArrayList<Remote14Key> remote14Keylist;
    protected SceneController sceneController;

    protected BltcBusyDialog busyDialog;
    /**
     * Stays at 0 or 1, because busyShow only counts up from 0.
     */
    protected int busyCnt;

    protected int meshId;
    /**
     * True while groups are being walked for their scene lists; only then does the index-0 change
     * notification rebuild scenes.
     */
    protected boolean getSceneList;
    /**
     * Index into groupItems of the group whose scene list was last requested.
     */
    protected int getSceneIndex;
    /**
     * Set by save and cleared by the first success reply after it.
     */
    protected boolean setRemote14Key;
    /**
     * Once true, onResume no longer re-fetches the key list; it only redraws the selected slot.
     */
    protected boolean activityResult;

    /**
     * Selected slot 0 to 7, computed as (key - 1) * 2 + half, so key 3 down gives 2 * 2 + 1 = 5.
     */
    protected int selectButton;

    protected TextView currentGroup, currentPower, currentScene;
    protected ImageView[] remoteKeys;
    protected LinearLayout remoteButtonLayout;
    protected Integer[] remoteUpIcons, remoteDownIcons, remoteIcons;

    protected String currentGNames[];
    protected String currentPowers[];
    protected String currentSceneNames[];

    protected final int UP = 0;
    protected final int DOWN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_remote_control_setting_option_new);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(eBEE_gateway != null && eBEE_gateway.socketConnect != null){
            // Re-read on every resume so the labels use the node's current key entries.
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            if(!activityResult){
                eBEE_gateway.socketConnect.sendNodeGetRemote14Key(meshId);
                busyShow();
            }else{
                // Inverts the slot number: slot 5 gives key 5 / 2 + 1 = 3 and half 5 % 2 = 1,
                // which is down.
                remoteButtonChange((selectButton / 2) + 1, selectButton % 2);
                showRemoteSetting();
            }
        }
    }

    private void showRemoteSetting(){
        // Labels are only shown once the node reports at least one key entry; before that the text
        // views keep their previous text.
        if(nodeItem.remote14Keys.size() > 0){
            runOnUiThread(() -> {
                currentGroup.setText(currentGNames[selectButton]);
                currentPower.setText(currentPowers[selectButton]);
                currentScene.setText(currentSceneNames[selectButton]);
            });
        }
    }

    @Override
    protected void ebee_notifyRemote14Key(String did, int meshid, ArrayList<Remote14Key> remote14Keys) {
        super.ebee_notifyRemote14Key(did, meshid, remote14Keys);
        // Replies for other gateways or other nodes are ignored.
        if(did.equals(eBEE_gateway.mDID) && meshid == meshId){
            ShowMessenge.DbgLog(getClass().getSimpleName(), "remote14Keys: " + remote14Keys.toString());
            // Dismissing first brings the counter back to 0, so the busyShow below can show the
            // dialog again for the group request.
            busyDismiss();
            remote14Keylist.clear();
            remote14Keylist.addAll(remote14Keys);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "remote14Keylist: " + remote14Keylist.toString());
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            eBEE_gateway.socketConnect.sendGList();
            busyShow();
        }
    }

    @Override
    protected void ebee_notifyGroupChange(String did, ArrayList<GroupItem> groupItemArrayList) {
        // Second step of the load chain: the group list arrives, and scenes are then fetched group
        // by group.
        super.ebee_notifyGroupChange(did, groupItemArrayList);
        if(did.equals(eBEE_gateway.mDID)){
            busyDismiss();
            // Appends rather than replaces, so groups from every reply are kept in the list.
            groupItems.addAll(groupItemArrayList);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "groupItems: " + groupItems.toString());
            if(groupItems.size() > 0){
                getSceneIndex = 0;
                getGroupScene(getSceneIndex);
            }else{
                getRemoteInfo();
                // Only drops the dialog if still counted; getRemoteInfo itself does not touch the
                // counter.
                busyDismiss();
            }
        }
    }

    /**
     * Requests the scene list for groupItems[index]; getSceneMap calls this again with the next
     * index until the index runs past the list, which ends the walk and builds the labels.
     */
    private void getGroupScene(int index){
        // After the first call the counter is already 1, so later calls in the walk do not show
        // another dialog.
        busyShow();
        if(index < groupItems.size()){
            eBEE_gateway.socketConnect.sendSceneList(groupItems.get(index).groupId);
            getSceneList = true;
        }else{
            ShowMessenge.DbgLog(getClass().getSimpleName(), "get group scene finish");
            getSceneIndex = 0;
            getSceneList = false;
            getRemoteInfo();
            busyDismiss();
        }
    }

    @Override
    protected void ebee_notifyChange(String did, int index, String msg) {
        super.ebee_notifyChange(did, index, msg);
        // Only change index 0 from this gateway counts as the scene-list reply; other indexes pass
        // through untouched.
        if(eBEE_gateway.mDID.equals(did) && index == 0){
            if(getSceneList) getSceneMap();
        }
    }

    /*
     * 刪除舊有群組場景
     * 新增場景
     * */
    private void getSceneMap(){
        // Cached scenes of the current group are removed first, so scenes the gateway no longer
        // reports do not survive the refresh.
        ArrayList<BltcScene> deleteScene = sceneController.getScenesByOwnerId(groupItems.get(getSceneIndex).groupId);
        for (BltcScene scene: deleteScene) {
            sceneController.removeScene(scene);
        }

        ArrayList<BltcScene> scenes = sceneController.getScenesByOwnerId(groupItems.get(getSceneIndex).groupId);
        // Scenes with an empty name are skipped. Each kept scene is tagged with the group as
        // owner; it replaces a matching owner and scene id entry in the local list, or is
        // otherwise added to the controller.
        for (BltcScene sceneItem: eBEE_gateway.socketConnect.sceneItems) {
            if (!sceneItem.name.equals("")){
                boolean existUpdateFlag = false;
                sceneItem.ownerId = groupItems.get(getSceneIndex).groupId;
                for (int i = 0; i < scenes.size(); i++) {
                    if (scenes.get(i).ownerId == sceneItem.ownerId && scenes.get(i).sceneId == sceneItem.sceneId){
                        scenes.set(i, sceneItem);
                        existUpdateFlag = true;
                    }
                }
                if (existUpdateFlag == false){
                    sceneController.addScene(sceneItem);
                }
            }
        }

        for (BltcScene scene : sceneController.getScenesByOwnerId(groupItems.get(getSceneIndex).groupId)){
            ShowMessenge.DbgLog(getClass().getSimpleName(), scene.toString());
        }

        // Advances the shared index before requesting, so the next reply is filed under the next
        // group.
        getGroupScene(++getSceneIndex);
    }

    @Override
    protected void ebee_notifyChange(String did, boolean success) {
        super.ebee_notifyChange(did, success);
        if(did.equals(eBEE_gateway.mDID)){
            // Reacts only after a save. The flag is cleared here, so only the first success after
            // a save opens the completed screen.
            if(setRemote14Key){
                setRemote14Key = false;
                busyDismiss();
                startCompleted();
            }
        }
    }

    /**
     * Looks up the views, wires every clickable half to onClick and resets all per-session state;
     * onResume relies on these fields being set.
     */
    protected void initView(){
        ImageView back = findViewById(R.id.image_back);
        back.setOnClickListener(this);

        currentGroup = findViewById(R.id.txv_group);
        currentPower = findViewById(R.id.txv_power);
        currentScene = findViewById(R.id.txv_scene);

        // Four key images, matched by position to the three icon arrays below.
        remoteKeys = new ImageView[4];
        Integer[] keyIds = {R.id.image_remote_button1, R.id.image_remote_button2, R.id.image_remote_button3, R.id.image_remote_button4};
        for(int i = 0; i < remoteKeys.length; i++){
            remoteKeys[i] = findViewById(keyIds[i]);
        }
        remoteButtonLayout = findViewById(R.id.layout_remote_button);

        LinearLayout remote14Key1Up = findViewById(R.id.remote_button1_up);
        remote14Key1Up.setOnClickListener(this);
        LinearLayout remote14Key1Down = findViewById(R.id.remote_button1_down);
        remote14Key1Down.setOnClickListener(this);

        LinearLayout remote14Key2Up = findViewById(R.id.remote_button2_up);
        remote14Key2Up.setOnClickListener(this);
        LinearLayout remote14Key2Down = findViewById(R.id.remote_button2_down);
        remote14Key2Down.setOnClickListener(this);

        LinearLayout remote14Key3Up = findViewById(R.id.remote_button3_up);
        remote14Key3Up.setOnClickListener(this);
        LinearLayout remote14Key3Down = findViewById(R.id.remote_button3_down);
        remote14Key3Down.setOnClickListener(this);

        LinearLayout remote14Key4Up = findViewById(R.id.remote_button4_up);
        remote14Key4Up.setOnClickListener(this);
        LinearLayout remote14Key4Down = findViewById(R.id.remote_button4_down);
        remote14Key4Down.setOnClickListener(this);

        /*
         * remote14Key group name, power, scene name of every button (up and down).
         * */
        currentGNames = new String[8];
        currentPowers = new String[8];
        currentSceneNames = new String[8];

        // Empty strings mark a label not yet resolved; getRemoteInfo tests for "" to decide when
        // to fall back to a default name.
        for(int i = 0; i < currentGNames.length; i++){
            currentGNames[i] = "";
            currentPowers[i] = "";
            currentSceneNames[i] = "";
        }

        TextView save = findViewById(R.id.button_save);
        save.setOnClickListener(this);
        TextView setting = findViewById(R.id.button_setting);
        setting.setOnClickListener(this);

        remoteUpIcons = new Integer[]{R.drawable.icon_remote_key1_up, R.drawable.icon_remote_key2_up, R.drawable.icon_remote_key3_up, R.drawable.icon_remote_key4_up};
        remoteDownIcons = new Integer[]{R.drawable.icon_remote_key1_down, R.drawable.icon_remote_key2_down, R.drawable.icon_remote_key3_down, R.drawable.icon_remote_key4_down};
        remoteIcons = new Integer[]{R.drawable.icon_remote_key1, R.drawable.icon_remote_key2, R.drawable.icon_remote_key3, R.drawable.icon_remote_key4};

        groupItems = new ArrayList<>();
        remote14Keylist = new ArrayList<>();
        activityResult = false;

        busyDialog = new BltcBusyDialog(this);
        busyCnt = 0;

        getSceneList = false;

        setRemote14Key = false;

        sceneController = SceneController.getInstance();

        selectButton = 0;
    }

    @Override
    public void onClick(View v){
        // Each half maps to a key number 1 to 4 and a half, 0 for up and 1 for down.
        switch(v.getId()){
            case R.id.image_back:
                onBackPressed();
                break;

            case R.id.remote_button1_up:
                remoteButtonChange(1, 0);
                break;

            case R.id.remote_button1_down:
                remoteButtonChange(1, 1);
                break;

            case R.id.remote_button2_up:
                remoteButtonChange(2, 0);
                break;

            case R.id.remote_button2_down:
                remoteButtonChange(2, 1);
                break;

            case R.id.remote_button3_up:
                remoteButtonChange(3, 0);
                break;

            case R.id.remote_button3_down:
                remoteButtonChange(3, 1);
                break;

            case R.id.remote_button4_up:
                remoteButtonChange(4, 0);
                break;

            case R.id.remote_button4_down:
                remoteButtonChange(4, 1);
                break;

            case R.id.button_save:
                saveRemote14Key();
                break;

            case R.id.button_setting:
                startSettingActivity();
                break;

            default:
                break;
        }
    }

    /**
     * All four keys are first reset to their plain icons so that only the new selection ends up
     * highlighted; changeBackground then takes a 0-based key index.
     */
    protected void remoteButtonChange(int index, int position){
        selectButton = (index - 1) * 2 + position;
        for(int i = 0; i < remoteKeys.length; i++){
            int tempI = i;
            runOnUiThread(() ->{
                remoteKeys[tempI].setImageResource(remoteIcons[tempI]);
            });
        }
        changeBackground(index - 1, position);
        showRemoteSetting();
    }

    protected void changeBackground(int index, int position){
        // Positions other than UP and DOWN change no icon.
        if(position == UP){
            runOnUiThread(() -> {
                remoteKeys[index].setImageResource(remoteUpIcons[index]);
            });
        }else if(position == DOWN){
            runOnUiThread(() -> {
                remoteKeys[index].setImageResource(remoteDownIcons[index]);
            });
        }
    }

    protected void saveRemote14Key(){
        // The flag is set before sending so that the success reply is recognised as the answer to
        // this save.
        setRemote14Key = true;
        eBEE_gateway.socketConnect.sendNodeSetRemote14Key(meshId, remote14Keylist);
        busyShow();
    }

    protected void startSettingActivity(){
        Intent setting = new Intent(this, BltcRemoteControlSettingNewActivity.class);
        setting.putExtra("POSITION", eBEE_position);
        setting.putExtra(MainActivity.MESH_ID, meshId);

        // The setting screen receives the current labels and selected slot, and sends edited
        // copies back under the same keys.
        setting.putExtra(CURRENT_GROUPS, currentGNames);
        setting.putExtra(CURRENT_POWERS, currentPowers);
        setting.putExtra(CURRENT_SCENES, currentSceneNames);

        setting.putExtra(SELECT_BUTTON, selectButton);

        startActivityForResult(setting, REMOTE_SETTING_CODE);
    }

    protected void startCompleted(){
        Intent complete = new Intent(this, BltcPeripheralSettingCompletedActivity.class);
        // The completed screen receives a fixed TYPE value of 12.
        complete.putExtra("TYPE", 12);
        startActivity(complete);
    }

    /**
     * Builds the group, power and scene label for each key entry from the key codes, the group
     * list and the cached scenes, then redraws the selected slot.
     */
    protected void getRemoteInfo(){
        ShowMessenge.DbgLog(getClass().getSimpleName(), "remote14Keylist: " + remote14Keylist.toString());
        for (int i = 0; i < remote14Keylist.size(); i++){
            /*
             *  group: default name uses group number keyG - 1000
             *  scene: 0 scene is N/A
             *  scene: getScenes.sceneId scene has content
             * */
            if (remote14Keylist.get(i).keyF == 1){
                currentPowers[i] = getString(R.string.light_remote_on);
            }else if (remote14Keylist.get(i).keyF == 0){
                currentPowers[i] = getString(R.string.light_remote_off);
            }else if (remote14Keylist.get(i).keyF == 2){
                currentPowers[i] = getString(R.string.light_remote_on_off);
            }else if(remote14Keylist.get(i).keyF == 3){
                currentPowers[i] = getString(R.string.light_remote_on);
            }else if(remote14Keylist.get(i).keyF == 4){
                currentPowers[i] = getString(R.string.light_remote_on_off);
            }

            if (groupItems.size() != 0){
                for (int j = 0; j < groupItems.size(); j++) {
                    // The first group whose id equals keyG gives the name; its cached scenes are
                    // then searched for keyS.
                    if (groupItems.get(j).groupId == remote14Keylist.get(i).keyG){
                        currentGNames[i] = groupItems.get(j).groupName;
                        ArrayList<BltcScene> scenes = sceneController.getScenesByOwnerId((groupItems.get(j)).groupId);
                        if(remote14Keylist.get(i).keyS != 0){
                            for (int k = 0; k < scenes.size(); k++) {
                                if(scenes.get(k).sceneId == remote14Keylist.get(i).keyS){
                                    currentSceneNames[i] = scenes.get(k).name;
                                    break;
                                }
                            }
                        }else{
                            currentSceneNames[i] = getString(R.string.light_remote_scene_na);
                        }
                        break;
                    }
                }
                // No matching group: the name falls back to the default group name plus keyG -
                // 1000, so keyG 1003 gives the default name followed by 3.
                if (currentGNames[i].equals("")){
                    currentGNames[i] = getString(R.string.group_default_group_name) + (remote14Keylist.get(i).keyG - 1000);
                }
                // A nonzero keyS not found among the cached scenes gets the default scene name
                // plus the scene id, so keyS 2 gives the default name followed by 2.
                if (currentSceneNames[i].equals("")){
                    if (remote14Keylist.get(i).keyS == 0){
                        currentSceneNames[i] = getString(R.string.light_remote_scene_na);
                    }else{
                        currentSceneNames[i] = getString(R.string.scene_default_scene_name) + remote14Keylist.get(i).keyS;
                    }
                }
            }else{
                // With no groups known, every entry gets default group and scene names.
                currentGNames[i] = getString(R.string.group_default_group_name) + (remote14Keylist.get(i).keyG - 1000);
                if(remote14Keylist.get(i).keyS == 0){
                    currentSceneNames[i] = getString(R.string.light_remote_scene_na);
                }else{
                    currentSceneNames[i] = getString(R.string.scene_default_scene_name) + remote14Keylist.get(i).keyS;
                }
            }

        }
        // The selected slot is kept, so the same half stays highlighted after the labels are
        // rebuilt.
        remoteButtonChange((selectButton / 2) + 1, selectButton % 2);
        showRemoteSetting();
    }

        /*
       如果此session已沒在顯示，則由此方法產生busyDialog。若已在顯示，則無動作。 需與busyDismiss配對使用。
     */
    private void busyShow(){
        if(busyCnt == 0 && !isFinishing()){
            busyCnt++;
            runOnUiThread(() ->{
                busyDialog.show();
            });
        }
    }

    /*
        如果仍有session在顯示，則會將該busyDialog移除。要搭配busyShow使用。
     */
    private void busyDismiss(){
        if(busyCnt > 0){
            busyCnt--;
            runOnUiThread(() ->{
                busyDialog.dismiss();
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            activityResult = true;
            // Falls back to slot 0 when the result carries no data.
            selectButton = 0;
            if(data != null){
                currentGNames = data.getStringArrayExtra(CURRENT_GROUPS);
                currentPowers = data.getStringArrayExtra(CURRENT_POWERS);
                currentSceneNames = data.getStringArrayExtra(CURRENT_SCENES);
                selectButton = data.getIntExtra(SELECT_BUTTON, 0);

                // The three arrays are indexed like remote14Keylist and must be at least as long
                // as it.
                int[] selectGroupIds = data.getIntArrayExtra("select groupIds");
                int[] selectGroupPowers = data.getIntArrayExtra("selcet powers");
                int[] selectSceneIds = data.getIntArrayExtra("select scenes");

                for (int i = 0; i < remote14Keylist.size(); i++) {
                    Remote14Key remote14KeyBuff = remote14Keylist.get(i);
                    // With a scene chosen, power 1 is stored as 3 and 2 as 4, which getRemoteInfo
                    // still shows as on and on/off. Without a scene, the power value is stored as
                    // given.
                    if (selectSceneIds[i] != 0){
                        if (selectGroupPowers[i] == 1){
                            remote14KeyBuff.keyF = 3;
                        }else if(selectGroupPowers[i] == 2){
                            remote14KeyBuff.keyF = 4;
                        }else if(selectGroupPowers[i] == 0){
                            remote14KeyBuff.keyF = 0;
                        }
                    }else{
                        remote14KeyBuff.keyF = selectGroupPowers[i];
                    }
                    remote14KeyBuff.keyG = selectGroupIds[i];
                    remote14KeyBuff.keyS = selectSceneIds[i];
                    // Edits stay local to the list until save sends it to the node.
                    remote14Keylist.set(i, remote14KeyBuff);
                }
            }

            remoteButtonChange((selectButton / 2) + 1, selectButton % 2);
        }else if(resultCode == RESULT_CANCELED){
            getRemoteInfo();
        }
    }
}
