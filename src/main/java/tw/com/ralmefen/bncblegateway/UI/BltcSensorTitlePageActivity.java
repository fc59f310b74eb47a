/*
 * Shows the title page for a motion sensor and, on a left swipe, reads the sensor's settings from
 * the gateway before opening the setting option page. The read uses sendNodeGetMotionSensorV2 and,
 * for any typeId other than 32, a second sendNodeGetMMWavePh13Sensor; ebee_notifyNodeGetMotion
 * moves between these steps through the getInfo and getMMWavePh13Info flags. Errors resend the
 * pending request while retries remain, and offline nodes go to the instructions page instead.
 * motionItem is refreshed from the gateway cache on resume and whenever a trigger is heard for
 * this mesh id.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcSensorTitlePageActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    /**
     * getInfo marks a pending V2 read and, after a typeId 32 reply, stays true so later left
     * swipes open the option page directly; getMMWavePh13Info marks the pending second read.
     */
    private boolean
            getInfo,
            getMMWavePh13Info;

    private int meshId;

    /**
     * Latest known state of the node; it is null until onResume finds the gateway, and left swipes
     * are ignored while it is null.
     */
    private NodeItem
            motionItem;

    private BltcBusyDialog
            busyDialog;

    /**
     * retry is loaded once from retry_connect in onCreate and is shared by both read steps and by
     * later swipes.
     */
    private int
            busyCnt,
            retry;

    private LiteSwipeDetector
            swipeDetector;

    private BltcDialogMessage
            dialogMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_sensor_title_page);

        getMMWavePh13Info = false;
        getInfo = false;

        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        motionItem = null;
        busyCnt = 0;
        retry = getResources().getInteger(R.integer.retry_connect);

        busyDialog = new BltcBusyDialog(this);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);

        dialogMessage = new BltcDialogMessage(this);

        ((ImageView) findViewById(R.id.sensor_title_page_image_back)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.sensor_title_page_layout_motion_title_page)).setOnTouchListener(onTouchListener);

        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null)
            motionItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
    }

    private final View.OnTouchListener
            onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return swipeDetector.detectSwipe(event);
        }
    };

    private final LiteSwipeDetector.LiteSwipeListener
            swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toLeft() {
            if (motionItem == null) return;
            // An online node starts the first read, or opens the option page at once when getInfo
            // is already set; an offline node goes to the instructions page without any request.
            if (motionItem.isOnline) {
                if (!getInfo) {
                    getInfo = true;
                    eBEE_gateway.socketConnect.sendNodeGetMotionSensorV2(meshId);
                    busyShow();
                }
                else startSettingOption();
            } else {
                Intent intent = new Intent(BltcSensorTitlePageActivity.this, BltcSensorInstructionsActivity.class);
                intent.putExtra(MainActivity.MESH_ID, meshId);
                intent.putExtra("POSITION", eBEE_position);
                startActivity(intent);
            }
        }

        @Override
        public void toRight() {

        }
    };

    @Override
    protected void ebee_notifyError(String deviceId) {
        super.ebee_notifyError(deviceId);

        if(deviceId.equals(eBEE_gateway.mDID)) {
            // A failed read is resent for whichever step is pending, using up one retry each time,
            // and the failure dialog appears once retry reaches 0; for example, with retry 2, two
            // errors are resent and the third shows the dialog.
            if (getInfo) {
                if (retry > 0) {
                    retry--;
                    eBEE_gateway.socketConnect.sendNodeGetMotionSensorV2(meshId);
                    busyShow();
                } else showFailed();
            }
            else if (getMMWavePh13Info) {
                if (retry > 0) {
                    retry--;
                    eBEE_gateway.socketConnect.sendNodeGetMMWavePh13Sensor(meshId);
                    busyShow();
                } else showFailed();
            }
        }
    }

    @Override
    protected void ebee_notifyNodeGetMotion(String deviceId, NodeItem data) {
        super.ebee_notifyNodeGetMotion(deviceId, data);

        if(eBEE_gateway.mDID.equals(deviceId)) {
            if(getInfo) {
                motionItem = data;
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "ebee_notifyNodeGetMotion getInfo: " + data.motionV2ToString());

                // typeId 32 needs only the V2 data; other types clear getInfo and request the
                // MMWave data while the busy dialog stays open.
                if (motionItem.typeId == 32) {
                    busyDismiss();
                    startSettingOption();
                } else {
                    getInfo = false;
                    getMMWavePh13Info = true;
                    eBEE_gateway.socketConnect.sendNodeGetMMWavePh13Sensor(meshId);
                }
            }
            else if (getMMWavePh13Info){
                busyDismiss();
                // The second reply replaces motionItem before the option page opens.
                motionItem = data;
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "ebee_notifyNodeGetMotion getMMWavePh13Info: " + data.sensorToString());
                startSettingOption();
            }
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String deviceId, int triggerMeshId) {
        super.ebee_notifyTriggerListen(deviceId, triggerMeshId);

        // A trigger for this node reloads motionItem from the gateway cache.
        if (deviceId.equals(eBEE_gateway.mDID) && (triggerMeshId == meshId)) {
            motionItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
        }
    }

    @Override
    protected void ebee_disconnect(String deviceId, String msg) {
        super.ebee_disconnect(deviceId, msg);

        // Only the two listed disconnect messages are treated as failures.
        if(deviceId.equals(eBEE_gateway.mDID) && (msg.equals("Not found device") || msg.equals("Timeout"))) showFailed();
    }

    @Override
    protected void ebee_notifyOTAMode(String deviceId, boolean isOTA) {
        super.ebee_notifyOTAMode(deviceId, isOTA);

        if(deviceId.equals(eBEE_gateway.mDID)) showFailed();
    }

    @Override
    protected void ebee_notifyPairMode(String deviceId, boolean isPairMode) {
        super.ebee_notifyPairMode(deviceId, isPairMode);

        if(deviceId.equals(eBEE_gateway.mDID)) showFailed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.sensor_title_page_image_back:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    private void showFailed() {
        busyDismiss();

        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.ebee_alert_web_api_command_failed));
        dialogMessage.setOnButtonClickListener(view -> {
            // Closing the dialog clears getInfo, so the next left swipe starts a new read.
            getInfo = false;
            runOnUiThread(() -> dialogMessage.dismiss());
        });
        dialogMessage.setButtonName(getString(R.string.button_i_know));

        if(!isFinishing()) runOnUiThread(() -> dialogMessage.show());
    }

    /**
     * Opens the option page for an online node and the instructions page otherwise; does nothing
     * while motionItem is null.
     */
    private void startSettingOption() {
        if (motionItem != null) {
            if (motionItem.isOnline) {
                Intent intent = new Intent(BltcSensorTitlePageActivity.this, BltcSensorSettingOptionActivity.class);
                intent.putExtra(MainActivity.MESH_ID, meshId);
                intent.putExtra("POSITION", eBEE_position);
                startActivity(intent);
            } else {
                Intent intent = new Intent(BltcSensorTitlePageActivity.this, BltcSensorInstructionsActivity.class);
                intent.putExtra(MainActivity.MESH_ID, meshId);
                intent.putExtra("POSITION", eBEE_position);
                startActivity(intent);
            }
        }
    }

    /**
     * Same single-level busy counter as the option page: show only from 0, dismiss only from 1.
     */
    private void busyShow() {
        if(!this.isFinishing() && (busyCnt == 0)){
            busyCnt++;
            runOnUiThread(() -> busyDialog.show());
        }
    }
    private void busyDismiss() {
        if(busyCnt > 0){
            busyCnt--;
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }
}
