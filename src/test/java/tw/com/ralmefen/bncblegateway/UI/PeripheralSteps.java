package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.R;

/** The user's steps the peripheral tests share: into the light grid of the LAN gateway, long press, swipe. */
public class PeripheralSteps {
    /** Long press on the light grid's tile that shows the given name; returns the screen it opens. */
    public static Activity longPress(Activity main, String name) {
        AppStart.tile(main, R.id.node_gridview, name).performLongClick();
        return AppStart.next(main);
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
            if (AppStart.shows(list.getChildAt(i), text)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text + ": " + AppStart.screenText(activity));
    }

    /** A finger moving from right to left over the view. */
    public static void swipeLeft(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, 500, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 500, 500, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 500, 0));
    }
}
