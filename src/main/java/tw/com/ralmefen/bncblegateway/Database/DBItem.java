/*
 * Holds one stored record (ID, a CATEGORY tag, a key in MAC and JSON text in JSONDATA) and
 * converts gateway, node, group, phone and triac group-table models to and from that form. Each
 * put method writes a model's fields into a JSONObject under short keys, then wraps the text in a
 * new DBItem with a category constant and a key. The matching parse method cuts the stored text
 * down to its outermost braces, parses it and copies the same keys back into a fresh model. These
 * methods read only their arguments, never this instance's fields, so any DBItem can act as the
 * converter. JSON errors are printed and the partly filled result is returned, so each put and
 * parse pair must use the same key names.
 */
package tw.com.ralmefen.bncblegateway.Database;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.PhoneInfo;

public class DBItem {

    public long ID;
    public String CATEGORY;
    /**
     * Record key, set through setUID: a gateway's mac, the node or group name passed in, a phone
     * UUID or a triac node's mac, depending on category.
     */
    public String MAC;
    public String DATETIME;
    public String JSONDATA;

    public long getID() {
        return ID;
    }

    public String getCATEGORY() {
        return CATEGORY;
    }

    public String getMAC() {
        return MAC;
    }

    public String getJSONDATA() {
        return JSONDATA;
    }

    /**
     * Category tags written by the put methods. The parse methods never check CATEGORY, so callers
     * must choose rows of the right category before parsing.
     */
    public static final String CATEGORY_PHONE = "phone";
    public static final String CATEGORY_ALL = "all";
    public static final String CATEGORY_GROUP = "group";
    public static final String CATEGORY_SCENE = "scene";
    public static final String CATEGORY_TIMER = "timer";
    public static final String CATEGORY_GATEWAY = "gateway";
    public static final String CATEGORY_TRIAC = "triac";
    public static final String CATEGORY_LIGHT = "light";

    public void setID(long value) {
        ID = value;
    }

    public void setCATEGORY(String category) {
        CATEGORY = category;
    }

    /**
     * Writes the given key into MAC; no separate UID field exists.
     */
    public void setUID(String UID) {
        MAC = UID;
    }

    public void setJSONDATA(String JSONData) {
        JSONDATA = JSONData;
    }


    /**
     * Serialises every gateway field under its short key and keys the record by q.mMac under
     * CATEGORY_GATEWAY.
     */
    public DBItem putGatewayItemToJSON(GatewayItem q) {
        JSONObject jsonObject = new JSONObject();
        DBItem item;
        try {
            jsonObject.put("n", q.mName);
            jsonObject.put("uid", q.mUID);
            jsonObject.put("v", q.mVoice);
            jsonObject.put("mode", q.mViewMode);
            jsonObject.put("o", q.mOrientation);
            jsonObject.put("pwd", q.mPassword);
            jsonObject.put("did", q.mDID);
            jsonObject.put("send", q.mSendPort);
            jsonObject.put("listener", q.mListenerPort);
            jsonObject.put("rtsp", q.mRTSPPort);
            jsonObject.put("mac", q.mMac);
            jsonObject.put("p2p", q.mP2PID);
            jsonObject.put("local", q.mLocalPort);
            jsonObject.put("download", q.mDownloadPort);
            jsonObject.put("mic", q.mMicPort);
            jsonObject.put("ip", q.mHostAddress);
            jsonObject.put("fn", q.mFriendlyName);
            jsonObject.put("rec_mode", q.mVideoStatus);
            jsonObject.put("night_mode", q.mNight);
            jsonObject.put("night_lux", q.mNightLux);
            jsonObject.put("event_push", q.mPushNotification);
            jsonObject.put("event_light", q.mEventLight);
            jsonObject.put("fwver", q.mVersion);
            jsonObject.put("hwver", q.mHWVER);
            jsonObject.put("blegwver", q.mBLEGWVER);
            jsonObject.put("blefwver", q.mBLEFWVER);
            // mType is stored under "blehwver", and getGatewayJsonParse reads it back from that
            // same key.
            jsonObject.put("blehwver", q.mType);
            jsonObject.put("sp", q.mSelectPicture);
            jsonObject.put("delete", q.mIsDelete);
            jsonObject.put("night_off_h", q.mNightAutoH);
            jsonObject.put("night_off_m", q.mNightAutoM);
            jsonObject.put("bleuid", q.mBLEUID);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Because the return sits in finally, a DBItem is returned even when a put throws
            // midway. Its JSON then holds only the keys written before the failure.
            item = new DBItem();
            item.setCATEGORY(DBItem.CATEGORY_GATEWAY);
            item.setUID(q.mMac);
            item.setJSONDATA(String.valueOf(jsonObject));
            return item;
        }
    }

    /**
     * Rebuilds a GatewayItem from a gateway record. Keys up to "sp" are required, and the five
     * checked keys after it fall back to defaults when absent.
     */
    public GatewayItem getGatewayJsonParse(DBItem jsonData) {
        GatewayItem item = new GatewayItem();
        String JSONData = jsonData.getJSONDATA();
        // Keeps the text from the first '{' through the last '}', so "x{\"n\":1}y" becomes
        // {"n":1}. A missing '{', or a last '}' that comes before the first '{', makes substring
        // throw outside the try, and that exception reaches the caller.
        JSONData = JSONData.substring(JSONData.indexOf("{"), jsonData.getJSONDATA().lastIndexOf("}") + 1);

        try {
            // A missing or mistyped required key throws JSONException here. The fields after it
            // keep GatewayItem's defaults.
            JSONObject jsonObject = new JSONObject(JSONData);
            item.mName = jsonObject.getString("n");
            item.mUID = jsonObject.getString("uid");
            item.mVoice = jsonObject.getBoolean("v");
            item.mViewMode = jsonObject.getInt("mode");
            item.mOrientation = jsonObject.getInt("o");
            item.mPassword = jsonObject.getString("pwd");
            item.mDID = jsonObject.getString("did");
            item.mSendPort = jsonObject.getInt("send");
            item.mListenerPort = jsonObject.getInt("listener");
            item.mRTSPPort = jsonObject.getInt("rtsp");
            item.mMac = jsonObject.getString("mac");
            item.mP2PID = jsonObject.getInt("p2p");
            item.mLocalPort = jsonObject.getInt("local");
            item.mDownloadPort = jsonObject.getInt("download");
            item.mMicPort = jsonObject.getInt("mic");
            item.mHostAddress = jsonObject.getString("ip");
            item.mFriendlyName = jsonObject.getString("fn");
            item.mVideoStatus = jsonObject.getInt("rec_mode");
            item.mNight = jsonObject.getInt("night_mode");
            item.mNightLux = jsonObject.getInt("night_lux");
            item.mPushNotification = jsonObject.getBoolean("event_push");
            item.mEventLight = jsonObject.getBoolean("event_light");
            item.mVersion = jsonObject.getString("fwver");
            item.mHWVER = jsonObject.getString("hwver");
            item.mBLEGWVER = jsonObject.getString("blegwver");
            item.mBLEFWVER = jsonObject.getString("blefwver");

            // Records without these optional keys get defaults: mType from item.getType(),
            // night-off time 7:00, not deleted, and mBLEUID "-1".
            if (jsonObject.has("blehwver")) {
                item.mType = jsonObject.getString("blehwver");
            } else {
                item.mType = item.getType();
            }
            item.mSelectPicture = jsonObject.getInt("sp");
            if (jsonObject.has("night_off_h")) {
                item.mNightAutoH = jsonObject.getInt("night_off_h");
            } else {
                item.mNightAutoH = 7;
            }
            if (jsonObject.has("night_off_m")) {
                item.mNightAutoM = jsonObject.getInt("night_off_m");
            } else {
                item.mNightAutoM = 0;
            }
            if (jsonObject.has("delete")) {
                item.mIsDelete = jsonObject.getBoolean("delete");
            } else {
                item.mIsDelete = false;
            }
            if (jsonObject.has("bleuid")) {
                item.mBLEUID= jsonObject.getString("bleuid");
            } else {
                item.mBLEUID= "-1";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Returning from finally hands back the partly filled item even when parsing failed.
            return item;
        }
    }

    /**
     * Keys the record by the nodeName argument, not by nodeItem.nodeName, under CATEGORY_ALL.
     */
    public DBItem putAllNodeItemToJSON(NodeItem nodeItem, String nodeName){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", nodeItem.nodeName);
            jsonObject.put("meshId", nodeItem.meshId);
            jsonObject.put("mac", nodeItem.mac);
            jsonObject.put("power", nodeItem.isPowerOn);
            jsonObject.put("online", nodeItem.isOnline);
            jsonObject.put("br", nodeItem.brightness);
            jsonObject.put("ct", nodeItem.ct);
            jsonObject.put("type", nodeItem.typeId);
            jsonObject.put("color", nodeItem.color);
            jsonObject.put("r", nodeItem.r);
            jsonObject.put("g", nodeItem.g);
            jsonObject.put("b", nodeItem.b);
            jsonObject.put("mark", nodeItem.marked);
            jsonObject.put("alert", nodeItem.alert);
            jsonObject.put("pMode", nodeItem.pMode);
            jsonObject.put("cycletime", nodeItem.cycleTime);
            jsonObject.put("mode", nodeItem.mode);
            jsonObject.put("rgbtw_r", nodeItem.rgbtw_r);
            jsonObject.put("rgbtw_g", nodeItem.rgbtw_g);
            jsonObject.put("rgbtw_b", nodeItem.rgbtw_b);
            jsonObject.put("rgbtw_ww", nodeItem.rgbtw_ww);
            jsonObject.put("rgbtw_cw", nodeItem.rgbtw_cw);
            jsonObject.put("motor", nodeItem.motor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The record is built after the try, so it is returned even if the JSON is incomplete.
        DBItem item = new DBItem();
        item.setCATEGORY(DBItem.CATEGORY_ALL);
        item.setUID(nodeName);
        item.setJSONDATA(String.valueOf(jsonObject));
        return item;
    }

    /**
     * Rebuilds a NodeItem from a CATEGORY_ALL record using the keys written by
     * putAllNodeItemToJSON.
     */
    public NodeItem getAllJsonParse(DBItem db) {
        NodeItem item = new NodeItem();
        String JSONData = db.getJSONDATA();
        JSONData = JSONData.substring(JSONData.indexOf("{"), db.getJSONDATA().lastIndexOf("}") + 1);
        try {
            JSONObject jsonObject = new JSONObject(JSONData);
            item.nodeName = jsonObject.getString("name");
            item.meshId = jsonObject.getInt("meshId");
            item.mac = jsonObject.getString("mac");
            item.isPowerOn = jsonObject.getBoolean("power");
            item.isOnline = jsonObject.getBoolean("online");
            item.brightness = jsonObject.getInt("br");
            item.ct = jsonObject.getInt("ct");
            item.typeId = jsonObject.getInt("type");
            item.color = jsonObject.getInt("color");
            item.r = jsonObject.getInt("r");
            item.g = jsonObject.getInt("g");
            item.b = jsonObject.getInt("b");
            item.marked = jsonObject.getInt("mark");
            item.alert = jsonObject.getBoolean("alert");
            item.pMode = jsonObject.getBoolean("pMode");
            item.cycleTime = jsonObject.getInt("cycletime");
            // The int is narrowed to a byte, so a stored 200 would come back as -56.
            item.mode = (byte) jsonObject.getInt("mode");
            // Only "rgbtw_r" is tested. If it is present, the other four channels and "motor" must
            // also be present, or JSONException stops parsing here.
            if (jsonObject.has("rgbtw_r")) {
                item.rgbtw_r = jsonObject.getInt("rgbtw_r");
                item.rgbtw_g = jsonObject.getInt("rgbtw_g");
                item.rgbtw_b = jsonObject.getInt("rgbtw_b");
                item.rgbtw_ww = jsonObject.getInt("rgbtw_ww");
                item.rgbtw_cw = jsonObject.getInt("rgbtw_cw");
                item.motor = jsonObject.getInt("motor");
            }else{
                // Defaults for records without the RGBTW keys: every channel is 0 except rgbtw_cw,
                // which is 100, and motor is 0.
                item.rgbtw_r = 0;
                item.rgbtw_g = 0;
                item.rgbtw_b = 0;
                item.rgbtw_ww = 0;
                item.rgbtw_cw = 100;
                item.motor = 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Keys the record by the groupName argument under CATEGORY_GROUP and stores member nodes by
     * mesh id only.
     */
    public DBItem putGroupItemToJSON(GroupItem groupItem, String groupName){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", groupItem.groupName);
            // groupId shares the "meshId" key name with nodes, and getGroupJsonParse reads it back
            // into groupId.
            jsonObject.put("meshId", groupItem.groupId);
            jsonObject.put("br", groupItem.brightness);
            jsonObject.put("ct", groupItem.ct);
            jsonObject.put("color", groupItem.color);
            jsonObject.put("r", groupItem.r);
            jsonObject.put("g", groupItem.g);
            jsonObject.put("b", groupItem.b);
            jsonObject.put("pMode", groupItem.pMode);
            jsonObject.put("cycletime", groupItem.cycleTime);
            jsonObject.put("mode", groupItem.mode);
            jsonObject.put("rgbtw_r", groupItem.rgbtw_r);
            jsonObject.put("rgbtw_g", groupItem.rgbtw_g);
            jsonObject.put("rgbtw_b", groupItem.rgbtw_b);
            jsonObject.put("rgbtw_ww", groupItem.rgbtw_ww);
            jsonObject.put("rgbtw_cw", groupItem.rgbtw_cw);
            jsonObject.put("motor", groupItem.motor);
            // Each member's meshId is stored as a string, so nodes 3 and 7 give ["3","7"].
            JSONArray memberArray = new JSONArray();
            for (NodeItem nodeItem : groupItem.groupNodeItems) {
                memberArray.put(String.valueOf(nodeItem.meshId));
            }
            jsonObject.put("member", memberArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DBItem item = new DBItem();
        item.setCATEGORY(DBItem.CATEGORY_GROUP);
        item.setUID(groupName);
        item.setJSONDATA(String.valueOf(jsonObject));
        return item;
    }

    /**
     * Rebuilds a GroupItem from a group record. Members come back only as mesh-id strings, not as
     * NodeItems.
     */
    public GroupItem getGroupJsonParse(DBItem db) {
        GroupItem item = new GroupItem();
        String JSONData = db.getJSONDATA();
        JSONData = JSONData.substring(JSONData.indexOf("{"), db.getJSONDATA().lastIndexOf("}") + 1);
        try {
            JSONObject jsonObject = new JSONObject(JSONData);
            item.groupName = jsonObject.getString("name");
            item.groupId = jsonObject.getInt("meshId");
            item.brightness = jsonObject.getInt("br");
            item.ct = jsonObject.getInt("ct");
            item.color = jsonObject.getInt("color");
            item.r = jsonObject.getInt("r");
            item.g = jsonObject.getInt("g");
            item.b = jsonObject.getInt("b");
            item.pMode = jsonObject.getBoolean("pMode");
            item.cycleTime = jsonObject.getInt("cycletime");

            item.mode = (byte) jsonObject.getInt("mode");

            if(jsonObject.has("rgbtw_r")) {
                item.rgbtw_r = jsonObject.getInt("rgbtw_r");
                item.rgbtw_g = jsonObject.getInt("rgbtw_g");
                item.rgbtw_b = jsonObject.getInt("rgbtw_b");
                item.rgbtw_ww = jsonObject.getInt("rgbtw_ww");
                item.rgbtw_cw = jsonObject.getInt("rgbtw_cw");
                item.motor = jsonObject.getInt("motor");
            }else{
                item.rgbtw_r = 0;
                item.rgbtw_g = 0;
                item.rgbtw_b = 0;
                item.rgbtw_ww = 0;
                item.rgbtw_cw = 100;
                item.motor = 0;
            }

            // Members are appended to memberMeshs, not to groupNodeItems, so a round trip does not
            // restore groupNodeItems. A record without "member" leaves the list as GroupItem
            // creates it.
            if (jsonObject.has("member")) {
                JSONArray memberArray = jsonObject.getJSONArray("member");
                for (int i = 0; i < memberArray.length(); i++) {
                    item.memberMeshs.add(memberArray.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }


    /**
     * Stores the phone's UUID, name, push token and push settings, keyed by mUUID under
     * CATEGORY_PHONE.
     */
    public DBItem putPhoneInfoToJSON(PhoneInfo p) {
        JSONObject jsonObject = new JSONObject();
        DBItem item;
        try {
            jsonObject.put("uuid", p.mUUID);
            jsonObject.put("n", p.mName);
            jsonObject.put("token", p.mToken);
            jsonObject.put("push_enable", p.mPushEnable);
            jsonObject.put("push_platform", p.mPushPlatform);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The record is assembled in finally, so it is returned even if a put fails.
            item = new DBItem();
            item.setCATEGORY(DBItem.CATEGORY_PHONE);
            item.setUID(p.mUUID);
            item.setJSONDATA(String.valueOf(jsonObject));
        }
        return item;
    }

    public PhoneInfo getPhoneInfoJsonParse(DBItem jsonData) {
        PhoneInfo item = new PhoneInfo();
        // The substring call sits inside the try, but only JSONException is caught. Missing braces
        // therefore still throw StringIndexOutOfBoundsException to the caller.
        try {
            String JSONData = jsonData.getJSONDATA();
            JSONData = JSONData.substring(JSONData.indexOf("{"), jsonData.getJSONDATA().lastIndexOf("}") + 1);
            JSONObject jsonObject = new JSONObject(JSONData);
            item.mUUID = jsonObject.getString("uuid");
            item.mName = jsonObject.getString("n");
            item.mToken = jsonObject.getString("token");
            item.mPushEnable = jsonObject.getInt("push_enable");
            item.mPushPlatform = jsonObject.getString("push_platform");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Copies the node's groupTable entries in order into a "light_group" array, keyed by node.mac
     * under CATEGORY_TRIAC.
     */
    public DBItem putTriacGroupToJson(NodeItem node) {
        JSONObject jsonObject = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < node.groupTable.size(); i++) {
                array.put(node.groupTable.get(i));
            }
            jsonObject.put("light_group", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DBItem item = new DBItem();
        item.setCATEGORY(DBItem.CATEGORY_TRIAC);
        item.setUID(node.mac);
        item.setJSONDATA(String.valueOf(jsonObject));
        return item;
    }

    /**
     * Reads "light_group" back as a list of ints in stored order.
     */
    public ArrayList<Integer> getTriacGroupJSONParse(DBItem jsonData) {
        ArrayList<Integer> groupTable = new ArrayList<>();
        String JSONData = jsonData.getJSONDATA();
        JSONData = JSONData.substring(JSONData.indexOf("{"), jsonData.getJSONDATA().lastIndexOf("}") + 1);
        try {
            JSONObject jsonObject = new JSONObject(JSONData);
            // If "light_group" is absent or malformed, the exception is printed and the list is
            // returned empty, or holding only the entries read before the failure.
            JSONArray array = jsonObject.getJSONArray("light_group");
            for (int i = 0; i < array.length(); i++) {
                groupTable.add(array.getInt(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return groupTable;
    }


    /**
     * Lists CATEGORY, MAC and JSONDATA, each on its own line after a leading newline. ID and
     * DATETIME are not included.
     */
    @Override
    public String toString() {
        String DBItemString = "";
        DBItemString += "\nCATEGORY: " + CATEGORY + "\n";
        DBItemString += "MAC: " + MAC + "\n";
        DBItemString += "JSONDATA: " + JSONDATA + "\n";
        return DBItemString;
    }
}
