/*
 * Drives a lighting control screen for one target chosen by the MESH_ID extra: a node (below 256),
 * meshId 256, or a group (above 256). onResume calls resume(), which loads the target's state into
 * nodeItem from the gateway's SocketConnect, or from the local EBEEDB for 256. Gateway callbacks
 * (ebee_notify*) then update nodeItem and, often after a short delay, the colour wheel, the
 * brightness/CT control, the motor bar and the five-channel bars, skipping any control the user is
 * touching. User input goes the other way: a control updates nodeItem and sends a SocketConnect
 * command; the colour, CT and brightness paths first power the target on when it is off. Scenes
 * live in the shared SceneController and are rebuilt from the gateway's scene list, and adding one
 * is a multi-step exchange tied together by the addScene, startAddScene and sendSceAdd flags.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Socket.SocketConnect;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.BltcScene;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.SceneController;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Activity holding the controls. It is also the click and long-click listener for the fixed icons
 * wired in onCreate. nodeItem is the single working copy of the target's state that every handler
 * reads and writes.
 */
public class FiveColorSettingActivity extends Bltc_eBEEActivity implements View.OnClickListener,
        View.OnLongClickListener {
    /**
     * Composite brightness and colour temperature control. onCreate inflates it into subLayout and
     * attaches onChangedListener and touchEventListener, so slider moves reach updateBrightness
     * and updateCT.
     */
    public BrightnessAndColorTemperature brightnessAndColorTemperature = new BrightnessAndColorTemperature();
    protected BubbleChatSeekBar ww_bar;
    protected BubbleChatSeekBar cw_bar;
    /**
     * Target id from the Intent. Values below 256 are looked up as nodes, 256 is the entry stored
     * in EBEEDB, and values above 256 are looked up as groups through getGroupItem. Many UI and
     * send paths branch on these ranges.
     */
    protected int meshId;
    public RelativeLayout relativeLayoutBrightnessAndColorTemperature;
    public LinearLayout subLayout;
    /**
     * Working state of the target. For groups it is a new NodeItem filled from GroupItem fields,
     * and for 256 it comes from DB JSON or defaults. Node notifications replace it with
     * getNodeItem, so code must read the field each time instead of keeping a reference.
     */
    protected NodeItem nodeItem;
    protected BubbleChatSeekBar bri_bar;
    protected BubbleChatSeekBar blue_bar;
    /**
     * Set when addSceneSuccess sends a new scene and cleared by getScene once the gateway replies.
     * While it is set, the add tile and the right button of the add bar do nothing.
     */
    private boolean startAddScene;
    private Boolean enableRgbCycle = false;
    private boolean isEditingScene = false;
    private BltcTwoButtonBar twoButtonBar;
    private BltcSceneFunctionBar sceneFunctionBar;
    private SceneController sceneController = SceneController.getInstance();
    private ColorPickerWheel colorPickerWheel;
    private TextView textName;
    private ImageView imageEdit;
    private ImageView imageWhite;
    private ImageView imageTimer;
    private ImageView bottomBar;
    /**
     * Mode saved by startRgbCycle and restored by stopRgbCycle. resume also seeds it from
     * nodeItem.mode.
     */
    private byte oldMode = 0x00;
    private LinearLayout layoutRadioRgb;
    private Handler mHandler = new Handler();
    private BltcBusyDialog busyDialog;
    public Handler handler = new Handler();
    private BltcDialogInputText dialogEditName;
    private boolean isApplyingScene = false;
    private BltcDialogMessage dialogMessage;
    private Handler delayHandler = new Handler();
    private BltcDialogConfirm dialogConfirm;
    private BltcDialogConfirm offlineConfirm;
    /**
     * These three flags mark that the user is touching the wheel, brightness or CT. Each goes true
     * on touch down and back to false 2000 ms after release. While a flag is true, incoming
     * gateway state is not written into that control, so the value under the finger does not jump.
     */
    private boolean brightnessPress;
    private boolean colorTemperaturePress;
    private boolean colorPress;
    private Runnable pressRunnable;
    private Runnable pressBrRunnable;
    private Runnable pressCtRunnable;
    /**
     * Used in two phases of adding a scene. It is briefly true between name validation and
     * showEditSceneUI, which clears it. It is true again from the confirm click until getScene
     * handles the gateway's reply. While it is true, a node notification builds and sends the new
     * scene instead of refreshing the UI.
     */
    private boolean addScene;
    /**
     * Set by doRemoveScene so that the next getScene leaves edit mode and refreshes the bar.
     */
    private boolean removeScene;
    /**
     * True until the first getScene call, which builds the scene UI through initSceneUI; later
     * calls only refresh the bar.
     */
    private boolean first;
    private int position;
    /**
     * Wheel changes enter through updateColor(int), which may turn a near-white pick into a CT
     * command.
     */
    private ColorPickerWheel.OnColorChangeListener colorChangeListener = (colorPickerWheel, color) -> {
        updateColor(color);
    };
    private Runnable changeBrRunnable;
    private Runnable changeCtRunnable;
    private Runnable changeColorRunnable;
    private LinearLayout layoutMotor;
    private RelativeLayout layoutTYPE_RGBTW;
    private ImageView imgTYPE_RGBTW;
    private LinearLayout layoutFiveControl;
    protected BubbleChatSeekBar red_bar;
    protected BubbleChatSeekBar green_bar;
    /**
     * Set when this gateway's port opens and the full list is requested. The next debounced node
     * change then reruns resume() instead of patching nodeItem field by field.
     */
    private boolean sendList;
    private Handler notifyHandler;
    private Runnable notifyRunnable;
    private GatewayItem gatewayItem;
    private SocketConnect socketConnect;
    protected EBEEDB eBEEDB;
    private DBItem dbItem;
    private String addSceneName;
    private boolean doSceList; //只用來判斷要不要做 socketConnect.sendSceneList(nodeItem.meshId);
    private BltcRgbCycleSpeedSelectDialog rgbCycleSpeedSelectDialog;
    /**
     * Static, so shared by every instance of this screen. busyShow only raises it from 0 to 1, so
     * it stays 0 or 1, and one busyDismiss closes the dialog however many busyShow calls came
     * before.
     */
    private static int busyCnt;
    /**
     * Guards addSceneSuccess so that only one add request goes out until ebee_notifyChange with
     * index 0 clears it.
     */
    private boolean sendSceAdd;
    /**
     * Records that the last report showed the node off, so ebee_notifyTriggerListen can request a
     * fresh node get once it is on again.
     */
    private boolean isOff;
    /**
     * Copied from eBEEApplication.runDisconnect in onStart; when true, onResume skips loading the
     * target.
     */
    private boolean run_disconnect;
    /**
     * Optional Intent extra; when it is present, initSceneUI leaves the scene bar hidden.
     */
    private String caller;
    /**
     * Rename flow. It renames the scene in SceneController, using the displayed name as the old
     * key, shows the new name and refreshes the bar labels. Nothing is sent to the gateway here.
     */
    private BltcDialogInputText.OnButtonClickListener onEditSceneNameDialogButtonClickLisener = new BltcDialogInputText.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View view) {
            String oldName = textName.getText().toString();
            String newName = dialogEditName.getInputText();
            sceneController.rename(nodeItem, oldName, newName);
            textName.setText(newName);
            dialogEditName.dismiss();

            updateSceneFunctionBar();
        }

        @Override
        public void onNegativeButtonClick(View view) {
            dialogEditName.dismiss();
        }
    };
    /**
     * Bound to the two-button bar by initSceneUI and prepareAddScene. Left confirms a new scene;
     * right deletes the shown scene when labelled remove, otherwise it cancels.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForAddScene = new BltcTwoButtonBar
            .OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "button confirm addScene: " + addScene);
            // showEditSceneUI leaves addScene false, so a true value means a confirm is already
            // waiting for the node get, and a second tap is ignored.
            if (!addScene)
                clickConfirmForAddScene();
        }

        @Override
        public void clickRight() {
            ShowMessenge.DbgLog(getClass().getSimpleName(), getClass().getSimpleName() + " " + twoButtonBar.getRightButtonName());
            // RightButton can be cancel while adding scene.
            if (twoButtonBar.getRightButtonName().equals(getString(R.string.button_remove))) {
                // The label decides the action: showEditSceneUI labels the button remove for
                // existing scenes and cancel while adding, so only the remove label deletes.
                doRemoveScene();
            }

            // Once addSceneSuccess has sent a scene, the bar stays until getScene closes it.
            // Before that, this resets the add state and restores the node name.
            if (!startAddScene) {
                addScene = false;
                hideEditSceneUI();
                runOnUiThread(() -> textName.setText(nodeItem.nodeName));
            }
        }
    };
    /**
     * Active after a long press on a scene. Left saves the current state into that scene. Right
     * deletes it and shows the busy dialog for a fixed 500 ms instead of waiting for a reply.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForEditScene = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            modifyScene();
        }

        @Override
        public void clickRight() {
            busyShow();
            doRemoveScene();
            handler.postDelayed(() -> {
                busyDismiss();
            }, 500);
            runOnUiThread(() -> textName.setText(nodeItem.nodeName));
        }
    };
    /**
     * Left saves, as in the edit listener; right only leaves edit mode and restores the name,
     * deleting nothing.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForEditNightScene = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            modifyScene();
        }

        @Override
        public void clickRight() {
            hideEditSceneUI();
            runOnUiThread(() -> textName.setText(nodeItem.nodeName));
        }
    };
    /**
     * Clicks are ignored while editing. The tile named bltc_scenebar_add_scene starts the add
     * flow; any other name is loaded and highlighted.
     */
    private BltcSceneFunctionBar.OnSceneClickListener onSceneClickListener = new BltcSceneFunctionBar.OnSceneClickListener() {

        @Override
        public void onSceneClick(String name) {
            if (isEditingScene)
                return;

            if (name.equals("bltc_scenebar_add_scene")) {
                // An add that has been sent and is waiting for the gateway blocks a second one.
                if (startAddScene) {
                    return;
                }
                prepareAddScene();
            } else {
                // applyScene updates nodeItem and the controls and sends the load command; the
                // highlight and label refresh follow.
                applyScene(name);
                runOnUiThread(() -> sceneFunctionBar.setSelectedName(name));
                updateSceneFunctionBar();
            }
        }

        // A long press on a real scene loads it and enters edit mode with the edit listener, so
        // the bar's buttons save or delete that scene.
        @Override
        public void onSceneLongClick(String name) {
            if (isEditingScene)
                return;

            if (!name.equals("bltc_scenebar_add_scene")) {
                twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForEditScene);
                applyScene(name);
                showEditSceneUI(name);
                runOnUiThread(() -> sceneFunctionBar.setSelectedName(name));

                updateSceneFunctionBar();
            }
        }
    };
    private BltcDialogInputText.OnButtonClickListener onAddSceneNameDialogButtonClickListener = new BltcDialogInputText.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View view) {
            String name = dialogEditName.getInputText();
            // An empty name or a name already used for this meshId shows a warning and keeps
            // nothing. A valid name enters edit mode with the name in textName, which getNode
            // later reads as the scene name. The dialog closes in every case.
            if (name.length() < 1) {
                showMessageDialog(getString(R.string.ebee_warning_title), getString(R.string
                        .scene_name_empty_message));
            } else if (sceneController.isNameExist(nodeItem.meshId, name)) {
                showMessageDialog(getString(R.string.ebee_warning_title), getString(R.string
                        .scene_name_duplicate_message));
            } else {
                // Set before showEditSceneUI so that it labels the right button cancel;
                // showEditSceneUI then clears it.
                addScene = true;
                showEditSceneUI(name);
            }
            hideVirtualKeyboard(view);
            runOnUiThread(() -> {
                dialogEditName.dismiss();
            });
        }

        @Override
        public void onNegativeButtonClick(View view) {
            dialogEditName.dismiss();
        }
    };
    /**
     * While a five-channel bar or bri_bar is dragged, these timers resend values every 500 ms.
     * Each is created on touch start and cancelled on release.
     */
    private Timer fiveCHTimer;
    private Timer briTimer;
    private Runnable changeRedRunnable, changeGreenRunnable, changeBlueRunnable, changeCWRunnable, changeWWRunnable, changeBriRunnable, changeValueRunnable;
    /**
     * Per-bar touch flags for the five-channel view. They are set by user moves, cleared 2000 ms
     * after release by the matching press runnable, and checked before notifications overwrite a
     * bar.
     */
    private boolean isRedPress, isGreenPress, isBluePress, isCWPress, isWWPress, isBriPress;
    private Runnable pressRedRunnable, pressGreenRunnable, pressBlueRunnable, pressWWRunnable, pressCWRunnable, pressBriRunnable;
    private Runnable pressMotorRunnable;
    private BubbleChatSeekBar motorBar;
    private Runnable changeMotorRunnable;
    private boolean isMotorPress;
    /**
     * Last brightness and CT from the control or the gateway. modifyScene copies them into the
     * scene, and the white icon resends currentCt.
     */
    private int currentBrightness;
    private int currentCt;

    private BrightnessAndColorTemperature.OnChangedListener onChangedListener = new BrightnessAndColorTemperature
            .OnChangedListener() {

        @Override
        public void brightnessChanged(int brightness) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "brightnessChanged brightness: " + brightness);

            // The value is stored before it is sent, because modifyScene reads currentBrightness
            // and currentCt rather than the control.
            currentBrightness = brightness;

            updateBrightness(brightness);
        }

        @Override
        public void temperatureChanged(int temperature) {
            currentCt = temperature;

            updateCT(temperature);
        }

    };
    /**
     * True between startRgbCycle and stopRgbCycle; updateColor and updateCT stop a running cycle
     * before sending.
     */
    private boolean isCycling = false;
    /**
     * Choosing a speed stores the new cycle time and starts the cycle with it in one step.
     */
    private BltcRgbCycleSpeedSelectDialog.OnCycleSpeedChangedListener mCycleSpeedChangedListener = speed -> {
        setRgbCycleTime(speed);
        startRgbCycle();
    };
    /**
     * Built by setTouchEventListener, which onCreate calls before handing it to the control.
     */
    private BrightnessAndColorTemperature.OnTouchEventListener touchEventListener;

    /**
     * Opens a 200 ms window through delayHandler during which deSelectScene does nothing.
     */
    private void setIsApplyingScene() {
        isApplyingScene = true;
        delayHandler.postDelayed(() -> {
            isApplyingScene = false;
        }, 200);
    }

    /**
     * Resets the scene bar's selection after a manual change. It does nothing while the two-button
     * bar is visible or during the applying window.
     */
    public void deSelectScene() {
        if (isEditingScene() || isApplyingScene) {
            return;
        }
        runOnUiThread(() -> {
            sceneFunctionBar.setSelectedName("");
        });
    }

    /**
     * Edit state read from the two-button bar's visibility; showEditSceneUI and hideEditSceneUI
     * change it together with the isEditingScene field.
     */
    private boolean isEditingScene() {
        return twoButtonBar.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_five_color_setting);
        first = true;
        startAddScene = false;
        notifyHandler = new Handler();
        position = getIntent().getIntExtra("POSITION", 0);
        caller = getIntent().getStringExtra("caller");
        // eBEE_position is inherited; showTYPE_RGBTW passes it on to FiveControlSettingActivity.
        eBEE_position = position;
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        brightnessPress = false;
        colorTemperaturePress = false;
        colorPress = false;
        busyDialog = new BltcBusyDialog(this);
        addScene = false;
        removeScene = false;
        sendList = false;
        doSceList = true;
        busyCnt = 0;
        isOff = false;
        sendSceAdd = false;

        // These refresh runnables read nodeItem when they run, not when they are posted, so a
        // delayed post shows the newest state.
        changeBrRunnable = () -> runOnUiThread(() -> {
            brightnessAndColorTemperature.setBrightness(nodeItem.brightness);
        });

        changeCtRunnable = () -> runOnUiThread(() -> {
            brightnessAndColorTemperature.setTemperature(nodeItem.ct);
        });

        // The wheel is refreshed only in mode 0; other modes leave it unchanged.
        changeColorRunnable = () -> runOnUiThread(() -> {
            if (nodeItem.mode == 0) {
                colorPickerWheel.setColor(Color.rgb(nodeItem.r, nodeItem.g, nodeItem.b));
            }
        });
        colorPickerWheel = (ColorPickerWheel) findViewById(R.id.color_picker);
        colorPickerWheel.setOnColorChangeListener(colorChangeListener);
        colorPickerWheel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // The touch listener only tracks colorPress: touch down cancels a pending clear
                // and sets it, finger up clears it 2000 ms later. Returning false leaves the event
                // for the wheel itself.
                if (pressRunnable == null) {
                    pressRunnable = () -> {
                        colorPress = false;
                    };
                }
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        handler.removeCallbacks(pressRunnable);
                        colorPress = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        handler.postDelayed(pressRunnable, 2000);
                        break;
                }
                return false;
            }
        });
        findViewById(R.id.image_red).setOnClickListener(this);
        findViewById(R.id.image_green).setOnClickListener(this);
        findViewById(R.id.image_blue).setOnClickListener(this);
        imageWhite = (ImageView) findViewById(R.id.image_white);
        imageWhite.setOnClickListener(this);
        ImageView imageRgbCycle = (ImageView) findViewById(R.id.image_rgb_cycle);
        imageRgbCycle.setOnClickListener(this);
        imageRgbCycle.setOnLongClickListener(this);
        imageEdit = (ImageView) findViewById(R.id.image_edit);
        imageEdit.setOnClickListener(this);
        imageTimer = (ImageView) findViewById(R.id.image_timer);
        imageTimer.setOnClickListener(this);
        findViewById(R.id.image_back).setOnClickListener(this);
        twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.light_setting_two_button_bar);
        sceneFunctionBar = (BltcSceneFunctionBar) findViewById(R.id.light_setting_scene_bar);
        // For meshId 256 the timer icon, the edit icon and the add-scene tile are hidden, so
        // timers and scenes are not managed from here for it.
        if (meshId == 256) {
            imageTimer.setVisibility(View.INVISIBLE);
            imageEdit.setVisibility(View.INVISIBLE);
            sceneFunctionBar.setAddSceneVisibility(View.INVISIBLE);
        }
        bottomBar = (ImageView) findViewById(R.id.light_setting_bottom_bar);
        relativeLayoutBrightnessAndColorTemperature = (RelativeLayout) findViewById(R.id
                .layout_brightness_and_temperature);
        subLayout = (LinearLayout) findViewById(R.id
                .sub_brightness_and_temperature);
        brightnessAndColorTemperature.initView(subLayout);
        brightnessAndColorTemperature.setOnChangedListener(onChangedListener);
        setTouchEventListener();
        brightnessAndColorTemperature.setOnTouchEventListener(touchEventListener);


        rgbCycleSpeedSelectDialog = new BltcRgbCycleSpeedSelectDialog(this);
        rgbCycleSpeedSelectDialog.setOnCyccleSpeedChangedListener(mCycleSpeedChangedListener);

        textName = (TextView) findViewById(R.id.text_name);

        layoutRadioRgb = (LinearLayout) findViewById(R.id.layout_radio_rgb);

        dialogConfirm = new BltcDialogConfirm(this);

        layoutMotor = (LinearLayout) findViewById(R.id.single_ct_motor_layout);

        layoutTYPE_RGBTW = (RelativeLayout) findViewById(R.id.layout_rgb_tw);


        motorBar = (BubbleChatSeekBar) findViewById(R.id.single_ct_motor);
        // Every seek bar starts with its bubble off; showMotor and showFiveControl turn on the
        // ones they use.
        motorBar.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOff);

        imgTYPE_RGBTW = (ImageView) findViewById(R.id.image_rgb_tw);

        layoutFiveControl = (LinearLayout) findViewById(R.id.layout_five_control);

        red_bar = (BubbleChatSeekBar) findViewById(R.id.seek_bar_red);
        red_bar.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOff);
        green_bar = (BubbleChatSeekBar) findViewById(R.id.seek_bar_green);
        green_bar.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOff);
        blue_bar = (BubbleChatSeekBar) findViewById(R.id.seek_bar_blue);
        blue_bar.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOff);
        ww_bar = (BubbleChatSeekBar) findViewById(R.id.seek_bar_ww);
        ww_bar.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOff);
        cw_bar = (BubbleChatSeekBar) findViewById(R.id.seek_bar_cw);
        cw_bar.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOff);
        bri_bar = (BubbleChatSeekBar) findViewById(R.id.seek_bar_brightness);
        bri_bar.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOff);

    }

    /**
     * Both buttons only close the dialog. It is not shown once the activity is finishing.
     */
    public void setDialogConfirm(String title, String buttonName, String msg) {
        dialogConfirm.setTitle(title);
        dialogConfirm.setMessage(msg);
        dialogConfirm.setButtonName(buttonName, getResources().getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                runOnUiThread(() -> {
                    dialogConfirm.dismiss();
                });
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> {
                    dialogConfirm.dismiss();
                });
            }
        });
        if (!isFinishing()) {
            runOnUiThread(() -> {
                dialogConfirm.show();
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        run_disconnect = eBEEApplication.runDisconnect;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading needs a selected gateway and no pending disconnect; otherwise the screen waits
        // for ebee_open_port.
        if (eBEE_gateway != null && !run_disconnect) {
            resume();
        }
    }

    @Override
    protected void ebee_open_port(P2P_Port p2Pport) {
        super.ebee_open_port(p2Pport);
        if (p2Pport.did.equals(eBEE_gateway.mDID)) {
            handler.postDelayed(() -> {
                gatewayItem = eBEE_gateway;
                sendList = true;
                gatewayItem.socketConnect.sendList();
                busyShow();
            }, 500);

        }
    }

    /**
     * Loads nodeItem by id range. Nodes come straight from SocketConnect. Groups are copied field
     * by field from the GroupItem into a new NodeItem. For meshId 256 it takes the EBEEDB row
     * whose MAC equals the gateway DID and inserts defaults when there is none. Nodes then request
     * a fresh get. Afterwards mode 0 becomes 5, meshId 0 becomes 256, and the controls are set
     * from nodeItem.
     */
    private void resume() {
        gatewayItem = eBEE_gateway;
        socketConnect = gatewayItem.socketConnect;

        ShowMessenge.DbgLog(getClass().getSimpleName(), "meshId: " + meshId);

        if (socketConnect != null) {
            if (meshId <= 256) {
                nodeItem = gatewayItem.socketConnect.getNodeItem(meshId);
                // A node reporting wMode 9 gets the motor bar.
                if (nodeItem.wMode == 9) {
                    showMotor();
                }
                if (meshId == 256) {
                    nodeItem.nodeName = getString(R.string.light_all_default);
                }

                // The brightness minimum is set to 0 for typeId 29 or 30, or for meshId 255 on a
                // gateway whose mType is "t". Java's && binds tighter than ||, so the mType test
                // applies only to meshId 255.
                if (nodeItem.typeId == 29 || nodeItem.typeId == 30 || meshId == 255 && gatewayItem.mType.equals("t")) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "不阻擋亮度");
                    brightnessAndColorTemperature.setBrightnessMini(0);
                }
            } else {
                nodeItem = new NodeItem();
                GroupItem groupItem = eBEE_gateway.socketConnect.getGroupItem(meshId);
                ShowMessenge.DbgLog(getClass().getSimpleName(), "nodeItem: " + groupItem.toString());
                nodeItem.meshId = groupItem.groupId;
                nodeItem.color = groupItem.color;
                // The group colour is a packed int that Color.red, green and blue split apart;
                // 0xFF112233, for example, gives r 0x11, g 0x22, b 0x33.
                nodeItem.r = Color.red(nodeItem.color);
                nodeItem.g = Color.green(nodeItem.color);
                nodeItem.b = Color.blue(nodeItem.color);
                nodeItem.mode = groupItem.mode;
                nodeItem.pMode = groupItem.pMode;
                nodeItem.cycleTime = groupItem.cycleTime;
                nodeItem.nodeName = groupItem.groupName;
                nodeItem.brightness = groupItem.brightness;
                nodeItem.ct = groupItem.ct;
                nodeItem.rgbtw_r = groupItem.rgbtw_r;
                nodeItem.rgbtw_g = groupItem.rgbtw_g;
                nodeItem.rgbtw_b = groupItem.rgbtw_b;
                nodeItem.rgbtw_ww = groupItem.rgbtw_ww;
                nodeItem.rgbtw_cw = groupItem.rgbtw_cw;
            }
            // Only nodes send a node get; its reply reaches getNode through ebee_notifyNodeChange.
            // Groups rely on the copied GroupItem values.
            if (meshId < 256) {
                getLight();
            } else if (meshId == 256) {
                eBEEDB = new EBEEDB(this);
                dbItem = new DBItem();
                ArrayList<DBItem> ALLitems = eBEEDB.getAllLamp();
                boolean havedatak = false;
                // The first row whose MAC equals the gateway DID is used, and its JSON becomes
                // nodeItem.
                if (ALLitems.size() > 0) {
                    for (int i = 0; i < ALLitems.size(); i++) {
                        if (ALLitems.get(i).MAC.equals(gatewayItem.mDID)) {
                            havedatak = true;
                            dbItem = ALLitems.get(i);
                            nodeItem = dbItem.getAllJsonParse(dbItem);
                            break;
                        }
                    }
                }
                // With no stored row, defaults are built and inserted, and dbItem keeps that row
                // so onPause can update it.
                if (!havedatak) {
                    nodeItem.nodeName = getString(R.string.light_all_default);
                    nodeItem.meshId = 256;
                    nodeItem.cycleTime = 8;
                    nodeItem.typeId = 5;
                    nodeItem.mac = "256";
                    nodeItem.isOnline = true;
                    nodeItem.isPowerOn = true;
                    nodeItem.brightness = 50;
                    nodeItem.ct = 50;
                    nodeItem.r = 255;
                    nodeItem.g = 255;
                    nodeItem.b = 255;
                    nodeItem.color = Color.rgb(nodeItem.r, nodeItem.g, nodeItem.b);

                    nodeItem.marked = 0;
                    nodeItem.pMode = false;
                    nodeItem.alert = false;
                    nodeItem.mode = 5;
                    nodeItem.rgbtw_r = 0;
                    nodeItem.rgbtw_g = 0;
                    nodeItem.rgbtw_b = 0;
                    nodeItem.rgbtw_ww = 0;
                    nodeItem.rgbtw_cw = 100;
                    dbItem = dbItem.putAllNodeItemToJSON(nodeItem, gatewayItem.mDID);
                    eBEEDB.insert(dbItem);
                }

                showTYPE_RGBTW();
            }

            runOnUiThread(() -> textName.setText(nodeItem.nodeName));

            if (nodeItem != null) {
                // A stored mode 0 is rewritten to 5 before it is saved as oldMode.
                if (nodeItem.mode == 0) {
                    nodeItem.mode = 5;
                }
                if (nodeItem.meshId == 0) {
                    nodeItem.meshId = 256;
                }

                oldMode = nodeItem.mode;
            }
            // Seeds the stored values that modifyScene and the white icon read.
            currentBrightness = nodeItem.brightness;
            currentCt = nodeItem.ct;

            ShowMessenge.DbgLog(getClass().getSimpleName(), "nodeItem: " + nodeItem.toString());

            if (nodeItem != null) {
                applyUiByNodeItem();
            }
        }
    }

    @Override
    protected void ebee_notifyNodeChange(String ebee_did, ArrayList notifyNodeItems) {
        if (ebee_did.equals(eBEE_gateway.mDID)) {
            notifyRunnable = () -> {
                socketConnect = eBEE_gateway.socketConnect;
                ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyNodeChange");


                if (sendList) {
                    sendList = false;
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "sendList resume");
                    resume();
                } else {
                    if (nodeItem.meshId != 256) {
                        // typeId 27 goes through the five-channel path; other types refresh the
                        // wheel and sliders.
                        if (nodeItem.typeId == 27) {
                            get5CHNode(notifyNodeItems);
                        } else
                            getNode(notifyNodeItems);
                    }
                }
            };

            notifyHandler.removeCallbacksAndMessages(null);
            notifyHandler.postDelayed(notifyRunnable, 3000);
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String ebee_did, int triggerMeshId) {
        if (ebee_did.equals(eBEE_gateway.mDID)) {
            if (meshId != 0x0100) {
                if (meshId < 0x0100) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "nodeItem: " + nodeItem.isPowerOn + ", isOff: " + isOff);
                    if (isOff && nodeItem.isPowerOn) {
                        isOff = false;

                        doSceList = false;
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "nodeGet");
                        eBEE_gateway.socketConnect.sendNodeGet(meshId);
                    }

                    nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);

                    // When the node is off, brightness, CT, the five bars and the motor bar are
                    // refreshed without checking the press flags.
                    if (!nodeItem.isPowerOn) {
                        isOff = true;
                        if (nodeItem.typeId == 27) {
                            // changeValueRunnable and the per-channel runnables are assigned in
                            // showFiveControl, and changeMotorRunnable in showMotor; these posts
                            // expect those methods to have run.
                            handler.removeCallbacks(changeValueRunnable);
                            handler.postDelayed(changeValueRunnable, 500);
                        } else {
                            if (motorBar.getVisibility() == View.VISIBLE) {
                                handler.removeCallbacks(changeMotorRunnable);
                                handler.postDelayed(changeMotorRunnable, 500);
                            }
                            handler.removeCallbacks(changeBrRunnable);
                            handler.postDelayed(changeBrRunnable, 500);
                            handler.removeCallbacks(changeCtRunnable);
                            handler.postDelayed(changeCtRunnable, 500);
                        }
                    }

                    ShowMessenge.DbgLog(getClass().getSimpleName(), "nodeItem: " + nodeItem.toString());

                    if (nodeItem.typeId == 27) {
                        ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "press red: " + isRedPress);
                        ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "green: " + isGreenPress);
                        ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "blue: " + isBluePress);
                        ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "ww: " + isWWPress);
                        ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "cw: " + isCWPress);
                        // Pending refreshes are cancelled first, so repeated pushes leave at most
                        // one pending refresh per bar, and a bar still flagged as pressed gets
                        // none.
                        handler.removeCallbacks(changeRedRunnable);
                        handler.removeCallbacks(changeGreenRunnable);
                        handler.removeCallbacks(changeBlueRunnable);
                        handler.removeCallbacks(changeCWRunnable);
                        handler.removeCallbacks(changeWWRunnable);
                        if (!isRedPress) {
                            handler.postDelayed(changeRedRunnable, 1000);
                        }
                        if (!isGreenPress) {
                            handler.postDelayed(changeGreenRunnable, 1000);
                        }
                        if (!isBluePress) {
                            handler.postDelayed(changeBlueRunnable, 1000);
                        }
                        if (!isCWPress) {
                            handler.postDelayed(changeCWRunnable, 1000);
                        }
                        if (!isWWPress) {
                            handler.postDelayed(changeWWRunnable, 1000);
                        }
                        if (!isBriPress) {
                            handler.removeCallbacks(changeBriRunnable);
                            handler.postDelayed(changeBriRunnable, 1000);
                        }

                    } else {
                        // The motor bar refreshes only when it is shown, not being touched, and
                        // getIsMeshRedChange reports this meshId.
                        if (motorBar.getVisibility() == View.VISIBLE && !isMotorPress && eBEE_gateway.socketConnect.getIsMeshRedChange() == meshId) {
                            handler.removeCallbacks(changeMotorRunnable);
                            handler.postDelayed(changeMotorRunnable, 500);
                        }
                        if (!brightnessPress) {
                            handler.removeCallbacks(changeBrRunnable);
                            handler.postDelayed(changeBrRunnable, 500);
                        }
                        if (!colorTemperaturePress) {
                            handler.removeCallbacks(changeCtRunnable);
                            handler.postDelayed(changeCtRunnable, 500);
                        }
                        if (!colorPress) {
                            handler.removeCallbacks(changeColorRunnable);
                            handler.postDelayed(changeColorRunnable, 500);
                        }
                    }
                } else {
                    GroupItem groupItem = eBEE_gateway.socketConnect.getGroupItem(meshId);
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "notifyChange groupItem: " + groupItem.toString());
                    nodeItem.color = groupItem.color;
                    nodeItem.r = Color.red(nodeItem.color);
                    nodeItem.g = Color.green(nodeItem.color);
                    nodeItem.b = Color.blue(nodeItem.color);
                    nodeItem.meshId = meshId;
                    nodeItem.mode = groupItem.mode;
                    nodeItem.pMode = groupItem.pMode;
                    nodeItem.cycleTime = groupItem.cycleTime;
                    nodeItem.nodeName = groupItem.groupName;
                    nodeItem.brightness = groupItem.brightness;
                    nodeItem.ct = groupItem.ct;

                    if (!colorPress) {
                        handler.removeCallbacks(changeColorRunnable);
                        handler.postDelayed(changeColorRunnable, 1000);
                    }
                }

            }
        }
    }

    @Override
    protected void ebee_notifyChange(String ebee_did, int index, String jsonString) {
        if (ebee_did.equals(eBEE_gateway.mDID)) {
            socketConnect = eBEE_gateway.socketConnect;
            if (index == 0) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyChange SOCKET_NOTIFY");
                sendSceAdd = false;

                if (nodeItem.meshId != 256) {
                    getScene();
                }

                addLightSetting();

            }
        }
    }

    @Override
    protected void ebee_notifyChange(String ebee_did, boolean done) {
        if (ebee_did.equals(eBEE_gateway.mDID)) {
            if (meshId != 0x0100) {
                if (meshId < 0x0100) {
                    nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
                    if (!brightnessPress) {
                        runOnUiThread(() -> brightnessAndColorTemperature.setBrightness(nodeItem.brightness));
                    }
                    if (!colorTemperaturePress) {
                        runOnUiThread(() -> brightnessAndColorTemperature.setTemperature(nodeItem.ct));
                    }
                    if (!colorPress) {
                        runOnUiThread(() -> {
                            if (nodeItem.mode == 0) {
                                colorPickerWheel.setColor(Color.rgb(nodeItem.r, nodeItem.g, nodeItem.b));
                            }
                        });
                    }
                } else {
                    GroupItem groupItem = eBEE_gateway.socketConnect.getGroupItem(meshId);
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "notifyChange groupItem: " + groupItem.toString());
                    nodeItem.color = groupItem.color;
                    nodeItem.r = Color.red(nodeItem.color);
                    nodeItem.g = Color.green(nodeItem.color);
                    nodeItem.b = Color.blue(nodeItem.color);
                    nodeItem.meshId = meshId;
                    nodeItem.mode = groupItem.mode;
                    nodeItem.pMode = groupItem.pMode;
                    nodeItem.cycleTime = groupItem.cycleTime;
                    nodeItem.nodeName = groupItem.groupName;
                    nodeItem.brightness = groupItem.brightness;
                    nodeItem.ct = groupItem.ct;

                    if (!colorPress) {
                        runOnUiThread(() -> {
                            if (nodeItem.mode == 0) {
                                colorPickerWheel.setColor(Color.rgb(nodeItem.r, nodeItem.g, nodeItem.b));
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    protected void ebee_disconnect(String ebee_did, String ebee_reason) {
        super.ebee_disconnect(ebee_did, ebee_reason);
        if (ebee_did.equals(eBEE_gateway.mDID)) {
            socketConnect = eBEE_gateway.socketConnect;
            if (busyDialog != null) {
                busyDismiss();
            }

            if (ebee_reason.equals("Offline")) {
                setDialogConfirm(this.getString(R.string.ebee_alert_target_offline_title), this.getString(R.string.button_confirm), String.format(this.getString(R.string.light_message_target_offline), nodeItem.nodeName));
            }
        }
    }

    @Override
    protected void ebee_notifyError(String ebee_did) {
        super.ebee_notifyError(ebee_did);
        if (ebee_did.equals(eBEE_gateway.mDID)) {
            busyDismiss();
            showFailed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacksAndMessages(null);
        if (meshId == 256 && dbItem != null) {
            dbItem = dbItem.putAllNodeItemToJSON(nodeItem, gatewayItem.mDID);
            eBEEDB.update(dbItem);
        }
    }

    /**
     * The busy dialog stays open through the reply chain: node change, getNode, sendSceneList,
     * then ebee_notifyChange index 0, where addLightSetting dismisses it.
     */
    public void getLight() {
        busyShow();
        gatewayItem.socketConnect.sendNodeGet(nodeItem.meshId);
    }

    /**
     * Copies the entry matching meshId from the notification into nodeItem. If an add is pending,
     * it snapshots nodeItem into a BltcScene and sends it. Otherwise it refreshes the wheel and
     * sliders and requests the scene list. When doSceList was cleared, it instead skips the
     * brightness refresh and the list request, and resets the flag.
     */
    public void getNode(ArrayList<NodeItem> notifyNodeItems) {


        for (NodeItem notifyNodeItem : notifyNodeItems) {
            if (notifyNodeItem.meshId == meshId) {
                nodeItem.nodeName = notifyNodeItem.nodeName;
                nodeItem.typeId = notifyNodeItem.typeId;
                nodeItem.isPowerOn = notifyNodeItem.isPowerOn;
                // isOff follows the reported power state so that ebee_notifyTriggerListen can see
                // an off-to-on change.
                if (!nodeItem.isPowerOn) {
                    isOff = true;
                } else {
                    isOff = false;
                }
                nodeItem.isOnline = notifyNodeItem.isOnline;
                nodeItem.mode = notifyNodeItem.mode;
                nodeItem.cycleTime = notifyNodeItem.cycleTime;
                nodeItem.r = notifyNodeItem.r;
                nodeItem.g = notifyNodeItem.g;
                nodeItem.b = notifyNodeItem.b;
                nodeItem.brightness = notifyNodeItem.brightness;
                nodeItem.ct = notifyNodeItem.ct;
                nodeItem.wMode = notifyNodeItem.wMode;
                nodeItem.pMode = notifyNodeItem.pMode;

                // A node reporting wMode 9 gets the motor bar, refreshed from nodeItem.r.
                if (nodeItem.wMode == 9) {
                    showMotor();
                    handler.post(changeMotorRunnable);
                }

            }
            ShowMessenge.DbgLog(getClass().getSimpleName(), "nodeItem: " + notifyNodeItem.toString());
        }
        if (addScene) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "add Scene nodeGet");

            // The scene name comes from textName, where the add dialog put it.
            addSceneName = textName.getText().toString();
            BltcScene scene = new BltcScene();
            scene.brightness = nodeItem.brightness;
            // A node running a pattern is saved with mode -0x80, the same byte startRgbCycle
            // writes.
            if (nodeItem.pMode) {
                nodeItem.mode = (byte) -0x80;
            }
            scene.mode = nodeItem.mode;

            ShowMessenge.DbgLog(getClass().getSimpleName(), "add Scene nodeItem.mode: " + nodeItem.mode);

            scene.color = Color.rgb(nodeItem.r, nodeItem.g, nodeItem.b);
            scene.colorTemperature = nodeItem.ct;
            scene.cycleTime = nodeItem.cycleTime;
            scene.name = addSceneName;
            scene.ownerId = nodeItem.meshId;
            addSceneSuccess(scene);
        } else {
            runOnUiThread(() -> {
                colorPickerWheel.setColor(Color.rgb(nodeItem.r, nodeItem.g, nodeItem.b));
                if (doSceList) {
                    brightnessAndColorTemperature.setBrightness(nodeItem.brightness);
                }
                brightnessAndColorTemperature.setTemperature(nodeItem.ct);
            });

            if (nodeItem.meshId != 256) {
                if (doSceList) {
                    socketConnect.sendSceneList(nodeItem.meshId);
                } else {
                    doSceList = true;
                }
            }
        }
    }

    /**
     * Rebuilds this owner's scenes: it removes the stored ones, then for each gateway scene it
     * sets ownerId and either replaces the entry with the same owner and sceneId or adds the
     * scene. It then completes whichever flow is pending: an add (reset flags, leave edit mode,
     * close busy), a deletion, the first load (initSceneUI), or a plain bar refresh.
     */
    public void getScene() {
        for (BltcScene scene : sceneController.getScenesByOwnerId(nodeItem.meshId)) {
            sceneController.removeScene(scene);
        }

        ArrayList<BltcScene> nodeScenes = sceneController.getScenesByOwnerId(nodeItem.meshId);
        for (BltcScene scene : socketConnect.sceneItems) {
            scene.ownerId = nodeItem.meshId;
            ShowMessenge.DbgLog(getClass().getSimpleName(), scene.toString());
            boolean exist = false;
            for (int j = 0; j < nodeScenes.size(); j++) {
                if (nodeScenes.get(j).ownerId == scene.ownerId && nodeScenes.get(j).sceneId == scene.sceneId) {
                    nodeScenes.set(j, scene);
                    sceneController.setScenes(nodeItem.meshId, scene.sceneId, scene);
                    exist = true;
                }
            }
            if (!exist) {
                sceneController.addScene(scene);
            }
        }
        ShowMessenge.DbgLog(getClass().getSimpleName(), "scenes: ");
        for (BltcScene scene : sceneController.getScenesByOwnerId(meshId)) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), scene.toString());
        }
        if (addScene) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "addSuccess");
            updateSceneFunctionBar();
            hideEditSceneUI();
            addScene = false;
            startAddScene = false;
            busyDismiss();
            runOnUiThread(() -> {
                textName.setText(nodeItem.nodeName);
            });

        } else if (removeScene) {
            hideEditSceneUI();
            updateSceneFunctionBar();
            removeScene = false;
        } else if (first) {
            initSceneUI();
            first = false;
        } else {
            updateSceneFunctionBar();
        }
    }

    /**
     * Wheel entry point. If all three channels are at least 240, the pick is treated as white and
     * sent as CT 100; otherwise it is sent as RGB. For example, (250, 245, 241) becomes CT 100,
     * while (250, 239, 250) stays RGB.
     */
    private void updateColor(int color) {

        int colorRed = Color.red(color);
        int colorGreen = Color.green(color);
        int colorBlue = Color.blue(color);

        // Color.rgb rebuilds the colour with full alpha before it goes back to the wheel.
        colorPickerWheel.setColor(Color.rgb(colorRed, colorGreen, colorBlue));
        if (colorRed >= 240 && colorGreen >= 240 && colorBlue >= 240) {
            brightnessAndColorTemperature.setTemperature(100);
            updateCT(100);
        } else {
            updateColor(colorRed, colorGreen, colorBlue);
        }


    }

    protected int getColor() {
        return colorPickerWheel.getColor();
    }

    /**
     * Stops any cycle, sets mode 0, stores the colour in nodeItem and sends it. When the target is
     * off, it first sends power on and sends the colour 500 ms later.
     */
    protected void updateColor(int r, int g, int b) {
        if (isCycling) {
            stopRgbCycle();
        }

        nodeItem.mode = 0;
        if (!isEditingScene && !addScene && meshId != 256)
            runOnUiThread(this::deSelectScene);

        nodeItem.r = r;
        nodeItem.b = b;
        nodeItem.g = g;
        nodeItem.color = Color.rgb(r, g, b);

        // For meshId 256 the power state comes from every gateway node through getAllPowerFalse.
        if (meshId == 256) {
            nodeItem.isPowerOn = getAllPowerFalse();
        }

        if (nodeItem.isPowerOn) {
            gatewayItem.socketConnect.setNodeRGB(nodeItem.meshId, r, g, b);
        } else {
            gatewayItem.socketConnect.setNodePOW(nodeItem.meshId, true);
            handler.postDelayed(() -> {
                gatewayItem.socketConnect.setNodeRGB(nodeItem.meshId, r, g, b);
            }, 500);
        }
    }

    /**
     * Same pattern as updateColor, but it sets mode 1 and sends CT. The wheel is set to white
     * first so the display matches CT mode.
     */
    protected void updateCT(int ct) {
        if (colorPickerWheel != null) {
            runOnUiThread(() -> {
                colorPickerWheel.setColor(Color.rgb(255, 255, 255));
            });

        }

        if (isCycling) {
            stopRgbCycle();
        }

        nodeItem.mode = 1;
        if (!isEditingScene && !addScene && meshId != 256)
            runOnUiThread(this::deSelectScene);
        nodeItem.ct = ct;

        if (meshId == 256) {
            nodeItem.isPowerOn = getAllPowerFalse();
        }

        if (nodeItem.isPowerOn) {
            gatewayItem.socketConnect.setNodeCT(nodeItem.meshId, ct);
        } else {
            gatewayItem.socketConnect.setNodePOW(nodeItem.meshId, true);
            handler.postDelayed(() -> {
                gatewayItem.socketConnect.setNodeCT(nodeItem.meshId, ct);
            }, 500);
        }
    }

    protected int getCT() {
        return brightnessAndColorTemperature.getCT();
    }

    /**
     * Leaves the mode unchanged. It may run on briTimer's thread, so deSelectScene is posted to
     * the UI thread.
     */
    protected void updateBrightness(int brightness) {
        if (!isEditingScene && !addScene && meshId != 256) {
            runOnUiThread(this::deSelectScene);
        }
        nodeItem.brightness = brightness;

        if (meshId == 256) {
            nodeItem.isPowerOn = getAllPowerFalse();
        }

        if (nodeItem.isPowerOn) {
            gatewayItem.socketConnect.setNodeLUX(nodeItem.meshId, brightness);
        } else {
            gatewayItem.socketConnect.setNodePOW(nodeItem.meshId, true);
            handler.postDelayed(() -> {
                gatewayItem.socketConnect.setNodeLUX(nodeItem.meshId, brightness);
            }, 500);
        }
    }

    protected int getBrightness() {
        return brightnessAndColorTemperature.getBrightness();
    }

    /**
     * Returns true only when every node in NODES reports isPowerOn, including when the list is
     * empty; the first node that is off makes it false. For example, [on, off, on] gives false.
     */
    private boolean getAllPowerFalse() {
        ArrayList<NodeItem> nodeItems = eBEE_gateway.socketConnect.NODES;
        boolean allPowerFalse = true;
        for (int i = 0; i < nodeItems.size(); i++) {
            if (!nodeItems.get(i).isPowerOn) {
                allPowerFalse = false;
                break;
            }
        }
        return allPowerFalse;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_white:
                // White resends the last stored CT, not a fixed value.
                colorPickerWheel.setColor(Color.rgb(255, 255, 255));
                updateCT(currentCt);
                break;
            case R.id.image_rgb_cycle:
                toggleRgbCycle();
                break;
            case R.id.image_edit:
                // While editing a scene, the edit icon renames it; otherwise it opens the light
                // edit screen.
                if (isEditingScene) {
                    modifySceneName();
                } else {
                    showRemoveConfirm();
                }
                break;
            case R.id.image_red:
                // Preset colours go through updateColor(int), so a preset with every channel at
                // 240 or more is sent as CT 100.
                updateColor(ContextCompat.getColor(this, R.color.red));
                break;
            case R.id.image_green:
                updateColor(ContextCompat.getColor(this, R.color.green));
                break;
            case R.id.image_blue:
                updateColor(ContextCompat.getColor(this, R.color.blue));
                break;
            case R.id.image_timer:
                startTimerListActivity();
                break;
        }
    }

    /**
     * Opens BltcLightEditActivity with the same MESH_ID and POSITION extras this screen received.
     */
    private void showRemoveConfirm() {
        Intent intent = new Intent(this, BltcLightEditActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    /**
     * Builds a new offline notice on each call; both buttons only close it.
     */
    private void showOffline() {

        offlineConfirm = new BltcDialogConfirm(FiveColorSettingActivity.this);
        offlineConfirm.setTitle(FiveColorSettingActivity.this.getString(R.string.ebee_alert_target_offline_title));
        offlineConfirm.setMessage(String.format(FiveColorSettingActivity.this.getString(R.string.light_message_target_offline), nodeItem.nodeName));
        offlineConfirm.setButtonName(FiveColorSettingActivity.this.getString(R.string.button_confirm), FiveColorSettingActivity.this.getString(R.string.button_cancel));
        offlineConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                runOnUiThread(() -> {
                    offlineConfirm.dismiss();
                });
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> {
                    offlineConfirm.dismiss();
                });
            }
        });

        if (!FiveColorSettingActivity.this.isFinishing()) {
            FiveColorSettingActivity.this.runOnUiThread(() -> {
                offlineConfirm.show();
            });
        }
    }

    /**
     * Passes nodeItem.meshId, which resume may have normalised from 0 to 256.
     */
    private void startTimerListActivity() {
        Intent intent = new Intent(this, BltcTimerListActivity.class);
        intent.putExtra(MainActivity.MESH_ID, nodeItem.meshId);
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the cycle icon has a long-click action, the speed dialog.
        switch (v.getId()) {
            case R.id.image_rgb_cycle:
                showRgbCycleSpeedDialog();
                break;
        }
        return false;
    }

    private void toggleRgbCycle() {
        if (isCycling) {
            stopRgbCycle();
        } else {
            startRgbCycle();
        }
    }

    /**
     * Saves the current mode, marks mode -0x80, and sends pattern 0 with the current cycleTime.
     */
    protected void startRgbCycle() {
        oldMode = nodeItem.mode;

        nodeItem.mode = (byte) -0x80;
        isCycling = true;
        ShowMessenge.DbgLog(getClass().getSimpleName(), "nodeItem.mode: " + nodeItem.mode);
        gatewayItem.socketConnect.setNodeSetPattern(nodeItem.meshId, 0, nodeItem.cycleTime);

        if (!isEditingScene && !addScene && meshId != 256)
            runOnUiThread(this::deSelectScene);
    }

    /**
     * Restores the saved mode and clears isCycling in local state only; it sends no command
     * itself.
     */
    protected void stopRgbCycle() {
        nodeItem.mode = oldMode;
        oldMode = nodeItem.mode;
        isCycling = false;

        if (!isEditingScene && !addScene && meshId != 256)
            runOnUiThread(this::deSelectScene);
    }

    protected int getCycleTime() {
        return nodeItem.cycleTime;
    }

    protected void showRgbCycleSpeedDialog() {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "showRgbCycleSpeedDialog nodeItem.cycleTime: " + nodeItem.cycleTime);
        // The dialog opens on the speed matching the stored cycleTime, converted by timeToSpeed.
        rgbCycleSpeedSelectDialog.setSpeed(rgbCycleSpeedSelectDialog.timeToSpeed(nodeItem.cycleTime));
        runOnUiThread(() -> {
            rgbCycleSpeedSelectDialog.show();
        });
    }

    protected void setRgbCycleTime(BltcRgbCycleSpeedSelectDialog.RgbCycleSpeed speed) {
        // getSecond converts the chosen speed into the stored cycleTime; it reaches the lamp only
        // when startRgbCycle sends it.
        nodeItem.cycleTime = rgbCycleSpeedSelectDialog.getSecond(speed);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "setRgbCycleTime nodeItem.cycleTime: " + nodeItem.cycleTime);
    }

    /**
     * Prefills the current name and installs the rename listener. dialogEditName is shared with
     * the add flow, so the listener is set again on each call.
     */
    private void showEditSceneNameDialog() {
        dialogEditName.setTitle(getString(R.string.scene_name_input_title));
        dialogEditName.setInputText(textName.getText().toString());
        dialogEditName.setButtonName(getString(R.string.button_confirm), getString(R.string
                .button_cancel));
        dialogEditName.setOnButtonClickListener(onEditSceneNameDialogButtonClickLisener);
        runOnUiThread(() -> {
            dialogEditName.show();
        });
    }

    /**
     * Runs from the first getScene. It puts the two-button bar in add mode, shows the scene bar
     * for targets other than 256 (unless a caller extra was given) or the bottom bar for 256, and
     * creates the name and message dialogs that later dialog code uses.
     */
    private void initSceneUI() {
        // hide the add scene layout UI
        twoButtonBar.setVisibility(View.INVISIBLE);
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_remove));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForAddScene);

        if (nodeItem.meshId != 256) {

            if (caller == null)
                sceneFunctionBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.INVISIBLE);
            sceneFunctionBar.setOnSceneClickListener(onSceneClickListener);
            updateSceneFunctionBar();
        } else {
            sceneFunctionBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
        }


        dialogEditName = new BltcDialogInputText(this);
        dialogMessage = new BltcDialogMessage(this);
        // Closes the busy dialog left open by loading.
        busyDismiss();
    }

    /**
     * Does not send the scene yet. It asks for a fresh node get, and when the reply arrives,
     * getNode or get5CHNode see addScene and snapshot the reported state into the scene.
     */
    private void clickConfirmForAddScene() {

        socketConnect.sendNodeGet(nodeItem.meshId);

        addScene = true;
        busyShow();

    }

    /**
     * Sends the add at most once until the next scene reply clears sendSceAdd. For mType "0" the
     * scene goes unchanged. For any other mType, meshId 255 gets its mode rewritten first: mType
     * "2" gives 1 and "1" gives 2.
     */
    private void addSceneSuccess(BltcScene saveScene) {
        startAddScene = true;
        ShowMessenge.DbgLog(getClass().getSimpleName(), "start add scene " + saveScene.toString());

        if (!sendSceAdd) {

            switch (eBEE_gateway.mType) {
                case "0":
                    socketConnect.sendSceneAdd(nodeItem.meshId, addSceneName, saveScene);
                    break;
                case "2":
                default:
                    if (nodeItem.meshId == 255) {
                        if (eBEE_gateway.mType.equals(String.valueOf(2))) {
                            saveScene.mode = 1;
                        } else if (eBEE_gateway.mType.equals(String.valueOf(1))) {
                            saveScene.mode = 2;
                        }
                    }
                    socketConnect.sendSceneAdd(nodeItem.meshId, addSceneName, saveScene);
                    break;
            }
            sendSceAdd = true;
        }
    }

    /**
     * Works only while editing an existing scene. It finds the scene by the displayed name,
     * removes it locally and asks the gateway to delete it. removeScene is set even when no scene
     * matches, so the next getScene still leaves edit mode.
     */
    private void doRemoveScene() {
        if (isEditingScene) {
            if (addScene) {
                return;
            }
            String name = textName.getText().toString();
            BltcScene delScene = sceneController.getSceneByName(nodeItem.meshId, name);
            removeScene = true;
            if (delScene != null) {
                sceneController.removeScene(delScene);
                socketConnect.setSceDel(nodeItem.meshId, delScene.sceneId);
            }
        }
    }

    /**
     * Saves the current state into the named scene through SceneController, overrides brightness
     * and CT with the last stored values, and sends an edit with the same meshId 255 mode rewrite
     * as addSceneSuccess. Precondition: a scene with the displayed name exists for this meshId.
     */
    private void modifyScene() {
        String name = textName.getText().toString();

        sceneController.updateScene(nodeItem, name);
        hideEditSceneUI();
        BltcScene scene = sceneController.getSceneByName(nodeItem.meshId, name);
        scene.colorTemperature = currentCt;
        scene.brightness = currentBrightness;

        switch (eBEE_gateway.mType) {
            case "0":
                socketConnect.sendSceneEdit(nodeItem.meshId, scene.sceneId, scene.name, scene);
                break;
            case "2":
            default:
                if (nodeItem.meshId == 255) {
                    if (eBEE_gateway.mType.equals(String.valueOf(2))) {
                        scene.mode = 1;
                    } else if (eBEE_gateway.mType.equals(String.valueOf(1))) {
                        scene.mode = 2;
                    }
                }
                socketConnect.sendSceneEdit(nodeItem.meshId, scene.sceneId, scene.name, scene);
                break;
        }
        runOnUiThread(() -> textName.setText(nodeItem.nodeName));
    }

    /**
     * Copies the scene into nodeItem, refreshes the visible controls and sends a scene load.
     * typeId 27 refreshes the five bars from r, g and b split out of the colour; other types
     * refresh the wheel and sliders, plus the motor bar when it is shown. Afterwards, the three
     * press-clear runnables are rescheduled for 2000 ms later.
     */
    private void applyScene(String name) {
        BltcScene scene = sceneController.getSceneByName(nodeItem.meshId, name);


        nodeItem.color = scene.color;
        nodeItem.brightness = scene.brightness;
        nodeItem.ct = scene.colorTemperature;
        nodeItem.cycleTime = scene.cycleTime;
        nodeItem.mode = scene.mode;

        if (nodeItem.typeId == 27) {
            nodeItem.r = Color.red(nodeItem.color);
            nodeItem.g = Color.green(nodeItem.color);
            nodeItem.b = Color.blue(nodeItem.color);

            ShowMessenge.DbgLog(getClass().getSimpleName(), "type rgbtw: " + nodeItem.toString());

            handler.post(changeValueRunnable);
        } else {
            if (motorBar.getVisibility() == View.VISIBLE) {
                nodeItem.r = Color.red(nodeItem.color);
                nodeItem.g = Color.green(nodeItem.color);
                nodeItem.b = Color.blue(nodeItem.color);
                handler.post(changeMotorRunnable);
            }
            runOnUiThread(() -> applyUiByNodeItem());
        }
        ShowMessenge.DbgLog(getClass().getSimpleName(), "nodeItem.meshId=" + nodeItem.meshId + ", scene.id=" + scene
                .sceneId);

        socketConnect.setSceLoad(nodeItem.meshId, scene.sceneId);

        if (pressRunnable == null) {
            pressRunnable = () -> {
                colorPress = false;
            };
        }

        if (pressBrRunnable == null) {
            pressBrRunnable = () -> {
                brightnessPress = false;
            };
        }

        if (pressCtRunnable == null) {
            pressCtRunnable = () -> {
                colorTemperaturePress = false;
            };
        }
        handler.removeCallbacks(pressRunnable);
        handler.removeCallbacks(pressBrRunnable);
        handler.removeCallbacks(pressCtRunnable);
        handler.postDelayed(pressRunnable, 2000);
        handler.postDelayed(pressBrRunnable, 2000);
        handler.postDelayed(pressCtRunnable, 2000);
    }

    /**
     * Pushes nodeItem's colour, brightness and CT into the controls in one place.
     */
    private void applyUiByNodeItem() {
        colorPickerWheel.setColor(nodeItem.color);
        brightnessAndColorTemperature.setBrightness(nodeItem.brightness);
        brightnessAndColorTemperature.setTemperature(nodeItem.ct);
    }

    /**
     * Labels follow the controller's order for this owner.
     */
    private void updateSceneFunctionBar() {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<BltcScene> scenes = sceneController.getScenesByOwnerId(nodeItem.meshId);
        for (int i = 0; i < scenes.size(); i++) {
            names.add(scenes.get(i).name);
        }
        runOnUiThread(() -> {
            sceneFunctionBar.setSceneNames(names);
        });
    }

    /**
     * Enters edit mode at once: it shows the name and the two-button bar, hides the timer and
     * disables scene clicks. The right button reads cancel for a new scene and remove otherwise.
     * addScene is cleared at the end, so the add bar's confirm click finds it false.
     */
    private void showEditSceneUI(String name) {
        textName.setText(name);
        imageEdit.setVisibility(View.VISIBLE);
        twoButtonBar.setVisibility(View.VISIBLE);
        imageTimer.setVisibility(View.INVISIBLE);

        if (addScene) {
            twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        } else {
            twoButtonBar.setRightButtonName(getString(R.string.button_remove));
        }
        sceneFunctionBar.setEnableClick(false);
        isEditingScene = true;
        addScene = false;
    }

    /**
     * Posted to the UI thread, so the isEditingScene field stays true until the posted task runs.
     */
    private void hideEditSceneUI() {

        runOnUiThread(() -> {
            textName.setOnClickListener(null);
            twoButtonBar.setVisibility(View.INVISIBLE);
            imageTimer.setVisibility(View.VISIBLE);
            sceneFunctionBar.setEnableClick(true);
            isEditingScene = false;
        });

    }

    /**
     * Allows at most 5 scenes per owner. The default name comes from the free scene id plus one; a
     * free id of 2, for example, asks for the default name of 3.
     */
    private void prepareAddScene() {
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForAddScene);
        if (sceneController.getScenesByOwnerId(nodeItem.meshId).size() < 5) {
            int nextSceneId = sceneController.getFreeSceneId(nodeItem.meshId) + 1;
            String defaultName = sceneController.getDefaultSceneName(nextSceneId);
            showAddSceneNameDialog(defaultName);
        } else {
            showMessageDialog(getString(R.string.ebee_warning_title), nodeItem.nodeName + getString(R.string
                    .scene_full_message));
        }
    }

    private void showAddSceneNameDialog(String defaultName) {
        dialogEditName.setTitle(getString(R.string.scene_name_input_title));
        dialogEditName.setInputText(defaultName);
        dialogEditName.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogEditName.setOnButtonClickListener(onAddSceneNameDialogButtonClickListener);
        if (!isFinishing()) {
            runOnUiThread(() -> {
                dialogEditName.show();
            });
        }
    }

    /**
     * Relies on dialogMessage, which initSceneUI creates.
     */
    private void showMessageDialog(String title, String msg) {
        dialogMessage.setTitle(title);
        dialogMessage.setMessage(msg);
        dialogMessage.setButtonName(getString(R.string.button_confirm));
        if (!isFinishing()) {
            runOnUiThread(() -> {
                dialogMessage.show();
            });
        }
    }

    /**
     * Also ends any pending add; the message names the first node in NODES.
     */
    private void showTurnOnGateway() {
        busyDismiss();
        addScene = false;
        BltcDialogMessage dialog = new BltcDialogMessage(this);
        dialog.setTitle(getString(R.string.ebee_warning_title));
        dialog.setMessage(String.format(getString(R.string.bt_alert_gateway_turn_on), eBEE_gateway.socketConnect
                .NODES.get(0).nodeName));
        dialog.setButtonName(getString(R.string.button_i_know));
        dialog.setOnButtonClickListener(view -> {
            runOnUiThread(() -> {
                dialog.dismiss();
            });
        });
        if (!isFinishing()) {
            runOnUiThread(() -> {
                dialog.show();
            });
        }
    }

    private void hideVirtualKeyboard(View v) {
        ((InputMethodManager) v.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void modifySceneName() {
        runOnUiThread(() -> {
            showEditSceneNameDialog();
        });
    }

    /**
     * Plain visibility setters that change only the view.
     */
    public void setColorPickerVisibility(int visibility) {
        colorPickerWheel.setVisibility(visibility);
    }

    public void setLayoutRadioRgbVisibility(int visibility) {
        layoutRadioRgb.setVisibility(visibility);
    }

    public void setColorTemperatureVisibility(int visibility) {
        brightnessAndColorTemperature.setCtVisibility(visibility);
    }

    public void setWhiteVisibility(int visibility) {
        imageWhite.setVisibility(visibility);
    }

    public void setEditIconVisibility(int visibility) {
        imageEdit.setVisibility(visibility);
    }

    public void setImageTimerVisibility(int visibility) {
        imageTimer.setVisibility(visibility);
    }

    public void setSceneBarVisibility(int visibility) {
        sceneFunctionBar.setVisibility(visibility);
    }

    public void setBottomBarVisibility(int visibility) {
        bottomBar.setVisibility(visibility);
    }

    public void setBrightnessAndColorTemperatureVisibility(int visibility) {
        brightnessAndColorTemperature.setVisibility(visibility);
    }

    /**
     * Final step of a load. It closes the busy dialog and, for controls not being touched, reloads
     * currentBrightness and currentCt from the gateway's node entry for meshId and shows them.
     */
    private void addLightSetting() {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "addLightSetting");
        busyDismiss();
        // setting the brightness
        runOnUiThread(() -> {
            if (!brightnessPress) {
                currentBrightness = gatewayItem.socketConnect.getNodeItem(meshId).brightness;
                brightnessAndColorTemperature.setBrightness(currentBrightness);
            }
            // setting the color temperature
            if (!colorTemperaturePress) {
                currentCt = gatewayItem.socketConnect.getNodeItem(meshId).ct;
                brightnessAndColorTemperature.setTemperature(currentCt);
            }
        });
    }

    /**
     * Same press-window pattern as the wheel: down cancels a pending clear and sets the flag, up
     * clears it after 2000 ms.
     */
    private void setTouchEventListener() {
        touchEventListener = new BrightnessAndColorTemperature.OnTouchEventListener() {
            @Override
            public void Event(BrightnessAndColorTemperature.TouchEvent touchEvent) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "touch event: " + touchEvent.name());
                if (pressBrRunnable == null) {
                    pressBrRunnable = () -> {
                        brightnessPress = false;
                    };
                }
                if (pressCtRunnable == null) {
                    pressCtRunnable = () -> {
                        colorTemperaturePress = false;
                    };
                }
                switch (touchEvent) {
                    case BRIGHTNESS_BAR_DOWN:
                        handler.removeCallbacks(pressBrRunnable);
                        brightnessPress = true;
                        break;
                    case BRIGHTNESS_BAR_UP:
                        handler.postDelayed(pressBrRunnable, 2000);
                        break;
                    case TEMPERATURE_BAR_DOWN:
                        handler.removeCallbacks(pressCtRunnable);
                        colorTemperaturePress = true;
                        break;
                    case TEMPERATURE_BAR_UP:
                        handler.postDelayed(pressCtRunnable, 2000);
                        break;
                }
            }
        };
    }

    /**
     * Opens the dialog and increments the count only when the count is 0; later calls do nothing
     * until a dismiss. If the activity is finishing, the count still rises but no dialog shows.
     */
    private void busyShow() {
        if (busyCnt == 0) {
            busyCnt++;
            if (!isFinishing()) {
                runOnUiThread(() -> {
                    busyDialog.show();
                });
            }
        }
    }

    /**
     * Decrements and dismisses only when the count is above 0; otherwise it does nothing.
     */
    private void busyDismiss() {
        if (busyCnt > 0) {
            busyCnt--;
            runOnUiThread(() -> {
                busyDialog.dismiss();
            });
        }
    }

    /**
     * Creates dialogMessage itself when initSceneUI has not yet done so.
     */
    private void showFailed() {
        busyDismiss();
        if (dialogMessage == null) {
            dialogMessage = new BltcDialogMessage(this);
        }
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.ebee_alert_web_api_command_failed));
        dialogMessage.setOnButtonClickListener(view -> {
            runOnUiThread(() -> {
                hideEditSceneUI();
                dialogMessage.dismiss();
            });
        });
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        if (!isFinishing()) {
            runOnUiThread(() -> {
                dialogMessage.show();
            });
        }
    }

    /**
     * Shows and wires the motor bar. The bubble shows progress plus 15 as degrees. While the bar
     * is dragged, a Timer sends the position every 500 ms; release sends once more and clears
     * isMotorPress after 2000 ms. changeMotorRunnable maps nodeItem.r back onto the bar.
     */
    private void showMotor() {
        layoutMotor.setVisibility(View.VISIBLE);
        isMotorPress = false;
        changeMotorRunnable = () -> {
            // An r of 0x20 is shown as progress 35, bubble 50°; any other r is used as the
            // progress directly, so r 20 shows 35°.
            if (nodeItem.r == 0x20) {
                motorBar.setProgress(35);
                motorBar.setBubbleText(motorBar.getProgress() + 15 + "\u00B0");
            } else {
                motorBar.setProgress(nodeItem.r);
                motorBar.setBubbleText(motorBar.getProgress() + 15 + "\u00B0");
            }
        };
        pressMotorRunnable = () -> {
            isMotorPress = false;
        };
        motorBar.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);
        motorBar.setBubbleText(motorBar.getProgress() + 15 + "\u00B0");
        motorBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int motor;
            Timer motorTimer = null;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    isMotorPress = true;
                }
                // Progress 30 displays 45°.
                motor = progress + 15;
                motorBar.setBubbleText(motor + "\u00B0");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (motorTimer != null) {
                    motorTimer.cancel();
                    motorTimer = null;
                }
                motor = seekBar.getProgress() + 15;

                motorTimer = new Timer();
                // The fixed-rate timer runs sendMotor on a background thread at once and then
                // every 500 ms, each time with the latest motor value.
                motorTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        sendMotor();
                    }
                }, 0, 500);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                FiveColorSettingActivity.this.handler.postDelayed(FiveColorSettingActivity.this.pressMotorRunnable, 2000);
                if (motorTimer != null) {
                    motorTimer.cancel();
                    motorTimer = null;
                }

                sendMotor();
            }

            // Converts the displayed degrees back to a value: up to 0x2F (47) it is the degrees
            // minus 15, above that it is 0x20. So 40° sends 25 and 60° sends 0x20. For 256 the
            // value goes to nodeItem.motor; otherwise it goes to nodeItem.r, with mode 4 for
            // typeId 2 and mode 5 for other types.
            private void sendMotor() {
                if (!isEditingScene && !addScene && meshId != 256)
                    runOnUiThread(() -> deSelectScene());
                int colorRed;
                if (motor <= 0x2F) {
                    colorRed = motor - 15;
                } else {
                    colorRed = 0x20;
                }
                if (meshId == 256) {
                    nodeItem.motor = (byte) colorRed;
                } else {
                    nodeItem.r = colorRed;
                    if (nodeItem.typeId == 2) {
                        nodeItem.mode = 0x04;
                    } else {
                        nodeItem.mode = 0x05;
                    }
                }
                if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {

                    eBEE_gateway.socketConnect.sendSetMotor(meshId, (byte) colorRed, 0xFF, 0xFF);
                }

            }
        });
    }

    /**
     * Used for meshId 256; the icon opens FiveControlSettingActivity with the same POSITION and
     * MESH_ID.
     */
    private void showTYPE_RGBTW() {
        layoutTYPE_RGBTW.setVisibility(View.VISIBLE);
        imgTYPE_RGBTW.setOnClickListener(view -> {
            Intent it = new Intent(this, FiveControlSettingActivity.class);
            it.putExtra("POSITION", eBEE_position);
            it.putExtra(MainActivity.MESH_ID, meshId);
            startActivity(it);
        });
    }

    protected void hideBtnRGBTW() {
        imgTYPE_RGBTW.setVisibility(View.GONE);
    }

    /**
     * Turns on the five-channel view. It resets the timers and press flags, attaches one shared
     * listener to the five colour bars and a separate one to bri_bar, and assigns the refresh and
     * press-clear runnables that the notification paths and applyScene post. It must run before
     * those paths for typeId 27.
     */
    public void showFiveControl() {
        layoutFiveControl.setVisibility(View.VISIBLE);
        fiveCHTimer = null;
        briTimer = null;
        isRedPress = false;
        isGreenPress = false;
        isBluePress = false;
        isCWPress = false;
        isWWPress = false;
        isBriPress = false;
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // User moves mark a bar as pressed so notification refreshes skip it; bri_bar has
                // its own listener and is not in this chain.
                if (fromUser) {
                    if (seekBar == red_bar) {
                        isRedPress = true;
                    } else if (seekBar == green_bar) {
                        isGreenPress = true;
                    } else if (seekBar == blue_bar) {
                        isBluePress = true;
                    } else if (seekBar == cw_bar) {
                        isCWPress = true;
                    } else if (seekBar == ww_bar) {
                        isWWPress = true;
                    }
                }
                ((BubbleChatSeekBar) seekBar).setBubbleText(String.valueOf(progress) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Any previous timer is cancelled first, so at most one five-channel timer runs.
                if (fiveCHTimer != null) {
                    fiveCHTimer.cancel();
                    fiveCHTimer = null;
                }

                fiveCHTimer = new Timer();
                // sendFiveCH reads every bar on each tick, so one timer covers whichever bar is
                // dragged.
                fiveCHTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        sendFiveCH();
                    }
                }, 0, 500);

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar == red_bar) {
                    FiveColorSettingActivity.this.handler.postDelayed(pressRedRunnable, 2000);
                } else if (seekBar == green_bar) {
                    FiveColorSettingActivity.this.handler.postDelayed(pressGreenRunnable, 2000);
                } else if (seekBar == blue_bar) {
                    FiveColorSettingActivity.this.handler.postDelayed(pressBlueRunnable, 2000);
                } else if (seekBar == cw_bar) {
                    FiveColorSettingActivity.this.handler.postDelayed(pressCWRunnable, 2000);
                } else if (seekBar == ww_bar) {
                    FiveColorSettingActivity.this.handler.postDelayed(pressWWRunnable, 2000);
                }
                if (fiveCHTimer != null) {
                    fiveCHTimer.cancel();
                    fiveCHTimer = null;
                }
                sendFiveCH();
            }
        };
        red_bar.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);
        red_bar.setOnSeekBarChangeListener(listener);
        red_bar.setBubbleText(red_bar.getProgress() + "%");

        green_bar.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);
        green_bar.setOnSeekBarChangeListener(listener);
        green_bar.setBubbleText(green_bar.getProgress() + "%");

        blue_bar.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);
        blue_bar.setOnSeekBarChangeListener(listener);
        blue_bar.setBubbleText(blue_bar.getProgress() + "%");

        ww_bar.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);
        ww_bar.setOnSeekBarChangeListener(listener);
        ww_bar.setBubbleText(ww_bar.getProgress() + "%");

        cw_bar.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);
        cw_bar.setOnSeekBarChangeListener(listener);
        cw_bar.setBubbleText(cw_bar.getProgress() + "%");

        bri_bar.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);
        bri_bar.setBubbleText(bri_bar.getProgress() + "%");
        bri_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int brightness;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // brightness starts at the bar's value on touch and then follows user moves.
                    // The timer keeps resending the last user value.
                    brightness = progress;
                    isBriPress = true;
                }
                ((BubbleChatSeekBar) seekBar).setBubbleText(String.valueOf(progress) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (briTimer != null) {
                    briTimer.cancel();
                    briTimer = null;
                }
                // Seeded from the bar, so a touch without movement still resends the current
                // value.
                brightness = seekBar.getProgress();

                briTimer = new Timer();
                briTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        updateBrightness(brightness);
                    }
                }, 0, 500);

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                FiveColorSettingActivity.this.handler.postDelayed(pressBriRunnable, 2000);
                if (briTimer != null) {
                    briTimer.cancel();
                    briTimer = null;
                }

                updateBrightness(brightness);
            }
        });

        // Groups and 256 store channel percentages in the rgbtw_ fields and show them directly.
        // Nodes store 0–255 values, with ww in cycleTime and cw in ct, converted to percent; r
        // 204, for example, gives 204·100/255 = 80.
        changeValueRunnable = () -> runOnUiThread(() -> {
            if (meshId >= 0x0100) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), " change value runnable: " + nodeItem.rgbtwToString());

                red_bar.setProgress(nodeItem.rgbtw_r);
                red_bar.setBubbleText(red_bar.getProgress() + "%");
                green_bar.setProgress(nodeItem.rgbtw_g);
                green_bar.setBubbleText(green_bar.getProgress() + "%");
                blue_bar.setProgress(nodeItem.rgbtw_b);
                blue_bar.setBubbleText(blue_bar.getProgress() + "%");
                ww_bar.setProgress(nodeItem.rgbtw_ww);
                ww_bar.setBubbleText(ww_bar.getProgress() + "%");
                cw_bar.setProgress(nodeItem.rgbtw_cw);
                cw_bar.setBubbleText(cw_bar.getProgress() + "%");
                bri_bar.setProgress(nodeItem.brightness);
                bri_bar.setBubbleText(bri_bar.getProgress() + "%");
            } else {
                ShowMessenge.DbgLog(getClass().getSimpleName(), " change value runnable: " + nodeItem.toString());
                float percent_r = Math.round(nodeItem.r * 100.f / 255.f);
                float percent_g = Math.round(nodeItem.g * 100.f / 255.f);
                float percent_b = Math.round(nodeItem.b * 100.f / 255.f);
                // ww and cw are read from cycleTime and ct because sendFiveCH stores them there
                // for nodes.
                float percent_ww = Math.round(nodeItem.cycleTime * 100.f / 255.f);
                float percent_cw = Math.round(nodeItem.ct * 100.f / 255.f);


                ShowMessenge.DbgLog(getClass().getSimpleName(), "r: " + percent_r);
                ShowMessenge.DbgLog(getClass().getSimpleName(), "g: " + percent_g);
                ShowMessenge.DbgLog(getClass().getSimpleName(), "b: " + percent_b);
                ShowMessenge.DbgLog(getClass().getSimpleName(), "ww: " + percent_ww);
                ShowMessenge.DbgLog(getClass().getSimpleName(), "cw: " + percent_cw);

                red_bar.setProgress((int) percent_r);
                red_bar.setBubbleText(red_bar.getProgress() + "%");
                green_bar.setProgress((int) percent_g);
                green_bar.setBubbleText(green_bar.getProgress() + "%");
                blue_bar.setProgress((int) percent_b);
                blue_bar.setBubbleText(blue_bar.getProgress() + "%");
                ww_bar.setProgress((int) percent_ww);
                ww_bar.setBubbleText(ww_bar.getProgress() + "%");
                cw_bar.setProgress((int) percent_cw);
                cw_bar.setBubbleText(cw_bar.getProgress() + "%");
                bri_bar.setProgress(nodeItem.brightness);
                bri_bar.setBubbleText(bri_bar.getProgress() + "%");
            }
        });

        // Per-channel refreshes use the same 0–255 to percent conversion; 128 gives 50.2, rounded
        // to 50.
        changeRedRunnable = () -> runOnUiThread(() -> {
            float percent_r = Math.round(nodeItem.r * 100.f / 255.f);
            ShowMessenge.DbgLog(getClass().getSimpleName(), " change value red: " + percent_r);
            red_bar.setProgress((int) percent_r);
            red_bar.setBubbleText(red_bar.getProgress() + "%");
        });

        changeGreenRunnable = () -> runOnUiThread(() -> {
            float percent_g = Math.round(nodeItem.g * 100.f / 255.f);
            ShowMessenge.DbgLog(getClass().getSimpleName(), " change value green: " + percent_g);
            green_bar.setProgress((int) percent_g);
            green_bar.setBubbleText(green_bar.getProgress() + "%");
        });
        changeBlueRunnable = () -> runOnUiThread(() -> {
            float percent_b = Math.round(nodeItem.b * 100.f / 255.f);
            ShowMessenge.DbgLog(getClass().getSimpleName(), " change value blue: " + percent_b);
            blue_bar.setProgress((int) percent_b);
            blue_bar.setBubbleText(blue_bar.getProgress() + "%");
        });
        changeWWRunnable = () -> runOnUiThread(() -> {
            float percent_ww = Math.round(nodeItem.cycleTime * 100.f / 255.f);
            ShowMessenge.DbgLog(getClass().getSimpleName(), " change value ww: " + percent_ww);
            ww_bar.setProgress((int) percent_ww);
            ww_bar.setBubbleText(ww_bar.getProgress() + "%");
        });
        changeCWRunnable = () -> runOnUiThread(() -> {
            float percent_cw = Math.round(nodeItem.ct * 100.f / 255.f);
            ShowMessenge.DbgLog(getClass().getSimpleName(), " change value cw: " + percent_cw);
            cw_bar.setProgress((int) percent_cw);
            cw_bar.setBubbleText(cw_bar.getProgress() + "%");
        });

        changeBriRunnable = () -> runOnUiThread(() -> {
            bri_bar.setProgress(nodeItem.brightness);
            bri_bar.setBubbleText(bri_bar.getProgress() + "%");
        });

        // Press-clear runnables posted 2000 ms after release to end each bar's pressed window.
        pressRedRunnable = () -> {
            isRedPress = false;
        };
        pressGreenRunnable = () -> {
            isGreenPress = false;
        };
        pressBlueRunnable = () -> {
            isBluePress = false;
        };
        pressWWRunnable = () -> {
            isWWPress = false;
        };
        pressCWRunnable = () -> {
            isCWPress = false;
        };
        pressBriRunnable = () -> {
            isBriPress = false;
        };
    }

    /**
     * Converts each bar's percent to 0–255 with integer arithmetic; 50% gives 50·255/100 = 127,
     * because the division truncates before Math.round. Groups and 256 store the percentages,
     * while nodes store the 0–255 values with ww in cycleTime, cw in ct and mode 3. The command
     * argument order is red, green, blue, cw, ww.
     */
    protected void sendFiveCH() {
        if (!isEditingScene && !addScene && meshId != 256)
            runOnUiThread(() -> deSelectScene());

        int colorRed = Math.round((red_bar.getProgress() * 255) / 100);
        int colorBlue = Math.round((blue_bar.getProgress() * 255) / 100);
        int colorGreen = Math.round((green_bar.getProgress() * 255) / 100);
        int w1_value = Math.round((ww_bar.getProgress() * 255) / 100);
        int w2_value = Math.round((cw_bar.getProgress() * 255) / 100);

        if (meshId >= 256) {
            nodeItem.rgbtw_r = red_bar.getProgress();
            nodeItem.rgbtw_g = green_bar.getProgress();
            nodeItem.rgbtw_b = blue_bar.getProgress();
            nodeItem.rgbtw_ww = ww_bar.getProgress();
            nodeItem.rgbtw_cw = cw_bar.getProgress();
            nodeItem.brightness = bri_bar.getProgress();
        } else {
            nodeItem.r = colorRed;
            nodeItem.g = colorGreen;
            nodeItem.b = colorBlue;
            nodeItem.cycleTime = w1_value;
            nodeItem.ct = w2_value;
            nodeItem.mode = 0x03;
            nodeItem.color = Color.rgb(nodeItem.r, nodeItem.g, nodeItem.b);
        }

        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            eBEE_gateway.socketConnect.sendSet5CH(meshId, colorRed, colorGreen, colorBlue, w2_value, w1_value);
        }
    }

    /**
     * Sends brightness for meshId directly, without updating nodeItem.
     */
    private void sendBrightness(int progress) {
        if (!isEditingScene && !addScene && meshId != 256)
            runOnUiThread(() -> deSelectScene());
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            eBEE_gateway.socketConnect.setNodeLUX(meshId, progress);
        }
    }

    /**
     * Five-channel version of getNode: the same copy of the matching entry and the same scene
     * snapshot during an add, but the UI refresh posts changeValueRunnable instead of touching the
     * wheel.
     */
    private void get5CHNode(ArrayList<NodeItem> notifyNodeItems) {
        for (NodeItem notifyNodeItem : notifyNodeItems) {
            if (notifyNodeItem.meshId == meshId) {
                nodeItem.nodeName = notifyNodeItem.nodeName;
                nodeItem.typeId = notifyNodeItem.typeId;
                nodeItem.isPowerOn = notifyNodeItem.isPowerOn;
                if (!nodeItem.isPowerOn) {
                    isOff = true;
                } else {
                    isOff = false;
                }
                nodeItem.isOnline = notifyNodeItem.isOnline;
                nodeItem.mode = notifyNodeItem.mode;
                nodeItem.cycleTime = notifyNodeItem.cycleTime;
                nodeItem.r = notifyNodeItem.r;
                nodeItem.g = notifyNodeItem.g;
                nodeItem.b = notifyNodeItem.b;
                nodeItem.brightness = notifyNodeItem.brightness;
                nodeItem.ct = notifyNodeItem.ct;
                nodeItem.wMode = notifyNodeItem.wMode;
                nodeItem.pMode = notifyNodeItem.pMode;
            }
        }
        if (addScene) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "add Scene nodeGet");

            addSceneName = textName.getText().toString();
            BltcScene scene = new BltcScene();
            scene.brightness = nodeItem.brightness;
            if (nodeItem.pMode) {
                nodeItem.mode = (byte) -0x80;
            }
            scene.mode = nodeItem.mode;

            ShowMessenge.DbgLog(getClass().getSimpleName(), "add Scene nodeItem.mode: " + nodeItem.mode);

            scene.color = Color.rgb(nodeItem.r, nodeItem.g, nodeItem.b);
            scene.colorTemperature = nodeItem.ct;
            scene.cycleTime = nodeItem.cycleTime;
            scene.name = addSceneName;
            scene.ownerId = nodeItem.meshId;
            addSceneSuccess(scene);
        } else {
            handler.post(changeValueRunnable);
            if (nodeItem.meshId != 256) {
                if (doSceList) {
                    socketConnect.sendSceneList(nodeItem.meshId);
                } else {
                    doSceList = true;
                }
            }
        }
    }

    /**
     * Refreshes the five bars from nodeItem through the runnable assigned in showFiveControl.
     */
    protected void changeRGBTWValue() {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "changeRGBTWValue: " + meshId);
        handler.post(changeValueRunnable);
    }
}
