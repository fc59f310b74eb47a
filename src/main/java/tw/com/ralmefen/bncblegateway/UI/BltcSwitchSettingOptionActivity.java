/*
 * Lets the user view and save which target a switch node controls, through an eBEE gateway. On
 * resume it asks the gateway for the group list. ebee_notifyGroupChange then asks for the node's
 * remote key group. ebee_notifyRemoteKetGroup fills settingIds and selectedIds and shows the
 * current target. Save sends selectedIds after a 4000 ms delay and waits for a change or trigger
 * notification, which opens the completed screen; the setting button opens a selection screen
 * whose OK result makes later resumes skip the gateway query. One 5000 ms timeout runnable is
 * re-armed with each request, cleared by replies and fired at once on error, and it sends the user
 * to the instructions screen.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcSwitchSettingOptionActivity extends Bltc_eBEEActivity implements View.OnClickListener{

    public static final int SWITCH_ALL = 0;
    public static final int SWITCH_SINGLE = 1;
    public static final int SWITCH_GROUP = 2;
    /**
     * Request code passed to startActivityForResult in startSelect; onActivityResult does not
     * check it, so any RESULT_OK return sets activityResult.
     */
    public static final int SWITCH_SETTING_CODE = 333;


    private LinearLayout twoButtonBar, layoutCurrent, layoutOption;
    private TextView saveBtn, settingBtn, currentSetting;
    private RelativeLayout relativeLayout;

    private NodeItem nodeItem;
    /**
     * Target ids sent on save, always the same length as nodeItem.settingIds; onResume rebuilds it
     * keeping only index 0 from the node, and the gateway's remote key reply then overwrites it.
     */
    private Integer[] selectedIds;
    private ArrayList<GroupItem> groupItems;

    /**
     * busyCnt only ever holds 0 or 1 because busyShow increments only from 0, so repeated busyShow
     * calls show the dialog once and a single busyDismiss hides it.
     */
    private int meshId, busyCnt;
    private BltcDialogMessage dialogMessage;
    private BltcBusyDialog busyDialog;

    private LiteSwipeDetector swipeDetector;

    /**
     * sendSet is true from the moment the save command is sent until the next change or trigger
     * notification consumes it; activityResult is set by an OK result and never cleared, so once
     * true every later resume redraws instead of querying the gateway.
     */
    private boolean sendSet, activityResult;
    private Runnable timeoutRunnable;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_switch_setting_option);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        // Both extras default to 0 when absent and are forwarded to the instructions and selection
        // screens.
        eBEE_position = getIntent().getIntExtra("POSITION", 0);

        sendSet = false;
        activityResult = false;

        groupItems = new ArrayList<>();

        handler = new Handler();

        saveBtn = findViewById(R.id.button_save);
        saveBtn.setOnClickListener(this::onClick);

        settingBtn = findViewById(R.id.button_setting);
        settingBtn.setOnClickListener(this::onClick);

        currentSetting = findViewById(R.id.current_setting);

        layoutCurrent = findViewById(R.id.layout_current_setting);
        layoutOption = findViewById(R.id.layout_option);
        twoButtonBar = findViewById(R.id.layout_two_button);

        relativeLayout = findViewById(R.id.layout_switch_setting_option);
        relativeLayout.setOnTouchListener(onTouchListener);

        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

        busyDialog = new BltcBusyDialog(this);
        dialogMessage = new BltcDialogMessage(this);

        // The timeout is posted at creation and with each later gateway request. Each gateway reply handler removes it; if none
        // arrives within 5000 ms, this screen is replaced by the instructions screen.
        if (timeoutRunnable == null) {
            timeoutRunnable = () -> {
                busyDismiss();
                ShowMessenge.DbgLog(getClass().getSimpleName(), "switch timeout");
                Intent intent = new Intent(this, BltcSwitchInstructionsActivity.class);
                intent.putExtra("POSITION", eBEE_position);
                intent.putExtra(MainActivity.MESH_ID, meshId);
                startActivity(intent);
                finish();
            };
            handler.postDelayed(timeoutRunnable, 5000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ShowMessenge.DbgLog(getClass().getSimpleName(), "activityResult: " + activityResult);
        if ((eBEE_gateway != null) && (eBEE_gateway.socketConnect != null)){
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            // For example settingIds {1003, 5, 7} gives selectedIds {1003, 0, 0}; nodeItem is used
            // without a null check, so the gateway must know this mesh id.
            selectedIds = new Integer[nodeItem.settingIds.length];
            for (int i = 0; i < nodeItem.settingIds.length; i++) {
                if (i == 0)
                    selectedIds[i] = nodeItem.settingIds[i];
                else
                    selectedIds[i] = 0;
            }

            // When returning from the selection screen Android delivers onActivityResult before
            // onResume, so an OK there makes this branch redraw from the node item just fetched
            // rather than asking the gateway again.
            if (!activityResult) {
                eBEE_gateway.socketConnect.sendGListNoMember();
                busyShow();
                // Removing before posting restarts the 5000 ms window, so the post made in
                // onCreate cannot fire early.
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 5000);
            }else {
                showSwitchSettting();
            }

        }
    }

    @Override
    protected void ebee_notifyChange(String did, boolean loseConnect) {
        super.ebee_notifyChange(did, loseConnect);
        // Only notifications from this screen's gateway DID are handled; nodeItem.meshId is read,
        // so nodeItem must already have been set by onResume.
        if (did.equals(eBEE_gateway.mDID)) {
            busyDismiss();
            handler.removeCallbacks(timeoutRunnable);
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(nodeItem.meshId);
            // A change arriving while sendSet is true is taken as the reply to the save; clearing
            // the flag first stops a second notification from opening the completed screen again.
            if (sendSet) {
                sendSet = false;
                startCompleted();
            }
            ShowMessenge.DbgLog(getClass().getSimpleName(), nodeItem.toString());
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String did, int meshId) {
        super.ebee_notifyTriggerListen(did, meshId);
        if (did.equals(eBEE_gateway.mDID)) {
            busyDismiss();
            // Handled exactly like ebee_notifyChange, so a trigger notification after a save also
            // completes it.
            handler.removeCallbacks(timeoutRunnable);
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(nodeItem.meshId);
            if (sendSet) {
                sendSet = false;
                startCompleted();
            }
            ShowMessenge.DbgLog(getClass().getSimpleName(), nodeItem.toString());
        }
    }

    @Override
    protected void ebee_notifyGroupChange(String did, ArrayList groups) {
        super.ebee_notifyGroupChange(did, groups);
        if (did.equals(eBEE_gateway.mDID)) {
            // The timeout is cleared but not re-armed and the busy dialog stays up, so the remote
            // key request below has no deadline; its reply dismisses the busy dialog.
            handler.removeCallbacks(timeoutRunnable);
            groupItems = groups;
            ShowMessenge.DbgLog(getClass().getSimpleName(), "groups: " + groupItems);
            eBEE_gateway.socketConnect.sendNodeGetRemoteKeyGroup(meshId);
        }
    }

    @Override
    protected void ebee_notifyRemoteKetGroup(String did, Integer[] remoteKey) {
        super.ebee_notifyRemoteKetGroup(did, remoteKey);
        if (did.equals(eBEE_gateway.mDID)) {
            busyDismiss();
            handler.removeCallbacks(timeoutRunnable);

            // Copies each reply entry by index into both nodeItem.settingIds and selectedIds; a
            // reply longer than settingIds throws ArrayIndexOutOfBoundsException, and a shorter
            // one leaves the remaining entries unchanged.
            for (int i = 0; i<remoteKey.length; i++) {
                nodeItem.settingIds[i] = remoteKey[i];
                selectedIds[i] = remoteKey[i];
                ShowMessenge.DbgLog(getClass().getSimpleName(), "nodeItem.settingIds: " + nodeItem.settingIds[i]);
            }

            showSwitchSettting();
        }
    }

    @Override
    protected void ebee_notifyError(String did) {
        super.ebee_notifyError(did);
        if (did.equals(eBEE_gateway.mDID)) {
            handler.removeCallbacks(timeoutRunnable);
            // Posting the timeout runnable at once makes an error act exactly like a timeout: busy
            // dialog dismissed and a redirect to the instructions screen.
            handler.post(timeoutRunnable);
        }
    }

    private void startCompleted() {
        Intent intent = new Intent(this, BltcPeripheralSettingCompletedActivity.class);
        // This screen is not finished, so back from the completed screen returns here.
        intent.putExtra("TYPE", 20);
        startActivity(intent);
    }

    /**
     * Only settingIds[0] decides the label; the work is posted to the UI thread so it can be
     * called from gateway callbacks.
     */
    private void showSwitchSettting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ids above 1000 are groups: the label is the name of the last groupItems entry
                // whose groupId matches, or empty if none does; with no groups loaded it is the
                // default group name plus id minus 1000, so 1003 gives the default name followed
                // by 3.
                if (nodeItem.settingIds[0] > 1000) {
                    if (groupItems.size() > 0){
                        String gName = "";
                        for (int i = 0; i < groupItems.size(); i++) {
                            if (groupItems.get(i).groupId == nodeItem.settingIds[0]) {
                                gName = groupItems.get(i).groupName;
                            }
                        }
                        currentSetting.setText(gName);
                    }else {
                        currentSetting.setText(getString(R.string.group_default_group_name) + (nodeItem.settingIds[0]-1000));
                    }
                }else if (nodeItem.settingIds[0] == 0x0100) {
                    currentSetting.setText(getString(R.string.light_all_default));
                }else {
                    NodeItem item = eBEE_gateway.socketConnect.getNodeItem(nodeItem.settingIds[0]);
                    currentSetting.setText(item.nodeName);
                }
            }
        });
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The detector's result tells Android whether the touch was consumed.
            return swipeDetector.detectSwipe(event);
        }
    };
    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toRight() {
            // A right swipe behaves like back, leaving this screen for the previous one.
            startSwitchTitlePage();
        }

        @Override
        public void toLeft() {
        }
    };

    private void startSwitchTitlePage() {
        onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_save:
                startSave();
                break;
            case R.id.button_setting:
                startSelect();
                break;
        }
    }

    private void startSave() {
        // The busy dialog covers the 4000 ms wait before the command is sent.
        busyShow();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If a save is already waiting for its reply, a later tap only hides the busy
                // dialog and sends nothing.
                if (!sendSet) {
                    // An offline node gets no command; the wake-up warning dialog is shown
                    // instead.
                    if (nodeItem.isOnline){
                        sendSet = true;
                        // The reply comes through ebee_notifyChange or ebee_notifyTriggerListen,
                        // which see sendSet and open the completed screen; without one the
                        // re-armed timeout fires after 5000 ms.
                        eBEE_gateway.socketConnect.sendNodeSetRemoteKeyGroup(meshId, selectedIds);
                        handler.removeCallbacks(timeoutRunnable);
                        handler.postDelayed(timeoutRunnable, 5000);
                    }else {
                        busyDismiss();
                        showOfflinePeripheral();
                    }
                }else {
                    busyDismiss();
                }
            }
        },4000);
    }

    private void startSelect() {
        Intent intent = new Intent(this, BltcSwitchSelectedOptionActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("POSITION", eBEE_position);
        startActivityForResult(intent, SWITCH_SETTING_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK){
            activityResult = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the timeout and any pending save runnable so neither runs after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void busyShow() {
        if (busyCnt == 0) {
            busyCnt++;
            if (!isFinishing()) {
                runOnUiThread(() -> busyDialog.show());
            }
        }
    }

    private void busyDismiss() {
        if (busyCnt > 0) {
            busyCnt--;
            // Dialog calls go through runOnUiThread so these helpers work when called from the
            // delayed save or gateway callbacks.
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }

    private void showOfflinePeripheral() {
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        // The warning text is formatted with the node's name.
        dialogMessage.setMessage(String.format(getString(R.string.light_peripheral_check_wake_up), nodeItem.nodeName));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogMessage.dismiss();
                    }
                });
            }
        });
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogMessage.show();
                }
            });
        }
    }
}
