/*
 * Lets the user assign, for each of eight remote-key slots (four buttons, each with an up and a
 * down press), a light group, a power action and a scene, then hands those choices back to the
 * calling activity as a result. Display names arrive as intent extras and numeric ids come from
 * the static key list of BltcRemoteControlSettingOptionNewActivity, and every handler writes into
 * parallel arrays indexed by selectButton. A short press on a key selects its slot in group mode,
 * where the inner grid adapter picks a group; a long press switches to power/scene mode, driven by
 * two BltcTimerSceneFunctionBar widgets. remoteButtonChange, showRemoteSetting and
 * showGroupOrScene re-sync the views after each change.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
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
import tw.com.ralmefen.bncblegateway.model.SceneController;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcRemoteControlSettingNewActivity extends Bltc_eBEEActivity
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Press types passed to remoteButtonChange and changeBackground; they also form the low bit of
     * a slot index, so UP gives even slots and DOWN gives odd ones.
     */
    protected final int UP = 0;
    protected final int DOWN = 1;

    protected ImageView[] remoteKeys;
    protected ImageView annotationImg;

    protected SceneController sceneController;

    protected BltcTimerSceneFunctionBar sceneSetting;
    protected BltcTimerSceneFunctionBar sceneSettingPower;

    /**
     * Drawable ids per physical key, indexed 0..3: the down or up highlight for the selected key,
     * and the neutral icon that every key is reset to first.
     */
    protected Integer[] remoteDownIcons;
    protected Integer[] remoteUpIcons;
    protected Integer[] remoteIcons;

    protected LinearLayout remoteButtonLayout;
    protected TextView currentGroup;
    protected TextView currentPower;
    protected TextView currentScene;

    protected GridView gridLight;

    protected NodeItem nodeItem;

    protected BltcRemoteControlListAdapter adapter;

    /**
     * Display texts per slot, 8 entries expected, read from intent extras and returned on confirm;
     * showRemoteSetting indexes them by selectButton.
     */
    protected String[] currentGNames;
    protected String[] currentPowers;
    protected String[] currentSceneNames;

    /**
     * Current slot index in 0..7, computed as (button - 1) * 2 + type; for example button 3 down
     * gives 5.
     */
    protected int selectButton;

    /**
     * Numeric values per slot, one entry for each of the 8 slots: the group id (1001..1016 from
     * the adapter), the power code (0 off, 1 on, 2 on/off) and the scene id (0 when none).
     */
    protected int[] selectedIds;
    protected int[] selectedPowers;
    protected int[] selectedSceneIds;

    protected LinearLayout groupSettingLayout;
    protected LinearLayout sceneSettingLayout;

    protected ImageView imgGroup;
    protected ImageView imgPower;
    protected ImageView imgScene;

    protected LinearLayout groupLine;
    protected LinearLayout powerLine;
    protected LinearLayout sceneLine;

    /**
     * True while the group grid is shown (short-press mode), false in power/scene mode after a
     * long press; it also decides what the confirm button does.
     */
    protected boolean isSettingGroup;

    protected int meshId;
    /**
     * Extra keys for the three int arrays returned on confirm; the caller must read them with
     * exactly these strings.
     */
    public static final String SELECT_GROUPIDS = "select groupIds";
    public static final String SELECT_POWERS = "selcet powers";
    public static final String SELECT_SCENES = "select scenes";

    /**
     * Localized power labels; power choices are recognized by comparing the clicked text with
     * these, so they must be loaded before any bar listener fires.
     */
    protected String scene_on;
    protected String scene_off;
    protected String scene_on_off;

    /**
     * Grid tap: with single selection, clears the grid, marks the tapped group, then stores its id
     * and name in the current slot before refreshing the labels.
     */
    private BltcIconListAdapter.OnItemClickListener onItemClickListener = position -> {
        adapter.clearAllSelect();
        adapter.setSelected(position, true);

        selectedIds[selectButton] = adapter.getId(position);
        currentGNames[selectButton] = adapter.getName(position);

        showRemoteSetting();

    };

    /**
     * Reads the starting state before initView, because initView uses selectedIds[selectButton] to
     * load the scene names of that slot's group.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_remote_control_setting_new);

        // "POSITION" goes into eBEE_position from the base activity; the arrays of names are used
        // unchanged, so the caller must pass all three with one entry per slot.
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        currentGNames = getIntent().getStringArrayExtra("current groups");
        currentPowers = getIntent().getStringArrayExtra("current powers");
        currentSceneNames = getIntent().getStringArrayExtra("current scenes");
        selectButton = getIntent().getIntExtra("select button", 0);

        // Fixed at 8 slots, four keys times up and down; entries not covered by the key list keep
        // the value 0.
        selectedIds = new int[8];
        selectedPowers = new int[8];
        selectedSceneIds = new int[8];
        // Fills slot i from key-list entry i, in order, so the list order must match the slot
        // order.
        for (int i = 0; i < BltcRemoteControlSettingOptionNewActivity.remote14Keylist.size(); i++) {
            selectedIds[i] = BltcRemoteControlSettingOptionNewActivity.remote14Keylist.get(i).keyG;
            selectedPowers[i] = BltcRemoteControlSettingOptionNewActivity.remote14Keylist.get(i).keyF;
            selectedSceneIds[i] = BltcRemoteControlSettingOptionNewActivity.remote14Keylist.get(i).keyS;
        }

        initView();

    }

    /**
     * The adapter and nodeItem are built only when the gateway socket exists; without it the grid
     * stays empty and nodeItem stays unset.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);

            adapter = new BltcRemoteControlListAdapter(this);
            adapter.setOnItemClickListeners(onItemClickListener);
            gridLight.setAdapter(adapter);
            // Highlights the slot's stored group in the freshly built grid.
            runOnUiThread(() -> adapter.setSelectedId(selectedIds[selectButton]));

            // Reverses the slot formula to get the button and press type; for example selectButton
            // 5 gives button 5 / 2 + 1 = 3 and type 5 % 2 = 1, the down press.
            remoteButtonChange((selectButton / 2) + 1, selectButton % 2);

            showRemoteSetting();
        }
    }

    /**
     * Writes the current slot's texts into the summary row and colors its power and scene parts;
     * it does nothing while the node has no remote keys, and it reads nodeItem, so it must run
     * after onResume has set it.
     */
    private void showRemoteSetting() {
        if (nodeItem.remote14Keys.size() > 0) {
            runOnUiThread(() -> {
                currentGroup.setText(currentGNames[selectButton]);
                currentPower.setText(currentPowers[selectButton]);
                currentScene.setText(currentSceneNames[selectButton]);
            });

            // In group mode power and scene are only shown as gray, not active.
            if (isSettingGroup) {
                runOnUiThread(() -> {
                    imgPower.setImageResource(R.drawable.icon_on_off_unchoose);
                    currentPower.setTextColor(getResources().getColor(R.color.light_remote_no_selected));
                    powerLine.setBackgroundColor(getResources().getColor(R.color.light_remote_no_selected));

                    imgScene.setImageResource(R.drawable.icon_remote_scene_unchoose);
                    currentScene.setTextColor(getResources().getColor(R.color.light_remote_no_selected));
                    sceneLine.setBackgroundColor(getResources().getColor(R.color.light_remote_no_selected));
                });
            } else {
                // A power of "off" leaves no scene to choose, so the scene bar is disabled and its
                // selection cleared.
                if (currentPowers[selectButton].equals(scene_off)) {
                    runOnUiThread(() -> {
                        sceneSetting.setEnableClick(false);
                        sceneSetting.setSelectClear();
                        sceneSetting.updateScenesName();

                        imgScene.setImageResource(R.drawable.icon_remote_scene_unchoose);
                        currentScene.setTextColor(getResources().getColor(R.color.light_remote_no_selected));
                        sceneLine.setBackgroundColor(getResources().getColor(R.color.light_remote_no_selected));
                    });
                } else {
                    runOnUiThread(() -> {
                        sceneSetting.setEnableClick(true);
                        sceneSetting.updateScenesName();
                    });

                    // The N/A text marks a slot without a scene; in that case the scene part stays
                    // gray even though the bar is enabled.
                    if (currentSceneNames[selectButton].equals(getString(R.string.light_remote_scene_na))) {
                        runOnUiThread(() -> {
                            imgScene.setImageResource(R.drawable.icon_remote_scene_unchoose);
                            currentScene.setTextColor(getResources().getColor(R.color.light_remote_no_selected));
                            sceneLine.setBackgroundColor(getResources().getColor(R.color.light_remote_no_selected));
                        });
                    } else {
                        runOnUiThread(() -> {
                            // Only sets the bar's selection when it differs, so the stored scene
                            // name is shown as picked without a second update.
                            if (!sceneSetting.isSelected(currentSceneNames[selectButton])) {
                                sceneSetting.setSelectedName(currentSceneNames[selectButton]);
                                sceneSetting.updateScenesName();
                            }

                            imgScene.setImageResource(R.drawable.icon_scene_setting_white);
                            currentScene.setTextColor(getResources().getColor(R.color.white));
                            sceneLine.setBackgroundColor(getResources().getColor(R.color.white));
                        });
                    }
                }
            }
        }
    }

    /**
     * Binds the views and listeners, loads the power labels and builds both bars; it starts in
     * group mode. The scene bar is filled once, from the group of the slot that was current when
     * the screen opened.
     */
    protected void initView() {
        annotationImg = findViewById(R.id.annotation_img);
        remoteButtonLayout = findViewById(R.id.layout_remote_button);

        currentGroup = findViewById(R.id.txv_group);
        currentPower = findViewById(R.id.txv_power);
        currentScene = findViewById(R.id.txv_scene);

        scene_on = getString(R.string.light_remote_on);
        scene_off = getString(R.string.light_remote_off);
        scene_on_off = getString(R.string.light_remote_on_off);

        ImageView back = findViewById(R.id.image_back);
        back.setOnClickListener(this);

        // Four key images, matching the four up/down pairs of touch areas wired below; each area
        // gets both click and long-click handling.
        remoteKeys = new ImageView[4];
        Integer[] remoteKeysId = {R.id.image_remote_button1, R.id.image_remote_button2, R.id.image_remote_button3, R.id.image_remote_button4};
        for (int i = 0; i < remoteKeys.length; i++) {
            remoteKeys[i] = findViewById(remoteKeysId[i]);
        }

        LinearLayout remoteButton1Up = findViewById(R.id.remote_button1_up);
        remoteButton1Up.setOnClickListener(this);
        remoteButton1Up.setOnLongClickListener(this);
        LinearLayout remoteButton1Down = findViewById(R.id.remote_button1_down);
        remoteButton1Down.setOnClickListener(this);
        remoteButton1Down.setOnLongClickListener(this);
        LinearLayout remoteButton2Up = findViewById(R.id.remote_button2_up);
        remoteButton2Up.setOnClickListener(this);
        remoteButton2Up.setOnLongClickListener(this);
        LinearLayout remoteButton2Down = findViewById(R.id.remote_button2_down);
        remoteButton2Down.setOnClickListener(this);
        remoteButton2Down.setOnLongClickListener(this);
        LinearLayout remoteButton3Up = findViewById(R.id.remote_button3_up);
        remoteButton3Up.setOnClickListener(this);
        remoteButton3Up.setOnLongClickListener(this);
        LinearLayout remoteButton3Down = findViewById(R.id.remote_button3_down);
        remoteButton3Down.setOnClickListener(this);
        remoteButton3Down.setOnLongClickListener(this);
        LinearLayout remoteButton4Up = findViewById(R.id.remote_button4_up);
        remoteButton4Up.setOnClickListener(this);
        remoteButton4Up.setOnLongClickListener(this);
        LinearLayout remoteButton4Down = findViewById(R.id.remote_button4_down);
        remoteButton4Down.setOnClickListener(this);
        remoteButton4Down.setOnLongClickListener(this);

        TextView buttonConfirm = findViewById(R.id.button_confirm);
        buttonConfirm.setOnClickListener(this);
        TextView buttonCancel = findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(this);

        groupSettingLayout = findViewById(R.id.layout_select_group);
        sceneSettingLayout = findViewById(R.id.layout_select_scene);

        imgGroup = findViewById(R.id.image_group);
        imgPower = findViewById(R.id.image_power);
        imgScene = findViewById(R.id.image_scene);

        groupLine = findViewById(R.id.line_group);
        powerLine = findViewById(R.id.line_power);
        sceneLine = findViewById(R.id.line_scene);

        // Needs the power label strings already loaded, since scene mode compares currentPowers
        // with scene_off.
        isSettingGroup = true;
        showGroupOrScene();

        remoteUpIcons = new Integer[]{R.drawable.icon_remote_key1_up, R.drawable.icon_remote_key2_up, R.drawable.icon_remote_key3_up, R.drawable.icon_remote_key4_up};
        remoteDownIcons = new Integer[]{R.drawable.icon_remote_key1_down, R.drawable.icon_remote_key2_down, R.drawable.icon_remote_key3_down, R.drawable.icon_remote_key4_down};
        remoteIcons = new Integer[]{R.drawable.icon_remote_key1, R.drawable.icon_remote_key2, R.drawable.icon_remote_key3, R.drawable.icon_remote_key4};

        //Grid list
        gridLight = findViewById(R.id.grid_list_setting);

        sceneController = SceneController.getInstance();
        sceneSetting = findViewById(R.id.scene_bar);
        // Always shows five scene entries; missing ones get the default name plus their 1-based
        // position, so with two stored scenes entries 3 to 5 read default name + 3, + 4 and + 5.
        ArrayList<BltcScene> tempList = sceneController.getScenesByOwnerId(selectedIds[selectButton]);
        ArrayList<String> nameList = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            if (i < tempList.size()) {
                nameList.add(tempList.get(i).name);
            } else {
                nameList.add(getString(R.string.scene_default_scene_name) + (i + 1));
            }
        }

        sceneSetting.setSceneNames(nameList);
        // Scene click: setSelectedName is expected to toggle the entry, and the result is read
        // back with isSelected to see whether a scene is now picked or was unpicked.
        sceneSetting.setOnSceneClickListener(clickedSceneName -> {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "clickedSceneName: " + clickedSceneName);

            // On the UI thread runOnUiThread runs the action at once, so the isSelected check
            // below sees the updated state only when this listener is called on that thread.
            runOnUiThread(() -> {
                sceneSetting.setSelectedName(clickedSceneName);
            });

            // A picked scene stores its name; its id comes from the controller when a scene of
            // that name exists for the slot's group, otherwise from its 1-based bar position, so
            // the fourth placeholder gives id 4.
            if (sceneSetting.isSelected(clickedSceneName)) {
                currentSceneNames[selectButton] = clickedSceneName;
                BltcScene scene = sceneController.getSceneByName(selectedIds[selectButton], clickedSceneName);
                if (scene != null) {
                    selectedSceneIds[selectButton] = scene.sceneId;
                } else {
                    selectedSceneIds[selectButton] = sceneSetting.getSelectedPostion() + 1;
                }
            } else {
                // An unpicked scene resets the slot to the N/A text and id 0, the same pair the
                // off power state writes.
                currentSceneNames[selectButton] = getString(R.string.light_remote_scene_na);
                selectedSceneIds[selectButton] = 0;
            }

            ShowMessenge.DbgLog(getClass().getSimpleName(), "selectButton: " + selectButton +
                    ", selectedSceneIds: " + selectedSceneIds[selectButton]);

            showRemoteSetting();
        });


        sceneSettingPower = findViewById(R.id.scene_bar_power);
        ArrayList<String> powerList = new ArrayList<>();
        // The first entry is blank, and the other three labels map to power codes 2, 1 and 0
        // below.
        powerList.add("");
        powerList.add(scene_on_off);
        powerList.add(scene_on);
        powerList.add(scene_off);
        sceneSettingPower.setSceneNames(powerList);
        sceneSettingPower.setOnSceneClickListener(clickedSceneName -> {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "clickedSceneName: " + clickedSceneName);

            // Clicking the label that is already selected changes nothing; only a new choice
            // updates the slot.
            if (!sceneSettingPower.isSelected(clickedSceneName)) {
                sceneSettingPower.setSelectedName(clickedSceneName);

                // The clicked text is stored as the power name even for the blank entry, which
                // matches none of the branches below and so leaves selectedPowers unchanged.
                currentPowers[selectButton] = clickedSceneName;

                if (clickedSceneName.equals(scene_on)) {
                    selectedPowers[selectButton] = 1;
                    runOnUiThread(() -> {
                        sceneSetting.setEnableClick(true);
                        sceneSetting.updateScenesName();
                    });
                } else if (clickedSceneName.equals(scene_off)) {
                    // Off also wipes the slot's scene to N/A and id 0 and disables the scene bar,
                    // since no scene applies to an off action.
                    selectedPowers[selectButton] = 0;
                    currentSceneNames[selectButton] = getString(R.string.light_remote_scene_na);
                    selectedSceneIds[selectButton] = 0;

                    runOnUiThread(() -> {
                        sceneSetting.setEnableClick(false);
                        sceneSetting.setSelectClear();
                        sceneSetting.updateScenesName();
                    });
                } else if (clickedSceneName.equals(scene_on_off)) {
                    // On/off keeps scenes available, like the on choice, and only differs in the
                    // stored code 2.
                    selectedPowers[selectButton] = 2;
                    runOnUiThread(() -> {
                        sceneSetting.setEnableClick(true);
                        sceneSetting.updateScenesName();
                    });
                }

            }

            ShowMessenge.DbgLog(getClass().getSimpleName(), "selectButton: " + selectButton +
                    ", selectedPowers: " + selectedPowers[selectButton]);

            showRemoteSetting();
        });


    }

    /**
     * Switches between the group grid and the power/scene panel and sets the summary colors: in
     * group mode only the group part is white, in scene mode the power part is white and the scene
     * part follows the same off and N/A rules as showRemoteSetting.
     */
    protected void showGroupOrScene() {
        if (isSettingGroup) {
            runOnUiThread(() -> {
                groupSettingLayout.setVisibility(View.VISIBLE);
                sceneSettingLayout.setVisibility(View.GONE);

                imgGroup.setImageResource(R.drawable.icon_remote_group_current_setting);
                currentGroup.setTextColor(getResources().getColor(R.color.white));
                groupLine.setBackgroundColor(getResources().getColor(R.color.white));

                imgPower.setImageResource(R.drawable.icon_on_off_unchoose);
                currentPower.setTextColor(getResources().getColor(R.color.light_remote_no_selected));
                powerLine.setBackgroundColor(getResources().getColor(R.color.light_remote_no_selected));

                imgScene.setImageResource(R.drawable.icon_remote_scene_unchoose);
                currentScene.setTextColor(getResources().getColor(R.color.light_remote_no_selected));
                sceneLine.setBackgroundColor(getResources().getColor(R.color.light_remote_no_selected));
            });
        } else {
            runOnUiThread(() -> {
                groupSettingLayout.setVisibility(View.GONE);
                sceneSettingLayout.setVisibility(View.VISIBLE);

                imgGroup.setImageResource(R.drawable.icon_remote_group_current_setting_gray);
                currentGroup.setTextColor(getResources().getColor(R.color.light_remote_no_selected));
                groupLine.setBackgroundColor(getResources().getColor(R.color.light_remote_no_selected));

                imgPower.setImageResource(R.drawable.icon_on_off_setting_white);
                currentPower.setTextColor(getResources().getColor(R.color.white));
                powerLine.setBackgroundColor(getResources().getColor(R.color.white));

                // The nested runOnUiThread calls run at once, because this outer action already
                // runs on the UI thread.
                if (currentPowers[selectButton].equals(scene_off)) {
                    runOnUiThread(() -> {
                        sceneSetting.setEnableClick(false);
                        sceneSetting.setSelectClear();
                        sceneSetting.updateScenesName();

                        imgScene.setImageResource(R.drawable.icon_remote_scene_unchoose);
                        currentScene.setTextColor(getResources().getColor(R.color.light_remote_no_selected));
                        sceneLine.setBackgroundColor(getResources().getColor(R.color.light_remote_no_selected));
                    });
                } else {
                    runOnUiThread(() -> {
                        sceneSetting.setEnableClick(true);
                        sceneSetting.updateScenesName();
                    });

                    if (currentSceneNames[selectButton].equals(getString(R.string.light_remote_scene_na))) {
                        runOnUiThread(() -> {
                            imgScene.setImageResource(R.drawable.icon_remote_scene_unchoose);
                            currentScene.setTextColor(getResources().getColor(R.color.light_remote_no_selected));
                            sceneLine.setBackgroundColor(getResources().getColor(R.color.light_remote_no_selected));
                        });
                    } else {
                        runOnUiThread(() -> {
                            if (!sceneSetting.isSelected(currentSceneNames[selectButton])) {
                                sceneSetting.setSelectedName(currentSceneNames[selectButton]);
                                sceneSetting.updateScenesName();
                            }

                            imgScene.setImageResource(R.drawable.icon_scene_setting_white);
                            currentScene.setTextColor(getResources().getColor(R.color.white));
                            sceneLine.setBackgroundColor(getResources().getColor(R.color.white));
                        });
                    }
                }
            });
        }
    }

    /**
     * Short clicks: back and cancel return RESULT_CANCELED with no data, each key area only
     * selects its slot without changing the mode, and confirm depends on the mode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:

                setResult(MainActivity.RESULT_CANCELED);
                finish();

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
            // Confirm finishes only from group mode; from scene mode it first returns to group
            // mode, so leaving power/scene editing takes two confirm presses.
            case R.id.button_confirm:
                if (isSettingGroup) {
                    // Reuses the starting intent as the result, so its original extras are still
                    // present, and the name and slot extras are overwritten with the edited
                    // values.
                    Intent resultIntent = getIntent();
                    resultIntent.putExtra("current groups", currentGNames);
                    resultIntent.putExtra("current powers", currentPowers);
                    resultIntent.putExtra("current scenes", currentSceneNames);
                    resultIntent.putExtra("select button", selectButton);
                    resultIntent.putExtra(SELECT_GROUPIDS, selectedIds);
                    resultIntent.putExtra(SELECT_POWERS, selectedPowers);
                    resultIntent.putExtra(SELECT_SCENES, selectedSceneIds);

                    setResult(MainActivity.RESULT_OK, resultIntent);
                    finish();
                } else {
                    isSettingGroup = true;
                    showGroupOrScene();
                }
                break;
            case R.id.button_cancel:
                setResult(MainActivity.RESULT_CANCELED);
                finish();
                break;
        }
    }

    /**
     * Selects a slot from a 1-based button number and a press type: it clears all four key icons,
     * highlights the chosen one, moves the grid and both bars to the slot's stored values, then
     * refreshes the summary. It uses the adapter, so it can only run after onResume has built it.
     */
    protected void remoteButtonChange(int buttonNumber, int type) {
        // For example button 2 with type DOWN (1) gives (2 - 1) * 2 + 1 = 3.
        selectButton = ((buttonNumber - 1) * 2) + type;

        // Each lambda captures its own copy of i, since the loop variable itself cannot be used
        // inside a lambda.
        for (int i = 0; i < remoteKeys.length; i++) {
            int finalI = i;
            runOnUiThread(() -> {
                remoteKeys[finalI].setImageResource(remoteIcons[finalI]);
            });
        }
        changeBackground(buttonNumber - 1, type);

        // The power bar is given the stored name text, so a slot whose name matches no bar label
        // shows no power choice.
        runOnUiThread(() -> {
            adapter.setSelectedId(selectedIds[selectButton]);

            sceneSettingPower.setSelectedName(currentPowers[selectButton]);
            sceneSetting.setSelectedName(currentSceneNames[selectButton]);
        });

        showRemoteSetting();
    }

    /**
     * Takes a 0-based key index here, unlike remoteButtonChange; a type other than UP or DOWN
     * leaves the key with its neutral icon.
     */
    protected void changeBackground(int buttonNumber, int type) {
        if (type == UP) {
            runOnUiThread(() -> {
                remoteKeys[buttonNumber].setImageResource(remoteUpIcons[buttonNumber]);
            });
        } else if (type == DOWN) {
            runOnUiThread(() -> {
                remoteKeys[buttonNumber].setImageResource(remoteDownIcons[buttonNumber]);
            });
        }
    }

    /**
     * Long press switches to power/scene mode first and then selects the pressed slot, so the
     * panel opens already showing that slot's values.
     */
    @Override
    public boolean onLongClick(View v) {

        isSettingGroup = false;

        showGroupOrScene();

        switch (v.getId()) {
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
        }
        // Returning false leaves the long press unconsumed, so the framework may also deliver the
        // normal click for the same view, which just selects the same slot again.
        return false;
    }

    /**
     * The hardware back key cancels like the back and cancel buttons; other keys keep default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(MainActivity.RESULT_CANCELED);
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Grid of 16 group tiles with single selection and a plus mark on the picked tile; positions
     * match mIds, so position i holds group id 1001 + i.
     */
    private class BltcRemoteControlListAdapter extends BltcIconListAdapter {
        public static final int NO_SELECTED = -1;
        private ArrayList<String> mNames;
        private ArrayList<Integer> mIcons;
        private ArrayList<Integer> mIds;
        private ArrayList<GroupItem> groupItems;
        /**
         * Position of the group picked through setSelectedId, or NO_SELECTED; notifyDataSetChanged
         * uses it to mark the tile again after reloading the data.
         */
        private int selected;

        /**
         * Builds groupItems first because the icon, name and id lists are all derived from it; the
         * ids are read only here.
         */
        BltcRemoteControlListAdapter(Context context) {
            super(context);
            setSelectedMode(SelectMode.SINGLE_SELECT);
            setSelectedIcon(R.drawable.icon_mark_plus);
            setItemType(ItemType.GRIDVIEW);

            groupItems = new ArrayList<>();
            defaultGroups();

            mIcons = getGroupIcons();
            mNames = getGroupNames();
            mIds = getGroupIds();

            // Hands icons and names to the base adapter; ids stay in this class and are looked up
            // by position.
            setData(mIcons, mNames);
            setShowSelectedIcon(true);
        }

        /**
         * Always yields 16 groups with ids 1001..1016, using gateway data for ids it knows and
         * default values for the rest.
         */
        private void defaultGroups() {

            if (eBEE_gateway.socketConnect.GROUPS.size() > 0) {
                // For i = 0 the wanted id is 0 + 1 + 1000 = 1001; if several gateway groups share
                // an id, the last one found wins.
                for (int i = 0; i < 16; i++) {
                    GroupItem groupItem = new GroupItem();
                    boolean isExist = false;
                    for (int k = 0; k < eBEE_gateway.socketConnect.GROUPS.size(); k++) {
                        if (eBEE_gateway.socketConnect.GROUPS.get(k).groupId == i + 1 + 1000) {
                            groupItem.groupName = eBEE_gateway.socketConnect.GROUPS.get(k).groupName;
                            groupItem.isPowerOn = eBEE_gateway.socketConnect.GROUPS.get(k).isPowerOn;
                            groupItem.alert = eBEE_gateway.socketConnect.GROUPS.get(k).alert;
                            groupItem.groupId = eBEE_gateway.socketConnect.GROUPS.get(k).groupId;
                            isExist = true;
                        }
                    }
                    // Unknown groups get the default name plus a 1-based number, are powered on
                    // and have no alert.
                    if (!isExist) {
                        groupItem.groupName = BltcRemoteControlSettingNewActivity.this.getString(R.string.group_default_group_name) + (i+1);
                        groupItem.isPowerOn = true;
                        groupItem.alert = false;
                        groupItem.groupId = (i+1) + 1000;
                    }

                    groupItems.add(groupItem);
                }
            } else {
                for (int i = 0; i < 16; i++) {
                    GroupItem groupItem = new GroupItem();
                    groupItem.groupName = BltcRemoteControlSettingNewActivity.this.getString(R.string.group_default_group_name) + (i+1);
                    groupItem.isPowerOn = true;
                    groupItem.alert = false;
                    groupItem.groupId = (i+1) + 1000;
                    groupItems.add(groupItem);
                }
            }

        }

        /**
         * Clears every tile, then marks the first position whose id matches; an id that matches
         * none, such as 0, leaves no tile selected.
         */
        void setSelectedId(int _id) {
            selected = NO_SELECTED;
            for (int i = 0; i < mIds.size(); i++) {
                setSelected(i, false);
            }
            for (int i = 0; i < mIds.size(); i++) {
                if (_id == mIds.get(i)) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "id: " + mIds.get(i) + ", " + i);
                    selected = i;
                    setSelected(i, true);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        public int getId(int position) {
            return mIds.get(position);
        }

        String getName(int position) {
            return mNames.get(position);
        }

        /**
         * Replaces only the group list; icons and names follow on the next notifyDataSetChanged,
         * but the ids read in the constructor stay as they were.
         */
        public void setData(ArrayList<GroupItem> groups) {
            this.groupItems = groups;
        }

        private ArrayList<String> getGroupNames() {
            ArrayList<String> groupNames = new ArrayList<>();

            for (int i = 0; i < groupItems.size(); i++) {
                groupNames.add(groupItems.get(i).groupName);
            }
            return groupNames;
        }

        /**
         * Icon depends on two flags: power off or on, each in a plain form or a dimmer-low form
         * when alert is set.
         */
        private ArrayList<Integer> getGroupIcons() {
            ArrayList<Integer> groupIcons = new ArrayList<>();
            for (int i = 0; i < groupItems.size(); i++) {
                if (!groupItems.get(i).isPowerOn) {
                    if (groupItems.get(i).alert) {
                        groupIcons.add(R.drawable.icon_group_off_with_dimmer_low);
                    } else {
                        groupIcons.add(R.drawable.icon_group_off);
                    }
                } else {
                    if (groupItems.get(i).alert) {
                        groupIcons.add(R.drawable.icon_group_on_with_dimmer_low);
                    } else {
                        groupIcons.add(R.drawable.icon_group_on);
                    }
                }
            }
            return groupIcons;
        }

        private ArrayList<Integer> getGroupIds() {
            ArrayList<Integer> groupIds = new ArrayList<>();

            for (int i = 0; i < groupItems.size(); i++) {
                groupIds.add(groupItems.get(i).groupId);
            }
            return groupIds;
        }

        /**
         * Rebuilds icons and names from groupItems before the base class redraws, then marks the
         * remembered position again because the data was reset.
         */
        @Override
        public void notifyDataSetChanged() {
            mIcons = getGroupIcons();
            mNames = getGroupNames();
            setData(mIcons, mNames);
            if (selected != NO_SELECTED) {
                setSelected(selected, true);
            }
            super.notifyDataSetChanged();

        }
    }
}
