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

    /**
     * The option screen's save: once the gateway has answered, the completed screen shows the
     * message and then goes back to the light grid.
     */
    public static void saveAndComplete(Activity option, int saveId, int message, Activity main) {
        option.findViewById(saveId).performClick();
        Activity completed = nextWithin(10000, option);
        org.junit.Assert.assertEquals(completed.getString(message),
                ((android.widget.TextView) completed.findViewById(R.id.setting_complete)).getText().toString());
        AppStart.idle(1200);
        org.junit.Assert.assertSame(main, AppStart.next(completed));
    }

    /**
     * Long press on a remote's tile, swipe, one key's half set to a group on the
     * setting screen, saved to the gateway; opened again, the key shows that group.
     */
    public static void keyGroupReachesTheGateway(String tile, Class<?> optionScreen, int key, int groupNumber) {
        Activity main = tw.com.ralmefen.bncblegateway.LightSteps.toLights();
        Activity option = openKeyOption(main, tile, optionScreen);
        String group = option.getString(R.string.group_default_group_name) + groupNumber;

        option.findViewById(key).performClick();
        option.findViewById(R.id.button_setting).performClick();
        Activity setting = AppStart.next(option);
        AppStart.tile(setting, R.id.grid_list_setting, group).performClick();
        org.junit.Assert.assertEquals(group, ((android.widget.TextView) setting.findViewById(R.id.txv_group)).getText().toString());
        setting.findViewById(R.id.button_confirm).performClick();
        AppStart.backTo(option);
        org.junit.Assert.assertEquals(group, ((android.widget.TextView) option.findViewById(R.id.txv_group)).getText().toString());
        saveAndComplete(option, R.id.button_save, R.string.light_remote_message_complete, main);

        option = openKeyOption(main, tile, optionScreen);
        option.findViewById(key).performClick();
        AppStart.idle(300);
        org.junit.Assert.assertEquals(group, ((android.widget.TextView) option.findViewById(R.id.txv_group)).getText().toString());
    }

    static Activity openKeyOption(Activity main, String tile, Class<?> optionScreen) {
        Activity title = longPress(main, tile);
        AppStart.idle(1000);
        swipeLeft(title.findViewById(R.id.layout_remote_title_page));
        Activity option = nextWithin(5000, title);
        org.junit.Assert.assertTrue(AppStart.screenText(option), optionScreen.isInstance(option));
        // the keys, then the group list, then the labels
        android.widget.TextView group = option.findViewById(R.id.txv_group);
        AppStart.waitUntil(8000, () -> group.getText().length() > 0);
        return option;
    }
}
