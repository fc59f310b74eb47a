/*
 * Entry page for one motion-sensor node. A left swipe on an online node fetches its motion
 * settings from the gateway and then opens the motion setting screen; for an offline node it opens
 * the instructions screen. The static getInfo flag records that a fetch has been started. Once it
 * is set, later swipes skip the fetch and open the setting screen directly; only onCreate or
 * dismissing the failure dialog clears it. Gateway errors during a pending fetch are resent up to
 * the count from the retry_connect resource before a failure dialog appears.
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

public class BltcMotionTitlePageActivity extends Bltc_eBEEActivity implements View.OnClickListener{
    /**
     * retry holds the number of resends still allowed. It is read once in onCreate and lowered on
     * each resend.
     */
    private int meshId,busyCnt,retry;
    /**
     * fetchPending is true from sending the get-motion request until its reply arrives, so errors
     * outside a fetch trigger no resend.
     */
    private boolean fetchPending;
    private NodeItem motionItem;

    private LiteSwipeDetector swipeDetector;
    private BltcDialogMessage dialogMessage;
    private BltcBusyDialog busyDialog;
    /**
     * getInfo is static, so every instance of this page shares its value.
     */
    public static boolean getInfo;

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return swipeDetector.detectSwipe(motionEvent);
        }
    };

    private final LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toLeft() {
            // Until onResume has found the node, a left swipe does nothing.
            if(motionItem == null) {
                return;
            }
            if(motionItem.isOnline) {
                // The first swipe on an online node asks the gateway for its motion settings, and
                // ebee_notifyNodeGetMotion then opens the setting screen.
                if (!getInfo) {
                    getInfo = true;
                    fetchPending = true;
                    eBEE_gateway.socketConnect.sendNodeGetMotionSensor(meshId);
                    busyShow();
                } else {
                    startMotionSettingOption();
                }
            }else {
                Intent intent = new Intent(BltcMotionTitlePageActivity.this, BltcMotionInstructionsActivity.class);
                intent.putExtra(MainActivity.MESH_ID,meshId);
                intent.putExtra("POSITION",eBEE_position);
                startActivity(intent);
            }
        }

        @Override
        public void toRight() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_motion_title_page);
        // Resetting the static flag here makes each newly created page fetch the settings once
        // more.
        getInfo = false;
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID,0);
        motionItem = null;
        busyCnt =0;
        retry = getResources().getInteger(R.integer.retry_connect);
        busyDialog = new BltcBusyDialog(BltcMotionTitlePageActivity.this);
        eBEE_position = getIntent().getIntExtra("POSITION",0);
        dialogMessage = new BltcDialogMessage(this);

        ((ImageView)findViewById(R.id.image_back)).setOnClickListener(this);
        ((ImageView)findViewById(R.id.image_edit)).setOnClickListener(this);

        ((RelativeLayout)findViewById(R.id.layout_motion_title_page)).setOnTouchListener(onTouchListener);
        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(eBEE_gateway !=null && eBEE_gateway.socketConnect!=null){
            BltcFWUpdateCheck checkUpdate = new BltcFWUpdateCheck(BltcMotionTitlePageActivity.this,BltcMotionTitlePageActivity.this,eBEE_position,eBEE_gateway,1,null,null);
            if(!checkUpdate.getNewVer()) {
                checkUpdate.showMessage();
            }

            // Taking the node from the connection on each resume lets the swipe handler see its
            // current isOnline state.
            motionItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
        }
    }

    @Override
    protected void ebee_notifyError(String did) {
        super.ebee_notifyError(did);
        // Errors are handled only while a fetch is pending. With retry_connect at 3, for example,
        // three resends are made and the fourth error shows the failure dialog.
        if(did.equals(eBEE_gateway.mDID) && getInfo && fetchPending){
            if(retry >0) {
                retry--;
                eBEE_gateway.socketConnect.sendNodeGetMotionSensor(meshId);
                // busyShow does nothing here when the dialog is already up, since busyCnt is still
                // 1.
                busyShow();
            }else {
                showFailed();
            }
        }
    }

    @Override
    protected void ebee_notifyNodeGetMotion(String did, NodeItem nodeItem) {
        super.ebee_notifyNodeGetMotion(did, nodeItem);
        // Because getInfo stays true after the first fetch, any later motion reply for this
        // gateway also opens the setting screen. The reply replaces motionItem, so the online
        // check uses the fetched item.
        if(eBEE_gateway.mDID.equals(did) && getInfo) {
            busyDismiss();
            fetchPending = false;
            motionItem = nodeItem;
            ShowMessenge.DbgLog(getClass().getSimpleName(),"ebee_notifyNodeGetMotion: "+motionItem.motionToString());
            startMotionSettingOption();

        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String did, int meshId) {
        super.ebee_notifyTriggerListen(did, meshId);
        // Trigger events for this node refresh motionItem from the connection's node table.
        if(did.equals(eBEE_gateway.mDID)&&meshId == this.meshId){
            motionItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
        }
    }

    @Override
    protected void ebee_disconnect(String did, String error) {
        super.ebee_disconnect(did, error);
        if(did.equals(eBEE_gateway.mDID)&& error.equals("Not found device")){
            showFailed();
        }
    }

    @Override
    protected void ebee_notifyOTAMode(String did, boolean mode) {
        super.ebee_notifyOTAMode(did, mode);
        if(did.equals(eBEE_gateway.mDID)){
            showFailed();
        }
    }

    @Override
    protected void ebee_notifyPairMode(String did, boolean mode) {
        super.ebee_notifyPairMode(did, mode);
        if(did.equals(eBEE_gateway.mDID)){
            showFailed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_edit:
                startMotionEdit();
                break;
            default:
                break;
        }
    }
    private void startMotionEdit(){
        Intent intent = new Intent(BltcMotionTitlePageActivity.this,BltcLightEditActivity.class);
        intent.putExtra(MainActivity.MESH_ID,meshId);
        intent.putExtra("POSITION",eBEE_position);
        startActivity(intent);
    }

    private void showFailed() {
        busyDismiss();
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.ebee_alert_web_api_command_failed));
        // Dismissing the dialog clears getInfo, so the next left swipe starts a new fetch.
        dialogMessage.setOnButtonClickListener((view)->{getInfo = false;
            runOnUiThread(()->{
                dialogMessage.dismiss();
            });
        });
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        if(!isFinishing()) {
            runOnUiThread(() -> {
                dialogMessage.show();
            });
        }
    }

    /**
     * A null item opens nothing, and an offline item leads to the instructions screen instead of
     * the settings.
     */
    private void startMotionSettingOption(){
        if(motionItem !=null){
            if(motionItem.isOnline) {
                Intent intent = new Intent(BltcMotionTitlePageActivity.this, BltcMotionSettingOptionActivity.class);
                intent.putExtra(MainActivity.MESH_ID, meshId);
                intent.putExtra("POSITION",eBEE_position);
                startActivity(intent);
            }else {
                Intent intent = new Intent(BltcMotionTitlePageActivity.this, BltcMotionInstructionsActivity.class);
                intent.putExtra(MainActivity.MESH_ID, meshId);
                intent.putExtra("POSITION",eBEE_position);
                startActivity(intent);
            }
        }
    }

    /**
     * busyCnt stays at 0 or 1, so the dialog is shown once no matter how many resends call this.
     */
    private void busyShow() {
        if(!isFinishing()) {
            if(busyCnt ==0) {
                busyCnt++;
                runOnUiThread(() -> {
                    busyDialog.show();
                });
            }
        }
    }

    private void busyDismiss() {
        if(busyCnt >0) {
            busyCnt--;
            runOnUiThread(()->{
                busyDialog.dismiss();
            });
        }
    }
}
