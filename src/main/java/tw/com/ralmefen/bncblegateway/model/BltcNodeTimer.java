package tw.com.ralmefen.bncblegateway.model;

/**
 * One timer of a node or group, as the gateway's timerGet reply describes it, or merged from the
 * start and end alarms of alarmGet/gAlarmGet. A half whose op is -1 does not exist. Week masks
 * use bit i for weekday i. Times are "yyyy/M/d H:m:ss", unixtimes are in seconds.
 */
public class BltcNodeTimer {

    public int mTimerId;
    public String mTimerName = "";
    public boolean mIsGroup;
    public boolean mEnable;
    // owner id: a node's mesh id, or 1000 + gid for a group
    public int mMeshId;
    public int mSceId;
    // 0 means no alarm on the gateway yet
    public int mStartAlarmId;
    public int mEndAlarmId;
    public int mStartOp = -1;
    public int mEndOp = -1;
    public byte mStartW;
    public byte mEndW;
    public String mStartWeek = "";
    public String mEndWeek = "";
    public long mStartUnixtime;
    public long mEndUnixtime;
    public String mStartTime = "";
    public String mEndTime = "";

    /**
     * Same rule as group and scene names: not empty and not starting with a space.
     */
    public boolean isTimerNameLegal(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        return name.charAt(0) != ' ';
    }

    /**
     * Date timers keep both week masks at 0.
     */
    public boolean isWeekMode() {
        return mStartW != 0 || mEndW != 0;
    }

    public boolean[] weekSelectStart() {
        return weekSelect(mStartW);
    }

    public boolean[] weekSelectEnd() {
        return weekSelect(mEndW);
    }

    private boolean[] weekSelect(byte week) {
        boolean[] selected = new boolean[7];
        for (int i = 0; i < 7; i++) {
            selected[i] = (week & (1 << i)) != 0;
        }
        return selected;
    }

    /**
     * {month, day, hour, minute} of mStartTime; month is 1-based.
     */
    public String[] getStartTime() {
        return splitTime(mStartTime);
    }

    public String[] getEndTime() {
        return splitTime(mEndTime);
    }

    /**
     * "2018/3/7 9:5:00" gives {"3", "7", "9", "5"}. A missing part reads as "0".
     */
    private String[] splitTime(String time) {
        String[] result = {"0", "0", "0", "0"};
        if (time == null) {
            return result;
        }
        String[] parts = time.trim().split("[/ :]+");
        for (int i = 0; i < 4; i++) {
            if (i + 1 < parts.length && !parts[i + 1].isEmpty()) {
                result[i] = parts[i + 1];
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "[tid: " + mTimerId + ", name: " + mTimerName + ", isGroup: " + mIsGroup +
                ", enable: " + mEnable + ", meshId: " + mMeshId + ", sceId: " + mSceId +
                ", start aid: " + mStartAlarmId + ", start op: " + mStartOp + ", start w: " + mStartW +
                ", start: " + mStartTime + " (" + mStartUnixtime + ")" +
                ", end aid: " + mEndAlarmId + ", end op: " + mEndOp + ", end w: " + mEndW +
                ", end: " + mEndTime + " (" + mEndUnixtime + ")]";
    }
}
