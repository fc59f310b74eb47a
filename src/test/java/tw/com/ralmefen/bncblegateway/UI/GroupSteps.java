package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/** The user's steps the group tests share: into the light grid of the LAN gateway and its group list. */
public class GroupSteps {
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
        AppStart.idle(1000);
        return main;
    }

    /** The light grid's group icon: the group list, once its list has come. */
    public static Activity toGroups() {
        Activity main = toMain();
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
        int before = gateway().socketConnect.GROUPS.size();
        groups.findViewById(R.id.image_group_add).performClick();
        Activity add = AppStart.next(groups);
        android.app.Dialog name = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        name.findViewById(R.id.dialog_bltc_button_positive).performClick();
        for (String light : lights) tile(add, R.id.grid_list_light, light).performClick();
        add.findViewById(R.id.button_raduis_left).performClick();
        AppStart.waitUntil(20000, add::isFinishing);
        returnTo(add, groups);
        AppStart.waitUntil(5000, () -> gateway().socketConnect.GROUPS.size() > before);
    }

    /** Long press on a group of the group list: its settings screen, once its members have come. */
    public static Activity openGroup(Activity groups, String name) {
        tile(groups, R.id.list_group, name).performLongClick();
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

    /** The back icon: the screen pauses and finishes, and the one below gets its result. */
    public static void back(Activity screen, Activity caller) {
        screen.findViewById(R.id.image_back).performClick();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        returnTo(screen, caller);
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

    public static GatewayItem gateway() {
        return BltcHomeActivity.mGatewayMap == null ? null : BltcHomeActivity.mGatewayMap.get(DID);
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
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(caller);
        AppStart.idle(1500);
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

    /** Waits until the stand-in has answered a command containing the text; returns what it answered since the mark. */
    public static String waitForCommand(long mark, String text) {
        try {
            AppStart.waitUntil(8000, () -> commandsSince(mark).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("no " + text + " in:\n" + commandsSince(mark));
        }
        return commandsSince(mark);
    }

    /** Lets the app run until the stand-in has had no command for 1.5 s (at most 10 s). */
    public static void settle() {
        long quiet = 0, size = logMark();
        for (int t = 0; t < 10000 && quiet < 1500; t += 250) {
            AppStart.idle(250);
            quiet = logMark() == size ? quiet + 250 : 0;
            size = logMark();
        }
    }

    private static java.io.File log() {
        return new java.io.File(System.getProperty("standin.classes", "target/classes"), "../standin.log");
    }
}
