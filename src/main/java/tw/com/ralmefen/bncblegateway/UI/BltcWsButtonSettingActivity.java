/*
 * Lets the user set what one button does (a target id, an on/off function and optionally one of
 * five scenes) and returns the choice to the caller as result extras. onCreate reads the current
 * settings from the launching intent. The first onResume asks the gateway for the target's scene
 * list, and the reply arriving in ebee_notifyChange runs getSceneMap, setData and setView in that
 * order. Clicks change only the in-memory function and sceneId fields, and only the save button
 * hands them back. Picking a new target in the selection screen clears the scene and reloads the
 * scene list on the next resume.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.BltcUtil;
import tw.com.ralmefen.bncblegateway.model.BltcScene;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.SceneController;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcWsButtonSettingActivity extends Bltc_eBEEActivity implements View.OnClickListener{
    /**
     * Request code for the target selection screen; onActivityResult reacts only to results
     * carrying it.
     */
    private final int REQUEST_CODE_SETTING_TARGET = 1000;
    private ImageView imageBack;
    private TextView currentNameTxv;
    private ImageView functionImages[];
    private TextView functionNameTexts[];
    private ConstraintLayout functionLayouts[];
    private ImageView sceneImages[];
    private TextView sceneNameTexts[];
    private ConstraintLayout sceneLayouts[];
    private TextView saveButton;
    private TextView settingButton;
    private ConstraintLayout sceneSettingLayout;
    /**
     * Index of the button being edited, read from the intent and echoed back unchanged in the save
     * result.
     */
    private int selectButton;

    private String groupName;
    private int groupId;
    /**
     * Holds 0 to 4: the three FUNC_* values, plus FUNC_ON + 2 (3) and FUNC_OFF + 2 (4), which
     * clickFunctionView uses to mark that a scene is also selected.
     */
    private int function;
    private final int FUNC_ON_OFF = 0;
    private final int FUNC_ON = 1 ;
    private final int FUNC_OFF = 2;
    /**
     * 1-based scene slot (1 to 5), or 0 for no scene.
     */
    private int sceneId;
    private int noSelectColor, selectColor;

    private NodeItem nodeItem;
    /**
     * Set once the scene list has been requested, so onResume asks only once; onActivityResult
     * clears it to force a reload after the target changes, and ebee_notifyChange ignores gateway
     * changes while it is false.
     */
    private boolean getTargetScene;
    private int meshId;
    private ArrayList<BltcScene> sceneList;

    private BltcBusyDialog busyDialog;
    /**
     * Kept at 0 or 1 by busyShow and busyDismiss, so one dismiss closes the single shown dialog.
     */
    private int busyCnt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_ws_button_setting);

        getTargetScene = false;
        noSelectColor = ContextCompat.getColor(this, R.color.light_remote_no_selected);
        selectColor = ContextCompat.getColor(this, R.color.white);
        // Missing extras default to 0, meaning no target, function FUNC_ON_OFF and no scene.
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        groupId = getIntent().getIntExtra("current group", 0);
        function = getIntent().getIntExtra("current function", 0);
        sceneId = getIntent().getIntExtra("current scene", 0);
        selectButton = getIntent().getIntExtra("select button", 0);
        busyDialog = new BltcBusyDialog(this);
        busyCnt = 0;
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing happens until the gateway connection exists; because getTargetScene stays false,
        // a later resume retries the request.
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            if (!getTargetScene) {
                getTargetScene = true;
                busyShow();
                // settingIds[0] is the button's target id; with no target there is no scene list
                // to fetch, so the screen is filled at once and the busy dialog closed.
                if (nodeItem.settingIds[0] != 0) {
                    eBEE_gateway.socketConnect.sendSceneList(nodeItem.settingIds[0]);
                } else {
                    busyDismiss();
                    setData();
                    setView();
                }
            }
        }
    }

    @Override
    protected void ebee_notifyChange(String node, int type, String frame) {
        super.ebee_notifyChange(node, type, frame);
        // Only type 0 changes from this activity's own gateway are taken as the scene list reply.
        if(((eBEE_gateway.mDID).equals(node))&&(type == 0)){
            if(getTargetScene){
                busyDismiss();
                // getSceneMap must run before setData, because setData reads the scenes it stores
                // in SceneController.
                getSceneMap();
                setData();
                setView();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v == imageBack){
            setResult(RESULT_CANCELED);
            finish();
        } else if(v == saveButton){
            saveButtonSetting();
        } else if(v == settingButton){
            startSetting();
        } else {
            // With no target, scene and function clicks are ignored.
            if(groupId != 0){
                // Scene first: clickFunctionView runs for every other click too and recomputes the
                // +2 offset from the sceneId just set. Example: with function 2 and sceneId 0,
                // tapping scene 3 gives sceneId 3 and then function 4; tapping scene 3 again gives
                // sceneId 0 and function 2.
                clickSceneView(v);
                clickFunctionView(v);
            }
        }
    }

    private void initView(){
        imageBack = findViewById(R.id.ws_button_setting_image_back);
        imageBack.setOnClickListener(this);
        currentNameTxv = findViewById(R.id.ws_button_setting_current_text);

        // The three function arrays must keep the same index order, because clickFunctionView and
        // updateFunctionView address entries by position.
        functionLayouts = new ConstraintLayout[]{
                findViewById(R.id.ws_button_setting_function_setting_on_off),
                findViewById(R.id.ws_button_setting_function_setting_on),
                findViewById(R.id.ws_button_setting_function_setting_off)
        };
        for(int i = 0; i < functionLayouts.length;i++) {
            functionLayouts[i].setOnClickListener(this);
        }
        functionImages = new ImageView[]{
                findViewById(R.id.ws_button_setting_function_setting_on_off_image),
                findViewById(R.id.ws_button_setting_function_setting_on_image),
                findViewById(R.id.ws_button_setting_function_setting_off_image)
        };
        functionNameTexts = new TextView[]{
                findViewById(R.id.ws_button_setting_function_setting_on_off_text),
                findViewById(R.id.ws_button_setting_function_setting_on_text),
                findViewById(R.id.ws_button_setting_function_setting_off_text)
        };
        sceneLayouts = new ConstraintLayout[]{
                findViewById(R.id.ws_button_setting_scene1),
                findViewById(R.id.ws_button_setting_scene2),
                findViewById(R.id.ws_button_setting_scene3),
                findViewById(R.id.ws_button_setting_scene4),
                findViewById(R.id.ws_button_setting_scene5)
        };
        for(int i = 0; i < sceneLayouts.length;i++) {
            sceneLayouts[i].setOnClickListener(this);
        }
        sceneImages = new ImageView[]{
                findViewById(R.id.ws_button_setting_scene1_image),
                findViewById(R.id.ws_button_setting_scene2_image),
                findViewById(R.id.ws_button_setting_scene3_image),
                findViewById(R.id.ws_button_setting_scene4_image),
                findViewById(R.id.ws_button_setting_scene5_image)
        };
        sceneNameTexts = new TextView[]{
                findViewById(R.id.ws_button_setting_scene1_text),
                findViewById(R.id.ws_button_setting_scene2_text),
                findViewById(R.id.ws_button_setting_scene3_text),
                findViewById(R.id.ws_button_setting_scene4_text),
                findViewById(R.id.ws_button_setting_scene5_text)
        };
        saveButton = findViewById(R.id.ws_button_setting_save_button);
        saveButton.setOnClickListener(this);
        settingButton = findViewById(R.id.ws_button_setting_setting_button);
        settingButton.setOnClickListener(this);
        sceneSettingLayout = findViewById(R.id.ws_button_setting_scene_layout);
        sceneList = new ArrayList<>();
    }

    /**
     * Turns the target id in nodeItem.settingIds[0] into a display name, then builds the five
     * scene slots.
     */
    private void setData(){
        groupId = nodeItem.settingIds[0];
        // Ids above 1000 are groups; when the gateway has no matching group, the name is the
        // default group name plus the id minus 1000, so 1003 gives the default name followed by 3.
        if (groupId > 1000) {
            boolean found = false;
            if(eBEE_gateway.socketConnect.GROUPS.size()>0){
                for(int i = 0; i < eBEE_gateway.socketConnect.GROUPS.size(); i++){
                    if (groupId == eBEE_gateway.socketConnect.GROUPS.get(i).groupId){
                        groupName = eBEE_gateway.socketConnect.GROUPS.get(i).groupName;
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                groupName = getString(R.string.group_default_group_name) + (groupId - 1000);
            }
        } else if (groupId == 0x0100) {
            groupName = getString(R.string.light_all_default);
        } else if (groupId == 0) {
            groupName = getString(R.string.sensor_select_na);
        } else if (groupId < 0x0100) {
            groupName = eBEE_gateway.socketConnect.getNodeItem(groupId).nodeName;
        } else {
            groupName = getString(R.string.sensor_select_na);
        }
        ArrayList<BltcScene> scenes = SceneController.getInstance().getScenesByOwnerId(groupId);
        sceneList.clear();
        // Five slots with ids 1 to 5 and default names; a stored scene with the same sceneId
        // replaces a slot, the last match winning, and stored scenes with other ids are not shown.
        for(int i = 0; i < 5; i++){
            BltcScene scene = new BltcScene();
            scene.sceneId = i + 1;
            scene.name = getDefaultSceneName(scene.sceneId);
            sceneList.add(scene);
        }
        for(int i = 0; i < sceneList.size(); i++){
            for (int j = 0; j < scenes.size(); j++){
                if (scenes.get(j).sceneId == sceneList.get(i).sceneId){
                    sceneList.set(i, scenes.get(j));
                }
            }
        }
    }

    /**
     * For example, index 2 gives the resource prefix followed by "2".
     */
    private String getDefaultSceneName(int index){
        String pre = BltcUtil.getStringResource(R.string.scene_default_scene_name);
        return pre + index;
    }

    private void setView(){
        // 256 (0x0100) is the all target, for which the scene section is hidden.
        if (groupId == 256) {
            sceneSettingLayout.setVisibility(View.GONE);
        } else {
            sceneSettingLayout.setVisibility(View.VISIBLE);
        }
        currentNameTxv.setText(groupName);
        // The function view runs after the visibility step above, because its default case hides
        // the scene section again.
        updateFunctionView();
        updateSceneView();
    }

    /**
     * Layout 0 sets FUNC_OFF, layout 1 FUNC_ON and layout 2 FUNC_ON_OFF. The view is redrawn
     * before the offset step, which works because updateFunctionView treats each value and its +2
     * form alike; FUNC_ON_OFF has no scene form.
     */
    private void clickFunctionView(View view){
        if(view == functionLayouts[0]){
            function = FUNC_OFF;
            updateFunctionView();
        } else if(view == functionLayouts[1]){
            function = FUNC_ON;
            updateFunctionView();
        } else if(view == functionLayouts[2]){
            function = FUNC_ON_OFF;
            updateFunctionView();
        }
        if (sceneId != 0) {
            if (function == FUNC_ON) {
                function = FUNC_ON + 2;
            } else if (function == FUNC_OFF) {
                function = FUNC_OFF + 2;
            }
        } else {
            if(function == FUNC_ON + 2){
                function = FUNC_ON;
            } else if (function == FUNC_OFF + 2) {
                function = FUNC_OFF;
            }
        }
    }

    private void updateFunctionView(){
        clearFunctionSelect();
        // FUNC_OFF and its scene form highlight entry 0, and FUNC_ON and its scene form highlight
        // entry 1; any other value, including FUNC_ON_OFF, highlights entry 2 and hides the scene
        // section.
        switch (function) {
            case FUNC_OFF:
            case FUNC_OFF + 2: {
                functionImages[0].setImageResource(R.drawable.on_off_choose);
                functionNameTexts[0].setTextColor(selectColor);
                if (groupId == 256) {
                    sceneSettingLayout.setVisibility(View.GONE);
                } else {
                    sceneSettingLayout.setVisibility(View.VISIBLE);
                }
                break;
            }
            case FUNC_ON:
            case FUNC_ON + 2: {
                functionImages[1].setImageResource(R.drawable.on_choose);
                functionNameTexts[1].setTextColor(selectColor);
                if (groupId == 256) {
                    sceneSettingLayout.setVisibility(View.GONE);
                } else {
                    sceneSettingLayout.setVisibility(View.VISIBLE);
                }
                break;
            }
            default: {
                functionImages[2].setImageResource(R.drawable.off_choose);
                functionNameTexts[2].setTextColor(selectColor);
                sceneSettingLayout.setVisibility(View.GONE);
            }
        }
    }

    private void clearFunctionSelect(){
        functionImages[0].setImageResource(R.drawable.on_off_unchoose);
        functionImages[1].setImageResource(R.drawable.on_unchoose);
        functionImages[2].setImageResource(R.drawable.off_unchoose);
        for (int i = 0; i < functionNameTexts.length; i++){
            functionNameTexts[i].setTextColor(noSelectColor);
        }
    }

    /**
     * Maps the tapped layout to a 1-based scene id, and tapping the selected scene again clears it
     * to 0; other views leave sceneId untouched.
     */
    private void clickSceneView(View view){
        int clickScene = -1;
        for (int i = 0; i < sceneLayouts.length; i++){
            if (view == sceneLayouts[i]){
                clickScene = i;
                break;
            }
        }
        if (clickScene != -1){
            clickScene++;
            ShowMessenge.DbgLog(getClass().getSimpleName(), "sceneId: " + sceneId + ", clickScene: " + clickScene);
            if (sceneId == clickScene) {
                sceneId = 0;
            } else {
                sceneId = clickScene;
            }
            ShowMessenge.DbgLog(getClass().getSimpleName(), "click scene sceneId: " + sceneId);
            updateSceneView();
        }
    }

    private void updateSceneView(){
        clearSceneSelect();
        // After setData, sceneList holds five entries, so the else branch only serves slots beyond
        // its size, as when the list is still empty from initView.
        for (int i = 0; i < sceneNameTexts.length; i++){
            if (sceneList.size() > i){
                sceneNameTexts[i].setText(sceneList.get(i).name);
                if (sceneId == sceneList.get(i).sceneId){
                    sceneImages[i].setImageResource(R.drawable.icon_remote_scene_current_setting);
                    sceneNameTexts[i].setTextColor(selectColor);
                }
            } else {
                int appScene = SceneController.getInstance().getAppSceneId(groupId, sceneId);
                ShowMessenge.DbgLog(getClass().getSimpleName(), "appSceneId: " + appScene);
                if (appScene == i ){
                    sceneNameTexts[i].setTextColor(selectColor);
                    sceneImages[i].setImageResource(R.drawable.icon_remote_scene_current_setting);
                }
                sceneNameTexts[i].setText(SceneController.getInstance().getDefaultSceneName(appScene));
            }
        }
    }

    private void clearSceneSelect(){
        for (int i = 0; i < sceneImages.length; i++){
            sceneImages[i].setImageResource(R.drawable.icon_remote_scene_unchoose);
            sceneNameTexts[i].setTextColor(noSelectColor);
        }
    }

    /**
     * The chosen target comes back through onActivityResult, and the node's new settingIds are
     * read on the next onResume.
     */
    private void startSetting(){
        Intent intent = new Intent(BltcWsButtonSettingActivity.this, BltcSwitchSelectedOptionActivity.class);
        intent.putExtra("POSITION", eBEE_position);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        startActivityForResult(intent, REQUEST_CODE_SETTING_TARGET);
    }

    /**
     * Uses the same keys the intent supplied, plus the group name, so the caller can pass them
     * back in on the next launch.
     */
    private void saveButtonSetting(){
        Intent i = new Intent();
        ShowMessenge.DbgLog(getClass().getSimpleName(), "save button groupName: " + groupName
        + ", groupId: " + groupId + ", function: " + function +", sceneId: " + sceneId);
        i.putExtra("current group", groupId);
        i.putExtra("current group name", groupName);
        i.putExtra("current function", function);
        i.putExtra("current scene", sceneId);
        i.putExtra("select button", selectButton);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        // onActivityResult runs before onResume, so clearing getTargetScene makes the following
        // resume request the new target's scenes. The old scene no longer applies, so the function
        // loses its offset: 3 becomes 1 and 4 becomes 2.
        if (requestCode == REQUEST_CODE_SETTING_TARGET){
            if (resultCode == RESULT_OK){
                getTargetScene = false;
                sceneId = 0;
                if (function == FUNC_ON + 2) {
                    function = FUNC_ON;
                } else if (function == FUNC_OFF + 2) {
                    function = FUNC_OFF;
                }
            }
        }
    }

    /**
     * Replaces SceneController's scenes for the current target with the gateway's sceneItems
     * reply; removing the owner's scenes first drops any the gateway no longer reports.
     */
    private void getSceneMap(){
        boolean bScene = false;
        groupId = nodeItem.settingIds[0];
        SceneController controller = SceneController.getInstance();
        ArrayList<BltcScene> removeScene = controller.getScenesByOwnerId(groupId);
        for(BltcScene removeItem : removeScene) {
            controller.removeScene(removeItem);
        }
        ArrayList<BltcScene> scenes = controller.getScenesByOwnerId(groupId); //取出指定ownerId裡的所有scene
        for(BltcScene sceneItem : eBEE_gateway.socketConnect.sceneItems) {
            // Unnamed items are skipped. The rest are stamped with the current target as owner,
            // which also changes the gateway's own items, and are added to the controller unless
            // the list fetched above already holds one with the same owner and sceneId.
            if(!sceneItem.name.equals("")) {
                sceneItem.ownerId = groupId;
                bScene = false;
                for(int i = 0; i < scenes.size(); i++) {
                    if(scenes.get(i).ownerId == sceneItem.ownerId && scenes.get(i).sceneId == sceneItem.sceneId) {
                        scenes.set(i,sceneItem);
                        bScene = true;
                    }
                }
                if(bScene == false) {
                    controller.addScene(sceneItem);
                }
            }
        }
        for(BltcScene sceneTry: controller.getScenesByOwnerId(groupId)) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), sceneTry.toString());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            setResult(RESULT_CANCELED);
            finish();
            // Returning false leaves the key event unconsumed; the outcome is the same cancel as
            // the back image.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void busyShow(){
        // Shows the dialog only when none is counted and the activity isn't finishing;
        // runOnUiThread lets both busy methods be called from any thread.
        if ((busyCnt == 0)&&(!BltcWsButtonSettingActivity.this.isFinishing())){
            busyCnt++;
            runOnUiThread(() -> busyDialog.show());
        }
    }

    private void busyDismiss(){
        if (busyCnt > 0){
            busyCnt--;
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }
}
