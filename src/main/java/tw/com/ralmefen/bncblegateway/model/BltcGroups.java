package tw.com.ralmefen.bncblegateway.model;

/**
 * Helpers over groups.
 */
public class BltcGroups {

    /**
     * True when no member of the group is online (or it has no members), so nothing in it can
     * take a timer.
     */
    public static boolean isGroupAllOff(GroupItem group) {
        for (NodeItem node : group.groupNodeItems) {
            if (node.isOnline) {
                return false;
            }
        }
        return true;
    }
}
