/*
 * Holds one remote key binding as three integer keys plus a group name, with constants for key
 * actions and selection states, and renders the keys as bracketed text.
 */
package tw.com.ralmefen.bncblegateway.model;

public class Remote14Key {
    public static final int OFF = 0;
    public static final int ON = 1;
    public static final int ON_OFF = 2;
    public static final int SCENE = 3;
    public static final int SCENE_ON_OFF = 4;

    public static final int SELECT_OFF = 0;
    public static final int SELECT_ON = 1;
    public static final int SELECT_ON_OFF = 2;

    public String groupName = "";
    public int keyS = -1;
    public int keyG = -1;
    public int keyF = -1;

    /**
     * The order is F, G, S, the reverse of the field order, and unset keys print as -1, e.g.
     * "[-1,-1,-1]".
     */
    public String getCommand() {
        return "[" + keyF + "," + keyG + "," + keyS + "]";
    }

    @Override
    public String toString() {
        return "[keyF: " + keyF + " , keyG: " + keyG + " , keyS: " + keyS + ", groupName: " + groupName + "]";
    }

}
