/*
 * Edits which target a switch node is bound to, in one of three modes read from "WMODE": 0 for
 * all, 1 for a single online node, 2 for one of sixteen groups. onCreate sets the title and shows
 * either the grid or the all-setting panel. onResume reads the node from the gateway socket and
 * copies its first setting id into selectedIds; for modes 1 and 2 it also builds the grid adapter
 * and preselects that id. Tapping a cell replaces selectedIds[0], and save writes the array into
 * the node and returns RESULT_OK. After a save, gateway notifications with the matching DID open
 * the completion screen.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcSwitchSettingActivity extends Bltc_eBEEActivity implements View.OnClickListener {
    private int meshId;
    private NodeItem nodeItem;
    private TextView settingTxv;
    private GridView gridLight;
    /**
     * Working copy of the node's settingIds. Only index 0 is ever edited, and the other slots are
     * zeroed. It stays null until onResume runs with a live socket connection, which save checks
     * before doing anything.
     */
    private Integer[] selectedIds;
    /**
     * Read once in onCreate. The adapter's refresh also uses it to rebuild its lists.
     */
    private int wMode;
    private RelativeLayout allSetting;
    private BltcSwitchListAdapter adapter;
    /**
     * Set by save and never cleared. This limits save to one run per screen and tells the gateway
     * callbacks that a setting was sent.
     */
    private boolean sendSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_switch_setting);
        wMode = getIntent().getIntExtra("WMODE", 0);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        sendSet = false;

        ImageView imageBack = findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);
        TextView saveTxv = findViewById(R.id.button_save);
        saveTxv.setOnClickListener(this);
        TextView cancelTxv = findViewById(R.id.button_cancel);
        cancelTxv.setOnClickListener(this);

        settingTxv = findViewById(R.id.setting_txv);
        gridLight = findViewById(R.id.grid_list_setting);
        allSetting = findViewById(R.id.all_setting);

        // The three branches differ only in the title string and in which of the grid and the
        // all-setting panel is visible.
        switch (wMode) {
            case 0:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        settingTxv.setText(getString(R.string.light_switch_all_setting));
                        gridLight.setVisibility(View.GONE);
                        allSetting.setVisibility(View.VISIBLE);
                    }
                });

                break;
            case 1:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        settingTxv.setText(getString(R.string.light_switch_single_setting));
                        gridLight.setVisibility(View.VISIBLE);
                        allSetting.setVisibility(View.GONE);
                    }
                });

                break;
            case 2:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        settingTxv.setText(getString(R.string.light_switch_group_setting));
                        gridLight.setVisibility(View.VISIBLE);
                        allSetting.setVisibility(View.GONE);
                    }
                });

                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (eBEE_gateway != null) {
            if (eBEE_gateway.socketConnect != null) {
                nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
                final ImageView imageView = findViewById(R.id.image_switch);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (nodeItem.typeId) {
                            case 13:
                            case 34:
                            case 35:
                                imageView.setImageResource(R.drawable.motion_logo);
                                break;
                            case 20:
                                imageView.setImageResource(R.drawable.switch_logo);
                                break;
                            case 32:
                                imageView.setImageResource(R.drawable.motion_logo);
                                break;
                            case 38:
                                imageView.setImageResource(R.drawable.wall_switch_1key_white);
                                break;
                        }
                    }
                });
                // Example: settingIds {5, 9, 7} gives selectedIds {5, 0, 0}. The length is kept
                // and only the first id survives.
                selectedIds = new Integer[nodeItem.settingIds.length];
                for (int i = 0; i < nodeItem.settingIds.length; i++) {
                    if (i == 0) {
                        selectedIds[i] = nodeItem.settingIds[i];
                    } else {
                        selectedIds[i] = 0;
                    }
                }
                // Mode 0 has no grid, so no adapter is built, and selectedIds[0] keeps the value
                // read here until save overwrites it.
                if (wMode != 0) {
                    // A new adapter is built on every resume, so its lists reflect the socket's
                    // nodes and groups at that moment.
                    adapter = new BltcSwitchListAdapter(BltcSwitchSettingActivity.this, wMode);
                    adapter.setOnItemClickListeners(onItemClickListener);
                    gridLight.setAdapter(adapter);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Highlights the cell whose id equals the node's current first setting
                            // id. If no cell matches, nothing is marked.
                            adapter.setSelectedId(selectedIds[0]);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void ebee_notifyChange(String did, boolean isConnected) {
        super.ebee_notifyChange(did, isConnected);
        // Events from other DIDs are ignored. Before a save, matching events do nothing either.
        if (did.equals(eBEE_gateway.mDID)){
            if (sendSet){
                startCompleted();
            }
        }
    }

    /**
     * The meshId parameter here shadows the field and is not used.
     */
    @Override
    protected void ebee_notifyTriggerListen(String did, int meshId) {
        super.ebee_notifyTriggerListen(did, meshId);
        if (did.equals(eBEE_gateway.mDID)){
            if (sendSet){
                startCompleted();
            }
        }
    }

    private void startCompleted() {
        // The completion screen is started without finishing this one. The TYPE extra value 20 is
        // passed as is.
        Intent intent = new Intent(BltcSwitchSettingActivity.this, BltcPeripheralSettingCompletedActivity.class);
        intent.putExtra("TYPE", 20);
        startActivity(intent);
    }

    /**
     * Single selection: every cell is cleared before the tapped one is marked, and that cell's id
     * (a mesh id or a group id) becomes the chosen target.
     */
    private BltcIconListAdapter.OnItemClickListener onItemClickListener = new BltcIconListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            adapter.clearAllSelect();
            adapter.setSelected(position, true);
            // position indexes mIds, which uses the same filter as the icons and names, so the id
            // belongs to the tapped cell.
            selectedIds[0] = adapter.getId(position);
        }
    };

    @Override
    public void onClick(View v) {
        // Back and cancel take the same path as a finished save. Each returns RESULT_OK, which
        // also closes the option screen that started this one.
        switch (v.getId()) {
            case R.id.image_back:
                startSwitchSettingOption();
                break;
            case R.id.button_save:
                saveSettingOption();
                break;
            case R.id.button_cancel:
                startSwitchSettingOption();
                break;
        }
    }

    private void saveSettingOption() {
        // Allows one save per screen, and does nothing if onResume never loaded the node.
        if (!sendSet && selectedIds != null) {
            sendSet = true;
            if (wMode == 0) {
                // Mode 0 stores the fixed value 256 in place of a node or group id.
                selectedIds[0] = 256;
            }
            // Assigns the array itself, so later writes to selectedIds also show up in the node's
            // settingIds.
            nodeItem.settingIds = selectedIds;
            ShowMessenge.DbgLog(getClass().getSimpleName(), "saveSettingOption: " + nodeItem.motionToString());
            // Returns RESULT_OK and finishes at once, without waiting for any gateway
            // confirmation.
            startSwitchSettingOption();
        }
    }

    private void startSwitchSettingOption() {
        setResult(RESULT_OK);
        finish();

    }

    /**
     * Grid adapter built on BltcIconListAdapter. It keeps three parallel lists (icons, names, ids)
     * whose indexes match, so one cell position picks the same entry in each.
     */
    private class BltcSwitchListAdapter extends BltcIconListAdapter {
        private ArrayList<Integer> mIcons;
        private ArrayList<String> mNames;
        private ArrayList<Integer> mIds;
        private ArrayList<GroupItem> groupItems;
        private ArrayList<NodeItem> nodeItems;
        /**
         * Index last set by setSelectedId. notifyDataSetChanged marks it again after each rebuild.
         */
        private int selected;

        private BltcSwitchListAdapter(Context context, int type) {
            super(context);
            // Single-select mode, shown as a grid, with the plus-mark icon drawn on the chosen
            // cell.
            setSelectedMode(SelectMode.SINGLE_SELECT);
            setSelectedIcon(R.drawable.icon_mark_plus);
            setItemType(ItemType.GRIDVIEW);
            switch (type) {
                case 1:
                    nodeItems = new ArrayList<>();
                    // Copies the socket's node list into a new list, so adding or removing nodes
                    // on the socket afterwards does not shift these positions.
                    nodeItems.addAll(eBEE_gateway.socketConnect.NODES);
                    break;
                case 2:
                    groupItems = new ArrayList<>();
                    defaultGroups();
                    break;
            }
            // All three lists are built from nodeItems or groupItems, so that source must be
            // filled first, as the switch above does.
            mIcons = getIcons(type);
            mNames = getNames(type);
            mIds = getIds(type);
            setData(mIcons, mNames);
            setShowSelectedIcon(true);
        }

        /**
         * Always yields sixteen groups, with ids 1001 to 1016. Each slot takes its name, power
         * state and alert from the socket's GROUPS entry with that id. A slot with no match gets
         * the default group name plus its number, powered on and without alert. For x = 2 the id
         * is 1003, and an unmatched slot is named with the default name followed by 3.
         */
        private void defaultGroups() {
            if (eBEE_gateway.socketConnect.GROUPS.size() > 0) {
                for (int x = 0; x < 16; x++) {
                    GroupItem groupItem = new GroupItem();
                    boolean hasGroup = false;
                    // The inner loop has no break, so if two entries share an id, the later one's
                    // values are kept.
                    for (int i = 0; i < eBEE_gateway.socketConnect.GROUPS.size(); i++) {
                        if (eBEE_gateway.socketConnect.GROUPS.get(i).groupId == 1001 + x) {
                            groupItem.groupName = eBEE_gateway.socketConnect.GROUPS.get(i).groupName;
                            groupItem.isPowerOn = eBEE_gateway.socketConnect.GROUPS.get(i).isPowerOn;
                            groupItem.alert = eBEE_gateway.socketConnect.GROUPS.get(i).alert;
                            groupItem.groupId = eBEE_gateway.socketConnect.GROUPS.get(i).groupId;
                            hasGroup = true;
                        }
                    }
                    if (!hasGroup) {
                        groupItem.groupName = BltcSwitchSettingActivity.this.getString(R.string.group_default_group_name) + (x + 1);
                        groupItem.isPowerOn = true;
                        groupItem.alert = false;
                        groupItem.groupId = 1001 + x;
                    }
                    groupItems.add(groupItem);
                }
            } else {
                for (int x = 0; x < 16; x++) {
                    GroupItem groupItem = new GroupItem();
                    groupItem.groupName = BltcSwitchSettingActivity.this.getString(R.string.group_default_group_name) + (x + 1);
                    groupItem.isPowerOn = true;
                    groupItem.alert = false;
                    groupItem.groupId = 1001 + x;
                    groupItems.add(groupItem);
                }
            }
        }

        /**
         * Linear search of mIds. Only the first matching position is selected, and the adapter is
         * then refreshed.
         */
        private void setSelectedId(int id) {
            for (int x = 0; x < mIds.size(); x++) {
                if (id == mIds.get(x)) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "id: " + mIds.get(x) + ", " + x);
                    selected = x;
                    setSelected(x, true);
                    notifyDataSetChanged();
                    break;
                }
            }
        }

        public int getId(int position) {
            return mIds.get(position);
        }

        /**
         * Replaces groupItems without rebuilding the icons, names or ids.
         */
        public void setData(ArrayList<GroupItem> groupItems) {
            this.groupItems = groupItems;
        }

        /**
         * Mode 1 lists the names of online nodes whose typeId is 1 to 5, 24, 26, 27 or 29 to 32.
         * Any other mode lists all sixteen group names. This filter matches the ones in getIcons
         * and getIds, which keeps positions aligned across the three lists.
         */
        private ArrayList<String> getNames(int type) {
            ArrayList<String> s = new ArrayList<>();
            switch (type) {
                case 1:
                    for (int x = 0; x < nodeItems.size(); x++) {
                        if (nodeItems.get(x).isOnline) {
                            switch (nodeItems.get(x).typeId) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 24:
                                case 26:
                                case 29:
                                case 30:
                                case 31:
                                case 32:
                                    s.add(nodeItems.get(x).nodeName);
                                    break;
                                default:
                                    // typeId 27 is accepted here just like the listed cases, so it
                                    // adds a name too.
                                    if (nodeItems.get(x).typeId == 27) {
                                        s.add(nodeItems.get(x).nodeName);
                                    }
                                    break;
                            }
                        }
                    }
                    break;
                default:
                    for (int x = 0; x < groupItems.size(); x++) {
                        s.add(groupItems.get(x).groupName);
                    }
                    break;
            }

            return s;
        }

        /**
         * Uses the same node filter as getNames and adds exactly one icon per accepted node. Nodes
         * that are off get their family's off icon. Nodes that are on pick an icon by typeId and,
         * for some families, by wMode. Groups use one of four icons, chosen by power state
         * combined with alert.
         */
        private ArrayList<Integer> getIcons(int type) {
            ArrayList<Integer> a = new ArrayList<>();
            switch (type) {
                case 1:
                    for (int x = 0; x < nodeItems.size(); x++) {
                        ShowMessenge.DbgLog(getClass().getSimpleName(), nodeItems.get(x).toString());
                        if (nodeItems.get(x).isOnline) {
                            switch (nodeItems.get(x).typeId) {
                                case 1:
                                case 2:
                                    if (!nodeItems.get(x).isPowerOn) {
                                        a.add(R.drawable.icon_bulb_off);
                                    } else {
                                        a.add(R.drawable.icon_bulb_mono);
                                    }
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    if (!nodeItems.get(x).isPowerOn) {
                                        a.add(R.drawable.icon_bulb_off);
                                    } else {
                                        a.add(R.drawable.icon_bulb_rgb);
                                    }
                                    break;
                                case 24:
                                case 26:
                                case 29:
                                    if (!nodeItems.get(x).isPowerOn) {
                                        a.add(R.drawable.icon_triac_off);
                                    } else {
                                        // A node wMode of 1, or any unlisted value, gives the
                                        // single icon. A wMode of 2 or 6 gives the double icon,
                                        // and 5 gives the four icon.
                                        int mode = nodeItems.get(x).wMode;
                                        switch (mode) {
                                            case 1:
                                                a.add(R.drawable.icon_triac_single);
                                                break;
                                            case 2:
                                            case 6:
                                                a.add(R.drawable.icon_triac_double);
                                                break;
                                            case 5:
                                                a.add(R.drawable.icon_triac_four);
                                                break;
                                            default:
                                                a.add(R.drawable.icon_triac_single);
                                                break;
                                        }
                                    }
                                    break;
                                case 30:
                                    if (!nodeItems.get(x).isPowerOn) {
                                        a.add(R.drawable.icon_adapter_microwave_off);
                                    } else {
                                        // A wMode of 2 or 6 picks the _cct icon; every other value
                                        // picks the _br icon.
                                        int mode = nodeItems.get(x).wMode;
                                        switch (mode) {
                                            case 2:
                                            case 6:
                                                a.add(R.drawable.icon_adapter_microwave_cct);
                                                break;
                                            default:
                                                a.add(R.drawable.icon_adapter_microwave_br);
                                                break;
                                        }
                                    }
                                    break;
                                case 31:
                                    if (!nodeItems.get(x).isPowerOn) {
                                        a.add(R.drawable.icon_linearlight_off);
                                    } else {
                                        // A wMode of 1 or 2 picks the _cct icon; every other value
                                        // picks the _colors icon.
                                        int mode = nodeItems.get(x).wMode;
                                        switch (mode) {
                                            case 1:
                                            case 2:
                                                a.add(R.drawable.icon_linearlight_cct);
                                                break;
                                            default:
                                                a.add(R.drawable.icon_linearlight_colors);
                                                break;
                                        }
                                    }
                                    break;
                                case 32:
                                    // typeId 32 shows the motion icon whether the node is on or
                                    // off.
                                    a.add(R.drawable.icon_motion);
                                    break;
                                default:
                                    if (nodeItems.get(x).typeId == 27) {
                                        if (!nodeItems.get(x).isPowerOn) {
                                            a.add(R.drawable.icon_bulb_off);
                                        } else {
                                            a.add(R.drawable.icon_bulb_rgb);
                                        }
                                    }
                                    break;
                            }


                        }
                    }
                    break;
                default:
                    for (int x = 0; x < groupItems.size(); x++) {
                        if (!groupItems.get(x).isPowerOn) {
                            if (groupItems.get(x).alert) {
                                a.add(R.drawable.icon_group_off_with_dimmer_low);
                            } else {
                                a.add(R.drawable.icon_group_off);
                            }
                        } else {
                            if (groupItems.get(x).alert) {
                                a.add(R.drawable.icon_group_on_with_dimmer_low);
                            } else {
                                a.add(R.drawable.icon_group_on);
                            }
                        }
                    }
                    break;
            }

            return a;
        }

        /**
         * Uses the same filter as getNames and getIcons. Mode 1 yields mesh ids and other modes
         * yield the group ids 1001 to 1016; these are the values stored into selectedIds[0].
         */
        private ArrayList<Integer> getIds(int type) {
            ArrayList<Integer> ids = new ArrayList<>();
            switch (type) {
                case 1:
                    for (int x = 0; x < nodeItems.size(); x++) {
                        if (nodeItems.get(x).isOnline) {
                            switch (nodeItems.get(x).typeId) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 24:
                                case 26:
                                case 29:
                                case 30:
                                case 31:
                                case 32:
                                    ids.add(nodeItems.get(x).meshId);
                                    break;
                                default:
                                    if (nodeItems.get(x).typeId == 27) {
                                        ids.add(nodeItems.get(x).meshId);
                                    }
                                    break;
                            }
                        }
                    }
                    break;
                default:
                    for (int x = 0; x < groupItems.size(); x++) {
                        ids.add(groupItems.get(x).groupId);
                    }
                    break;
            }
            return ids;
        }

        /**
         * Rebuilds the icons and names from the current lists using the activity's wMode, marks
         * the stored selection again, and then lets the base class redraw. mIds is kept from
         * construction.
         */
        @Override
        public void notifyDataSetChanged() {
            mIcons = getIcons(wMode);
            mNames = getNames(wMode);
            setData(mIcons, mNames);
            setSelected(selected, true);
            super.notifyDataSetChanged();
        }
    }
}
