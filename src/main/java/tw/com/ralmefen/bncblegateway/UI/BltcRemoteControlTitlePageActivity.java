/*
 * Shows the title page for one remote-control node, picked by the mesh ID in the intent, and on a
 * left swipe sends the user to an instructions screen, a setting-option screen or a
 * firmware-update prompt. onResume runs two BltcFWUpdateCheck checks on a connected gateway and
 * caches the NodeItem. If the second check reports a new version, onResume also requests fresh
 * node data behind a busy dialog. The flags sendNodeGet and swipeLeft link that asynchronous
 * request to the swipe, so a node reply or a disconnect navigates only when a swipe is waiting.
 * busyCnt keeps the busy dialog from being shown twice.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Bluetooth.BltcBTLCommand;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

public class BltcRemoteControlTitlePageActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    protected LiteSwipeDetector swipeDetector;
    /**
     * Set when a left swipe on an online node is waiting for a node reply; cleared on each resume
     * so a swipe from an earlier visit cannot trigger navigation later.
     */
    protected boolean swipeLeft;
    protected BltcDialogConfirm dialogConfirm;

    /**
     * Result of the type-2 firmware check in onResume; it chooses which setting-option activity
     * startSettingOption opens.
     */
    protected boolean newRemoteAdd;
    /**
     * Cached node for meshId, refreshed by each gateway callback that concerns it; while it is
     * null, left swipes are ignored.
     */
    protected NodeItem nodeItem;
    /**
     * True while a node request is outstanding, so a repeated swipe sends no second request and
     * only the awaited reply or disconnect acts on the result.
     */
    protected boolean sendNodeGet;
    protected boolean isNew;
    protected int meshId;

    protected BltcBusyDialog busyDialog;
    /**
     * Stays 0 or 1 because BusyShow increments only from 0 and BusyDismiss decrements only above
     * 0.
     */
    protected int busyCnt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_remote_control_title_page);
        // Missing extras fall back to mesh ID 0 and position 0.
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        sendNodeGet = false;
        isNew = false;
        ((ImageView)findViewById(R.id.image_back)).setOnClickListener(this);
        ((ImageView)findViewById(R.id.image_edit)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.layout_remote_title_page)).setOnTouchListener(onTouchListener);
        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);
        busyDialog = new BltcBusyDialog(this);
        dialogConfirm = new BltcDialogConfirm(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        swipeLeft = false;
        // Without a connected socket, no check runs and nodeItem keeps its previous value.
        if (BltcRemoteControlTitlePageActivity.this.eBEE_gateway != null && BltcRemoteControlTitlePageActivity.this.eBEE_gateway.socketConnect != null) {
            BltcFWUpdateCheck bltcFWUpdateCheck = new BltcFWUpdateCheck(this, BltcRemoteControlTitlePageActivity.this, BltcRemoteControlTitlePageActivity.this.eBEE_position,
                    BltcRemoteControlTitlePageActivity.this.eBEE_gateway, 0, null, null);
            // The first check (type 0) shows its message when getNewVer returns false.
            if (!bltcFWUpdateCheck.getNewVer()) {
                bltcFWUpdateCheck.showMessage();
            }

            BltcFWUpdateCheck updateCheck = new BltcFWUpdateCheck(this, this, eBEE_position,
                    eBEE_gateway, 2, null, null);
            newRemoteAdd = updateCheck.getNewVer();
            nodeItem = BltcRemoteControlTitlePageActivity.this.eBEE_gateway.socketConnect.getNodeItem(meshId);

            // The busy dialog stays up until ebee_notifyNodeChange or ebee_disconnect clears
            // sendNodeGet for this gateway.
            if (newRemoteAdd) {
                eBEE_gateway.socketConnect.sendNodeGet(meshId);
                sendNodeGet = true;
                BusyShow();
            }
        }
    }

    @Override
    protected void ebee_notifyNodeChange(String DID, ArrayList<NodeItem> arNodeItem) {
        super.ebee_notifyNodeChange(DID, arNodeItem);
        // Acts only on replies from this activity's gateway while a request is pending, so
        // unrelated node updates are not taken as the answer.
        if( DID.equals(eBEE_gateway.mDID) && sendNodeGet == true ) {
            sendNodeGet = false;
            BusyDismiss();
            nodeItem = BltcRemoteControlTitlePageActivity.this.eBEE_gateway.socketConnect.getNodeItem(meshId);
            BltcBTLCommand mBltcBTLCommand = new BltcBTLCommand(this, this.getAssets());
            // isNew is the negation of updateEnable(node version, "V1.2"), and it decides between
            // the setting screens and the update prompt.
            isNew = !(mBltcBTLCommand.updateEnable(nodeItem.version, "V1.2"));
            mBltcBTLCommand.doDestroy();
            // Without a pending swipe the result is only cached; the next swipe sends a fresh
            // request because sendNodeGet is now false.
            if( swipeLeft ) {
                if( isNew ) {
                    startRemoteControlSettingOption();
                } else {
                    showUpdateRemote();
                }
            }
        }
    }

    @Override
    protected void ebee_disconnect(String DID, String function) {
        super.ebee_disconnect(DID, function);
        // The busy dialog is dismissed on any disconnect of this gateway, whatever the function
        // text.
        if( DID.equals(eBEE_gateway.mDID) ) {
            BusyDismiss();
            if( function.equals("Offline") || function.equals("Not found device") ) {
                // Only a pending node request with a waiting swipe falls back to the instructions
                // screen.
                if( sendNodeGet == true ) {
                    sendNodeGet = false;
                    if ( swipeLeft ) {
                        startInstructions();
                    }
                }
            }
        }
    }

    protected void startInstructions() {
        Intent intent = new Intent(BltcRemoteControlTitlePageActivity.this, BltcRemoteControlInstructionsActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
    }

    @Override
    protected void ebee_notifyChange(String DID, boolean isGroupChange) {
        super.ebee_notifyChange(DID, isGroupChange);
        // Null and DID checks keep other gateways' changes from overwriting the cached node.
        if( eBEE_gateway.socketConnect != null && DID.equals(eBEE_gateway.mDID) ) {
            nodeItem = BltcRemoteControlTitlePageActivity.this.eBEE_gateway.socketConnect.getNodeItem(meshId);
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String DID, int triggerMeshId) {
        super.ebee_notifyTriggerListen(DID, triggerMeshId);
        // Also filtered by triggerMeshId, so triggers from other nodes on the same gateway are
        // ignored.
        if( eBEE_gateway.socketConnect != null && DID.equals(eBEE_gateway.mDID) && triggerMeshId == meshId) {
            nodeItem = BltcRemoteControlTitlePageActivity.this.eBEE_gateway.socketConnect.getNodeItem(meshId);
        }
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The detector's result is returned as whether the touch was consumed.
            return swipeDetector.detectSwipe(event);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;

            case R.id.image_edit:
                startSwitchEdit();
                break;
        }
    }

    private void startSwitchEdit() {
        Intent intent = new Intent(BltcRemoteControlTitlePageActivity.this, BltcLightEditActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
    }

    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener(){
        @Override
        public void toLeft() {

            // A swipe before onResume has cached the node does nothing.
            if( nodeItem == null ) {
                return;
            }
            // An offline node goes straight to instructions without asking the gateway.
            if( nodeItem.isOnline == false ) {
                startInstructions();
            } else {
                swipeLeft = true;
                // If a request is already in flight, swipeLeft alone makes its reply navigate.
                if( sendNodeGet == false ) {
                    sendNodeGet = true;
                    BusyShow();
                    eBEE_gateway.socketConnect.sendNodeGet(meshId);
                }
            }
        }

        @Override
        public void toRight() {

        }
    };

    private void startRemoteControlSettingOption() {
        // Checked again because the fresh reply may report the node offline.
        if (nodeItem.isOnline == false) {
            startInstructions();
        } else {
            startSettingOption();
        }
    }

    protected void startSettingOption() {
        Intent intent;
        if( newRemoteAdd ) {
            intent = new Intent(BltcRemoteControlTitlePageActivity.this, BltcRemoteControlSettingOptionNewActivity.class);
        } else {
            intent = new Intent(BltcRemoteControlTitlePageActivity.this, BltcRemoteControlSettingOptionActivity.class);
        }
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
    }

    /**
     * Skipped while finishing; runOnUiThread lets gateway callbacks on other threads call this.
     */
    private void BusyShow() {
        if (!isFinishing()) {
            if (busyCnt == 0) {
                busyCnt++;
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
     * Safe to call when nothing is shown, since it does nothing at 0.
     */
    private void BusyDismiss() {
        if( busyCnt > 0 ) {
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
     * Both buttons only dismiss the dialog; no update is started from here.
     */
    private void showUpdateRemote() {
        dialogConfirm.setTitle(context.getString(R.string.ebee_warning_title));
        dialogConfirm.setMessage(context.getString(R.string.ebee_alert_update_fw));
        dialogConfirm.setButtonName(context.getString(R.string.button_confirm),context.getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        dialogConfirm.dismiss();
                    }
                });
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        dialogConfirm.dismiss();
                    }
                });
            }
        });
        // Not shown while the activity is finishing.
        if( !isFinishing () ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogConfirm.show();
                }
            });
        }
    }

}
