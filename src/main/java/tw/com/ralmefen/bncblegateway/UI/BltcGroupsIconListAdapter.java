/*
 * Supplies the icon grid for the gateway's groups, with one icon and one name per group and
 * selection turned off. Icons and names are rebuilt from the current group list on every
 * notifyDataSetChanged. setData only replaces that list and schedules a debug dump of it. A caller
 * that replaces the list must then call notifyDataSetChanged for the grid to change.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcGroupsIconListAdapter extends BltcIconListAdapter {

    private boolean isAllOn;
    private ArrayList<GroupItem> groupItems;
    private GatewayItem gatewayItem;
    private ArrayList<Integer> mIcons;
    private ArrayList<String> mNames;
    /**
     * Handler bound to the thread that constructs the adapter; it runs the delayed log dump.
     */
    private Handler handler = new Handler();
    private Runnable showLog = () -> {
        ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "groupItems: ");
        for(int i = 0 ; i < groupItems.size() ; i++) {
            ShowMessenge.DbgLogWarm(getClass().getSimpleName(), groupItems.get(i).toString());
        }
    };

    public BltcGroupsIconListAdapter(Context context, GatewayItem gatewayItem) {
        super(context);
        this.gatewayItem = gatewayItem;
        this.groupItems = gatewayItem.socketConnect.GROUPS;
        mIcons = getGroupIcons();
        mNames = getGroupNames();
        super.setData(mIcons, mNames);
        super.setShowSelectedIcon(false);
        super.setSelectedMode(SelectMode.NO_SELECT);
    }

    public void setData(ArrayList<GroupItem> items) {
        this.groupItems = items;
        // Cancels any pending dump before posting a new one 10 ms later, so several quick calls
        // log the list only once.
        handler.removeCallbacks(showLog);
        handler.postDelayed(showLog, 10);
    }

    private ArrayList<String> getGroupNames() {
        ArrayList<String> result = new ArrayList<>();

        for (int i = 0; i < this.groupItems.size(); i++)
        {
            result.add(this.groupItems.get(i).groupName);
        }
        return result;
    }

    /**
     * Picks one of four icons from two flags: power on or off, each with a dimmer-low variant when
     * alert is set.
     */
    private ArrayList<Integer> getGroupIcons() {
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < this.groupItems.size(); i++)
        {
            if (!this.groupItems.get(i).isPowerOn)
            {
                if (this.groupItems.get(i).alert)
                {
                    result.add(R.drawable.icon_group_off_with_dimmer_low);
                }
                else
                {
                    result.add(R.drawable.icon_group_off);
                }

            }
            else
            {
                if (this.groupItems.get(i).alert)
                {
                    result.add(R.drawable.icon_group_on_with_dimmer_low);
                }
                else
                {
                    result.add(R.drawable.icon_group_on);
                }
            }
        }
        return result;
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilds both lists together, so icons and names keep the same length and order as
        // groupItems.
        mIcons = getGroupIcons();
        mNames = getGroupNames();
        super.setData(mIcons, mNames);
        super.notifyDataSetChanged();
    }
}
