/*
 * Reads which group each of a remote's four keys drives, shows the choices by name and writes them
 * back through the gateway socket. On each resume without a saved result, the group list is
 * requested; its reply is kept in groupItems and triggers the key-group request, whose reply is
 * copied into nodeItem.settingIds and drawn. Save sends settingIds and waits for a change or
 * trigger-listen notification before opening the completion screen. One timeoutRunnable on handler
 * covers the list request and the save, while an error reply runs it at once.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Option screen of a remote control on gateways whose firmware predates the 14-key protocol. It
 * shows the group each of the four keys drives, opens BltcRemoteControlSettingActivity to change
 * them and saves them to the remote. As on the switch screen, every gateway request relies on a
 * 5-second timeout that falls back to the instructions screen.
 */
public class BltcRemoteControlSettingOptionActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    /**
     * Request code of the setting screen; onActivityResult accepts a result only under this code.
     */
    public static final int REMOTE_SETTING_CODE = 444;

    private TextView saveBtn, settingBtn;
    /**
     * One label per key, in key order; the label at index i shows settingIds[i].
     */
    private TextView[] currentSettings;
    private final Integer[] currentSettingIds = {
            R.id.current_setting1,
            R.id.current_setting2,
            R.id.current_setting3,
            R.id.current_setting4
    };
    private RelativeLayout relativeLayout;

    private NodeItem nodeItem;
    private ArrayList<GroupItem> groupItems;

    private int meshId, busyCnt;
    private BltcDialogMessage dialogMessage;
    private BltcBusyDialog busyDialog;

    private LiteSwipeDetector swipeDetector;

    /**
     * sendSet is true from Save until a change or trigger-listen reply, and Save is ignored
     * meanwhile. activityResult becomes true only when the setting screen returns RESULT_OK and is
     * not cleared, so every later resume only redraws.
     */
    private boolean sendSet, activityResult;
    private Runnable timeoutRunnable;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_remote_control_setting_option);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);

        sendSet = false;
        activityResult = false;

        groupItems = new ArrayList<>();

        handler = new Handler();

        saveBtn = findViewById(R.id.button_save);
        saveBtn.setOnClickListener(this::onClick);

        settingBtn = findViewById(R.id.button_setting);
        settingBtn.setOnClickListener(this::onClick);

        currentSettings = new TextView[currentSettingIds.length];
        for (int i = 0; i < currentSettingIds.length; i++) {
            currentSettings[i] = findViewById(currentSettingIds[i]);
        }

        relativeLayout = findViewById(R.id.layout_remote_control_setting_option);
        relativeLayout.setOnTouchListener(onTouchListener);

        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

        busyDialog = new BltcBusyDialog(this);
        dialogMessage = new BltcDialogMessage(this);

        // Posted with each gateway request and removed by every gateway reply. Without a reply within
        // 5000 ms the remote is taken as asleep and the instructions screen replaces this one.
        timeoutRunnable = () -> {
            busyDismiss();
            ShowMessenge.DbgLog(getClass().getSimpleName(), "remote timeout");
            Intent intent = new Intent(this, BltcRemoteControlInstructionsActivity.class);
            intent.putExtra("POSITION", eBEE_position);
            intent.putExtra(MainActivity.MESH_ID, meshId);
            startActivity(intent);
            finish();
        };
        handler.postDelayed(timeoutRunnable, 5000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ShowMessenge.DbgLog(getClass().getSimpleName(), "activityResult: " + activityResult);
        if ((eBEE_gateway != null) && (eBEE_gateway.socketConnect != null)) {
            // Fetched again on each resume, so the labels and Save work on the node object the
            // socket currently holds.
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);

            // After the setting screen saved, nodeItem.settingIds holds the new choice, so the
            // remote is not asked again (its reply would overwrite the choice); only the labels
            // are redrawn.
            if (!activityResult) {
                // Starts the chain: the group reply below asks for the keys, and the key reply
                // hides the busy dialog and fills the labels.
                eBEE_gateway.socketConnect.sendGListNoMember();
                busyShow();
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 5000);
            } else {
                showRemoteSetting();
            }
        }
    }

    @Override
    protected void ebee_notifyChange(String did, boolean loseConnect) {
        super.ebee_notifyChange(did, loseConnect);
        // Only notifications from this screen's gateway count; those from other gateways are
        // ignored.
        if (did.equals(eBEE_gateway.mDID)) {
            busyDismiss();
            handler.removeCallbacks(timeoutRunnable);
            // Cleared before the completion screen opens, so a repeated notification cannot open
            // it twice.
            if (sendSet) {
                sendSet = false;
                startCompleted();
            }
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String did, int meshId) {
        // A trigger-listen reply ends a pending save the same way a change notification does.
        super.ebee_notifyTriggerListen(did, meshId);
        if (did.equals(eBEE_gateway.mDID)) {
            busyDismiss();
            handler.removeCallbacks(timeoutRunnable);
            if (sendSet) {
                sendSet = false;
                startCompleted();
            }
        }
    }

    @Override
    protected void ebee_notifyGroupChange(String did, ArrayList groups) {
        super.ebee_notifyGroupChange(did, groups);
        if (did.equals(eBEE_gateway.mDID)) {
            // The busy dialog stays up here; it is hidden by the key reply that follows.
            handler.removeCallbacks(timeoutRunnable);
            groupItems = groups;
            // The groups are kept first, so the key reply can be shown with group names.
            eBEE_gateway.socketConnect.sendNodeGetRemoteKeyGroup(meshId);
        }
    }

    @Override
    protected void ebee_notifyRemoteKetGroup(String did, Integer[] remoteKey) {
        super.ebee_notifyRemoteKetGroup(did, remoteKey);
        if (did.equals(eBEE_gateway.mDID)) {
            busyDismiss();
            handler.removeCallbacks(timeoutRunnable);

            // Copies up to the shorter length: a 4-entry reply into a 4-slot array fills every
            // slot, extra entries are dropped, and slots without a reply entry keep their old
            // value.
            for (int i = 0; i < remoteKey.length && i < nodeItem.settingIds.length; i++) {
                nodeItem.settingIds[i] = remoteKey[i];
                ShowMessenge.DbgLog(getClass().getSimpleName(), "nodeItem.settingIds: " + nodeItem.settingIds[i]);
            }

            showRemoteSetting();
        }
    }

    @Override
    protected void ebee_notifyError(String did) {
        super.ebee_notifyError(did);
        if (did.equals(eBEE_gateway.mDID)) {
            handler.removeCallbacks(timeoutRunnable);
            // The fallback is run at once instead of after 5000 ms, so an error reply goes
            // straight to the instructions screen.
            handler.post(timeoutRunnable);
        }
    }

    private void startCompleted() {
        Intent intent = new Intent(this, BltcPeripheralSettingCompletedActivity.class);
        intent.putExtra("TYPE", 12);
        startActivity(intent);
    }

    private void showRemoteSetting() {
        runOnUiThread(() -> {
            // The same double bound keeps labels and ids index-aligned even if the array is
            // shorter than the four labels.
            for (int i = 0; i < currentSettings.length && i < nodeItem.settingIds.length; i++) {
                currentSettings[i].setText(getSettingName(nodeItem.settingIds[i]));
            }
        });
    }

    /**
     * Above 1000 is a group id, shown by the group's name, or by the default name plus the number
     * when the gateway has no such group; 0x0100 means all lights; anything else is a node.
     */
    private String getSettingName(int id) {
        // Examples: 1003 with no matching group gives the default group name followed by 3; 256
        // (0x0100) gives the all-lights text; 5, and also 1000 itself, are looked up as nodes.
        if (id > 1000) {
            for (int i = 0; i < groupItems.size(); i++) {
                if (groupItems.get(i).groupId == id) {
                    return groupItems.get(i).groupName;
                }
            }
            return getString(R.string.group_default_group_name) + (id - 1000);
        } else if (id == 0x0100) {
            return getString(R.string.light_all_default);
        } else {
            return eBEE_gateway.socketConnect.getNodeItem(id).nodeName;
        }
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every touch on the layout goes to the swipe detector, whose result decides whether
            // the touch is consumed.
            return swipeDetector.detectSwipe(event);
        }
    };
    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toRight() {
            // A right swipe acts as Back; a left swipe does nothing.
            onBackPressed();
        }

        @Override
        public void toLeft() {
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_save:
                startSave();
                break;
            case R.id.button_setting:
                startSetting();
                break;
        }
    }

    private void startSave() {
        // A save already waiting for its reply is not sent again.
        if (sendSet) {
            return;
        }
        // For an offline remote nothing is sent and sendSet stays false; the user is asked to wake
        // the remote instead.
        if (nodeItem.isOnline) {
            busyShow();
            sendSet = true;
            // Sends the array as it stands now, so any changes from the setting screen reach the
            // remote only here.
            eBEE_gateway.socketConnect.sendNodeSetRemoteKeyGroup(meshId, nodeItem.settingIds);
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, 5000);
        } else {
            showOfflinePeripheral();
        }
    }

    /**
     * The setting screen edits nodeItem.settingIds and returns RESULT_OK only on Save.
     */
    private void startSetting() {
        Intent intent = new Intent(this, BltcRemoteControlSettingActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("POSITION", eBEE_position);
        startActivityForResult(intent, REMOTE_SETTING_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Android delivers the result before onResume, so onResume already sees the flag when this
        // screen returns from the setting screen.
        if (requestCode == REMOTE_SETTING_CODE && resultCode == RESULT_OK) {
            activityResult = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a pending timeout so it cannot open the instructions screen after this one is
        // gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void busyShow() {
        // busyCnt never exceeds 1: repeated shows before a dismiss display the dialog once, and a
        // single dismiss hides it.
        if (busyCnt == 0) {
            busyCnt++;
            // The dialog is not shown on an activity that is already finishing.
            if (!isFinishing()) {
                runOnUiThread(() -> busyDialog.show());
            }
        }
    }

    private void busyDismiss() {
        // A dismiss with nothing shown does nothing, so the count cannot go below 0.
        if (busyCnt > 0) {
            busyCnt--;
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }

    private void showOfflinePeripheral() {
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(String.format(getString(R.string.light_peripheral_check_wake_up), nodeItem.nodeName));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        // The button only closes the dialog; the screen stays open so Save can be tried again.
        dialogMessage.setOnButtonClickListener(v -> runOnUiThread(() -> dialogMessage.dismiss()));
        if (!isFinishing()) {
            runOnUiThread(() -> dialogMessage.show());
        }
    }
}
