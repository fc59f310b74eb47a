/*
 * Shows the gateway's groups in a grid. A tap toggles a group's power, a long press opens group
 * settings, and header icons open the add and remove screens. resume attaches a fresh adapter,
 * points groupItems at the connection's GROUPS list, requests the list with sendGList and shows a
 * busy dialog. It runs from onResume unless the app was in the background, and again 500 ms after
 * this gateway's port opens. Gateway callbacks redraw the grid through 500 ms delays on mHandler,
 * so a burst of events gives one refresh. A backstage flag is latched and handed back to the
 * caller when the user leaves.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcGroupListActivity extends Bltc_eBEEActivity implements View.OnClickListener {

	private GridView gridGroup;
	private ArrayList<GroupItem> groupItems;
	private LinearLayout layoutAddGroupHint;

	private BltcGroupsIconListAdapter mAdapter;
	private Runnable getGList;
	/**
	 * Set true once onStart sees the application in the background, and replaced by each child
	 * result. It is returned as the BACKSTAGE extra on leaving.
	 */
	private boolean resultBackstage;
	/**
	 * Background state sampled on every onStart; when true, onResume skips the reload.
	 */
	private boolean backstage;
	/**
	 * Static, so every instance of this activity shares it. busyShow raises it from 0 to 1, and
	 * busyDismiss lowers it by one on each call.
	 */
	private static int busyCnt;
	private BltcBusyDialog busyDialog;
	/**
	 * True from the sendGList issued by resume until busyDismissRunnable runs. Only while it is
	 * true does ebee_notifyGroupChange refresh the grid and schedule the dismiss.
	 */
	private boolean glistCmd;
	private Runnable busyDismissRunnable;
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bltc_group_list);
		eBEE_position = getIntent().getIntExtra("POSITION", 0);
		ImageView backImage = (ImageView) findViewById(R.id.image_back);
		backImage.setOnClickListener(this);
		ImageView addGroupImage = (ImageView) findViewById(R.id.image_group_add);
		addGroupImage.setOnClickListener(this);
		ImageView removeGroupImage = (ImageView) findViewById(R.id.image_group_remove);
		removeGroupImage.setOnClickListener(this);

		busyDialog = new BltcBusyDialog(this);
		resultBackstage = false;
		glistCmd = false;
		// Built once, so removeCallbacks in ebee_notifyGroupChange cancels this same instance, and
		// repeated notifications restart one 500 ms timer instead of stacking dismissals.
		if (busyDismissRunnable == null)
			busyDismissRunnable = () -> {
                glistCmd = false;
                ShowMessenge.DbgLog(getClass().getSimpleName(), "runnable busy dismiss");
				BltcGroupListActivity.this.busyDismiss();
			};
	}

	@Override
	protected void ebee_disconnect(String mDID, String action) {
		super.ebee_disconnect(mDID, action);
		// Events for other gateways are ignored.
		if (this.eBEE_gateway.mDID.equals(mDID))
		{
			if (action.equals("Group Full"))
			{
				busyDismiss();
				// The full message appears only when the local list already holds 16 or more
				// groups, the same limit the add button checks.
				if (groupItems.size() >= 16)
				{
					showMessageDialog(getString(R.string.group_full_title), String.format(getString(R.string.group_full_message), 16));
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		backstage = eBEEApplication.isBackstage;
		// onStart never clears this flag, so a trip to the background during this screen's life is
		// still reported on leaving.
		if (!resultBackstage) {
			resultBackstage = eBEEApplication.isBackstage;
		}
	}

	private BltcIconListAdapter.OnItemClickListener onItemClickListener = position -> {
        GroupItem groupItem = eBEE_gateway.socketConnect.GROUPS.get(position);
        // Flips the cached power state first, then sends the new state for that group id. The
        // adapter position is used directly as the GROUPS index.
        groupItem.isPowerOn =! groupItem.isPowerOn;

        eBEE_gateway.socketConnect.setNodePOW(groupItem.groupId, groupItem.isPowerOn);
           };

	private BltcIconListAdapter.OnItemLongClickListener onItemLongClickListener = new BltcIconListAdapter.OnItemLongClickListener() {
		@Override
		public void onItemLongClick(int position) {
        	ShowMessenge.DbgLog(getClass().getSimpleName(),"position: "+position);
        	// Here adapter position p is read as GROUPS index p + 1.
        	GroupItem groupItem = eBEE_gateway.socketConnect.GROUPS.get(position + 1);
            startGroupSettingActivity(groupItem);
        }
    };

    private void startGroupSettingActivity(GroupItem groupItem){
        Intent intent = new Intent(this, BltcGroupSettingActivity.class);
        intent.putExtra(BltcGroupSettingActivity.GROUP_ADDRESS, groupItem.groupId);
        // All three child screens use request code 8666, and onActivityResult does not tell them
        // apart.
        startActivityForResult(intent, 8666);
    }

	private void showAddGroupHintOrList() {
		// An empty list swaps the grid for the add-group hint, which itself opens the add screen.
		if (groupItems.size() > 0) {
            gridGroup.setVisibility(View.VISIBLE);
            layoutAddGroupHint.setVisibility(View.GONE);
            mAdapter.setData(groupItems);
            mAdapter.notifyDataSetChanged();
        } else {
            gridGroup.setVisibility(View.GONE);
            layoutAddGroupHint.setVisibility(View.VISIBLE);
        }
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When the gateway or its connection is still null, resume is left to ebee_open_port.
		if (!backstage && eBEE_gateway != null && eBEE_gateway.socketConnect != null)
		{
			resume();
		}
	}

	@Override
	protected void ebee_open_port(P2P_Port port) {
		super.ebee_open_port(port);
		if (port.did.equals(eBEE_gateway.mDID)) {
			// Runs resume 500 ms after this gateway's port opens; these posts are not
			// deduplicated.
			mHandler.postDelayed(this::resume, 500);
		}
	}
	
	private void resume() {
		// A new adapter is built on every resume, so the click listeners are attached again each
		// time.
		mAdapter = new BltcGroupsIconListAdapter(this, eBEE_gateway);
		mAdapter.setOnItemClickListeners(onItemClickListener);
        mAdapter.setOnItemLongClickListener(onItemLongClickListener);
		gridGroup = (GridView) findViewById(R.id.list_group);
		gridGroup.setAdapter(mAdapter);
		
		layoutAddGroupHint = (LinearLayout) findViewById(R.id.layout_add_group_hint);
		layoutAddGroupHint.setOnClickListener(this);
		
		// This assigns the connection's own list reference, so the 16-group checks see its live
		// size.
		groupItems = eBEE_gateway.socketConnect.GROUPS;
		
		eBEE_gateway.socketConnect.sendGList();
		glistCmd = true;
		// Reset to 0 so that busyShow is certain to show the dialog for this request.
		busyCnt = 0;
		busyShow();

		showAddGroupHintOrList();
	}
	
	@Override
	protected void ebee_notifyGroupChange(final String mDID, final ArrayList GROUPS) {
		if (mDID.equals(this.eBEE_gateway.mDID) &&
			glistCmd)
		{
			ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyGroupChange busy dismiss remove callback");
			// Remove then post restarts the 500 ms timer. With notifications at 0, 300 and 600 ms,
			// the dismiss runs once, at 1100 ms.
			mHandler.removeCallbacks(busyDismissRunnable);
			mHandler.postDelayed(busyDismissRunnable, 500);
			runOnUiThread(() -> {
				// groupItems now refers to the list passed in with the callback instead of the
				// connection's list.
				groupItems = GROUPS;
				showAddGroupHintOrList();
				mAdapter.setData(groupItems);
				mAdapter.notifyDataSetChanged();
			});
		}
	}

	private Runnable sendListRunnable;
	@Override
	protected void ebee_notifyGroupListChange(final String mDID, final ArrayList GROUPS) {
		if (mDID.equals(this.eBEE_gateway.mDID))
		{
			if (sendListRunnable == null)
			{
				// Each list-change notification schedules a fresh sendGList 500 ms later. Later
				// notifications push it back, so one request follows a burst.
				sendListRunnable = () -> eBEE_gateway.socketConnect.sendGList();
			}
			mHandler.removeCallbacks(sendListRunnable);
			mHandler.postDelayed(sendListRunnable, 500);
			runOnUiThread(() -> {
				groupItems = GROUPS;
				showAddGroupHintOrList();
				mAdapter.setData(groupItems);
				mAdapter.notifyDataSetChanged();
			});
		}
	}

	@Override
	protected void ebee_notifyChange(String mDID, boolean isDataLock) {
		if (mDID.equals(this.eBEE_gateway.mDID))
		{
			// getGList is built once per activity; ebee_notifyTriggerListen reuses the same
			// instance. Events within 500 ms of each other therefore cause one refresh, which
			// recomputes each group's power from NODES before redrawing.
			if (getGList == null)
				getGList = new Runnable() {
					@Override
					public void run() {
						BltcGroupListActivity.this.busyDismiss();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ShowMessenge.DbgLog(getClass().getSimpleName(), "notifyChange");
								groupItems = eBEE_gateway.socketConnect.GROUPS;
								for (int i = 0; i < groupItems.size(); i++) {
									GroupItem groupItem = groupItems.get(i);
									groupItem.getGroupPower(eBEE_gateway.socketConnect.NODES);
								}
								showAddGroupHintOrList();
								mAdapter.setData(groupItems);
								mAdapter.notifyDataSetChanged();
							}
						});
					}
				};
			mHandler.removeCallbacks(getGList);
			mHandler.postDelayed(getGList, 500);
		}
	}

	@Override
	protected void ebee_notifyTriggerListen(String did, int meshId) {
		if (did.equals(this.eBEE_gateway.mDID))
		{
			// This is the same lazily built runnable as in ebee_notifyChange; whichever callback
			// fires first creates it.
			if (getGList == null)
				getGList = new Runnable() {
					@Override
					public void run() {
						BltcGroupListActivity.this.busyDismiss();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ShowMessenge.DbgLog(getClass().getSimpleName(), "notifyChange");
								groupItems = eBEE_gateway.socketConnect.GROUPS;
								for (int i = 0; i < groupItems.size(); i++) {
									GroupItem groupItem = groupItems.get(i);
									groupItem.getGroupPower(eBEE_gateway.socketConnect.NODES);
								}
								showAddGroupHintOrList();
								mAdapter.setData(groupItems);
								mAdapter.notifyDataSetChanged();
							}
						});
					}
				};
			mHandler.removeCallbacks(getGList);
			mHandler.postDelayed(getGList, 500);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses the busy dialog when the screen leaves view, if the counter shows one may be
		// up.
		if (BltcGroupListActivity.this.busyCnt != 0)
		{
			busyDismiss();
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.image_back:
				// The BACKSTAGE result is set only when the flag is true; otherwise this path
				// leaves the caller no result extras.
				if (resultBackstage)
				{
					Intent intent = new Intent();
					intent.putExtra("BACKSTAGE", resultBackstage);
					setResult(RESULT_OK, intent);
				}
				onBackPressed();
				break;
			case R.id.image_group_add:
			case R.id.layout_add_group_hint:
				startAddGroupActivity();
				break;
			case R.id.image_group_remove:
				startRemoveGroupActivity();
				break;
		}
	}

	private void showMessageDialog(String title, String msg)
	{
		BltcDialogMessage mMsgDialog = new BltcDialogMessage(BltcGroupListActivity.this);
		mMsgDialog.setTitle(title);
		mMsgDialog.setMessage(msg);
		mMsgDialog.setButtonName(getString(R.string.button_confirm));
		mMsgDialog.setOnButtonClickListener(view -> mMsgDialog.dismiss());
		runOnUiThread(mMsgDialog::show);
	}
	
	private void startAddGroupActivity() {
		// groupItems stays null until resume has run, and in that case the add screen opens
		// without the limit check.
		if (groupItems != null && groupItems.size() >= 16)
		{
			showMessageDialog(getString(R.string.group_full_title), String.format(getString(R.string.group_full_message), 16));
			return;
		}
		Intent intent = new Intent(this, BltcGroupAddActivity.class);
		startActivityForResult(intent, 8666);
	}

	private void startRemoveGroupActivity() {
		Intent intent = new Intent(this, BltcGroupRemoveActivity.class);
		startActivityForResult(intent, 8666);
	}

    private void busyShow() {
        if (busyCnt == 0)
        {
            busyCnt++;
			// The dialog is skipped once the activity is finishing, but the counter has already
			// been raised.
			if (!isFinishing())
				runOnUiThread(() -> BltcGroupListActivity.this.busyDialog.show());
        }
    }
	
	private void busyDismiss() {

		// Lowers the counter on every call, whether or not a dialog is showing. runOnUiThread
		// moves the dismiss onto the UI thread, whatever thread the caller is on.
		busyCnt--;
		runOnUiThread(() -> BltcGroupListActivity.this.busyDialog.dismiss());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
        {
            // Any OK result shows the busy dialog again, for a later refresh runnable to dismiss.
            // resultBackstage is then replaced by the child's BACKSTAGE extra, false if absent.
            busyShow();
            resultBackstage = data.getBooleanExtra("BACKSTAGE", false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key sets the same BACKSTAGE result as the back icon before the default
		// back handling runs.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if (resultBackstage)
			{
				Intent intent = new Intent();
				intent.putExtra("BACKSTAGE", resultBackstage);
				setResult(RESULT_OK, intent);
			}
		}
		return super.onKeyDown(keyCode,event);
	}
}
