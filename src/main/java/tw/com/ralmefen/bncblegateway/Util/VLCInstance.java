package tw.com.ralmefen.bncblegateway.Util;

import android.content.Context;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.interfaces.ILibVLC;

/**
 * The one LibVLC of the app. It is created only when a player first asks for it, with the
 * options of VLCOptions at that time.
 */
public class VLCInstance {

    private static ILibVLC sLibVLC = null;

    public static synchronized ILibVLC get(Context context) {
        if (sLibVLC == null) {
            sLibVLC = new LibVLC(context.getApplicationContext(), VLCOptions.getLibOptions());
        }
        return sLibVLC;
    }

    public static synchronized void restart(Context context) {
        release();
        sLibVLC = new LibVLC(context.getApplicationContext(), VLCOptions.getLibOptions());
    }

    public static synchronized void release() {
        if (sLibVLC != null) {
            sLibVLC.release();
            sLibVLC = null;
        }
    }
}
