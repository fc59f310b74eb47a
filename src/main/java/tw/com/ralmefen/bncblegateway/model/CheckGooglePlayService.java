package tw.com.ralmefen.bncblegateway.model;

import android.content.Context;
import android.content.pm.PackageManager;

import tw.com.ralmefen.bncblegateway.eBEEApplication;

/**
 * Tells whether Google Play services are on this phone. With them the app takes its push token
 * from Firebase and scans QR codes with Firebase vision; without them it uses token "none" and
 * ZXing.
 */
public class CheckGooglePlayService {

    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static boolean checkGooglePlayServicesAvailable() {
        Context context = eBEEApplication.getAppContext();
        if (context == null) {
            return false;
        }
        try {
            return context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
