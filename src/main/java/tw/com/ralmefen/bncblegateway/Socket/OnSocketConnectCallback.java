package tw.com.ralmefen.bncblegateway.Socket;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.OTAInfo;
import tw.com.ralmefen.bncblegateway.model.Remote14Key;

/**
 * What SocketConnect reports about its gateway connection and the gateway's replies.
 */
public interface OnSocketConnectCallback {
    void onConnected();

    // also carries the gateway's event and system texts
    void onDisconnected(String alert);

    void notifyError();

    void notifyPairMode(boolean pairMode);

    void notifyOTAMode(boolean otaMode);

    void notifyBroadcast(boolean broadcast);

    void notifyTrigger();

    void notifyTrigger(boolean power);

    void notifyTriggerNode(ArrayList<NodeItem> nodes);

    void notifyTriggerGroup(ArrayList<GroupItem> groups);

    void notifyTriggerGroupMembers(ArrayList<NodeItem> members);

    void notifyTriggerGroupListChange(ArrayList<GroupItem> groups);

    void notifyTriggerAddLight(int count);

    void notifyTriggerPairNode(ArrayList<NodeItem> nodes);

    void notifyTriggerListen(int id);

    void notifyTriggerName();

    // the owners whose timers changed: NODES or GROUPS
    void notifyTriggerTimer(ArrayList<?> owners);

    // the gateway's gid, without the 1000 offset
    void notifyGroupAdd(int gid);

    void notifyGroupEdit(ArrayList<GroupItem> groups);

    void notifyGroupDel();

    void notifyNodeGetMotion(NodeItem node);

    void notifyRemoteKeyGroup(Integer[] keyGroup);

    void notifyRemote14Key(int meshId, ArrayList<Remote14Key> remoteKeys);

    void notifyOTAList(ArrayList<OTAInfo> otaInfos, ArrayList<NodeItem> nodes);

    // progress above 100 means done
    void notifyOTA(int otaCode, int progress);
}
