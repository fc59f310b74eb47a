package tw.com.ralmefen.bncblegateway.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import tw.com.ralmefen.bncblegateway.BuildConfig;

/**
 * The app's log and toast helper. Logged text can hold passwords and tokens, so the Dbg* methods
 * write only in a debug build. Toasts may be asked for from any thread; they are shown on the main
 * looper.
 */
public class ShowMessenge {

    private static final boolean LOG_ENABLE = BuildConfig.DEBUG;

    public static void DbgLog(String tag, String msg) {
        if (LOG_ENABLE) Log.d(tag, String.valueOf(msg));
    }

    public static void DbgLogVerbose(String tag, String msg) {
        if (LOG_ENABLE) Log.v(tag, String.valueOf(msg));
    }

    public static void DbgLogInfo(String tag, String msg) {
        if (LOG_ENABLE) Log.i(tag, String.valueOf(msg));
    }

    public static void DbgLogWarm(String tag, String msg) {
        if (LOG_ENABLE) Log.w(tag, String.valueOf(msg));
    }

    public static void DbgLogError(String tag, String msg) {
        if (LOG_ENABLE) Log.e(tag, String.valueOf(msg));
    }

    public static void DbgLogAssert(String tag, String msg) {
        if (LOG_ENABLE) Log.println(Log.ASSERT, tag, String.valueOf(msg));
    }

    public static void showToastMessengeSHORT(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showToastMessengeLONG(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_LONG);
    }

    private static void showToast(final Context context, final String msg, final int duration) {
        if (context == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, duration).show());
        }
    }
}
