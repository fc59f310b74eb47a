/*
 * Holds one mesh node's state for data binding and offers static lookups that turn a numeric type
 * code into a label (getType) or a hex-text code into a label (getSType). The constructor seeds
 * setting ids and sensor defaults. The timer helpers search and edit nodeTimer by timer id, alarm
 * id or name, and getGroupTable fills groupTable from a list of groups. getNodeByMeshId, getAllOn
 * and sortNodeItems read only the list passed in, not this node's fields, and sortNodeItems
 * reorders that list in place. The ToString helpers build text dumps of field groups.
 */
package tw.com.ralmefen.bncblegateway.model;

import android.view.View;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import java.util.ArrayList;

public class NodeItem extends BaseObservable {

    /**
     * Label strings returned by getSType. Each one pairs with a hex-text code below, except BM021,
     * which getSType returns for any code it does not match.
     */
    public static final String GW_PA = "GW_PA";
    public static final String GW_NonPA = "GW_NonPA";
    public static final String RC_BOARD_PA = "RC_BOARD_PA";
    public static final String RC_BOARD_NonPA = "RC_BOARD_NonPA";
    public static final String E3_8266_BOARD = "E3_8266_BOARD";
    public static final String BM027_PA = "BM027_PA";
    public static final String BM027_NonPA = "BM027_NonPA";
    public static final String BM020 = "BM020";
    public static final String BM021 = "BM021";
    public static final String BM023 = "BM023";
    public static final String BM025 = "BM025";
    public static final String BM028_PA = "BM028_PA";
    public static final String BM028_NonPA = "BM028_NonPA";
    public static final String BM032_PA = "BM032_PA";
    public static final String BM032_NonPA = "BM032_NonPA";
    public static final String BM026_PA = "BM026_PA";
    public static final String BM026_NonPA = "BM026_NonPA";
    public static final String BM035 = "BM035";
    public static final String BM026_PA_OUTD = "BM026_PA_OUTD";


    /**
     * Hex-text codes that getSType compares with equals, so case counts: "0x0a" would not match
     * Bm020's "0x0A" and would fall through to BM021.
     */
    public static final String Gw_pa = "0x03";
    public static final String Gw_nonpa = "0x04";
    public static final String Rc_board_pa = "0x05";
    public static final String Rc_board_nonpa = "0x06";
    public static final String E3_8266_board = "0x07";
    public static final String Bm027_pa = "0x08";
    public static final String Bm027_nonpa =  "0x09";
    public static final String Bm020 = "0x0A";
    public static final String Bm023 = "0x0B";
    public static final String Bm025 = "0x0C";
    public static final String Bm026_pa = "0x0D";
    public static final String Bm028_pa = "0x0E";
    public static final String Bm028_nonpa =  "0x0F";
    public static final String Bm032_pa = "0x10";
    public static final String Bm032_nonpa = "0x11";
    public static final String Bm026_pa_outd = "0x01";
    public static final String Bm026_nonpa = "0x02";
    public static final String Bm035 = "0x16";


    /**
     * Byte forms of the same codes, parsed as hex with radix 16. The largest is 0x16 (22), so
     * every value fits a signed byte and parsing cannot throw. bm021 is 0 and has no hex-text
     * counterpart above.
     */
    public static final byte gw_pa = Byte.valueOf("03",16);
    public static final byte gw_nonpa = Byte.valueOf("04",16);
    public static final byte rc_board_pa =  Byte.valueOf("05",16);
    public static final byte rc_board_nonpa =  Byte.valueOf("06",16);
    public static final byte e3_8266_board =  Byte.valueOf("07",16);
    public static final byte bm027_pa =  Byte.valueOf("08",16);
    public static final byte bm027_nonpa =  Byte.valueOf("09",16);
    public static final byte bm020 =  Byte.valueOf("0A",16);
    public static final byte bm023 =  Byte.valueOf("0B",16);
    public static final byte bm025 =  Byte.valueOf("0C",16);
    public static final byte bm026_pa =  Byte.valueOf("0D",16);
    public static final byte bm028_pa =  Byte.valueOf("0E",16);
    public static final byte bm028_nonpa =  Byte.valueOf("0F",16);
    public static final byte bm032_pa =  Byte.valueOf("10",16);
    public static final byte bm032_nonpa =  Byte.valueOf("11",16);
    public static final byte bm026_pa_outd =  Byte.valueOf("01",16);
    public static final byte bm026_nonpa = Byte.valueOf("02",16);
    public static final byte bm021 = Byte.valueOf("00",16);

    public static final byte bm035 = Byte.valueOf("16",16);
    /**
     * These values do not follow the channel count: STRIP_3CH is 12, STRIP_4CH is 5 and STRIP_5CH
     * is 13, so they cannot be computed from the number of channels.
     */
    public static final byte STRIP_1CH = 1;
    public static final byte STRIP_2CH = 2;
    public static final byte STRIP_3CH = 0xC;
    public static final byte STRIP_5CH = 0xD;
    public static final byte STRIP_4CH = 0x5;
    /**
     * Maps a numeric node type to a display label. Several codes share a label: 0xc and 0x1c give
     * REMOTE, 0x1d and 0x1e give ADAPTER0~10V, and 0x22 and 0x23 give WN196. Any unlisted code,
     * such as 0x7, gives "UNKNOW". The decimal typeId checks in getAllOn and sortNodeItems use the
     * same codes; for example, 16 is 0x10 REPEATER and 38 is 0x26 WS.
     */
    public static String getType(int _type){
        String TypeString;
        switch(_type){
            case 0x1:
                TypeString = "SC";
                break;
            case 0x2:
                TypeString = "CCT";
                break;
            case 0x3:
                TypeString = "RGB";
                break;
            case 0x4:
                TypeString = "RGBW";
                break;
            case 0x5:
                TypeString = "RGBWW";
                break;
            case 0x6:
                TypeString = "DIMMER";
                break;
            case 0xa:
                TypeString = "FIXTURE";
                break;
            case 0xc:
            case 0x1c:
                TypeString = "REMOTE";
                break;
            case 0xd:
                TypeString = "MOTION";
                break;
            case 0x10:
                TypeString = "REPEATER";
                break;
            case 0x11:
                TypeString = "RELAY";
                break;
            case 0x14:
                TypeString = "SWITCH";
                break;
            case 0x15:
                TypeString = "CO/TH";
                break;
            case 0x18:
                TypeString = "TRIAC0~10V";
                break;
            case 0x1A:
                TypeString = "TRIAC1~10V";
                break;
            case 0x1b:
                TypeString = "RGBTW";
                break;
            case 0x1d:
            case 0x1e:
                TypeString = "ADAPTER0~10V";
                break;
            case 0x1f:
                TypeString = "STRIP";
                break;
            case 0x20:
                TypeString = "WN198";
                break;
            case 0x22:
            case 0x23:
                TypeString = "WN196";
                break;
            case 0x26:
                TypeString = "WS";
                break;
            default:
                TypeString = "UNKNOW";
        }
        return TypeString ;
    }

    /**
     * Turns a hex-text code into its label; for example, "0x0D" gives BM026_PA and "0x01" gives
     * BM026_PA_OUTD. Any unmatched text falls to BM021 instead of signalling an error. A null
     * argument makes the string switch throw NullPointerException.
     */
    public static String getSType(String sType){
        switch(sType){
            case Gw_pa:
                return GW_PA;
            case Gw_nonpa:
                return GW_NonPA;
            case Rc_board_pa:
                return RC_BOARD_PA;
            case Rc_board_nonpa:
                return RC_BOARD_NonPA;
            case E3_8266_board:
                return E3_8266_BOARD;
            case Bm027_pa:
                return BM027_PA;
            case Bm027_nonpa:
                return BM027_NonPA;
            case Bm020:
                return BM020;
            case Bm023:
                return BM023;
            case Bm025:
                return BM025;
            case Bm026_pa:
                return BM026_PA;
            case Bm028_pa:
                return BM028_PA;
            case Bm028_nonpa:
                return BM028_NonPA;
            case Bm032_pa:
                return BM032_PA;
            case Bm032_nonpa:
                return BM032_NonPA;
            case Bm026_pa_outd:
                return BM026_PA_OUTD;
            case Bm026_nonpa:
                return BM026_NonPA;
            case Bm035:
                return BM035;
            default:
                return BM021;

        }

    }

    //adapter
    public static final int adapter_microwave_sensitivity_low = 5;
    /**
     * The five levels rise in steps of 2, from low (5) to high (13).
     */
    public static final int adapter_microwave_sensitivity_lower = 7;
    public static final int adapter_microwave_sensitivity_medium = 9;
    public static final int adapter_microwave_sensitivity_higher = 11;
    public static final int adapter_microwave_sensitivity_high = 13;

    public boolean show;
    public int minLux;
    public int onDelay;
    public int offDelay;

    public boolean isOnline;
    public boolean isPowerOn;
    public String OTACode;
    public int ota_code_compare;
    public String MAC;
    @Bindable
    public String version ;
    public String SType;
    /**
     * These boxed Byte fields start as null rather than 0, so unboxing one before it is assigned
     * throws NullPointerException.
     */
    public Byte roleType;
    public Byte chipsType;
    public Byte sType;
    public String ChipsType;

    public boolean otaFinish;

    public int firmwareVersion;
    public Byte meshOTA;
    public String firmwareRevision;
    public boolean otaCheckFinish;

    public int rgbtw_r;
    public int rgbtw_g;
    public int rgbtw_b;
    public int rgbtw_ww;
    public int rgbtw_cw;

    /**
     * The plain sensitivity values fall as the named level rises (height 10, low 50). The mmwave
     * trigger set does the same (high 50, low 90), while the mmwave presence set rises with the
     * level (low 5, high 15).
     */
    public static final int sensitivity_height = 10;
    public static final int sensitivity_medium = 25;
    public static final int sensitivity_low = 50;
    public static final int mmwave_trigger_sensitivity_high = 50;
    public static final int mmwave_trigger_sensitivity_middle = 70;
    public static final int mmwave_trigger_sensitivity_low = 90;
    public static final int mmwave_presence_sensitivity_low = 5;
    public static final int mmwave_presence_sensitivity_middle = 10;
    public static final int mmwave_presence_sensitivity_high= 15;


    public static final int WMODE_BR = 1;
    public static final int WMODE_CT = 2;
    public static final int WMODE_BRx4 = 3;
    public static final int WMODE_CTx2 = 4;
    public static final int WMODE_RGBW = 5;
    public static final int WMODE_CT_INDEPENDENCE = 6;
    public static final int WMODE_LUM_CTx2 = 7;
    public static final int WMODE_MOTOR = 9;

    @Bindable
    public String mac;
    @Bindable
    public String nodeName;
    public int color;
    public int r;
    public int g;
    public int b;
    public int brightness;
    public int typeId;
    public byte mode;
    public int ct;
    public int cycleTime;
    public int motor;
    public int meshId;
    public int marked;
    public boolean alert;
    /**
     * Group ids that contain this node; getGroupTable appends to this list without duplicates and
     * never clears it.
     */
    public ArrayList<Integer> groupTable = new ArrayList<>();
    /**
     * Timers for this node, read and edited by the timer helpers below; checkTimerIdEmpty treats
     * four entries as full.
     */
    public ArrayList<BltcNodeTimer> nodeTimer = new ArrayList<>();
    public ArrayList<Remote14Key> remote14Keys = new ArrayList<>();
    /**
     * Four slots, all filled by the constructor, so no slot stays null after construction; the
     * ToString helpers print only settingIds[0].
     */
    public Integer[] settingIds = new Integer[4];

    public int pir_enable;
    public int pir_threshold;
    public int pir_time;
    public int motion_sensitivity;
    public int light_sensor_enable;
    public int light_sensor_on;
    public int light_sensor_off;

    public int light_sensor_time_enable;
    public int light_sensor_time_on_hour;
    public int light_sensor_time_on_minute;
    public int light_sensor_time_on_sec;
    public int light_sensor_time_off_hour;
    public int light_sensor_time_off_minute;

    public boolean pMode;
    public int wMode;

    public int light_sensor_adv_cfg;

    public int sensorTrigger;
    public int sensorPresence;
    public int sensorDetect;
    public int sensorLatency;
    public int sensorAction;
    public int sensorEventLux;
    public int sensorKeepTime;
    public int sensorMin;
    public int sensorMax;
    public int sensorRf;
    public int sensorHPF;
    public int light_sensor_fade_time;
    public int sensorOption;

    @Bindable
    public String rssi;

    @Bindable
    public boolean selected;

    @Bindable
    public boolean scanExist;

    @Bindable
    public boolean showProgress;

    @Bindable
    public boolean updateEnable;

    @Bindable
    public int progress;

    @Bindable
    public View.OnClickListener onClickListener;

    public void setNodeName(String name){
        nodeName = name;
    }

    public void setMac(String mac){
        this.mac = mac;
    }

    public void setSelected(boolean selected){
        this.selected = selected;
    }

    public void setRssi(String rssi){
        this.rssi = rssi;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setProgress(int progress){
        this.progress = progress;
    }

    /**
     * The method is named setType, but it writes typeId, the field that getType's codes and the
     * list helpers check.
     */
    public void setType(int typeId){
        this.typeId = typeId;
    }

    public void setScanExist(boolean scanExist){
        this.scanExist = scanExist;
    }

    public void setUpdateEnable(boolean updateEnable){
        this.updateEnable = updateEnable;
    }



    /**
     * Seeds defaults. Fields not assigned here keep Java defaults (0, false or null), so
     * sensorAction and sensorOption start at 0 and mac and nodeName start as null.
     */
    public NodeItem(){
        // setting ids start at 1001
        for(int i = 0; i < settingIds.length; i++){
            // The value is 1000 plus the one-based slot index: i = 0 gives 1001 and i = 3 gives
            // 1004.
            settingIds[i] = 1000 + (i + 1);
        }

        this.isOnline = false;
        this.isPowerOn = false;

        minLux = 0;
        onDelay = 0;
        offDelay = 0;
        show = false;

        light_sensor_adv_cfg = 129;

        sensorTrigger = 50;
        sensorPresence = 1;
        sensorDetect = 1;
        sensorLatency = 19;
        sensorEventLux = 0;
        sensorKeepTime = 30;
        sensorMin = 2;
        sensorMax = 80;
        sensorRf = 150;
        sensorHPF = 8;
        light_sensor_fade_time = 0;


    }

    /**
     * Multi-line dump of general state, beginning with a newline; the motion and sensor variants
     * below cover the other field groups.
     */
    @Override
    public String toString(){
        String str = "\n";
        str += "nodeName: " + nodeName + "\n";
        str += "meshId: " + meshId + "\n";
        str += "typeId: " + typeId + "\n";
        str += "isPower: " + isPowerOn + "\n";
        str += "isOnline: " + isOnline + "\n";
        str += "ct: " + ct + "\n";
        str += "brightness: " + brightness + "\n";
        str += "color: " + color + "\n";
        str += "mode: " + mode + "\n";
        str += "cycleTime: " + cycleTime + "\n";
        str += "ChipsType: " + ChipsType + "\n";
        str += "ota_code_compare: " + ota_code_compare + "\n";
        return str;
    }

    /**
     * Single-line variant, unlike the other dumps, holding identity plus the five rgbtw channel
     * values.
     */
    public String rgbtwToString(){
        String str = "name: " + nodeName;
        str += " mac: " + mac;
        str += " rgbtw_r:" + rgbtw_r;
        str += " rgbtw_g:" + rgbtw_g;
        str += " rgbtw_b:" + rgbtw_b;
        str += " rgbtw_ww:" + rgbtw_ww;
        str += " rgbtw_cw:" + rgbtw_cw;
        return str;
    }

    /**
     * The on-time prints hour:minute:second, but the off-time prints only hour:minute, since the
     * class has no off-seconds field.
     */
    public String motionToString(){
        String str = "\n";
        str += "nodeName: " + nodeName + "\n";
        str += "meshId: " + meshId + "\n";
        str += "typeId: " + typeId + "\n";
        str += "isPower: " + isPowerOn + "\n";
        str += "isOnline: " + isOnline + "\n";
        str += "settingIds: " + settingIds[0] + "\n";
        str += "pir_enable: " + pir_enable + "\n";
        str += "pir_threshold: " + pir_threshold + "\n";
        str += "pir_time: " + pir_time + "\n";
        str += "light_sensor_enable: " + light_sensor_enable + "\n";
        str += "light_sensor_on: " + light_sensor_on + "\n";
        str += "light_sensor_off: " + light_sensor_off + "\n";
        str += "light_sensor_time_enable: " + light_sensor_time_enable + "\n";
        str += "light_sensor_time_on: " + light_sensor_time_on_hour +
                ":" + light_sensor_time_on_minute + ":" + light_sensor_time_on_sec + "\n";
        str += "light_sensor_time_off: " + light_sensor_time_off_hour +
                ":" + light_sensor_time_off_minute + "\n";

        return str;
    }

    /**
     * Covers the fields used by the newer motion settings, mixing pir_ fields with the sensor
     * fields that the constructor seeds (for example sensorKeepTime 30, sensorMax 80).
     */
    public String motionV2ToString(){
        String str = "\n";
        str += "nodeName: " + nodeName + "\n";
        str += "meshId: " + meshId + "\n";
        str += "typeId: " + typeId + "\n";
        str += "settingIds: " + settingIds[0] + "\n";
        str += "pir_enable: " + pir_enable + "\n";
        str += "pir_threshold: " + pir_threshold + "\n";
        str += "sensorKeepTime: " + sensorKeepTime + "\n";
        str += "light_sensor_enable: " + light_sensor_enable + "\n";
        str += "sensorMax: " + sensorMax + "\n";
        str += "sensorMin: " + sensorMin + "\n";
        str += "sensorEventLux: " + sensorEventLux + "\n";
        str += "light_sensor_adv_cfg: " + light_sensor_adv_cfg + "\n";
        str += "light_sensor_fade_time: " + light_sensor_fade_time + "\n";
        str += "sensorAction: " + sensorAction + "\n";
        return str;
    }




    /**
     * Dumps every sensor* field, showing the constructor defaults until something overwrites them,
     * e.g. sensorRf 150 and sensorHPF 8.
     */
    public String sensorToString(){
        String str = "\n";
        str += "nodeName: " + nodeName + "\n";
        str += "meshId: " + meshId + "\n";
        str += "typeId: " + typeId + "\n";
        str += "settingIds: " + settingIds[0] + "\n";

        str += "sensorOption: " + sensorOption + "\n";
        str += "sensorTrigger: " + sensorTrigger + "\n";
        str += "sensorPresence: " + sensorPresence + "\n";
        str += "sensorDetect: " + sensorDetect + "\n";
        str += "sensorLatency: " + sensorLatency + "\n";
        str += "sensorAction: " + sensorAction + "\n";
        str += "sensorEventLux: " + sensorEventLux + "\n";
        str += "sensorKeepTime: " + sensorKeepTime + "\n";
        str += "sensorMin: " + sensorMin + "\n";
        str += "sensorMax: " + sensorMax + "\n";
        str += "sensorRf: " + sensorRf + "\n";
        str += "sensorHPF: " + sensorHPF + "\n";

        return str;
    }


    /**
     * Searches the given list and returns the first node whose meshId matches, or null when none
     * does or the list is empty. A null list throws NullPointerException on size().
     */
    public NodeItem getNodeByMeshId(int meshId, ArrayList<NodeItem> filter){
        NodeItem resultNodes = null;
        for(int i = 0; i < filter.size(); i++){
            if(filter.get(i).meshId == meshId)
                return filter.get(i);
        }

        return resultNodes;
    }

    /**
     * Returns true as soon as one node of a type not excluded below has isPowerOn set. It returns
     * false for an empty list or when only excluded types are on; for example, a powered REMOTE
     * (12) alone still gives false. Unlike sortNodeItems, this check does not exclude type 32
     * (WN198).
     */
    public boolean getAllOn(ArrayList<NodeItem> nodeItems){
        boolean hasPowerOn = false;
        for(int i = 0; i < nodeItems.size(); i++){

            // Runs before the type check, so every node visited is logged, up to and including the
            // first match.
            ShowMessenge.DbgLog(getClass().getSimpleName(), getClass().getSimpleName() + " " +
                    nodeItems.get(i).nodeName + " " + nodeItems.get(i).isPowerOn);

            // remotes, CO/TH, motion, switches, repeaters and WS are skipped
            if( nodeItems.get(i).typeId != 12 &&
                    nodeItems.get(i).typeId != 28 &&
                    nodeItems.get(i).typeId != 21 &&
                    nodeItems.get(i).typeId != 13 &&
                    nodeItems.get(i).typeId != 20 &&
                    nodeItems.get(i).typeId != 16 &&
                    nodeItems.get(i).typeId != 38 &&
                    nodeItems.get(i).isPowerOn){

                hasPowerOn = true;
                break;
            }
        }

        return hasPowerOn;
    }

    /**
     * Reorders the given list in place and returns that same list. Each pass collects matching
     * entries, removes them and appends them, so their relative order is kept. Example:
     * [lightA(1), rep(16), remote(12), lightB(1)] becomes [lightA, remote, lightB, rep] after the
     * first pass and [remote, rep, lightA, lightB] after the second.
     */
    public ArrayList<NodeItem> sortNodeItems(ArrayList<NodeItem> nodeItems){
        ArrayList<NodeItem> tempRc_board = new ArrayList<>();
        for(int i = 0; i < nodeItems.size(); i++){
            if(nodeItems.get(i).typeId == 16
                    ){
                NodeItem node = new NodeItem();
                node = nodeItems.get(i);
                tempRc_board.add(node);
            }
        }

        for (int i = 0; i < tempRc_board.size(); i++){
            // remove(Object) drops the first equal element for each collected entry, so every
            // collected entry leaves the list before it is appended again.
            nodeItems.remove(tempRc_board.get(i));
        }

        // Move repeaters behind the other nodes
        nodeItems.addAll(tempRc_board);

        // Second pass: any node not of an excluded type and not at meshId 255 moves to the end.
        // Repeaters (16) are excluded here, so they stay ahead of the moved nodes, while nodes of
        // excluded types and those at meshId 255 end up first.
        ArrayList<NodeItem> tempNodes = new ArrayList<>();
        for(int i = 0; i < nodeItems.size(); i++){
            if( nodeItems.get(i).typeId != 12 &&
                    nodeItems.get(i).typeId != 28 &&
                    nodeItems.get(i).typeId != 21 &&
                    nodeItems.get(i).typeId != 13 &&
                    nodeItems.get(i).typeId != 20 &&
                    nodeItems.get(i).typeId != 16 &&
                    nodeItems.get(i).typeId != 32 &&
                    nodeItems.get(i).typeId != 38 &&
                    nodeItems.get(i).meshId != 255){
                NodeItem node = new NodeItem();
                node = nodeItems.get(i);
                tempNodes.add(node);
            }
        }

        for (int i = 0; i < tempNodes.size(); i++){
            nodeItems.remove(tempNodes.get(i));
        }

        nodeItems.addAll(tempNodes);
        return nodeItems;
    }

    /**
     * Returns the list index of the timer with this id, not the id itself, or -1 when no timer has
     * it.
     */
    public int checkTimerIdExist(int tid){
        for(int i = 0; i < nodeTimer.size(); i++){
            if(nodeTimer.get(i).mTimerId == tid){
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the index of the first timer whose start alarm id, end alarm id or name matches, or
     * -1. Each timer visited is logged first.
     */
    public int checkAlarmExist(int alarmID, String timerName){
        ShowMessenge.DbgLog(getClass().getSimpleName(), meshId + " aid: " + alarmID +
                ", name: " + timerName);

        for(int i = 0; i < nodeTimer.size(); i++){

            ShowMessenge.DbgLog(getClass().getSimpleName(), meshId + " " +
                    nodeTimer.get(i).toString());

            ShowMessenge.DbgLog(getClass().getSimpleName(), meshId + " start alarm id: " +
                    (nodeTimer.get(i).mStartAlarmId == alarmID));

            ShowMessenge.DbgLog(getClass().getSimpleName(), meshId + " end alarm id: " +
                    (nodeTimer.get(i).mEndAlarmId == alarmID));

            ShowMessenge.DbgLog(getClass().getSimpleName(), meshId + " name: " +
                    (nodeTimer.get(i).mTimerName.equals(timerName)));


            // Any one of the three tests is enough, so a timer with a different id but the same
            // name still counts as a match.
            if(nodeTimer.get(i).mStartAlarmId == alarmID ||
                    nodeTimer.get(i).mEndAlarmId == alarmID ||
                    nodeTimer.get(i).mTimerName.equals(timerName)){

                ShowMessenge.DbgLog(getClass().getSimpleName(), meshId + " return i: " + i);

                return i;
            }
        }

        return -1;
    }

    /**
     * The next id comes from the count alone: with 2 timers it returns 3, whatever ids those
     * timers hold. With 4 or more timers it returns -1.
     */
    public int checkTimerIdEmpty(){

        if(nodeTimer.size() < 4){
            return nodeTimer.size() + 1;
        }

        return -1;
    }

    /**
     * Stores aid on the first timer whose mTimerId equals tid and returns true; it returns false
     * when no timer matches, and then nothing changes.
     */
    public boolean updateAlarmId(int tid, int aid, int alarmSet){

        ShowMessenge.DbgLog(getClass().getSimpleName(), meshId + " tid: " + tid +
                ", aid: " + aid + ", alarmSet: " + alarmSet);

        for(int i = 0; i < nodeTimer.size(); i++){
            if(nodeTimer.get(i).mTimerId == tid){
                // Only alarmSet 1 writes the start alarm id; every other value, including 0,
                // writes the end alarm id.
                if(alarmSet == 1){
                    nodeTimer.get(i).mStartAlarmId = aid;
                }
                else {
                    nodeTimer.get(i).mEndAlarmId = aid;
                }

                ShowMessenge.DbgLog(getClass().getSimpleName(), nodeTimer.get(i).toString());

                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first timer whose name equals the argument, or null.
     */
    public BltcNodeTimer getTimerByName(String name){

        for(int i = 0; i < nodeTimer.size(); i++){
            if(nodeTimer.get(i).mTimerName.equals(name)){
                return nodeTimer.get(i);
            }
        }

        return null;
    }

    /**
     * Returns the first timer with this id, or null, unlike checkTimerIdExist, which returns an
     * index.
     */
    public BltcNodeTimer getTimerById(int tid){

        for(int i = 0; i < nodeTimer.size(); i++){
            if(nodeTimer.get(i).mTimerId == tid){
                return nodeTimer.get(i);
            }
        }

        return null;
    }

    /**
     * Compares names exactly with equals, so "Timer" and "timer" do not count as duplicates.
     */
    public boolean isTimerNameDuplicateInTarget(String timerName){
        for(BltcNodeTimer timer : nodeTimer){
            if(timer.mTimerName.equals(timerName)){
                return true;
            }
        }

        return false;
    }

    /**
     * Despite the getter-style name, this returns nothing: it appends to groupTable the id of
     * every group whose member list holds a node with this node's meshId.
     */
    public void getGroupTable(ArrayList<GroupItem> groupItems){
        for(int i = 0; i < groupItems.size(); i++){
            for(int j = 0; j < groupItems.get(i).groupNodeItems.size(); j++){
                if(groupItems.get(i).groupNodeItems.get(j).meshId == meshId){

                    boolean isExist = false;
                    // Scans groupTable before appending, so a node listed in the same group twice,
                    // or a repeated call, adds each id only once.
                    for(int k = 0; k < groupTable.size(); k++){
                        if(groupTable.get(k) == groupItems.get(i).groupId){
                            isExist = true;
                        }
                    }

                    if(!isExist){
                        groupTable.add(groupItems.get(i).groupId);
                    }
                }
            }
        }
    }
}
