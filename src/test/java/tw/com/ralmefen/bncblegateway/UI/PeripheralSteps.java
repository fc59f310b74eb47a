package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/** The user's steps the peripheral tests share: into the light grid of the LAN gateway, long press, swipe. */
public class PeripheralSteps {
    public static final String DID = "EBGW-000101-LBNVX";

    /** Seeds the LAN gateway, starts the app and opens its light grid from the Home row. */
    public static Activity toMain() {
        AppStart.seedGateway(DID);
        Activity home = AppStart.toHome(false);
        AppStart.waitUntil(30000, () -> gateway() != null && gateway().mSocket && gateway().socketConnect != null
                && gateway().socketConnect.NODES.size() > 1);
        ListView list = home.findViewById(R.id.gateway_listview);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).findViewById(R.id.image_gateway_view).performClick();
        Activity main = AppStart.next(home);
        // Home is covered now: Android stops it, which ends its connection checks
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStop(home);
        AppStart.idle(1000);
        return main;
    }

    public static GatewayItem gateway() {
        return BltcHomeActivity.mGatewayMap == null ? null : BltcHomeActivity.mGatewayMap.get(DID);
    }

    /** Long press on the light grid's tile that shows the given name; returns the screen it opens. */
    public static Activity longPress(Activity main, String name) {
        tile(main, R.id.node_gridview, name).performLongClick();
        return AppStart.next(main);
    }

    /** The tile of a grid or list that shows the given name. */
    public static View tile(Activity activity, int gridId, String name) {
        ViewGroup grid = activity.findViewById(gridId);
        grid.layout(0, 0, 1080, 6000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (shows(grid.getChildAt(i), name)) return grid.getChildAt(i);
        }
        throw new AssertionError("no tile " + name + ": " + AppStart.screenText(activity));
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView) return text.contentEquals(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * A screen that finished hands its result to the one below, which then comes to the front
     * again (onActivityResult, then onResume, as Android calls them).
     */
    public static void returnTo(Activity finished, Activity caller) {
        AppStart.deliverResult(finished, caller);
        resume(caller);
    }

    /** The screen below one that closed comes to the front again. */
    public static void resume(Activity activity) {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        AppStart.idle(1000);
    }

    /** Waits until the screen starts another one (a save waits 4 s, then for the gateway's answer); returns it. */
    public static Activity nextWithin(long millis, Activity from) {
        AppStart.waitUntil(millis, () -> org.robolectric.Shadows.shadowOf(from).peekNextStartedActivity() != null);
        return AppStart.next(from);
    }

    /** Taps the row of a list that shows the given text. */
    public static void tapRow(Activity activity, int listId, String text) {
        ListView list = activity.findViewById(listId);
        list.layout(0, 0, 1080, 6000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text + ": " + AppStart.screenText(activity));
    }

    /** How far the stand-in's log has grown, to read only what a test makes it do. */
    public static long logMark() {
        return log().length();
    }

    /** The commands the stand-in answered since the mark, one a line: "cmd {...} -> {...}". */
    public static String commandsSince(long mark) {
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(log(), "r")) {
            f.seek(mark);
            byte[] b = new byte[(int) (f.length() - mark)];
            f.readFully(b);
            StringBuilder sb = new StringBuilder();
            for (String line : new String(b, java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
                if (line.contains(" cmd ")) sb.append(line.substring(line.indexOf(" cmd ") + 5)).append('\n');
            }
            return sb.toString();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static java.io.File log() {
        return new java.io.File(System.getProperty("standin.classes", "target/classes"), "../standin.log");
    }

    /** A finger moving from right to left over the view. */
    public static void swipeLeft(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, 500, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 500, 500, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 500, 0));
    }
}
