// Stands in for the Telink BLE mesh SDK's com.telink.bluetooth.TelinkLog: the SDK's log, written to logcat.
package com.telink.bluetooth;

import android.util.Log;

public final class TelinkLog {

    private static final String TAG = "TelinkLog";

    /**
     * Whether the log also goes to a file. The app keeps it off, and this stand-in writes no file.
     */
    public static boolean LOG2FILE_ENABLE = false;

    private static String fileName;

    private TelinkLog() {
    }

    public static void onCreate(String fileName) {
        TelinkLog.fileName = fileName;
        Log.i(TAG, "log started: " + fileName);
    }

    public static void onDestroy() {
        Log.i(TAG, "log ended: " + fileName);
        fileName = null;
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
