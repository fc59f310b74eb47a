package tw.com.ralmefen.bncblegateway.model;

/**
 * This phone as it registers with a gateway for push messages.
 */
public class PhoneInfo {
    public String mUUID;
    public String mName;
    public String mToken;
    public int mPushEnable = 1;
    public String mPushPlatform = "android";

    @Override
    public String toString() {
        return "[uuid: " + mUUID + ", name: " + mName + ", token: " + mToken +
                ", push_enable: " + mPushEnable + ", push_platform: " + mPushPlatform + "]";
    }
}
