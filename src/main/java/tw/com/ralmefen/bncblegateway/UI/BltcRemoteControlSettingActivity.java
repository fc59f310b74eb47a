/*
 * Lets the user assign one of 16 light groups to each of four remote buttons for the node given by
 * the mesh id. onResume copies the node's settingIds into selectedIds and builds a grid adapter
 * that lists the groups. Tapping a button image makes it the current slot and selects its stored
 * group in the grid, and tapping a grid item writes that group's id into the current slot. Save
 * writes selectedIds back to the node, returns RESULT_OK and finishes, while Cancel or Back leave
 * the node unchanged. selectedIds and the adapter exist only after onResume found a gateway
 * socket.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcRemoteControlSettingActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    private int meshId;
    private NodeItem nodeItem;
    /**
     * Becomes true on the first Save. It blocks a second save, and after it any later gateway
     * callback for this gateway opens the completed screen.
     */
    private boolean sendRemoteGroup;

    private ImageView imgBack;
    private TextView buttonSave;
    private TextView buttonCancel;

    /**
     * Index i of this array and of remoteButtonImageIds, remoteButtonImages and
     * remoteButtonPressImages refers to the same remote button, so all four must keep the same
     * length and order.
     */
    private ImageView[] imgRemoteButtons;
    private final Integer[] remoteButtonImageIds = {
            R.id.image_remote_button1,
            R.id.image_remote_button2,
            R.id.image_remote_button3,
            R.id.image_remote_button4
    };
    private final Integer[] remoteButtonImages = {
            R.drawable.icon_remote_button1,
            R.drawable.icon_remote_button2,
            R.drawable.icon_remote_button3,
            R.drawable.icon_remote_button4
    };
    private final Integer[] remoteButtonPressImages = {
            R.drawable.icon_remote_button1_press,
            R.drawable.icon_remote_button2_press,
            R.drawable.icon_remote_button3_press,
            R.drawable.icon_remote_button4_press
    };
    /**
     * Index 0 to 3 of the button being edited; it is also the index into selectedIds.
     */
    private int selectButton;

    private BltcRemoteControlListAdapter adapter;
    private GridView gridLight;
    /**
     * One group id per remote button slot, copied from the node; edits collect here until Save.
     */
    private Integer[] selectedIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_remote_control_setting);

        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);

        sendRemoteGroup = false;

        imgBack = findViewById(R.id.image_back);
        imgBack.setOnClickListener(this::onClick);

        gridLight = findViewById(R.id.grid_list_setting);

        // Each button starts with its normal image; afterwards button 0 gets its pressed image so
        // that the first slot shows as active.
        imgRemoteButtons = new ImageView[remoteButtonImageIds.length];
        for (int i = 0; i < imgRemoteButtons.length; i++) {
            imgRemoteButtons[i] = findViewById(remoteButtonImageIds[i]);
            imgRemoteButtons[i].setOnClickListener(this::onClick);

            final int index = i;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imgRemoteButtons[index].setImageResource(remoteButtonImages[index]);
                }
            });
        }

        buttonSave = findViewById(R.id.button_save);
        buttonSave.setOnClickListener(this::onClick);

        buttonCancel = findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(this::onClick);

        selectButton = 0;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imgRemoteButtons[selectButton].setImageResource(remoteButtonPressImages[selectButton]);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ((eBEE_gateway != null) && (eBEE_gateway.socketConnect != null)) {
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);

            // A new array is built instead of reusing settingIds so that grid taps do not touch
            // the node until saveRemoteButton assigns it back.
            selectedIds = new Integer[nodeItem.settingIds.length];
            for (int i = 0; i < nodeItem.settingIds.length; i++) {
                selectedIds[i] = nodeItem.settingIds[i];
            }

            adapter = new BltcRemoteControlListAdapter(this);
            adapter.setOnItemClickListeners(onItemClickListener);
            gridLight.setAdapter(adapter);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Highlights the group stored for the current slot. An id that is not among
                    // the grid's 1001 to 1016 leaves the selection as it is.
                    adapter.setSelectedId(selectedIds[selectButton]);
                }
            });
        }
    }

    @Override
    protected void ebee_notifyChange(String s, boolean b) {
        super.ebee_notifyChange(s, b);
        if ((s.equals(eBEE_gateway.mDID)) && sendRemoteGroup) {
            startCompleted();
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String did, int meshId) {
        super.ebee_notifyTriggerListen(did, meshId);
        if ((did.equals(eBEE_gateway.mDID)) && sendRemoteGroup) {
            startCompleted();
        }
    }

    /**
     * Passes TYPE 12 to the completed screen and starts it without finishing this activity.
     */
    private void startCompleted() {
        Intent intent = new Intent(this, BltcPeripheralSettingCompletedActivity.class);
        intent.putExtra("TYPE", 12);

        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
            case R.id.button_cancel:
                onBackPressed();
                break;
            case R.id.button_save:
                saveRemoteButton();
                break;
            case R.id.image_remote_button1:
                setRemoteButton(0);
                break;
            case R.id.image_remote_button2:
                setRemoteButton(1);
                break;
            case R.id.image_remote_button3:
                setRemoteButton(2);
                break;
            case R.id.image_remote_button4:
                setRemoteButton(3);
                break;
        }
    }

    /**
     * All four images are reset first; then the chosen button gets its pressed image and the grid
     * jumps to that slot's group. The posted runnables keep this order, so the reset cannot
     * overwrite the pressed image. Example: a tap on button 3 gives id 2, so
     * remoteButtonPressImages[2] is shown and selectedIds[2] is selected in the grid.
     */
    private void setRemoteButton(int id) {
        selectButton = id;

        for (int i = 0; i < imgRemoteButtons.length; i++) {
            final int index = i;
            runOnUiThread(() -> {
                imgRemoteButtons[index].setImageResource(remoteButtonImages[index]);
            });
        }

        runOnUiThread(() -> {
            adapter.setSelectedId(selectedIds[id]);
            imgRemoteButtons[id].setImageResource(remoteButtonPressImages[id]);
        });
    }

    /**
     * The sendRemoteGroup check makes a double tap save only once. After the assignment the node
     * item holds the selectedIds array itself.
     */
    private void saveRemoteButton() {
        if (!sendRemoteGroup) {
            sendRemoteGroup = true;

            nodeItem.settingIds = selectedIds;

            startRemoteSettingOption();
        }
    }

    private void startRemoteSettingOption() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Single choice: clears the grid, marks the tapped cell and stores that cell's group id in the
     * current button's slot.
     */
    private BltcIconListAdapter.OnItemClickListener onItemClickListener = new BltcIconListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            adapter.clearAllSelect();
            adapter.setSelected(position, true);

            selectedIds[selectButton] = adapter.getId(position);
        }
    };

    /**
     * Grid adapter over the 16 groups, in which mIds, mNames and mIcons are parallel lists indexed
     * by grid position.
     */
    private class BltcRemoteControlListAdapter extends BltcIconListAdapter {

        /**
         * Grid position last set by setSelectedId, marked again on each notifyDataSetChanged.
         */
        private int selected;
        private ArrayList<Integer> mIcons;
        private ArrayList<String> mNames;
        private ArrayList<Integer> mIds;
        private ArrayList<GroupItem> groupItems;

        public BltcRemoteControlListAdapter(Context context) {
            super(context);

            setSelectedMode(SelectMode.SINGLE_SELECT);
            setSelectedIcon(R.drawable.icon_mark_plus);
            setItemType(BltcIconListAdapter.ItemType.GRIDVIEW);

            groupItems = new ArrayList<>();

            defaultGroups();

            mIcons = getGroupIcons();
            mNames = getGroupNames();
            mIds = getGroupIds();
            setData(mIcons, mNames);
            setShowSelectedIcon(true);
        }

        /**
         * Always yields 16 items with ids 1001 to 1016. For each slot, the gateway's GROUPS entry
         * with that id supplies name, power and alert; if several entries match, the last one
         * wins. Otherwise the item gets the default group name plus its number. Example: i = 4
         * looks for groupId 1005, and if none is found the item gets the default name + "5",
         * powered on, with no alert.
         */
        private void defaultGroups() {
            if ((eBEE_gateway.socketConnect.GROUPS.size() > 0)) {
                for (int i = 0; i < 16; i++) {
                    GroupItem item = new GroupItem();
                    boolean isNew = true;
                    for (int j = 0; j < eBEE_gateway.socketConnect.GROUPS.size(); j++) {
                        if (eBEE_gateway.socketConnect.GROUPS.get(j).groupId == (i + 1 + 1000)) {
                            item.groupName = eBEE_gateway.socketConnect.GROUPS.get(j).groupName;
                            item.isPowerOn = eBEE_gateway.socketConnect.GROUPS.get(j).isPowerOn;
                            item.alert = eBEE_gateway.socketConnect.GROUPS.get(j).alert;
                            item.groupId = eBEE_gateway.socketConnect.GROUPS.get(j).groupId;

                            isNew = false;
                        }
                    }
                    if (isNew) {
                        item.groupName = getString(R.string.group_default_group_name) + (i + 1);
                        item.isPowerOn = true;
                        item.alert = false;
                        item.groupId = i + 1 + 1000;
                    }
                    groupItems.add(item);
                }
            } else {
                for (int i = 0; i < 16; i++) {
                    GroupItem item = new GroupItem();
                    item.groupName = getString(R.string.group_default_group_name) + (i + 1);
                    item.isPowerOn = true;
                    item.alert = false;
                    item.groupId = i + 1 + 1000;
                    groupItems.add(item);
                }
            }
        }

        /**
         * Returns the group id at the first selected position, or -1 when no position is selected.
         */
        public int isSelectedId() {
            for (int i = 0; i < mIds.size(); i++) {
                if (isSelected(i)) {
                    return mIds.get(i);
                }
            }
            return -1;
        }

        /**
         * Maps a group id to its grid position. An id that is not in mIds changes neither the
         * selection nor selected.
         */
        public void setSelectedId(int num) {
            for (int i = 0; i < mIds.size(); i++) {
                if (num == mIds.get(i)) {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "id: " + mIds.get(i) + ", " + i);
                    selected = i;
                    setSelected(i, true);
                    notifyDataSetChanged();
                    break;
                }
            }
        }

        public int getId(int position) {
            return mIds.get(position);
        }

        /**
         * Replaces only groupItems. Icons and names follow at the next notifyDataSetChanged, but
         * mIds is built only in the constructor.
         */
        public void setData(ArrayList<GroupItem> groups) {
            groupItems = groups;
        }

        private ArrayList<String> getGroupNames() {
            ArrayList<String> gName = new ArrayList<>();
            for (int i = 0; i < groupItems.size(); i++) {
                gName.add(groupItems.get(i).groupName);
            }
            return gName;
        }

        /**
         * Each icon follows power and alert: an off or on image, each with a dimmer-low variant
         * when alert is set.
         */
        private ArrayList<Integer> getGroupIcons() {
            ArrayList<Integer> gIcon = new ArrayList<>();
            for (int i = 0; i < groupItems.size(); i++) {
                if (!groupItems.get(i).isPowerOn) {
                    if (groupItems.get(i).alert) {
                        gIcon.add(R.drawable.icon_group_off_with_dimmer_low);
                    } else {
                        gIcon.add(R.drawable.icon_group_off);
                    }
                } else {
                    if (groupItems.get(i).alert) {
                        gIcon.add(R.drawable.icon_group_on_with_dimmer_low);
                    } else {
                        gIcon.add(R.drawable.icon_group_on);
                    }
                }
            }
            return gIcon;
        }

        private ArrayList<Integer> getGroupIds() {
            ArrayList<Integer> gId = new ArrayList<>();
            for (int i = 0; i < groupItems.size(); i++) {
                gId.add(groupItems.get(i).groupId);
            }
            return gId;
        }

        /**
         * Rebuilds icons and names from groupItems before redrawing so that power or alert changes
         * show, then marks the remembered position again.
         */
        @Override
        public void notifyDataSetChanged() {
            mIcons = getGroupIcons();
            mNames = getGroupNames();
            setData(mIcons, mNames);
            setSelected(selected, true);
            super.notifyDataSetChanged();
        }
    }
}
