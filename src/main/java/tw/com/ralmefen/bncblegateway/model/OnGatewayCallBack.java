package tw.com.ralmefen.bncblegateway.model;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Listener for gateway events. No method has a default body, so implementers must supply every
 * one. The three notifyChange overloads differ only in parameter types.
 */
public interface OnGatewayCallBack {
    void notifyChange(String gateway, int status, String mac);
    void notifyChange(String host, boolean connect);
    void notifyChange(String msg, String mac, String newName);
    /**
     * progress is a percent; a value above 100 ends OTA, for example 100 keeps OTA mode on and
     * 101 ends it.
     */
    void notifyOTA(String did, int otaCode, int progress);
    void notifyError(String msg);
    void notifyPairNode(String id, ArrayList<NodeItem> node);
    void notifyNodeChange(String id, ArrayList<NodeItem> node);
    void disconnect(String id, String msg);
    void notifyChangeName(String MAC);
    void notifyGetSnapshot(String MAC, Bitmap bitmap);
    void notifySocketConnect(String MAC);
    void notifyOTAMode(String mac,boolean OTAMode);
    void notifyBroadcast(String mac, boolean isBroadcast);
    /**
     * currentOtalist is a raw ArrayList, so its element type is not checked at compile time.
     */
    void notifyOTAList(String gw, ArrayList currentOtalist, ArrayList<NodeItem> currentNodes);
    void notifyTriggerListen(String gw, int meshId);
    void notifyRemoteKetGroup(String gw, Integer[] groupIds);
    void notifyGroupDel(String gw);
    void notifyGroupAdd(String gw, int meshId);
    void notifyNodeGetMotion(String gw, NodeItem node);
    void notifyMicReady(String gw);
    void notifyGroupMemberChange(String gw, ArrayList<NodeItem> nodeItems);
    void notifyGroupEdit(String gw, ArrayList<GroupItem> groupItems);
    void notifyGroupChange(String gw, ArrayList<GroupItem> groupItems);
    void notifyRemote14Key(String gw, int meshId, ArrayList<Remote14Key> key14);
    void notifyGroupListChange(String gw, ArrayList<GroupItem> groupItems);
    void notifyPairMode(String mac, boolean pairing);
}
