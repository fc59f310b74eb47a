/*
 * Builds the parallel icon, name, overlay and version lists that feed the base icon list for a
 * gateway's mesh nodes, in one of two modes fixed at construction. setData must run first, either
 * directly or through notifyChanged, which also redraws. It stores the gateway, its socket
 * connection and the node list. Each get* builder then walks the same nodes with the same meshId
 * filter, so the lists line up index by index. In Main mode an extra All entry sits at index 0,
 * with its on/off icon taken from socketConnect.NODES and recorded in isAllOn. In MeshOTA mode
 * there is no such entry, and firmware revisions are listed instead.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Socket.SocketConnect;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcNodesIconListAdapter extends BltcIconListAdapter
{

    public static final int TYPE_UNKNOW = 99;

    /**
     * typeId codes compared with NodeItem.typeId when icons are picked and when deciding which
     * nodes count toward the All state; the settings-completed screen uses them to choose its
     * picture and message.
     */
    public static final int TYPE_SC 		= 1;
    public static final int TYPE_CCT 		= 2;
    public static final int TYPE_RGB 		= 3;
    public static final int TYPE_RGBW 		= 4;
    public static final int TYPE_RGBWW 	    = 5;
    public static final int TYPE_DIMMER	    = 6;

    public static final int TYPE_TRIAC	    = 24;
    public static final int TYPE_TRIAC_1_10V 	    = 26;

    public static final int TYPE_ADAPTER	    = 29;
    public static final int TYPE_STRIP	        = 31;

    public static final int TYPE_REMOTE    = 12;
    public static final int TYPE_REMOTE18KEY = 28;
    public static final int TYPE_MOTION    = 13;
    public static final int TYPE_REPEATER  = 16;

    public static final int TYPE_WN196     = 34;
    public static final int TYPE_WN196_OUT    = 35;

    public static final int TYPE_PAIR_REMOTE    = 25;
    public static final int TYPE_SWITCH_1_4KEY 	 = 38;

    public static final int TYPE_RELAY     = 17;

    public static final int TYPE_FIXTURE   = 10;

    public static final int TYPE_SWITCH	    = 20;
    public static final int TYPE_CO_TH		= 21;
    public static final int TYPE_DL_CCT		= 23;



    public static final int ENDO_LIGHT_BR 				= 0x01;
    public static final int ENDO_LIGHT_CW_WW 			= 0x02;
    public static final int ENDO_LIGHT_GW 				= 0x03;
    public static final int ENDO_LIGHT_RGB 				= 0x30;
    public static final int ENDO_LIGHT_RGBW 			= 0x31;
    public static final int ENDO_LIGHT_RGB_CW_WW 		= 0x32;
    public static final int ENDO_REPEATER 				= 0x33;

    public static final int TYPE_WN198     = 32;

    public static final int TYPE_RGBTW = 27;

    public static final int TYPE_ADAPTER_MICROWAVE = 30;


    /**
     * Values for showType, passed to the constructor. Main prepends an All entry, hides meshId
     * 0xff nodes only when gatewayItem.mType is "0", and builds per-node overlay flags. MeshOTA
     * hides every meshId 0xff node and adds firmware revisions.
     */
    public static final byte Main     = 0;
    public static final byte MeshOTA  = 1;

    private Context mContext;

    private ArrayList<Integer> mIcons;
    private ArrayList<String> mVersion;
    private ArrayList<String> mNames;
    private ArrayList<Boolean> mSelecteds;
    private ArrayList<Integer> mSelectedIcons;

    private byte showType;

    /**
     * setData assigns the caller's list itself, not a copy. In MeshOTA mode getLightIconResourceId
     * may also set isPowerOn on these same NodeItem objects.
     */
    private ArrayList<NodeItem> nodeItems;
    private GatewayItem gatewayItem;
    private SocketConnect socketConnect;
    /**
     * Read through isAllOn(); written by getLightIcons through setAllOn, and by any outside caller
     * of setAllOn.
     */
    private boolean isAllOn;

    public static final String NO_CONNECT_LIGHT = "";

    private String mConnectLightName = NO_CONNECT_LIGHT;
    private String alertMsg = "";

    public Handler handler = new Handler();


    /**
     * Only the mode is fixed here; mIcons, mNames and mSelectedIcons stay unset until setData
     * runs. MeshOTA switches the base list to the MESH_OTA item type with no overlay. Main enables
     * overlays with icon_battery_low_top_right as the selected icon.
     */
    public BltcNodesIconListAdapter(Context context, byte type)
    {
        super(context);
        mContext = context;
        nodeItems = new ArrayList<>();
        mVersion = new ArrayList<>();
        mSelecteds = new ArrayList<>();
        showType = type;

        setSelectedMode(SelectMode.NO_SELECT);
        if (type == MeshOTA)
        {
            setItemType(ItemType.MESH_OTA);
            setShowSelectedIcon(false);
        }
        else
        {
            setShowSelectedIcon(true);
            setSelectedIcon(R.drawable.icon_battery_low_top_right);
        }
    }

    /**
     * gatewayItem, socketConnect and nodeItems must be assigned before the builders read them.
     * Main hands four aligned lists to setDataList. MeshOTA builds versions and passes icons,
     * names and versions to the three-list setData overload, so the overlay lists computed above
     * go unused in that mode.
     */
    public void setData(GatewayItem gItem, ArrayList<NodeItem> nList)
    {
        gatewayItem = gItem;
        socketConnect = gItem.socketConnect;
        nodeItems = nList;

        mIcons = getLightIcons();
        mNames = getLightNames();
        mSelecteds = getSelecteds();
        mSelectedIcons = getSelectedIcons();
        switch (showType)
        {
            case Main:
                setDataList(mIcons, mNames,mSelecteds,mSelectedIcons);
                break;
            case MeshOTA:
                mVersion = getLightVersions();
                setData(mIcons, mNames, mVersion);
                break;
        }
    }

    /**
     * Names are added in nodeItems order, only for nodes that pass the mode's meshId filter. With
     * no socketConnect or no NODES list, Main still returns the single All label and MeshOTA
     * returns an empty list. MeshOTA drops one leading asterisk, so "*Desk" becomes "Desk"; Main
     * keeps names as stored.
     */
    private ArrayList<String> getLightNames()
    {
        ArrayList<String> names = new ArrayList<String>();

        if (showType == Main)
            names.add(mContext.getResources().getString(R.string.light_all_default));

        if (socketConnect == null)
            return names;

        if (socketConnect.NODES == null)
            return names;

        if (showType == Main)
        {
            for (int i = 0; i < nodeItems.size(); i++)
            {
                // Keeps every node unless the gateway's mType is "0" and the node's meshId is
                // 0xff. getLightIcons, getSelecteds and getSelectedIcons apply the same test, so
                // their indices match this list.
                if (!gatewayItem.mType.equals("0") || nodeItems.get(i).meshId != 0xff)
                {
                    names.add(nodeItems.get(i).nodeName);
                }
            }
        }
        else
        {
            for (int i = 0; i < nodeItems.size(); i++)
            {
                if (nodeItems.get(i).meshId != 0xff)
                {
                    NodeItem nodeItem = nodeItems.get(i);
                    if (nodeItem.nodeName.startsWith("*"))
                        names.add(nodeItem.nodeName.substring(1));
                    else
                        names.add(nodeItem.nodeName);
                }
            }
        }

        return names;
    }

    /**
     * Firmware revisions for MeshOTA mode, one per node whose meshId is not 0xff, matching the
     * names list entry for entry. The list is empty when socketConnect or its NODES list is
     * missing.
     */
    private ArrayList<String> getLightVersions()
    {
        ArrayList<String> versions = new ArrayList<>();

        if (socketConnect == null)
            return versions;

        if (socketConnect.NODES == null)
            return versions;

        for (int i = 0; i < nodeItems.size(); i++)
        {
            if (nodeItems.get(i).meshId != 0xff)
            {
                versions.add(nodeItems.get(i).firmwareRevision);
            }
        }

        return versions;
    }


    /**
     * In Main mode the "All" icon is computed from socketConnect.NODES, not from nodeItems, so
     * socketConnect must be non-null here. When NODES is null or empty, a gray "All" icon is added
     * and isAllOn keeps its previous value.
     */
    private ArrayList<Integer> getLightIcons()
    {
        ArrayList<Integer> icons = new ArrayList<Integer>();

        if (showType == Main)
        {
            if (socketConnect.NODES != null && socketConnect.NODES.size() > 0)
            {
                // "All" is shown as on when any controllable node is powered on
                boolean isOn = false;
                for (NodeItem item : socketConnect.NODES)
                {

                    if (!gatewayItem.mType.equals("0") || item.meshId != 0xff)
                    {
                        // Remotes, motion sensors, switches, CO_TH sensors and repeaters never
                        // affect the All state; every other type, including relays and adapters,
                        // does.
                        if (item.typeId == TYPE_REMOTE || item.typeId == TYPE_REMOTE18KEY)
                            continue;

                        if (item.typeId == TYPE_MOTION)
                            continue;

                        if (item.typeId == TYPE_SWITCH)
                            continue;

                        if (item.typeId == TYPE_CO_TH)
                            continue;

                        if (item.typeId == TYPE_REPEATER)
                            continue;

                        // isOn latches: once one counted node is powered on it stays true, and
                        // isOnline is not consulted. Example: remote (skipped), bulb off, relay
                        // on, bulb off gives true and the icon_home_color icon.
                        if (isOn == false && item.isPowerOn == false)
                        {
                            isOn = false;
                            continue;
                        }

                        isOn = true;
                    }

                }

                if (isOn)
                {
                    setAllOn(true);
                    icons.add(R.drawable.icon_home_color);
                }
                else
                {
                    setAllOn(false);
                    icons.add(R.drawable.icon_home_gray);
                }
            }
            else
            {
                icons.add(R.drawable.icon_home_gray);
            }

            // Per-node icons come from nodeItems, while the All state above comes from NODES, so
            // the two can be based on different lists.
            for (int i = 0; i < nodeItems.size(); i++)
            {
                if (!gatewayItem.mType.equals("0") || nodeItems.get(i).meshId != 0xff)
                    icons.add(getLightIconResourceId(nodeItems.get(i)));
            }
        }
        else
        {
            for (int i = 0; i < nodeItems.size(); i++)
            {
                if (nodeItems.get(i).meshId != 0xff)
                    icons.add(getLightIconResourceId(nodeItems.get(i)));
            }
        }
        return icons;
    }

    /**
     * Picks a drawable from three states: online and on, online and off, or offline. Within a
     * state it picks by typeId, and for some types wMode chooses among variants.
     */
    private int getLightIconResourceId(NodeItem item)
    {

        // Online nodes in MeshOTA mode are shown as on. The change is written to the shared
        // NodeItem, so its isPowerOn stays true after this call.
        if (showType == MeshOTA && item.isOnline && !item.isPowerOn)
            item.isPowerOn = true;

        if (item.isOnline)
        {
            if (item.isPowerOn)
            {
                switch (item.typeId)
                {
                    case TYPE_SC:
                    case TYPE_CCT:
                        return R.drawable.icon_bulb_mono;

                    case TYPE_RGB:
                        return R.drawable.icon_bulb_rgb;

                    case TYPE_RGBTW:
                        return R.drawable.icon_bulb_rgb;

                    case TYPE_RGBW:
                        return R.drawable.icon_bulb_rgb;

                    case TYPE_RGBWW:
                        return R.drawable.icon_bulb_rgb;

                    case TYPE_REMOTE:
                        return R.drawable.icon_remote;

                    case TYPE_REMOTE18KEY:
                        return R.drawable.x_key;

                    case TYPE_MOTION:
                        return R.drawable.icon_motion;

                    case TYPE_SWITCH_1_4KEY:
                        return R.drawable.wall_switch_1key;

                    case TYPE_RELAY:
                        return R.drawable.icon_relay;

                    case TYPE_REPEATER:
                        return R.drawable.icon_repeater_on;

                    case TYPE_SWITCH:
                        return R.drawable.icon_switch;

                    case TYPE_CO_TH:
                        return R.drawable.icon_co_th_sensor;

                    // wMode 1 gives single, 2 double and 5 four; any other value, such as 3, falls
                    // back to icon_triac_single. TYPE_TRIAC_1_10V below gives single only for
                    // wMode 1, and TYPE_ADAPTER gives double for wMode 2 or 6.
                    case TYPE_TRIAC:
                        if(item.wMode==1) {
                            return R.drawable.icon_triac_single;
                        }else if(item.wMode==2){
                            return R.drawable.icon_triac_double;
                        }else if(item.wMode==5){
                            return R.drawable.icon_triac_four;
                        }
                        return R.drawable.icon_triac_single;

                    case TYPE_TRIAC_1_10V:
                        if(item.wMode==1) {
                            return R.drawable.icon_triac_single;
                        }
                        return R.drawable.icon_triac_double;

                    case TYPE_ADAPTER:
                        if(item.wMode==2 || item.wMode==6) {
                            return R.drawable.icon_triac_double;
                        }
                        return R.drawable.icon_triac_single;

                    // wMode 2 or 6 gives the cct variant, so wMode 1 gives
                    // icon_adapter_microwave_br. TYPE_STRIP instead gives cct for wMode 1 or 2 and
                    // the colors icon otherwise.
                    case TYPE_ADAPTER_MICROWAVE: {
                        return (item.wMode == 2 || item.wMode == 6) ? R.drawable.icon_adapter_microwave_cct : R.drawable.icon_adapter_microwave_br;
                    }
                    case TYPE_STRIP: {
                        return (item.wMode == 1 || item.wMode == 2) ? R.drawable.icon_linearlight_cct : R.drawable.icon_linearlight_colors;
                    }

                    case TYPE_WN196:
                    case TYPE_WN196_OUT:
                        return R.drawable.icon_motion;

                    case TYPE_WN198:
                        return R.drawable.icon_motion;

                    // Other online, powered types, including TYPE_UNKNOW and TYPE_FIXTURE, show
                    // the mono bulb.
                    default:
                        return R.drawable.icon_bulb_mono;
                }
            }
            else
            {
                switch (item.typeId)
                {
                    case TYPE_SC:
                    case TYPE_CCT:
                        return R.drawable.icon_bulb_off;

                    case TYPE_RGB:
                        return R.drawable.icon_bulb_off;

                    case TYPE_RGBTW:
                        return R.drawable.icon_bulb_off;

                    case TYPE_RGBW:
                        return R.drawable.icon_bulb_off;

                    case TYPE_RGBWW:
                        return R.drawable.icon_bulb_off;

                    case TYPE_REMOTE:
                        return R.drawable.icon_remote;

                    case TYPE_REMOTE18KEY:
                        return R.drawable.x_key;

                    case TYPE_MOTION:
                        return R.drawable.icon_motion;

                    case TYPE_SWITCH_1_4KEY:
                        return R.drawable.wall_switch_1key;

                    case TYPE_RELAY:
                        return R.drawable.icon_relay_off;

                    case TYPE_REPEATER:
                        return R.drawable.icon_repeater_disconnect;

                    case TYPE_SWITCH:
                        return R.drawable.icon_switch;

                    case TYPE_CO_TH:
                        return R.drawable.icon_co_th_sensor;

                    case TYPE_TRIAC:
                        return R.drawable.icon_triac_off;

                    case TYPE_TRIAC_1_10V:
                        return R.drawable.icon_triac_off;

                    case TYPE_ADAPTER:
                        return R.drawable.icon_triac_off;

                    case TYPE_ADAPTER_MICROWAVE:
                        return R.drawable.icon_adapter_microwave_off;
                    case TYPE_STRIP:
                        return R.drawable.icon_linearlight_off;

                    case TYPE_WN196:
                    case TYPE_WN196_OUT:
                        return R.drawable.icon_motion;

                    case TYPE_WN198:
                        return R.drawable.icon_motion;

                    default:
                        return R.drawable.icon_bulb_off;
                }
            }
        } else
        {
            // This switch has no default, so unlisted offline types such as TYPE_DIMMER reach the
            // final return below.
            switch (item.typeId)
            {
                case TYPE_SC:
                case TYPE_CCT:
                    return R.drawable.icon_bulb_disconnect;

                case TYPE_RGB:
                    return R.drawable.icon_bulb_disconnect;

                case TYPE_RGBTW:
                    return R.drawable.icon_bulb_disconnect;

                case TYPE_RGBW:
                    return R.drawable.icon_bulb_disconnect;

                case TYPE_RGBWW:
                    return R.drawable.icon_bulb_disconnect;

                case TYPE_REMOTE:
                    return R.drawable.icon_remote;

                case TYPE_REMOTE18KEY:
                    return R.drawable.x_key;

                case TYPE_MOTION:
                    return R.drawable.icon_motion;

                case TYPE_SWITCH_1_4KEY:
                    return R.drawable.wall_switch_1key;

                case TYPE_RELAY:
                    return R.drawable.icon_relay_disconnect;

                case TYPE_REPEATER:
                    return R.drawable.icon_repeater_disconnect;

                case TYPE_SWITCH:
                    return R.drawable.icon_switch;

                case TYPE_CO_TH:
                    return R.drawable.icon_co_th_sensor;

                case TYPE_TRIAC:
                    return R.drawable.icon_triac_disconnect;

                case TYPE_TRIAC_1_10V:
                    return R.drawable.icon_triac_disconnect;

                case TYPE_ADAPTER:
                    return R.drawable.icon_triac_disconnect;

                case TYPE_ADAPTER_MICROWAVE:
                    return R.drawable.icon_adapter_microwave_offline;

                case TYPE_STRIP:
                    return R.drawable.icon_linearlight_offline;

                case TYPE_WN196:
                case TYPE_WN196_OUT:
                    return R.drawable.icon_motion;

                case TYPE_WN198:
                    return R.drawable.icon_motion;
            }
        }
        return R.drawable.icon_bulb_disconnect;
    }

    /**
     * Main-mode overlay flags, with index 0 false for the All entry. Only TYPE_MOTION nodes can be
     * flagged: online ones when brightness is 0xff or alert is set, offline ones only when alert
     * is set. In MeshOTA mode the list is empty.
     */
    private ArrayList<Boolean> getSelecteds()
    {
        ArrayList<Boolean> list = new ArrayList<>();

        if (showType == Main)
        {
            list.add(false);

            for (NodeItem item : nodeItems)
            {
                if (gatewayItem.mType.equals("0") && item.meshId == 0xff)
                    continue;
                if (item.typeId == TYPE_MOTION)
                {
                    if (item.isOnline)
                    {
                        if (item.brightness == 0xff)
                        {
                            list.add(true);
                        }
                        else if (item.alert)
                        {
                            list.add(true);
                        }
                        else
                            list.add(false);
                    }
                    else
                    {
                        if (item.alert)
                        {
                            list.add(true);
                        }
                        else
                            list.add(false);
                    }
                }
                else
                    list.add(false);
            }
        }
        return list;
    }

    /**
     * Overlay drawable for each Main-mode entry, where 0 means none, aligned with getSelecteds.
     * For an online motion node, brightness 0xff, or an alert with brightness 0x7f, gives
     * icon_usb_top_right; any other alert gives the battery-low icon. Offline, an alert gives
     * battery-low only when brightness is under 100, so 99 gives the icon and 100 gives 0.
     * getSelecteds flags both of those cases.
     */
    private ArrayList<Integer> getSelectedIcons()
    {
        ArrayList<Integer> icons = new ArrayList<Integer>();

        if (showType == Main)
        {
            icons.add(0);

            for (NodeItem item : nodeItems) {
                if (gatewayItem.mType.equals("0") && item.meshId == 0xff)
                    continue;
                if (item.typeId == TYPE_MOTION) {
                    if (item.isOnline)
                    {
                        if (item.brightness == 0xff) {
                            icons.add(R.drawable.icon_usb_top_right);
                        } else if (item.alert) {
                            if (item.brightness == 0x7f)
                                icons.add(R.drawable.icon_usb_top_right);
                            else
                                icons.add(R.drawable.icon_battery_low_top_right);
                        } else
                            icons.add(0);
                    }
                    else
                    {
                        if (item.alert)
                        {
                            if (item.brightness < 100)
                                icons.add(R.drawable.icon_battery_low_top_right);
                            else
                                icons.add(0);
                        }
                        else
                            icons.add(0);
                    }
                }
                else
                    icons.add(0);
            }
        }
        return icons;
    }



    /**
     * Rebuilds every list from the new gateway and nodes first, so the redraw reads the new data.
     */
    public void notifyChanged(GatewayItem gItem, ArrayList<NodeItem> nList)
    {
        setData(gItem, nList);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Logs each refresh before delegating to the base adapter.
        ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "node notifyDataSetChanged");
        super.notifyDataSetChanged();
    }

    public void setAllOn(boolean f)
    {
        isAllOn = f;
    }

    public boolean isAllOn()
    {
        return isAllOn;
    }

    public void setDirectConnectLightName(String name)
    {
        mConnectLightName = name;
    }

}
