/*
 * Listener contract for gateway events. Each method takes a String first, named did or gw,
 * followed by the event data, such as node or group lists, OTA state, a snapshot Bitmap or a mesh
 * id.
 */
package tw.com.ralmefen.bncblegateway.model;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface OnGatewayCallBack {
    /**
     * notifyChange has three overloads, so the argument types choose the variant: (String, int,
     * String), (String, boolean) or (String, String, String).
     */
    void notifyChange(String did, int kind, String value);
    void notifyChange(String did, boolean replied);
    void notifyChange(String did, String url, String result);
    /**
     * progress is a percent; a value above 100 ends OTA, for example 100 keeps OTA mode on and
     * 101 ends it.
     */
    void notifyOTA(String did, int otaCode, int progress);
    void notifyError(String did);
    void notifyPairNode(String did, ArrayList<NodeItem> node);
    void notifyNodeChange(String did, ArrayList<NodeItem> node);
    void disconnect(String did, String msg);
    void notifyChangeName(String did);
    void notifyGetSnapshot(String didOrFileName, Bitmap bitmap);
    void notifySocketConnect(String did);
    void notifyOTAMode(String did,boolean OTAMode);
    void notifyBroadcast(String did, boolean isBroadcast);
    /**
     * currentOtalist is a raw ArrayList, so its element type is not checked here.
     */
    void notifyOTAList(String gw, ArrayList currentOtalist, ArrayList<NodeItem> currentNodes);
    void notifyTriggerListen(String gw, int meshId);
    void notifyRemoteKetGroup(String gw, Integer[] groupIds);
    void notifyGroupDel(String gw);
    void notifyGroupAdd(String gw, int groupId);
    void notifyNodeGetMotion(String gw, NodeItem node);
    void notifyMicReady(String gw);
    void notifyGroupMemberChange(String gw, ArrayList<NodeItem> nodeItems);
    void notifyGroupEdit(String gw, ArrayList<GroupItem> groupItems);
    void notifyGroupChange(String gw, ArrayList<GroupItem> groupItems);
    void notifyRemote14Key(String gw, int meshId, ArrayList<Remote14Key> key14);
    void notifyGroupListChange(String gw, ArrayList<GroupItem> groupItems);
    void notifyPairMode(String did, boolean pairing);
}
