/*
 * Lets the user pick a gateway's night-light mode (off, on, or auto with an hour and minute) and
 * set the brightness and colour temperature of scene 1, which this screen edits for owner 255.
 * Tapping a mode icon sends a JSON config command to the gateway's config.cgi straight away.
 * Moving a slider drives all lights live and changes the in-memory scene. The Save/Cancel bar
 * appears on the first picker scroll or slider move. Gateway replies arrive through
 * ebee_notifyChange, which reloads the scene or parses and stores the config; Save closes the
 * screen once the next config reply is parsed, and Cancel restores the light values captured in
 * onStart.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.BltcUtil;
import tw.com.ralmefen.bncblegateway.model.BltcScene;
import tw.com.ralmefen.bncblegateway.model.SceneController;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Implements the click listener for the back arrow and the three mode icons. State lives in fields
 * because the listeners and posted runnables read it later, often after the gateway replies.
 */
public class BltcNightSettingActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    /**
     * Created in the constructor so it already exists when onCreate calls initView on it; it has
     * no views until then.
     */
    private BrightnessAndColorTemperature brightnessAndColorTemperature;

    private ImageView                   nightOn, nightOff, nightAuto;
    /**
     * Shown by sendCommand and setNight, and dismissed 500 ms after any notification for this
     * gateway, or in onDestroy.
     */
    private BltcBusyDialog              busyDialog;
    private ImageView                   imgBack, imgConfirm;
    private RelativeLayout              pickTime;
    private LinearLayout                subLayout;
    /**
     * Created in onCreate on the main thread, so delayed runnables posted to it run there; it
     * times the dialog dismissal and the level commands sent after a power-on.
     */
    private Handler                     handler;
    private EBEEDB                      eBEEDB;
    private DBItem                      dbItem;
    /**
     * Index into BltcHomeActivity.mGatewayItems, taken from the POSITION extra; Save in auto mode
     * writes the gateway back at this index.
     */
    private int                         position;
    private NumberPicker                mPickerHour, mPickerMinute;
    private TextView                    night_timer;
    /**
     * Copied from the pickers just before an auto-mode command, because sendNightModeCommand reads
     * these fields and not the pickers.
     */
    private int                         pickHour, pickMinute;
    /**
     * Set by Save; once true, the next config reply parsed by parseJson finishes the activity.
     */
    private boolean                     clickConfirm;
    private BltcTwoButtonBar            twoButtonBar;
    /**
     * True until the first picker scroll or slider change shows the bar; Cancel sets it back so
     * the next edit shows the bar again.
     */
    private boolean                     first;
    private SceneController             sceneController;
    /**
     * Scene 1 from the gateway's scene list; it is an empty BltcScene until getNightScene finds
     * one. Slider changes write into it, and Save sends it to the gateway.
     */
    private BltcScene                   nightScene;
    private BrightnessAndColorTemperature.OnChangedListener             onChangedListener;
    private BrightnessAndColorTemperature.OnTouchEventListener          touchEventListener;

    private int                         currentBrightness, currentCt;
    private boolean                     brightnessPress, colorTemperaturePress;
    /**
     * Snapshot taken in onStart from the gateway and its first node; Cancel writes the brightness,
     * colour temperature and power back to all lights.
     */
    private int                         oldNight, oldBrightness, oldCt;
    private boolean                     oldPower;

    public BltcNightSettingActivity () {
        brightnessAndColorTemperature = new BrightnessAndColorTemperature();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_night_setting);

        // With no POSITION extra the index falls back to 0, the first gateway.
        position    = getIntent().getIntExtra("POSITION", 0);
        // Hands the index to the inherited eBEE_position field.
        eBEE_position = position;

        nightOn     = (ImageView) findViewById(R.id.image_night_on); nightOn.setOnClickListener(this);
        nightOff    = (ImageView) findViewById(R.id.image_night_off); nightOff.setOnClickListener(this);
        nightAuto   = (ImageView) findViewById(R.id.image_night_auto); nightAuto.setOnClickListener(this);

        imgBack     = (ImageView) findViewById(R.id.image_back); imgBack.setOnClickListener(this);

        night_timer = (TextView) findViewById(R.id.night_timer);

        eBEEDB      = new EBEEDB(this);
        dbItem      = new DBItem();
        busyDialog  = new BltcBusyDialog(this);
        handler     = new Handler();
        first       = true;
        clickConfirm= false;
        new BltcUtil(this);

        subLayout                = (LinearLayout) findViewById(R.id.sub_brightness_and_temperature);
        // Binds the sliders to the included layout before the change and touch listeners are
        // attached to them.
        brightnessAndColorTemperature.initView(subLayout);
        setOnChangedListener();
        brightnessAndColorTemperature.setOnChangedListener(onChangedListener);
        setTouchEventListener();
        brightnessAndColorTemperature.setOnTouchEventListener(touchEventListener);
        sceneController  = SceneController.getInstance();
        nightScene       = new BltcScene();

        brightnessPress     = false;
        colorTemperaturePress= false;

        twoButtonBar    = (BltcTwoButtonBar) findViewById(R.id.light_setting_two_button_bar);
        // Called on the UI thread here, so runOnUiThread runs the labels update at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                twoButtonBar.setLeftButtonName(getString(R.string.button_save));
                twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
            }
        });

        // Shared by both pickers: the first scroll state change on either one shows the bar, and
        // later ones do nothing until Cancel resets first.
        NumberPicker.OnScrollListener scrollListener = new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                if (first) {
                    first = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            twoButtonBar.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        };

        pickTime            = (RelativeLayout) findViewById(R.id.layout_picker);
        mPickerHour         = (NumberPicker) findViewById(R.id.picker_hour);
        mPickerHour.        setOnScrollListener(scrollListener);
        mPickerMinute       = (NumberPicker) findViewById(R.id.picker_minute);
        mPickerMinute.      setOnScrollListener(scrollListener);

        // Ranges match a 24-hour clock, so the values sent as night_auto_off_h and
        // night_auto_off_m stay within 0–23 and 0–59.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPickerHour.    setMinValue(0);
                mPickerHour.    setMaxValue(23);
                mPickerMinute.  setMinValue(0);
                mPickerMinute.  setMaxValue(59);
            }
        });
    }

    /**
     * Notifications for other gateways are ignored by comparing did with mDID. Every matching one
     * schedules the busy dialog's dismissal 500 ms later, whatever funID it carries, so the dialog
     * also closes after a failure or an unknown reply.
     */
    @Override
    protected void ebee_notifyChange(String did, int funID, String msg) {
        if (did.equals(eBEE_gateway.mDID)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            busyDialog.dismiss();
                        }
                    });
                }
            }, 500);
            // Function 0 rebuilds the night scene from the received scene list, 3 carries the
            // config JSON, 6 shows a failed-command toast; any other code only dismisses the
            // dialog.
            switch (funID) {
                case 0:
                    getNightScene();
                    break;
                case 3:
                    parseJson(msg);
                    break;
                case 6:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ShowMessenge.showToastMessengeSHORT(BltcNightSettingActivity.this, getString(R.string.ebee_alert_web_api_command_failed));
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Works only when the gateway and its socket connection exist; otherwise no Save/Cancel
     * listener is installed and the icons keep their layout images.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (eBEE_gateway != null) {
            if (eBEE_gateway.socketConnect != null) {
                // Reads NODES.get(0), so the node list must hold at least one entry here or the
                // call throws IndexOutOfBoundsException.
                oldNight = eBEE_gateway.mNight;
                oldBrightness = eBEE_gateway.socketConnect.NODES.get(0).brightness;
                oldCt = eBEE_gateway.socketConnect.NODES.get(0).ct;
                oldPower = eBEE_gateway.socketConnect.NODES.get(0).isPowerOn;
                // The listener is installed on every start, so it replaces the one from any
                // earlier start.
                twoButtonBar.setOnTwoButtonClickListener(new BltcTwoButtonBar.OnTwoButtonClickListener() {
                    @Override
                    public void clickLeft() {
                        // Set before the commands go out, so the config reply that follows
                        // finishes the activity in parseJson.
                        clickConfirm = true;
                        // Each mode first sends the edited night scene for owner 255 under its own
                        // id and name, then the mode command; only auto mode also stores the
                        // picked time.
                        if(eBEE_gateway.mNight == 0) {
                            eBEE_gateway.socketConnect.sendSceneEdit(255, nightScene.sceneId, nightScene.name, nightScene);
                            sendNightModeCommand(0);
                        } else if (eBEE_gateway.mNight == 2) {
                            eBEE_gateway.socketConnect.sendSceneEdit(255, nightScene.sceneId, nightScene.name, nightScene);
                            // For example, pickers at 6 and 30 give mNightAutoH 6 and mNightAutoM
                            // 30, and the command carries night_auto_off_h 6 and night_auto_off_m
                            // 30.
                            pickHour    = mPickerHour.getValue();
                            pickMinute  = mPickerMinute.getValue();

                            eBEE_gateway.mNightAutoH = pickHour;
                            eBEE_gateway.mNightAutoM = pickMinute;

                            // Writes the gateway into both of the home screen's static collections
                            // so the home screen sees the new auto-off time.
                            BltcHomeActivity.mGatewayItems.set(position, eBEE_gateway);
                            BltcHomeActivity.mGatewayMap.put(eBEE_gateway.mDID, eBEE_gateway);

                            sendNightModeCommand(2);
                        } else if (eBEE_gateway.mNight == 1) {
                            eBEE_gateway.socketConnect.sendSceneEdit(255, nightScene.sceneId, nightScene.name, nightScene);
                            sendNightModeCommand(1);
                        }
                    }

                    @Override
                    public void clickRight() {
                        first = true;
                        eBEE_gateway.socketConnect.setNodeLUX(255, oldBrightness);
                        eBEE_gateway.socketConnect.setNodeCT(255, oldCt);
                        eBEE_gateway.socketConnect.setNodePOW(255, oldPower);
                        eBEE_gateway.socketConnect.sendSceneList(255);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                twoButtonBar.setVisibility(View.INVISIBLE);
                                // The pickers go back to the stored auto-off time, so an unsaved
                                // scroll is dropped.
                                mPickerHour.    setValue(eBEE_gateway.mNightAutoH);
                                mPickerMinute.  setValue(eBEE_gateway.mNightAutoM);
                                setNight();
                            }
                        });
                    }
                });
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setNight();
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onStart on each return to the screen, hiding the bar and loading the stored
        // auto-off time into the pickers.
        if (eBEE_gateway != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    twoButtonBar.setVisibility(View.INVISIBLE);
                    mPickerHour.    setValue(eBEE_gateway.mNightAutoH);
                    mPickerMinute.  setValue(eBEE_gateway.mNightAutoM);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The gateway is written to the local database on every destroy, including the finish that
        // follows Save.
        dbItem = dbItem.putGatewayItemToJSON(eBEE_gateway);
        eBEEDB.update(dbItem);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                busyDialog.dismiss();
            }
        });
    }


    /**
     * Each mode icon clears the highlights, highlights itself, writes mNight and sends its command
     * at once, without waiting for Save. Off and on grey out and disable the pickers; auto
     * brightens and enables them.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back :
                onBackPressed();
                break;
            case R.id.image_night_off :
                clearNightStatus();
                nightOff.setImageResource(R.drawable.icon_night_off_press);
                eBEE_gateway.mNight = 0;
                sendNightModeCommand(0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                         mPickerHour.       setDividerColor(getResources().getColor(R.color.hide));
                         mPickerHour.       setTextColor(getResources().getColor(R.color.hide));
                         mPickerHour.       setSelectedTextColor(getResources().getColor(R.color.hide));
                         mPickerHour.       setEnabled(false);
                         mPickerMinute.     setDividerColor(getResources().getColor(R.color.hide));
                         mPickerMinute.     setTextColor(getResources().getColor(R.color.hide));
                         mPickerMinute.     setSelectedTextColor(getResources().getColor(R.color.hide));
                         mPickerMinute.     setEnabled(false);
                        night_timer.        setTextColor(getResources().getColor(R.color.hide));
                    }
                });
                break;
            case R.id.image_night_on :
                clearNightStatus();
                nightOn.setImageResource(R.drawable.icon_night_on_press);
                eBEE_gateway.mNight = 1;
                sendNightModeCommand(1);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPickerHour.       setDividerColor(getResources().getColor(R.color.hide));
                        mPickerHour.       setTextColor(getResources().getColor(R.color.hide));
                        mPickerHour.       setSelectedTextColor(getResources().getColor(R.color.hide));
                        mPickerHour.       setEnabled(false);
                        mPickerMinute.     setDividerColor(getResources().getColor(R.color.hide));
                        mPickerMinute.     setTextColor(getResources().getColor(R.color.hide));
                        mPickerMinute.     setSelectedTextColor(getResources().getColor(R.color.hide));
                        mPickerMinute.     setEnabled(false);
                        night_timer.        setTextColor(getResources().getColor(R.color.hide));
                    }
                });
                break;
            case R.id.image_night_auto :
                clearNightStatus();
                nightAuto.setImageResource(R.drawable.icon_night_auto_press);
                eBEE_gateway.mNight = 2;
                // Mode 2 sends the time the pickers show.
                pickHour    = mPickerHour.getValue();
                pickMinute  = mPickerMinute.getValue();
                sendNightModeCommand(2);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPickerHour.       setDividerColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerHour.       setTextColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerHour.       setSelectedTextColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerHour.       setEnabled(true);
                        mPickerMinute.     setDividerColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerMinute.     setTextColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerMinute.     setSelectedTextColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerMinute.     setEnabled(true);
                        night_timer.        setTextColor(getResources().getColor(R.color.bltc_text_bright));
                    }
                });
                break;
        }
    }

    /**
     * Resets all three icons to their unpressed images, so after the caller sets its own icon
     * exactly one is highlighted.
     */
    private void clearNightStatus() {
        nightOn.setImageResource(R.drawable.icon_night_on);
        nightOff.setImageResource(R.drawable.icon_night_off_btn);
        nightAuto.setImageResource(R.drawable.icon_night_auto);
    }

    /**
     * Redraws the icons and picker state from gateway.mNight: 0 and 1 disable the pickers, 2
     * enables them, and any other value leaves every icon unpressed and the pickers as they were.
     */
    private void setNight() {
        clearNightStatus();
        switch (eBEE_gateway.mNight) {
            case 0:
                nightOff.setImageResource(R.drawable.icon_night_off_press);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPickerHour.       setDividerColor(getResources().getColor(R.color.hide));
                        mPickerHour.       setTextColor(getResources().getColor(R.color.hide));
                        mPickerHour.       setSelectedTextColor(getResources().getColor(R.color.hide));
                        mPickerHour.       setEnabled(false);
                        mPickerMinute.     setDividerColor(getResources().getColor(R.color.hide));
                        mPickerMinute.     setTextColor(getResources().getColor(R.color.hide));
                        mPickerMinute.     setSelectedTextColor(getResources().getColor(R.color.hide));
                        mPickerMinute.     setEnabled(false);
                        night_timer.        setTextColor(getResources().getColor(R.color.hide));
                    }
                });
                break;
            case 1:
                nightOn.setImageResource(R.drawable.icon_night_on_press);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPickerHour.       setDividerColor(getResources().getColor(R.color.hide));
                        mPickerHour.       setTextColor(getResources().getColor(R.color.hide));
                        mPickerHour.       setSelectedTextColor(getResources().getColor(R.color.hide));
                        mPickerHour.       setEnabled(false);
                        mPickerMinute.     setDividerColor(getResources().getColor(R.color.hide));
                        mPickerMinute.     setTextColor(getResources().getColor(R.color.hide));
                        mPickerMinute.     setSelectedTextColor(getResources().getColor(R.color.hide));
                        mPickerMinute.     setEnabled(false);
                        night_timer.        setTextColor(getResources().getColor(R.color.hide));
                    }
                });
                break;
            case 2:
                nightAuto.setImageResource(R.drawable.icon_night_auto_press);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPickerHour.       setDividerColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerHour.       setTextColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerHour.       setSelectedTextColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerHour.       setEnabled(true);
                        mPickerMinute.     setDividerColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerMinute.     setTextColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerMinute.     setSelectedTextColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerMinute.     setEnabled(true);
                        night_timer.        setTextColor(getResources().getColor(R.color.bltc_text_bright));
                    }
                });
                break;
        }
        // Requests the scene list for owner 255; the function-0 reply leads to getNightScene,
        // which fills the sliders.
        eBEE_gateway.socketConnect.sendSceneList(255);
        // The dialog is not shown while the activity is finishing.
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    busyDialog.show();
                }
            });
        }
    }

    /**
     * Maps 0, 1 and 2 to off, on and auto; any other value sends an empty object. Auto adds the
     * time from pickHour and pickMinute, e.g. 6 and 5 give
     * {"night_mode":"auto","night_auto_off_h":6,"night_auto_off_m":5}.
     */
    private void sendNightModeCommand (int night) {
        String configCommand = "{}";
        switch (night) {
            case 0:
                configCommand = "{\"night_mode\":\"off\"}";
                break;
            case 1:
                configCommand = "{\"night_mode\":\"on\"}";
                break;
            case 2:
                configCommand = "{\"night_mode\":\"auto\","+
                        "\"night_auto_off_h\":"+pickHour+","+
                        "\"night_auto_off_m\":"+pickMinute+"}";
                break;
        }
        sendCommand(configCommand);
    }

    /**
     * Shows the busy dialog, which stays up until a notification for this gateway arrives or the
     * activity is destroyed. The URL is built by joining server and port with no separator added,
     * and the retry count comes from resources.
     */
    private void sendCommand(String command) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                busyDialog.show();
            }
        });
        String url = "http://" + eBEE_gateway.mP2PServer + eBEE_gateway.mLocalPort + "/cgi-bin/config.cgi";
        eBEE_gateway.webAPIDigest.requestCommand(url, command, getResources().getInteger(R.integer.retry_connect));
    }

    /**
     * Each scene in the gateway's list is stamped with owner 255. The one with id 1 becomes
     * nightScene, and if several have that id the last one wins. If none has it, nightScene keeps
     * its earlier value. Each scene then replaces every controller entry with the same owner and
     * id, or is appended when none matches.
     */
    private void getNightScene () {
        boolean isExist;
        sceneController.getScenesByOwnerId(255);
        for (BltcScene scene : eBEE_gateway.socketConnect.sceneItems) {
            scene.ownerId = 255;
            if (scene.sceneId == 1) {
                nightScene = scene;
            }
            isExist = false;
            for (int i = 0; i < sceneController.getScenesByOwnerId(255).size(); i++) {
                if ((sceneController.getScenesByOwnerId(255).get(i).ownerId == scene.ownerId) && (sceneController.getScenesByOwnerId(255).get(i).sceneId == scene.sceneId)) {
                    sceneController.getScenesByOwnerId(255).set(i, scene);
                    isExist = true;
                }
            }
            if (!isExist) {
                sceneController.addScene(scene);
            }

        }
        // Runs after the merge, so the sliders show the scene just received.
        addLightSetting();
    }

    /**
     * Both callbacks store the new value and pass it to updateBrightness or updateCT, which change
     * nightScene and drive the lights live.
     */
    private void setOnChangedListener() {
        onChangedListener = new BrightnessAndColorTemperature.OnChangedListener() {
            @Override
            public void brightnessChanged(int mBrightness) {
                brightnessPress         = true;
                currentBrightness       = mBrightness;
                updateBrightness(currentBrightness);
            }

            @Override
            public void temperatureChanged(int mTemperature) {
                colorTemperaturePress   = true;
                currentCt               = mTemperature;
                updateCT(currentCt);
            }
        };
    }

    /**
     * Copies the night scene's brightness and colour temperature into the fields and sliders on
     * the UI thread.
     */
    private void addLightSetting () {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "addLightSetting");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentBrightness = nightScene.brightness;
                brightnessAndColorTemperature.setBrightness(currentBrightness);
                currentCt = nightScene.colorTemperature;
                brightnessAndColorTemperature.setTemperature(currentCt);
            }
        });
    }

    /**
     * The first change shows the bar. The value is kept in nightScene so Save sends it, and it
     * goes to all lights through address 255.
     */
    private void updateBrightness(final int br) {
        if (first) {
            first = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    twoButtonBar.setVisibility(View.VISIBLE);
                }
            });
        }

        nightScene.brightness = br;

        // Lights are off: power them on first, then apply the level
        if (eBEE_gateway.mPower == 0) {
            eBEE_gateway.socketConnect.setNodePOW(255, true);
            // The level follows 1000 ms after the power-on command. mPower is not changed here, so
            // each change made while it stays 0 sends power-on again.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    eBEE_gateway.socketConnect.setNodeLUX(255, br);
                }
            }, 1000);
        } else {
            eBEE_gateway.socketConnect.setNodeLUX(255, br);
        }
    }

    /**
     * Same path as updateBrightness, but for colour temperature: it shows the bar on the first
     * change, stores the value in nightScene and sends it to address 255, after a power-on and a
     * 1000 ms delay when mPower is 0.
     */
    private void updateCT(final int ct) {
        if (first) {
            first = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    twoButtonBar.setVisibility(View.VISIBLE);
                }
            });
        }

        nightScene.colorTemperature = ct;
        if (eBEE_gateway.mPower == 0) {
            eBEE_gateway.socketConnect.setNodePOW(255, true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    eBEE_gateway.socketConnect.setNodeCT(255, ct);
                }
            }, 1000);
        } else {
            eBEE_gateway.socketConnect.setNodeCT(255, ct);
        }
    }

    private void setTouchEventListener() {
        touchEventListener = new BrightnessAndColorTemperature.OnTouchEventListener() {
            @Override
            public void Event(BrightnessAndColorTemperature.TouchEvent event) {
                switch (event) {
                    case BRIGHTNESS_BAR_DOWN:
                        break;
                    case BRIGHTNESS_BAR_UP:
                        break;
                    case TEMPERATURE_BAR_DOWN:
                        break;
                    case TEMPERATURE_BAR_UP:
                        break;
                }
            }
        };
    }

    /**
     * rec_mode maps off to 0, full to 1 and anything else to 2. night_mode maps off to 0, auto to
     * 2 and anything else to 1. The two event flags are false only for "off". Keys are read in
     * order, so a missing or mistyped key throws after the earlier fields are already written, and
     * skips the save and the finish.
     */
    private void parseJson (String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String videoStatus = jsonObject.getString("rec_mode");
            if (videoStatus.equals("off")) {
                eBEE_gateway.mVideoStatus = 0;
            } else {
                if (videoStatus.equals("full")) {
                    eBEE_gateway.mVideoStatus = 1;
                } else {
                    eBEE_gateway.mVideoStatus = 2;
                }
            }
            String mNight = jsonObject.getString("night_mode");
            if (mNight.equals("off")) {
                eBEE_gateway.mNight = 0;
            } else {
                if (mNight.equals("auto")) {
                    eBEE_gateway.mNight = 2;
                } else {
                    eBEE_gateway.mNight = 1;
                }
            }
            eBEE_gateway.mNightLux = jsonObject.getInt("night_light_level");

            String eventPush = jsonObject.getString("event_push");
            if (eventPush.equals("off")) {
                eBEE_gateway.mPushNotification = false;
            } else {
                eBEE_gateway.mPushNotification = true;
            }
            String eventLight = jsonObject.getString("event_light");
            if (eventLight.equals("off")) {
                eBEE_gateway.mEventLight = false;
            } else {
                eBEE_gateway.mEventLight = true;
            }

            // Stores the updated gateway; when Save was pressed, the activity then closes.
            dbItem = dbItem.putGatewayItemToJSON(eBEE_gateway);
            eBEEDB.update(dbItem);
            if(clickConfirm) {
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
