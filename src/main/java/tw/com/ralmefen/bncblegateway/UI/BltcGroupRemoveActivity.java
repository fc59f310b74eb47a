/*
 * Lets the user pick one or more gateway groups and deletes them one at a time. Confirming first
 * warns about any selected group that has an offline member. Continuing collects the selected
 * group ids and starts removeGroup at position 0 behind a busy dialog. Each removeGroup step
 * deletes the group's database rows and owned scenes, asks the gateway to drop the group and
 * updates the percentage. The gateway's group-deleted notification triggers the next step 500 ms
 * later; after the last id the activity finishes. index, groupIds and clickBtn are the shared
 * state that links these steps.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.BltcUtil;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.BltcScene;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.SceneController;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcGroupRemoveActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    private ImageView imageBack;
    private GridView gridGroups;
    private BltcTwoButtonBar twoButtonBar;
    private BltcGroupRemoveListAdapter mAdapter;
    private EBEEDB eBEEDB;
    private DBItem dbItem;
    private ArrayList<DBItem> groupDBItems;
    private BltcBusyMessageDialog busyDialog;
    private Handler mHandler;
    private ArrayList<GroupItem> groupItems;
    private SceneController sceneController = SceneController.getInstance();

    /**
     * Becomes true once deletion starts. It stops go from running a second pass and makes
     * ebee_notifyGroupDel react only to deletions this screen requested.
     */
    private boolean clickBtn;
    /**
     * busyCount stays at 0 or 1, so the busy dialog is shown at most once. index is the position
     * in groupIds that is being removed now.
     */
    private int busyCount, totalDel, index;
    private ArrayList<Integer> groupIds;
    private BltcDialogMessage dialogMessage;
    private GroupItem groupItem;

    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {

        final Runnable go = new Runnable() {
            @Override
            public void run() {
                if (!clickBtn) {
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        if (mAdapter.isSelected(i)) {
                            groupIds.add(mAdapter.getGroupItem(i).groupId);
                        }
                    }
                    // totalDel is the number of selected ids. If none are selected, an error
                    // dialog is shown and nothing is deleted.
                    totalDel = groupIds.size();
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "groupIds: " + String.valueOf(groupIds));
                    if (totalDel == 0) {
                        showDelError();
                    } else {
                        // Only the first group is removed here; the others follow from
                        // ebee_notifyGroupDel as the gateway confirms each deletion.
                        removeGroup(0);
                        clickBtn = true;
                        busyShow();
                    }
                }
            }
        };

        // Cancel, or declining the offline warning, leaves the screen without deleting anything.
        final Runnable noGo = () -> onBackPressed();

        @Override
        public void clickLeft() {
            boolean hasOffLine = false;
            // Each selected group with an offline member gets its own warning, whose continue and
            // cancel buttons run go and noGo.
            for (int i = 0; i < mAdapter.getCount(); i++) {
                if (mAdapter.isSelected(i)) {
                    final GroupItem groupItem = mAdapter.getGroupItem(i);
                    NodeItem nodeItem = groupItem.getOffLine();
                    if(nodeItem != null) {
                        hasOffLine = true;
                        BltcUtil.showGroupMemberOffLineWarning(BltcGroupRemoveActivity.this, groupItem.groupName, nodeItem.nodeName, go, noGo);
                    }
                }
            }

            // When every selected group's members are online, deletion starts at once with no
            // dialog.
            if (!hasOffLine) {
                go.run();
            }
        }

        @Override
        public void clickRight() {
            noGo.run();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_group_remove);

        clickBtn = false;
        busyCount = totalDel = 0;
        groupIds = new ArrayList<>();
        dialogMessage = new BltcDialogMessage(BltcGroupRemoveActivity.this);

        gridGroups = (GridView) findViewById(R.id.grid_list_group);
        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);
        twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.two_button_bar_group_remove);
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);

        mHandler = new Handler();
        eBEEDB = new EBEEDB(this);
        dbItem = new DBItem();
        busyDialog = new BltcBusyMessageDialog(BltcGroupRemoveActivity.this);
        busyDialog.setMessage("");

        // Without a connection no adapter is created and the grid stays empty.
        if (eBEE_gateway != null) {
            if (eBEE_gateway.socketConnect != null) {
                groupItems = eBEE_gateway.socketConnect.GROUPS;
                mAdapter = new BltcGroupRemoveListAdapter(this);
                gridGroups.setAdapter(mAdapter);
                // Loads the stored group rows once; removeGroup matches against this snapshot.
                groupDBItems = eBEEDB.getGroupLamp();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If the app has gone to the background, this screen returns RESULT_OK with the BACKSTAGE
        // flag and closes before the user can act.
        if (eBEEApplication.isBackstage) {
            Intent i = new Intent();
            i.putExtra("BACKSTAGE", eBEEApplication.isBackstage);
            setResult(RESULT_OK, i);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        busyDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void ebee_notifyGroupDel(String mDID) {
        super.ebee_notifyGroupDel(mDID);
        // Ignores notifications from other gateways and any that arrive before the user confirmed.
        if(clickBtn && mDID.equals(eBEE_gateway.mDID)) {
            // With three ids, the notifications after positions 0 and 1 schedule positions 1 and
            // 2, and the third notification closes the screen.
            if(index + 1 < groupIds.size()) {
                mHandler.postDelayed(() -> removeGroup(index + 1), 500);
            } else {
                finish();
            }
        }
    }

    /**
     * Collects the names of the non-null groups in list order.
     */
    private String[] getNames() {
        ArrayList<String> names = new ArrayList<>();

        for (int i = 0; i < groupItems.size(); i++) {
            GroupItem groupItem = groupItems.get(i);
            if (groupItem != null) {
                names.add(groupItem.groupName);
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * Removes the group at the given position of groupIds from the database, its scenes and the gateway.
     */
    private void removeGroup(final int index) {
        // Stored in the field so ebee_notifyGroupDel and showPercent know which position was sent
        // last.
        this.index = index;
        Runnable o = new Runnable() {
            @Override
            public void run() {
                if (groupIds.size() > 0) {
                    // Parses each stored row and deletes every row whose group id matches, so
                    // duplicate rows for one group are all removed.
                    for (int i = 0; i < groupDBItems.size(); i++) {
                        if (dbItem.getGroupJsonParse(groupDBItems.get(i)).groupId == groupIds.get(index))
                            eBEEDB.deleteById(groupDBItems.get(i));
                    }
                    // Delete group in relative scenes
                    for (BltcScene scene: sceneController.getScenesByOwnerId(groupIds.get(index))) {
                        sceneController.removeScene(scene);
                    }
                    ShowMessenge.DbgLog(getClass().getSimpleName(), eBEE_gateway.socketConnect.getGroupItem(groupIds.get(index)).toString());
                    // The gateway request is sent after the local cleanup; its confirmation
                    // arrives through ebee_notifyGroupDel.
                    eBEE_gateway.socketConnect.sendGListDel(groupIds.get(index));
                    showPercent();
                }
            }
        };
        // Posted to the handler created in onCreate, so the work runs after the current click or
        // notification callback has returned.
        mHandler.post(o);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
        }
    }

    private class BltcGroupRemoveListAdapter extends BltcIconListAdapter {

        private ArrayList<GroupItem> groups;

        /**
         * Lists only non-null groups, shows a minus mark on selected rows and allows several rows
         * to be selected.
         */
        public BltcGroupRemoveListAdapter(Context context) {
            super(context);
            setSelectedIcon(R.drawable.icon_mark_minus);
            setSelectedMode(SelectMode.MULTI_SELECT);
            ArrayList<Integer> icons = new ArrayList<>();
            ArrayList<String> names = new ArrayList<String>();
            this.groups = eBEE_gateway.socketConnect.GROUPS;
            for (int i = 0; i < groups.size(); i++) {
                GroupItem groupItem = groups.get(i);
                if (groupItem != null) {
                    names.add(groupItem.groupName);
                    // The icon shows the group's power state at the time the screen was opened.
                    if (groupItem.isPowerOn) {
                        icons.add(R.drawable.icon_group_on);
                    } else {
                        icons.add(R.drawable.icon_group_off);
                    }

                }
            }
            super.setData(icons, names);
        }

        public GroupItem getGroupItem(int position) {
            for (GroupItem g : groups) {
                // Skips null entries while counting down, so a grid position maps to the same
                // group the constructor listed. For groups [A, null, B], position 1 returns B. A
                // position past the end returns null.
                if (g != null && position-- == 0) {
                    return g;
                }
            }
            return null;
        }
    }

    private void busyShow() {
        // Shows the dialog only when busyCount is 0, and not while the activity is finishing.
        if (!this.isFinishing()) {
            if (this.busyCount == 0) {
                this.busyCount++;
                runOnUiThread(() -> busyDialog.show());
            }
        }
    }
    private void busyDismiss() {
        if (!this.isFinishing()) {
            if (this.busyCount > 0) {
                this.busyCount--;
                runOnUiThread(() -> busyDialog.dismiss());
            }
        }
    }

    private void showPercent() {
        // Percentage of ids sent so far, truncated. For example, index 1 of 3 ids gives (2 / 3) ×
        // 100 = 66.7, shown as "66%".
        float percent = ((float) (index + 1) / (float) groupIds.size()) * 100;
        runOnUiThread(() -> busyDialog.setMessage(String.valueOf((int) percent) + "%"));
    }
    /**
     * Shown when confirm is pressed with no group selected.
     */
    private void showDelError() {
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.group_label_chose_group_remove));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(v -> runOnUiThread(() -> dialogMessage.dismiss()));
        if (!isFinishing()) {
            runOnUiThread(() -> dialogMessage.show());
        }
    }
}
