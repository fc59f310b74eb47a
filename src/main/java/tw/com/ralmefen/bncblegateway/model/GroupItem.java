package tw.com.ralmefen.bncblegateway.model;

import java.util.ArrayList;

/**
 * One group of a gateway, as its gList reply describes it (groupId is the gateway's gid + 1000),
 * with the member nodes from the group's list reply, the timers from timerGet/gAlarmGet and the
 * colour state from valChg. The timer helpers work like NodeItem's.
 */
public class GroupItem {

    public int groupId;
    public String groupName = "";
    public int gCount;
    public boolean isOnline;
    public boolean isPowerOn;
    public boolean alert;
    public int brightness;
    public int ct;
    public int color;
    public int cycleTime;
    public int r;
    public int g;
    public int b;
    public boolean pMode;
    public byte mode;
    public int rgbtw_r;
    public int rgbtw_g;
    public int rgbtw_b;
    public int rgbtw_ww;
    public int rgbtw_cw = 100;
    public int motor;
    // row ID of this group in EBEEDB
    public long groupDBId;
    public ArrayList<NodeItem> groupNodeItems = new ArrayList<>();
    public ArrayList<BltcNodeTimer> nodeTimer = new ArrayList<>();
    // member mesh ids as stored in EBEEDB
    public ArrayList<String> memberMeshs = new ArrayList<>();

    /**
     * Index in nodeTimer of the timer with this id, or -1.
     */
    public int checkTimerIdExist(int tid) {
        for (int i = 0; i < nodeTimer.size(); i++) {
            if (nodeTimer.get(i).mTimerId == tid) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first timer whose start alarm id, end alarm id or name matches, or -1.
     */
    public int checkAlarmExist(int alarmID, String timerName) {
        for (int i = 0; i < nodeTimer.size(); i++) {
            if (nodeTimer.get(i).mStartAlarmId == alarmID ||
                    nodeTimer.get(i).mEndAlarmId == alarmID ||
                    nodeTimer.get(i).mTimerName.equals(timerName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The next timer id from the count alone, up to four timers, else -1.
     */
    public int checkTimerIdEmpty() {
        if (nodeTimer.size() < 4) {
            return nodeTimer.size() + 1;
        }
        return -1;
    }

    /**
     * alarmSet 1 sets the start alarm id; any other value sets the end alarm id.
     */
    public boolean updateAlarmId(int tid, int aid, int alarmSet) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), groupId + " tid: " + tid +
                ", aid: " + aid + ", alarmSet: " + alarmSet);
        for (int i = 0; i < nodeTimer.size(); i++) {
            if (nodeTimer.get(i).mTimerId == tid) {
                if (alarmSet == 1) {
                    nodeTimer.get(i).mStartAlarmId = aid;
                } else {
                    nodeTimer.get(i).mEndAlarmId = aid;
                }
                return true;
            }
        }
        return false;
    }

    public BltcNodeTimer getTimerById(int tid) {
        for (int i = 0; i < nodeTimer.size(); i++) {
            if (nodeTimer.get(i).mTimerId == tid) {
                return nodeTimer.get(i);
            }
        }
        return null;
    }

    public boolean isTimerNameDuplicateInTarget(String timerName) {
        for (BltcNodeTimer timer : nodeTimer) {
            if (timer.mTimerName.equals(timerName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first offline member, or null when every member is online.
     */
    public NodeItem getOffLine() {
        for (NodeItem node : groupNodeItems) {
            if (!node.isOnline) {
                return node;
            }
        }
        return null;
    }

    /**
     * An offline member, or null when every member is online.
     */
    public NodeItem isMemberOffline() {
        return getOffLine();
    }

    public boolean isMemberEmpty() {
        return groupNodeItems.isEmpty();
    }

    public NodeItem getMemberLight(int meshId) {
        for (NodeItem node : groupNodeItems) {
            if (node.meshId == meshId) {
                return node;
            }
        }
        return null;
    }

    /**
     * The group counts as on when any member, looked up in the live nodes, is on.
     */
    public void getGroupPower(ArrayList<NodeItem> nodes) {
        boolean power = false;
        for (NodeItem member : groupNodeItems) {
            NodeItem node = findNode(member.meshId, nodes);
            if (node != null && node.isPowerOn) {
                power = true;
                break;
            }
        }
        isPowerOn = power;
    }

    /**
     * True when any member, looked up in the live nodes, is off.
     */
    public boolean getGroupMemberOff(ArrayList<NodeItem> nodes) {
        for (NodeItem member : groupNodeItems) {
            NodeItem node = findNode(member.meshId, nodes);
            if (node != null && !node.isPowerOn) {
                return true;
            }
        }
        return false;
    }

    /**
     * A group read from EBEEDB holds only its member mesh ids. This fills its members with the
     * gateway's nodes (the gateway's own member list when it has one) and takes the live state of
     * the same group from the gateway.
     */
    public void getMemberNodeItem(GatewayItem gatewayItem) {
        if (gatewayItem == null || gatewayItem.socketConnect == null) {
            return;
        }
        GroupItem live = gatewayItem.socketConnect.getGroupItem(groupId);
        groupNodeItems = new ArrayList<>();
        if (live != null && !live.groupNodeItems.isEmpty()) {
            groupNodeItems.addAll(live.groupNodeItems);
        } else {
            for (String mesh : memberMeshs) {
                try {
                    int meshId = Integer.parseInt(mesh);
                    NodeItem node = gatewayItem.socketConnect.getNodeItem(meshId);
                    // getNodeItem answers an unknown id with a placeholder of another id
                    if (node.meshId == meshId) {
                        groupNodeItems.add(node);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        if (live != null) {
            gCount = live.gCount;
            isOnline = live.isOnline;
            isPowerOn = live.isPowerOn;
            alert = live.alert;
            nodeTimer = live.nodeTimer;
        }
    }

    private NodeItem findNode(int meshId, ArrayList<NodeItem> nodes) {
        if (nodes == null) {
            return null;
        }
        for (NodeItem node : nodes) {
            if (node.meshId == meshId) {
                return node;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder members = new StringBuilder();
        for (NodeItem node : groupNodeItems) {
            members.append(node.meshId).append(" ");
        }
        return "[groupId: " + groupId + ", name: " + groupName + ", dbId: " + groupDBId +
                ", count: " + gCount + ", online: " + isOnline + ", power: " + isPowerOn +
                ", alert: " + alert + ", br: " + brightness + ", ct: " + ct + ", color: " + color +
                ", rgb: " + r + "," + g + "," + b + ", mode: " + mode + ", pMode: " + pMode +
                ", cycleTime: " + cycleTime + ", rgbtw: " + rgbtw_r + "," + rgbtw_g + "," + rgbtw_b +
                "," + rgbtw_ww + "," + rgbtw_cw + ", motor: " + motor + ", members: [" + members +
                "], memberMeshs: " + memberMeshs + ", timers: " + nodeTimer.size() + "]";
    }
}
