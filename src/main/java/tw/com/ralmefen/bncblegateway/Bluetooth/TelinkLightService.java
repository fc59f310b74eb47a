package tw.com.ralmefen.bncblegateway.Bluetooth;

import com.telink.bluetooth.light.LightService;

/**
 * The app's BLE light service, started by eBEEApplication.doInit. Instance() is the running
 * service, or null while none runs.
 */
public final class TelinkLightService extends LightService {

    private static TelinkLightService mThis;

    public static TelinkLightService Instance() {
        return mThis;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mThis = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mThis == this) {
            mThis = null;
        }
    }
}
