/*
 * Lets the user pick devices from the gateway's node list and either create a new group from them
 * or add them to an existing group, the mode being chosen by whether the intent carries
 * GROUP_ADDR_STRING. onCreate builds the candidate list and grid, and the confirm button checks
 * for offline picks before calling setNewGroup or addNewMember. A new group is first requested
 * with sendGListAdd; its address arrives in ebee_notifyGroupAdd, and members are then sent in
 * chunks of ten with sendGListEdit, each further chunk being sent from ebee_notifyGroupEdit once
 * the previous one is acknowledged. The fields groupEdit, groupEditCnt and groupEditId carry that
 * chunk progress between callbacks, and finishActivity ends the screen after the last
 * acknowledgement.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.BltcUtil;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcGroupAddActivity extends Bltc_eBEEActivity implements View.OnClickListener, View.OnLongClickListener {
	private ImageView imageBack;
	private GridView gridLights;
	private TextView textGroupName;
	private BltcTwoButtonBar twoButtonBar;
	private BltcAddLightGridListAdapter mAdapter;
	private ArrayList<NodeItem> targetLights;//要被加入群組的燈具
	private ArrayList<GroupItem> groupItems;//群組列表
	/**
	 * Group being built or extended; its groupName is what every add and edit request sends.
	 */
	private GroupItem groupEditing;
	private BltcDialogInputText dialogInput;
	/**
	 * Set only once a request has actually been sent; gateway notifications finish the activity
	 * only while one of them is true.
	 */
	private boolean newGroup, editGroup;
	//For sending Group Edit
	private int groupEdit, groupEditCnt;
	/**
	 * Address used for follow-up chunks: the address reported by ebee_notifyGroupAdd in create
	 * mode, or the existing group's id in add-member mode.
	 */
	private int groupEditId;
	/**
	 * True when the intent named an existing group, which switches confirm, cancel and the
	 * candidate filter to add-member behaviour.
	 */
	private boolean isGroupAddNewMember = false;
	/**
	 * Raised just before sendGListAdd and cleared by the first matching add notification, so only
	 * the reply to this screen's own request starts the member upload.
	 */
	private boolean groupAddPending = false;
	/**
	 * Returned to the caller as the BACKSTAGE result extra.
	 */
	private boolean backstage;
    private Runnable targetPowerRunnable;
    private Handler mHandler = new Handler();
	private BltcBusyMessageDialog busyDialog;
	private BltcDialogQueueMessage warningQueueDialog;
	/**
	 * Acts as a zero/one latch so the busy dialog is shown at most once and dismissed only if it
	 * was shown.
	 */
	private int busyCoutn;


	/**
	 * The name is accepted only if it is non-empty, not already used by a group and does not start
	 * with a space; on any failure the dialog stays open behind the warning.
	 */
	private BltcDialogInputText.OnButtonClickListener inputDialogButtonClickListener = new BltcDialogInputText.OnButtonClickListener() {
		@Override
		public void onPositiveButtonClick(View v) {
			//隱藏鍵盤
			try {
				// getCurrentFocus() can return null; the catch absorbs that so the typed name is
				// still processed.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);
			}catch (Exception e){
				ShowMessenge.DbgLog(getClass().getSimpleName(), e.toString());
			}
			String newName = dialogInput.getInputText();
			if (newName != null && !newName.isEmpty()) {
				if (eBEE_gateway.socketConnect.isGroupNameExist(newName)) {
					showWarningDialog(getString(R.string.group_name_duplicate_title), getString(R.string.group_name_dulplicate_message),getString(R.string.button_i_know));
				} else if( !isNameLegal(newName)) {
					showWarningDialog(getString(R.string.group_name_illegal_title), getString(R.string.group_name_illegal_message),getString(R.string.button_i_know));
				}else {
					groupEditing.groupName = newName;
					updateLabel(groupEditing.groupName);
					dialogInput.dismiss();
				}
			}else {
				showWarningDialog(getString(R.string.group_name_empty_title), getString(R.string.group_name_empty_message),getString(R.string.button_i_know));
			}
		}

		@Override
		public void onNegativeButtonClick(View v) {
			dialogInput.dismiss();
			// In create mode there is nothing to do without a name, so cancelling the name dialog
			// leaves the screen; in add-member mode only the dialog closes.
			if( isGroupAddNewMember == false){
				onBackPressed();
			}
		}
	};
	/**
	 * Blocks repeated confirm taps; each validation failure resets it so the user can try again,
	 * while a sent request leaves it set.
	 */
	private boolean clickLeft = false;
	private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
		// Picks the path by mode; the newGroup and editGroup checks keep a second run from sending
		// another request.
		final Runnable goRunable = new Runnable() {
			@Override
			public void run() {
				if( isGroupAddNewMember ){
					if( !editGroup ){
						addNewMember();
					}
				} else {
					if(!newGroup){
						setNewGroup();
					}
				}
			}
		};
		final Runnable noGoRunable = new Runnable() {
			@Override
			public void run() {
				onBackPressed();
			}
		};
		@Override
		public void clickLeft() {
			// Confirm first asks about any selected device that has gone offline, then runs
			// goRunable or noGoRunable.
			if( !clickLeft ){
				clickLeft = true;
				checkOffLineTargetLight(goRunable, noGoRunable);
			}
		}

		@Override
		public void clickRight() {
			noGoRunable.run();
		}
	};
	/**
	 * Runs after the adapter has toggled the tapped item, so the count already includes it.
	 * Example: an existing group of 125 plus 3 earlier picks and this tap gives 129, which exceeds
	 * 128, so the tap is undone and the message reports 128 and 128.
	 */
	private BltcIconListAdapter.OnItemClickListener onItemClickListener = new BltcIconListAdapter.OnItemClickListener() {
		@Override
		public void onItemClick(int position) {
			ArrayList<Integer> selectedList = mAdapter.getSelectedDeviceAddrList();
			GroupItem addMemberGroupItem = eBEE_gateway.socketConnect.getGroupItem(addMemberGroupAddress);
			int groupNumber;
			if( addMemberGroupItem != null){
				groupNumber = addMemberGroupItem.groupNodeItems.size() +  selectedList.size();
			}else {
				groupNumber = selectedList.size();
			}
			if( groupNumber > 128) {
				mAdapter.setSelected(position, false);
				int groupNum;
				if(  addMemberGroupItem != null){
					groupNum = addMemberGroupItem.groupNodeItems.size() +  mAdapter.getSelectedDeviceAddrList().size();
				}else {
					groupNum = mAdapter.getSelectedDeviceAddrList().size();
				}
				String showMessage = getString(R.string.group_alert_add_group_light_full_msg);
				showWarningDialog(getString(R.string.ebee_warning_title),	String.format(showMessage,128, groupNum),	getString(R.string.button_i_know));
			}else {
				// Rebuilds the node's group table from the current group list; a device already
				// holding 8 or more groups cannot join another, so its selection is undone.
				targetLights.get(position).getGroupTable(eBEE_gateway.socketConnect.GROUPS);
				ShowMessenge.DbgLogWarm(getClass().getSimpleName(),"targetLights: "+ targetLights.get(position).groupTable.size());
				if (targetLights.get(position).groupTable.size() >= 8 ) {
					mAdapter.setSelected(position, false);
					String lightname = targetLights.get(position).nodeName+"\n";
					String showMessage = lightname+getString(R.string.group_device_group_table_full);
					showWarningDialog(getString(R.string.ebee_warning_title),showMessage,getString(R.string.button_i_know));
				}
				// Replaced on every tap; earlier posted runnables are not cancelled and still run.
				targetPowerRunnable = new Runnable() {
					@Override
					public void run() {
						NodeItem target = targetLights.get(position);
						eBEE_gateway.socketConnect.setNodeShow(target.meshId, "");
					}
				};
				ShowMessenge.DbgLog(getClass().getSimpleName(),"isSelected: " + mAdapter.isSelected(position));
				// Only a device that is still selected after the checks above gets setNodeShow for
				// its meshId, half a second later.
				if (mAdapter.isSelected(position) == true) {
					mHandler.postDelayed(targetPowerRunnable, 500);
				}
			}
		}
	};

	/**
	 * Sets up the views and dialogs, then picks the mode from the intent extra before building the
	 * candidate list and grid.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bltc_group_add);
		imageBack = (ImageView) findViewById( R.id.image_back);
		imageBack.setOnClickListener( this );
		textGroupName = (TextView)findViewById( R.id.text_group_name);
		textGroupName.setOnLongClickListener( this );
		twoButtonBar = (BltcTwoButtonBar)findViewById( R.id.two_button_bar_group_add);
		twoButtonBar.setLeftButtonName( getString(R.string.button_confirm) );
		twoButtonBar.setRightButtonName( getString(R.string.button_cancel) );
		twoButtonBar.setOnTwoButtonClickListener( onTwoButtonClickListener );
		dialogInput = new BltcDialogInputText( BltcGroupAddActivity.this );
		busyCoutn = 0;
		newGroup = false;
		editGroup = false;
		backstage = false;
		groupEdit = 0;
		groupEditCnt = 0;
		// Everything below depends on the gateway connection; without it the grid, adapter and
		// dialogs beyond the name dialog are not created.
		if( eBEE_gateway != null ){
			if( eBEE_gateway.socketConnect != null) {
				groupItems = eBEE_gateway.socketConnect.GROUPS;
				String groupAddrStr = getIntent().getStringExtra("GROUP_ADDR_STRING");
				if ( groupAddrStr != null) {
					try {
						// If the extra is not an integer, parseInt throws before the mode flag is
						// set, so the activity stays in create mode without calling
						// prepareCreateNewGroup.
						addMemberGroupAddress = Integer.parseInt(groupAddrStr);
						isGroupAddNewMember = true;
						groupEditing = eBEE_gateway.socketConnect.getGroupItem(addMemberGroupAddress);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The existing group's name is shown but locked, since only
								// members are being added.
								textGroupName.setText(groupEditing.groupName);
								textGroupName.setEnabled(false);
							}
						});
					} catch (Exception e) {
						ShowMessenge.DbgLog(getClass().getSimpleName(), e.toString());
					}
				}else {
					isGroupAddNewMember = false;
					prepareCreateNewGroup();
				}
				// Must run before the adapter is created, because the adapter constructor reads
				// targetLights to build its icons and names.
				bltcLightsToTargetLights();
				gridLights = (GridView) findViewById(R.id.grid_list_light);
				mAdapter = new BltcAddLightGridListAdapter(this);
				mAdapter.setOnItemClickListeners(onItemClickListener);
				gridLights.setAdapter(mAdapter);
				busyDialog = new BltcBusyMessageDialog(BltcGroupAddActivity.this);
				busyDialog.setMessage("");
				warningQueueDialog = new BltcDialogQueueMessage(BltcGroupAddActivity.this);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// If the application reports it is in the background, the screen closes at once and tells
		// the caller through the BACKSTAGE extra.
		if( eBEEApplication.isBackstage ){
			backstage = true;
			finishActivity();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs after onCreate; clearing the flags means notifications arriving before confirm
		// is pressed do not close the screen.
		newGroup = false;
		editGroup = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Hides the busy dialog when the screen is no longer visible.
		busyDismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void ebee_notifyGroupChange(String did, ArrayList data) {
		if( did.equals( eBEE_gateway.mDID) ){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					busyDialog.dismiss();
				}
			});
			ShowMessenge.DbgLog(getClass().getSimpleName(), "notifyGroupChange newGroup: "+newGroup+", editGroup: "+editGroup);
			if( newGroup == true){
				finishActivity();
			}else if( editGroup == true ){
				finishActivity();
			}
		}
	}

	@Override
	protected void ebee_notifyGroupAdd(String did, int addr) {
		super.ebee_notifyGroupAdd(did, addr);
		if( did.equals( eBEE_gateway.mDID) && groupAddPending ){
			groupAddPending = false;
			groupEditId = addr;
			ArrayList<Integer> selectedDeviceList = mAdapter.getSelectedDeviceAddrList();
			// Number of chunks minus one, by integer division. Example: 23 selections give
			// (23-1)/10 = 2, so chunks 0, 1 and 2 hold items 0-9, 10-19 and 20-22.
			groupEditCnt = (selectedDeviceList.size() - 1)/10;
			groupEdit = 0;
			ArrayList<Integer> sendInt = new ArrayList<Integer>();
			if(selectedDeviceList.size() > ((groupEdit + 1) * 10)){
				for (int i = 0; i < ((groupEdit + 1) * 10); i++) {
					sendInt.add(selectedDeviceList.get(i));
				}
			}else{
				for (int i = 0; i < (selectedDeviceList.size()); i++) {
					sendInt.add(selectedDeviceList.get(i));
				}
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					eBEE_gateway.socketConnect.sendGListEdit(addr, groupEditing.groupName, sendInt,1);
				}
			});
		}
	}

	@Override
	protected void ebee_notifyGroupEdit(String did, ArrayList<GroupItem> addr) {
		super.ebee_notifyGroupEdit(did, addr);
		if( did.equals( eBEE_gateway.mDID) ){
			ShowMessenge.DbgLog(getClass().getSimpleName(), "notifyGroupEdit newGroup: "+newGroup+", editGroup: "+editGroup );
			ShowMessenge.DbgLog(getClass().getSimpleName(), "groupEdit: "+groupEdit+", groupEditCnt: "+groupEditCnt );
			// groupEdit counts chunks already sent, starting at 0; equality with groupEditCnt
			// means the acknowledgement is for the final chunk.
			if( groupEdit == groupEditCnt){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						busyDialog.dismiss();
					}
				});
				if( newGroup == true){
					finishActivity();
				}else if( editGroup == true ){
					finishActivity();
				}

			}else {
				groupEdit++;
				showPercent();
				ShowMessenge.DbgLog(getClass().getSimpleName(), "groupEdit: "+groupEdit);
				// The list is rebuilt in grid order on each call, so slices line up only while the
				// selection stays unchanged during the upload.
				ArrayList<Integer> selectedDeviceList = mAdapter.getSelectedDeviceAddrList();
				ArrayList<Integer> sendInt = new ArrayList<Integer>();
				// Example with 23 selections: at groupEdit 1, 20 < 23 sends items 10-19; at
				// groupEdit 2, 30 < 23 fails and the else branch sends items 20-22.
				if(((groupEdit+1)*10)< selectedDeviceList.size()){
					for (int i = (groupEdit * 10); i < ((groupEdit + 1) * 10); i++) {
						sendInt.add(selectedDeviceList.get(i));
					}
				}else{
					for (int i = (groupEdit * 10); i < (selectedDeviceList.size()); i++) {
						sendInt.add(selectedDeviceList.get(i));
					}
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						eBEE_gateway.socketConnect.sendGListEdit(groupEditId, groupEditing.groupName, sendInt, 1);
					}
				});
			}
		}
	}


	/**
	 * Builds a default name as the string resource followed by n for n from 1 to 16, taking the
	 * first n for which no group has groupId n+1000. Example: groups with ids 1001 and 1002 give
	 * the resource followed by 3; if all sixteen ids exist, the suffix stays 16. The name dialog
	 * then opens with that proposal.
	 */
	private void prepareCreateNewGroup() {
		groupEditing = new GroupItem();
		String key = getString(R.string.group_default_group_name);
		String groupName = "";
		int nameCnt = 0;
		boolean nameCheck = true;
		for( int i=0; i<16; i++ ){
			nameCnt ++;
			groupName = key + nameCnt;
			nameCheck = false;
			for( int j=0; j<eBEE_gateway.socketConnect.GROUPS.size(); j++ ){
				if( (nameCnt + 1000)  == eBEE_gateway.socketConnect.GROUPS.get(j).groupId){
					nameCheck = true;
				}
			}
			if( nameCheck == false ){
				break;
			}
		}
		groupEditing.groupName = groupName;
		showEditGroupNameDialog(groupEditing.groupName);
	}

	/**
	 * Fills targetLights, whose order becomes the grid's positions, with online devices of the
	 * listed type ids; in add-member mode current members of the group are also excluded by
	 * meshId.
	 */
	private void bltcLightsToTargetLights() {
		targetLights = new ArrayList<NodeItem>();
		ArrayList<NodeItem> lightsList = eBEE_gateway.socketConnect.NODES;
		if (isGroupAddNewMember) {
			GroupItem addMemberGroupItem = eBEE_gateway.socketConnect.getGroupItem(addMemberGroupAddress);
			for (int i = 0; i < lightsList.size(); i++) {
				NodeItem node = lightsList.get(i);
				boolean isAlreadyInTheGroup = false;
				int size = addMemberGroupItem.groupNodeItems.size();
				for (int j = 0; j < size; j++) {
					if (addMemberGroupItem.groupNodeItems.get(j).meshId == node.meshId) {
						isAlreadyInTheGroup = true;
						break;
					}
				}
				if (!isAlreadyInTheGroup) {
					if (node.isOnline ) {
						// When the gateway type is "0", the node with meshId 255 is never offered;
						// the empty branch just skips it.
						if (eBEE_gateway.mType.equals("0") && node.meshId == 255) {
						}else {
							// device types that can join a group
							switch (node.typeId) {
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
								case 24:
								case 26:
								case 27:
								case 29:
								case 30:
								case 31:
								case 32:
								case 34:
								case 35:
									targetLights.add(node);
									break;
							}
						}
					}
				}
			}
		} else {
			// Create mode uses the same filter as above but without the membership check.
			for (int i = 0; i < lightsList.size(); i++) {
				NodeItem node = lightsList.get(i);
				if (node.isOnline) {
					if (eBEE_gateway.mType.equals("0") && node.meshId == 255) {
					} else {
						// device types that can join a group
						switch (node.typeId) {
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 24:
							case 26:
							case 27:
							case 29:
							case 30:
							case 31:
							case 32:
							case 34:
							case 35:
								targetLights.add(node);
								break;
						}
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch( id){
			case R.id.image_back:
				onBackPressed();
				break;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// ERROR MSG
	private void showWarningDialog(String title, String message, String positiveButtonName) {
		warningQueueDialog.offer(title, message, positiveButtonName);
		if( !isFinishing()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					warningQueueDialog.show();
				}
			});
		}
	}

	/**
	 * Validates the label text, the selection and the 128-device limit, resetting clickLeft on
	 * each failure; on success it marks newGroup and requests the group a second later.
	 */
	private void setNewGroup() {
		String newGroupName = textGroupName.getText().toString();
		if( newGroupName != null && !newGroupName.isEmpty()){
			if (eBEE_gateway.socketConnect.isGroupNameExist(newGroupName)) {
				showWarningDialog(getString(R.string.group_name_duplicate_title), getString(R.string.group_name_dulplicate_message),getString(R.string.button_i_know));
				clickLeft = false;
				return;
			}
		}else{
			showWarningDialog(getString(R.string.group_name_empty_title), getString(R.string.group_name_empty_message),getString(R.string.button_i_know));
			clickLeft = false;
			return;
		}
		final ArrayList<Integer> selectedDeviceList = mAdapter.getSelectedDeviceAddrList();
		if( selectedDeviceList.size() == 0 ){
			showWarningDialog(getString(R.string.ebee_warning_title), getString(R.string.group_alert_add_group_null),getString(R.string.button_i_know));
			clickLeft = false;
			return ;
		}

		// groupEditing here is the group made by prepareCreateNewGroup, so the limit counts its
		// existing nodes plus the selection.
		int groupNumber = groupEditing.groupNodeItems.size() +  selectedDeviceList.size();
		String showMessage;
		if( groupNumber > 128) {
			showMessage = getString(R.string.group_alert_add_group_light_full_msg);
			showWarningDialog(getString(R.string.ebee_warning_title), String.format(showMessage,128, groupNumber), getString(R.string.button_i_know));
			clickLeft = false;
			return ;
		}
		// Set before the delayed send so the notifications that follow are allowed to finish the
		// screen.
		newGroup = true;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Raised right before the request so ebee_notifyGroupAdd knows this add came from
				// here.
				groupAddPending = true;
				eBEE_gateway.socketConnect.sendGListAdd(groupEditing.groupName);
			}
		},1000);
		busyShow();
		showPercent();
	}

	/**
	 * Parsed from GROUP_ADDR_STRING; left at its default value in create mode.
	 */
	private int addMemberGroupAddress;
	/**
	 * The group already exists, so the first chunk is sent directly to groupEditing.groupId
	 * without an add request; later chunks follow through ebee_notifyGroupEdit.
	 */
	private void addNewMember() {
		final ArrayList<Integer> selectedDeviceList = mAdapter.getSelectedDeviceAddrList();
		GroupItem addMemberGroup= eBEE_gateway.socketConnect.getGroupItem(addMemberGroupAddress);
		int groupNumber;
		groupNumber = addMemberGroup.groupNodeItems.size() +  selectedDeviceList.size();
		String showMessage;
		if( groupNumber > 128) {
			showMessage = getString(R.string.group_alert_add_group_light_full_msg);
			showWarningDialog(getString(R.string.ebee_warning_title), String.format(showMessage,128, groupNumber), getString(R.string.button_i_know));
			clickLeft = false;
			return ;
		}
		editGroup = true;
		groupEditId = groupEditing.groupId;
		// With nothing selected, (0-1)/10 truncates to 0 in Java, so a single empty chunk is sent.
		groupEditCnt = (selectedDeviceList.size() - 1)/10;
		groupEdit = 0;
		ArrayList<Integer> sendInt = new ArrayList<Integer>();
		if(selectedDeviceList.size() > ((groupEdit + 1) * 10)){
			for (int i = 0; i < ((groupEdit + 1) * 10); i++) {
				sendInt.add(selectedDeviceList.get(i));
			}
		}else{
			for (int i = 0; i < (selectedDeviceList.size()); i++) {
				sendInt.add(selectedDeviceList.get(i));
			}
		}
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				eBEE_gateway.socketConnect.sendGListEdit(groupEditing.groupId, groupEditing.groupName, sendInt, 1);
			}
		},1000);
		busyShow();
		showPercent();
	}

	/**
	 * Progress is chunks sent over the last chunk index. Example with groupEditCnt 2: 0%, then
	 * 50%, then 100%. With 1-10 selections groupEditCnt is 0, 0/0 gives NaN, and the cast to int
	 * yields 0, so it shows "0%".
	 */
	private void showPercent() {
		final float f = (float) groupEdit / (float) groupEditCnt * 100f;
		final int i = (int) f;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				busyDialog.setMessage( String.valueOf(i)+"%");
			}
		});
	}

	/**
	 * Multi-select grid over targetLights; position i in the grid is always targetLights.get(i).
	 */
	private class BltcAddLightGridListAdapter extends BltcIconListAdapter {
		private ArrayList<Boolean> powers;

		public BltcAddLightGridListAdapter(Context context) {
			super( context );
			setSelectedMode(SelectMode.MULTI_SELECT);
			setSelectedIcon(R.drawable.icon_mark_plus);
			powers = new ArrayList<Boolean>();
			ArrayList<Integer> icons = new ArrayList<Integer>();
			ArrayList<String> names = new ArrayList<String>();
			icons = getLightIcon();
			names = getLightName();
			super.setData(icons, names);
		}
		public void setData() {
			ArrayList<Integer> icons = new ArrayList<Integer>();
			ArrayList<String> names = new ArrayList<String>();
			names = getLightName();
			icons = getLightIcon();
			super.setData(icons, names);
		}
		/**
		 * Chooses an icon per device type and power state; a device whose group table already has
		 * 8 or more entries gets an "over" icon for most types. Types 30 and 31 keep a mode-based
		 * icon when full, and motion types always use the same icon. Each call also appends every
		 * device's power state to powers.
		 */
		private ArrayList<Integer> getLightIcon() {
			ArrayList<Integer> icons = new ArrayList<Integer>();
			for (int i = 0; i < targetLights.size(); i++) {
				NodeItem node = targetLights.get(i);
				powers.add(node.isPowerOn);
				ShowMessenge.DbgLogWarm(getClass().getSimpleName(), " ");
				node.getGroupTable(eBEE_gateway.socketConnect.GROUPS);
				// Recomputes each node's group table from the current group list, since the
				// full-table check below depends on it.
				if( node.typeId == 3
						|| node.typeId == 4
						|| node.typeId == 5
						|| node.typeId == 27 ) {
					if (node.groupTable.size() < 8 ) {
						if (node.isPowerOn) {
							icons.add(R.drawable.icon_bulb_rgb);
						} else {
							icons.add(R.drawable.icon_bulb_off);
						}
					}else {
						icons.add(R.drawable.icon_bulb_rgb_over);
					}
				} else if (node.typeId == 1
						|| node.typeId == 2) {
					if (node.groupTable.size() < 8 ) {
						if (node.isPowerOn){
							icons.add(R.drawable.icon_bulb_mono);
						} else {
							icons.add(R.drawable.icon_bulb_off);
						}
					}else {
						icons.add(R.drawable.icon_bulb_mono_over);
					}
				} else if (node.typeId == 6) {
					if (node.groupTable.size() < 8 ) {
						if (node.isPowerOn) {
							if (node.alert) {
								icons.add(R.drawable.icon_dimmer_low_on);
							} else {
								icons.add(R.drawable.icon_dimmer_on);
							}
						} else if (node.alert) {
							icons.add(R.drawable.icon_dimmer_low_off);
						} else {
							icons.add(R.drawable.icon_dimmer_off);
						}
					}else {
						icons.add(R.drawable.icon_bulb_mono_over);
					}
				} else if (node.typeId == 24
						|| node.typeId == 26
						|| node.typeId == 29 ) {
					if (node.groupTable.size() < 8 ) {
						if (node.isPowerOn) {
							switch (node.wMode) {
								case 2:
								case 6:
									icons.add(R.drawable.icon_triac_double);
									break;
								case 5:
									icons.add(R.drawable.icon_triac_four);
									break;
								default:
									icons.add(R.drawable.icon_triac_single);
									break;
							}
						} else {
							icons.add(R.drawable.icon_triac_off);
						}
					}else {
						icons.add(R.drawable.icon_triac_over);
					}
				} else if (node.typeId == 30) {
					if (node.groupTable.size() < 8 ) {
						if (node.isPowerOn) {
							switch (node.wMode) {
								case 2:
								case 6:
									icons.add(R.drawable.icon_adapter_microwave_cct);
									break;
								default:
									icons.add(R.drawable.icon_adapter_microwave_br);
									break;
							}
						}else {
							icons.add(R.drawable.icon_adapter_microwave_off);
						}
					}else {
						switch (node.wMode) {
							case 2:
							case 6:
								icons.add(R.drawable.icon_adapter_microwave_cct);
								break;
							default:
								icons.add(R.drawable.icon_adapter_microwave_br);
								break;
						}

					}
				} else if (node.typeId == 31) {
					if (node.groupTable.size() < 8 ) {
						if (node.isPowerOn){
							switch (node.wMode) {
								case 1:
								case 2:
									icons.add(R.drawable.icon_linearlight_cct);
									break;
								default:
									icons.add(R.drawable.icon_linearlight_colors);
									break;
							}
						} else {
							icons.add(R.drawable.icon_linearlight_off);
						}
					}else {
						switch (node.wMode) {
							case 1:
							case 2:
								icons.add(R.drawable.icon_linearlight_cct);
								break;
							case 5:
							case 12:
							case 13:
								icons.add(R.drawable.icon_linearlight_colors);
								break;
							default:
								icons.add(R.drawable.icon_linearlight_cct);
								break;
						}
					}
				} else if (node.typeId == 32
						|| node.typeId == 34 || node.typeId == 35){
					if (node.groupTable.size() < 8 ) {
						if (node.isPowerOn) {
							icons.add(R.drawable.icon_motion);
						}else {
							icons.add(R.drawable.icon_motion);
						}
					}else {
						icons.add(R.drawable.icon_motion);
					}
				}
			}
			return icons;
		}

		/**
		 * Names are in targetLights order; getOffLineTargetLight later looks nodes up again by
		 * these names.
		 */
		private ArrayList<String> getLightName() {
			ArrayList<String> names = new ArrayList<String>();
			for (int i = 0; i < targetLights.size(); i++) {
				NodeItem node = targetLights.get(i);
				ShowMessenge.DbgLogWarm(getClass().getSimpleName(), " ");
				names.add(node.nodeName);
			}
			return names;
		}

		/**
		 * Returns meshIds of the selected positions in grid order, as a new list on every call.
		 */
		public ArrayList<Integer> getSelectedDeviceAddrList() {
			ArrayList<Integer> selectedList = new ArrayList<Integer>();
			for (int i = 0; i < targetLights.size(); i++) {
				if (isSelected(i)) {
					selectedList.add(targetLights.get(i).meshId);
				}
			}
			return selectedList;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		int id = v.getId();
		switch( id){
			case R.id.text_group_name:
				showEditGroupNameDialog( groupEditing.groupName );
				break;
			default:
				break;
		}
		return false;
	}

	private void showEditGroupNameDialog( String currentGroupName) {
		// A null name leaves whatever text the dialog already holds.
		if( currentGroupName != null ){
			dialogInput.setInputText( currentGroupName );
		}
		dialogInput.setTitle( getString(R.string.group_name_input_title) );
		dialogInput.setButtonName( getString(R.string.button_confirm), getString(R.string.button_cancel));
		dialogInput.setOnButtonClickListener(inputDialogButtonClickListener);
		if( !isFinishing()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialogInput.show();
				}
			});
		}
	}

	private void updateLabel(final String groupName) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				textGroupName.setText( groupName );
			}
		});
	}

	/**
	 * If a selected device is offline, BltcUtil.showOffLineWarning decides between the two
	 * runnables; otherwise the go path runs immediately.
	 */
	private void checkOffLineTargetLight(final Runnable goRunnable, final Runnable noGoRunable) {
		NodeItem node = getOffLineTargetLight();
		if( node != null ){
			BltcUtil.showOffLineWarning(BltcGroupAddActivity.this, node.nodeName, goRunnable, noGoRunable);
		}else {
			goRunnable.run();
		}
	}

	/**
	 * Looks up each selected item by its display name, so a device that went offline after the
	 * list was built is caught; the first offline one found is returned.
	 */
	private NodeItem getOffLineTargetLight() {
		NodeItem node = null;
		for( int i=0; i< mAdapter.getCount(); i++ ){
			if( !mAdapter.isSelected(i) ){
				continue;
			}
			String nodeName = mAdapter.getItem(i);
			node = eBEE_gateway.socketConnect.getNodeByName(nodeName);
			if( node.isOnline == false ){
				return node;
			}
		}
		return null;
	}

	/**
	 * Reposts itself every 100 ms while a queued warning is still showing, so warnings are seen
	 * before the screen closes with RESULT_OK and the BACKSTAGE flag.
	 */
	private void finishActivity(){
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if( warningQueueDialog.isShowing()) {
					mHandler.postDelayed(this, 100);
				}else {
					newGroup = false;
					editGroup = false;
					Intent intent = new Intent();
					String groupAddrStr = getIntent().getStringExtra("GROUP_ADDR_STRING");
					intent.putExtra("BACKSTAGE", backstage);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		};
		mHandler.post(runnable);
	}

	/**
	 * Rejects only a leading space; callers pass non-empty names, so charAt(0) has a character to
	 * read.
	 */
	private boolean isNameLegal( String name ){
		boolean result = true;
		if( name.charAt(0) == ' '){
			result = false;
		}

		return result;
	}

	/**
	 * Shows the busy dialog only on the first call while the latch is zero.
	 */
	private void busyShow() {
		if( !isFinishing() ) {
			if (busyCoutn == 0) {
				busyCoutn++;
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
	 * Skipped while finishing, and only when busyShow previously raised the latch.
	 */
	private void busyDismiss() {
		if( !isFinishing() ) {
			if (busyCoutn > 0) {
				busyCoutn--;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						busyDialog.dismiss();
					}
				});
			}
		}
	}
}
