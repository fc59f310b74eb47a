package tw.com.ralmefen.bncblegateway.UI;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Screen for a gateway's event settings: the recording mode (off, full time, on events), the push
 * notification and the light on events. They are read from and written to the gateway's
 * config.cgi. Save/cancel stay hidden until the first edit, and the reply to a save closes the
 * screen.
 */
public class BltcEventSetting extends Bltc_eBEEActivity implements View.OnClickListener {

    private ImageView                   imgBack;
    private RadioGroup                  recModeGroup;
    private RadioButton                 recOff, recFull, recEvent;
    private Switch                      eventPush, eventLight;
    private TextView                    sdStatus;
    private BltcTwoButtonBar            twoButtonBar;
    private BltcBusyDialog              busyDialog;
    private Handler                     handler;
    private EBEEDB                      eBEEDB;
    private DBItem                      dbItem;
    private int                         position;
    /**
     * Set by save. The next config reply (funID 3) then finishes the activity.
     */
    private boolean                     clickConfirm;
    /**
     * True until the first user edit, which shows the save/cancel bar. Cancel sets it back.
     */
    private boolean                     first;
    /**
     * Set while showSetting fills the controls, so their listeners don't count it as an edit.
     */
    private boolean                     showing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_event_setting);

        // Save uses it as the index into BltcHomeActivity.mGatewayItems.
        position    = getIntent().getIntExtra("POSITION", 0);
        eBEE_position = position;

        imgBack     = (ImageView) findViewById(R.id.image_back); imgBack.setOnClickListener(this);
        recModeGroup= (RadioGroup) findViewById(R.id.group_rec_mode);
        recOff      = (RadioButton) findViewById(R.id.rec_off);
        recFull     = (RadioButton) findViewById(R.id.rec_full);
        recEvent    = (RadioButton) findViewById(R.id.rec_event);
        eventPush   = (Switch) findViewById(R.id.switch_event_push);
        eventLight  = (Switch) findViewById(R.id.switch_event_light);
        sdStatus    = (TextView) findViewById(R.id.sd_status);

        eBEEDB      = new EBEEDB(this);
        dbItem      = new DBItem();
        busyDialog  = new BltcBusyDialog(this);
        handler     = new Handler();
        first       = true;
        clickConfirm= false;
        showing     = false;

        recModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                edited();
            }
        });
        CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                edited();
            }
        };
        eventPush.setOnCheckedChangeListener(switchListener);
        eventLight.setOnCheckedChangeListener(switchListener);

        twoButtonBar    = (BltcTwoButtonBar) findViewById(R.id.event_setting_two_button_bar);
        twoButtonBar.setLeftButtonName(getString(R.string.button_save));
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        twoButtonBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Only notifications from this screen's gateway are handled. 3 carries the config JSON, 6
     * reports a failed web command. Either closes the busy dialog 500 ms later.
     */
    @Override
    protected void ebee_notifyChange(String did, int funID, String msg) {
        if (did.equals(eBEE_gateway.mDID)) {
            switch (funID) {
                case GatewayItem.WEBAPI_POSTCALLBACK:
                    busyDismiss();
                    parseJson(msg);
                    break;
                case GatewayItem.WEBAPI_FAIL:
                    busyDismiss();
                    clickConfirm = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ShowMessenge.showToastMessengeSHORT(BltcEventSetting.this, getString(R.string.ebee_alert_web_api_command_failed));
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Save and cancel are wired only when a gateway exists. The stored values are shown at
        // once, and "{}" asks the gateway for its current ones.
        if (eBEE_gateway != null) {
            twoButtonBar.setOnTwoButtonClickListener(new BltcTwoButtonBar.OnTwoButtonClickListener() {
                @Override
                public void clickLeft() {
                    clickConfirm = true;
                    sendEventCommand();
                }

                @Override
                public void clickRight() {
                    first = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            twoButtonBar.setVisibility(View.INVISIBLE);
                            showSetting();
                        }
                    });
                }
            });
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSetting();
                }
            });
            sendCommand("{}");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                busyDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back :
                onBackPressed();
                break;
        }
    }

    /**
     * The first edit after showing or cancel brings up the save/cancel bar.
     */
    private void edited() {
        if (!showing && first) {
            first = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    twoButtonBar.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Puts the gateway's stored values into the controls. Without a mounted SD card only "off" can
     * be chosen, unless the gateway already records.
     */
    private void showSetting() {
        showing = true;
        switch (eBEE_gateway.mVideoStatus) {
            case GatewayItem.VIDEO_CLOSE:
                recOff.setChecked(true);
                break;
            case GatewayItem.VIDEO_FULL_TIME:
                recFull.setChecked(true);
                break;
            default:
                recEvent.setChecked(true);
                break;
        }
        eventPush.setChecked(eBEE_gateway.mPushNotification);
        eventLight.setChecked(eBEE_gateway.mEventLight);
        boolean sdMount = eBEE_gateway.mSDStatus.equals(GatewayItem.SD_MOUNT);
        recFull.setEnabled(sdMount || recFull.isChecked());
        recEvent.setEnabled(sdMount || recEvent.isChecked());
        sdStatus.setVisibility(sdMount ? View.GONE : View.VISIBLE);
        showing = false;
    }

    /**
     * Builds the config body from the controls, e.g.
     * {"rec_mode":"event","event_push":"on","event_light":"off"}.
     */
    private void sendEventCommand() {
        String recMode;
        if (recFull.isChecked()) {
            recMode = "full";
        } else if (recEvent.isChecked()) {
            recMode = "event";
        } else {
            recMode = "off";
        }
        String configCommand = "{\"rec_mode\":\"" + recMode + "\"," +
                "\"event_push\":\"" + (eventPush.isChecked() ? "on" : "off") + "\"," +
                "\"event_light\":\"" + (eventLight.isChecked() ? "on" : "off") + "\"}";
        sendCommand(configCommand);
    }

    private void sendCommand(String command) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    busyDialog.show();
                }
            });
        }
        // Server and port strings are joined as they stand, with no separator added. The retry
        // count comes from resources.
        String url = "http://" + eBEE_gateway.mP2PServer + eBEE_gateway.mLocalPort + "/cgi-bin/config.cgi";
        eBEE_gateway.webAPIDigest.requestCommand(url, command, getResources().getInteger(R.integer.retry_connect));
    }

    private void busyDismiss() {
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
    }

    /**
     * Maps the config reply onto the gateway. rec_mode "off" gives 0, "full" gives 1, anything
     * else 2. The event flags are true unless "off". The event icon of the home row follows
     * mEventEnable. The reply to a save closes the screen; any other reply refreshes the controls.
     */
    private void parseJson (String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String videoStatus = jsonObject.getString("rec_mode");
            if (videoStatus.equals("off")) {
                eBEE_gateway.mVideoStatus = GatewayItem.VIDEO_CLOSE;
            } else if (videoStatus.equals("full")) {
                eBEE_gateway.mVideoStatus = GatewayItem.VIDEO_FULL_TIME;
            } else {
                eBEE_gateway.mVideoStatus = GatewayItem.VIDEO_EVENT;
            }
            eBEE_gateway.mPushNotification = !jsonObject.getString("event_push").equals("off");
            eBEE_gateway.mEventLight = !jsonObject.getString("event_light").equals("off");
            switch (jsonObject.getInt("sd_status")) {
                case 0:
                    eBEE_gateway.mSDStatus = GatewayItem.SD_UNMOUNT;
                    break;
                case 1:
                    eBEE_gateway.mSDStatus = GatewayItem.SD_MOUNT;
                    break;
                case 2:
                    eBEE_gateway.mSDStatus = GatewayItem.SD_ERROR;
                    break;
            }
            eBEE_gateway.mEventEnable = eBEE_gateway.mPushNotification || eBEE_gateway.mEventLight || (eBEE_gateway.mVideoStatus == GatewayItem.VIDEO_EVENT);
            eBEE_gateway.setEvent();
            eBEE_gateway.setRec_resId();

            // Keeps the home screen's list entry and map entry pointing at this same gateway
            // object.
            BltcHomeActivity.mGatewayItems.set(position, eBEE_gateway);
            BltcHomeActivity.mGatewayMap.put(eBEE_gateway.mDID, eBEE_gateway);
            dbItem = dbItem.putGatewayItemToJSON(eBEE_gateway);
            eBEEDB.update(dbItem);

            if (clickConfirm) {
                setResult(RESULT_OK);
                finish();
            } else if (first) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSetting();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
