package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.LightSteps;
import tw.com.ralmefen.bncblegateway.R;

/** The user's steps the group tests share: into the light grid of the LAN gateway and its group list. */
public class GroupSteps {
    /** The light grid's group icon: the group list, once its list has come. */
    public static Activity toGroups() {
        Activity main = LightSteps.toLights();
        main.findViewById(R.id.image_group).performClick();
        Activity groups = AppStart.next(main);
        AppStart.idle(1500);
        return groups;
    }

    /**
     * The group list's add icon: the default name is confirmed, the named lights ticked and the
     * screen confirmed; returns once the group list shows the new group again.
     */
    public static void createGroup(Activity groups, String... lights) {
        int before = LightSteps.gateway().socketConnect.GROUPS.size();
        groups.findViewById(R.id.image_group_add).performClick();
        Activity add = AppStart.next(groups);
        android.app.Dialog name = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        name.findViewById(R.id.dialog_bltc_button_positive).performClick();
        for (String light : lights) AppStart.tile(add, R.id.grid_list_light, light).performClick();
        add.findViewById(R.id.button_raduis_left).performClick();
        AppStart.waitUntil(20000, add::isFinishing);
        AppStart.backTo(groups);
        AppStart.waitUntil(5000, () -> LightSteps.gateway().socketConnect.GROUPS.size() > before);
    }

    /** Long press on a group of the group list: its settings screen, once its members have come. */
    public static Activity openGroup(Activity groups, String name) {
        AppStart.tile(groups, R.id.list_group, name).performLongClick();
        Activity setting = AppStart.next(groups);
        AppStart.idle(1500);
        return setting;
    }

    /** A group of the given lights, and its settings screen opened by a long press: {group list, settings}. */
    public static Activity[] groupSetting(String... lights) {
        Activity groups = toGroups();
        createGroup(groups, lights);
        return new Activity[]{groups, openGroup(groups, "Group 1")};
    }

    /** The back icon: the screen finishes, and the one below gets its result. */
    public static void back(Activity screen, Activity caller) {
        screen.findViewById(R.id.image_back).performClick();
        AppStart.backTo(caller);
    }

    /** A finger drags the seek bar from its start to the given fraction of its width. */
    public static void drag(android.widget.SeekBar bar, float fraction) {
        bar.layout(0, 0, 1000, 100);
        long t = android.os.SystemClock.uptimeMillis();
        float x = bar.getPaddingLeft() + fraction * (1000 - bar.getPaddingLeft() - bar.getPaddingRight());
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), 50, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, x / 2, 50, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_MOVE, x, 50, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 300, android.view.MotionEvent.ACTION_UP, x, 50, 0));
    }

    /** Waits until the stand-in has answered a command containing the text; returns what it answered since the mark. */
    public static String waitForCommand(long mark, String text) {
        try {
            AppStart.waitUntil(8000, () -> AppStart.commandsSince(mark).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("no " + text + " in:\n" + AppStart.commandsSince(mark));
        }
        return AppStart.commandsSince(mark);
    }

    /** Lets the app run until the stand-in has had no command for 1.5 s (at most 10 s). */
    public static void settle() {
        long quiet = 0, size = AppStart.logMark();
        for (int t = 0; t < 10000 && quiet < 1500; t += 250) {
            AppStart.idle(250);
            quiet = AppStart.logMark() == size ? quiet + 250 : 0;
            size = AppStart.logMark();
        }
    }

}
