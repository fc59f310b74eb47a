package tw.com.ralmefen.bncblegateway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import tw.com.ralmefen.bncblegateway.UI.BltcWelcomeActivity;

/**
 * Starts the app under Robolectric as Android would (the Application from the manifest, then the
 * launcher activity, going on as the app does) and prints what each screen shows. Not a test:
 * README: mvn -q test-compile exec:exec@start. Tests use its steps too.
 */
public class AppStart {

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() {
            Activity home = toHome(true);
            System.out.println("== Home: " + screenText(home));
        }
    }

    /** Welcome screen: the user accepts the permission dialog; after its delay Home comes. */
    public static Activity toHome(boolean print) {
        stickyNetwork();
        ActivityController<BltcWelcomeActivity> welcome = Robolectric.buildActivity(BltcWelcomeActivity.class).setup();
        stack.add(welcome);
        if (print) System.out.println("== Welcome: " + screenText(welcome.get()));
        Intent ask = shadowOf(welcome.get()).getNextStartedActivity();
        if (ask != null) {
            String[] asked = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            shadowOf(welcome.get().getApplication()).grantPermissions(asked);
            welcome.get().onRequestPermissionsResult(1, asked, new int[asked.length]);
        }
        idle(1500);
        return next(welcome.get());
    }

    /**
     * Adds the stand-in's LAN gateway as a user does: Home's add button, "add a device on the
     * network", the LAN search row, its password, confirm; returns the Home screen it goes back to.
     */
    public static Activity addLanGateway(Activity home, String password) {
        home.findViewById(R.id.image_add_new_gateway).performClick();
        Activity chooser = next(home);
        chooser.findViewById(R.id.layout_add_device).performClick();
        Activity add = next(chooser);
        idle(3000);
        android.widget.ListView list = add.findViewById(R.id.list_device);
        if (list.getCount() == 0) throw new AssertionError("the LAN search found nothing: " + screenText(add));
        list.performItemClick(list.getChildAt(0), 0, 0);
        ((android.widget.EditText) add.findViewById(R.id.pwd_edit)).setText(password);
        add.findViewById(R.id.image_confirm).performClick();
        idle(4500);
        Activity back = next(add);
        idle(3000);
        return back;
    }

    /**
     * Stores a gateway of the stand-in (a "gateway" line of stubs/gatewaystandin/gateways.txt) in
     * the app's database as its add screens do, for tests whose job starts with a known gateway.
     * The user name is the one the add screen derives from the gateway's name.
     */
    public static tw.com.ralmefen.bncblegateway.model.GatewayItem seedGateway(String did) {
        java.util.Map<String, String> f = new java.util.HashMap<>();
        try {
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("stubs/gatewaystandin/gateways.txt"))) {
                if (!line.startsWith("gateway ") || !line.contains("did=" + did + ";")) continue;
                for (String kv : line.substring(8).split(";")) {
                    String[] p = kv.trim().split("=", 2);
                    f.put(p[0], p.length > 1 ? p[1] : "");
                }
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        if (f.isEmpty()) throw new AssertionError("no gateway " + did + " in gateways.txt");
        tw.com.ralmefen.bncblegateway.model.GatewayItem g = new tw.com.ralmefen.bncblegateway.model.GatewayItem();
        String name = f.get("name");
        g.mDID = did;
        g.mFriendlyName = name;
        g.mName = name.contains("CMLamp") ? name.split("Lamp")[0] + name.split("Lamp")[1] : name.replace("Gateway", "GW");
        g.mPassword = f.get("password");
        g.mType = f.get("type");
        g.mMac = f.get("mac");
        g.mVersion = f.get("fwver");
        g.mHWVER = f.get("hwver");
        g.mBLEGWVER = f.get("blegwver");
        g.mBLEFWVER = f.get("blefwver");
        g.mBLEUID = f.get("bleuid");
        g.mHostAddress = "127.0.0.1";
        new tw.com.ralmefen.bncblegateway.Database.EBEEDB(org.robolectric.RuntimeEnvironment.getApplication())
                .insert(new tw.com.ralmefen.bncblegateway.Database.DBItem().putGatewayItemToJSON(g));
        return g;
    }

    /**
     * Android keeps the network state as a sticky CONNECTIVITY_ACTION and hands it to a receiver
     * as it registers (the Application's, before the first screen is created, and again when it
     * registers anew).
     */
    private static void stickyNetwork() {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        app.sendStickyBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(android.net.ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo()));
        ShadowLooper.idleMainLooper();
    }

    /** Waits up to the given time for a condition the app's threads make true. */
    public static void waitUntil(long millis, java.util.function.BooleanSupplier condition) {
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 100) idle(100);
        if (!condition.getAsBoolean()) throw new AssertionError("not reached in " + millis + " ms");
    }

    /**
     * Starts the activity the given one started last, as Android would, and lets it settle. Screens
     * that finished above the given one close first: it is the screen in front.
     */
    public static Activity next(Activity from) {
        boolean covered = false;
        for (int i = 0; i < stack.size() - 1; i++) covered |= stack.get(i).get() == from;
        if (covered) backTo(from);
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            System.out.println("(" + from.getClass().getSimpleName() + " asked the system for " + intent.getAction() + ")");
            intent = shadowOf(from).getNextStartedActivity();
        }
        if (intent == null) throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        return start(intent);
    }

    /** The screens started so far, oldest first, as Android's back stack holds them. */
    private static final java.util.ArrayList<ActivityController<? extends Activity>> stack = new java.util.ArrayList<>();
    /** The screens of the stack that another covers: Android has stopped them. */
    private static final java.util.Set<Activity> stopped = new java.util.HashSet<>();

    /**
     * Starts an activity for an intent, as Android does: the screen in front pauses, the new one
     * starts and the covered one stops. FLAG_ACTIVITY_CLEAR_TOP to a screen still on the stack
     * finishes the screens above it, hands the one just above it its result, and gives the screen
     * the new intent (the manifest makes Home singleTop). A screen that finishes in its onCreate is
     * destroyed without starting, and the screen below comes back.
     */
    public static Activity start(Intent intent) {
        String name = intent.getComponent().getClassName();
        for (int i = stack.size() - 1; i >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0; i--) {
            ActivityController<? extends Activity> target = stack.get(i);
            if (!target.get().getClass().getName().equals(name) || target.get().isDestroyed()) continue;
            while (stack.size() > i + 1) {
                ActivityController<? extends Activity> above = stack.remove(stack.size() - 1);
                if (stack.size() == i + 1) {
                    deliverResult(above.get(), target.get());
                }
                above.get().finish();
                close(above, false);
            }
            if (stopped.remove(target.get())) target.restart(); else target.pause();
            target.newIntent(intent).resume();
            // a screen coming back asks the gateway again; the user sees it refresh
            idle(1500);
            return target.get();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(name);
            if (stack.isEmpty()) stickyNetwork();
            ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (below != null && !stopped.contains(below.get())) below.pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).create();
            if (controller.get().isFinishing()) {
                controller.destroy();
                if (below != null && !stopped.contains(below.get())) below.resume();
                idle(300);
                return controller.get();
            }
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            if (below != null && below.get().isFinishing()) {
                stack.remove(below);
                close(below, true);
            } else if (below != null && stopped.add(below.get())) {
                below.stop();
            }
            stack.add(controller);
            idle(300);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The screens above the given one that finished close, the top one first: each hands its
     * result to the screen below it, and the given screen comes to the front again (onRestart,
     * onStart, onActivityResult, onResume, as Android calls them).
     */
    public static Activity backTo(Activity caller) {
        ActivityController<? extends Activity> target = null;
        for (ActivityController<? extends Activity> c : stack) if (c.get() == caller) target = c;
        if (target == null) throw new AssertionError(caller.getClass().getSimpleName() + " is not on the stack");
        while (stack.get(stack.size() - 1) != target) {
            ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
            if (!finished.get().isFinishing()) {
                throw new AssertionError(finished.get().getClass().getSimpleName() + " did not finish: " + screenText(finished.get()));
            }
            boolean paused = !stopped.contains(finished.get());
            if (paused) finished.pause();
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            if (below == target && stopped.remove(caller)) target.restart();
            deliverResult(finished.get(), below.get());
            if (below == target) target.resume();
            close(finished, paused);
        }
        idle(1000);
        return caller;
    }

    /** A screen leaving the stack stops (unless covered already) and is destroyed. */
    private static void close(ActivityController<? extends Activity> controller, boolean paused) {
        if (!stopped.remove(controller.get())) (paused ? controller : controller.pause()).stop();
        controller.destroy();
    }

    /** A screen that finished hands its result to the screen that started it for one. */
    public static void deliverResult(Activity finished, Activity caller) {
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle(300);
    }

    /**
     * Lets the main looper run for the given time while the other threads answer, in slices of
     * 10 ms, so what they post is handled about as soon as on a phone.
     */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 10) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The visible texts of a screen, top to bottom, list rows included. */
    public static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append(" |");
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(' ').append(((TextView) v).getText().toString().replace('\n', ' ')).append(" |");
        } else if (!(v instanceof TextView) && v.getContentDescription() != null) {
            sb.append(" [").append(v.getContentDescription()).append("] |");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            if (g instanceof AbsListView) g.layout(0, 0, 1080, 1920);
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /** The gateway of the given DID as Home keeps it, once Home has read the stored gateways. */
    public static tw.com.ralmefen.bncblegateway.model.GatewayItem gateway(String did) {
        return tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity.mGatewayMap == null
                ? null : tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity.mGatewayMap.get(did);
    }

    /** The tile of a grid or list that shows the given name. */
    public static View tile(Activity activity, int gridId, String name) {
        ViewGroup grid = activity.findViewById(gridId);
        grid.layout(0, 0, 1080, 6000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (shows(grid.getChildAt(i), name)) return grid.getChildAt(i);
        }
        throw new AssertionError("no tile " + name + ": " + screenText(activity));
    }

    /** Whether the view, or one inside it, shows exactly the given text. */
    public static boolean shows(View v, String text) {
        if (v instanceof TextView) return text.contentEquals(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static java.io.File log() {
        return new java.io.File(System.getProperty("standin.classes", "target/classes"), "../standin.log");
    }

    /** Where the gateway stand-in's log ends now: later lines are what the test made it do. */
    public static long logMark() {
        return log().length();
    }

    /** What the stand-in logged since the mark. */
    public static String logSince(long mark) {
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(log(), "r")) {
            byte[] b = new byte[(int) Math.max(0, f.length() - mark)];
            f.seek(mark);
            f.readFully(b);
            return new String(b, java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** The commands the stand-in answered since the mark, one a line: "cmd {...} -> {...}". */
    public static String commandsSince(long mark) {
        StringBuilder sb = new StringBuilder();
        for (String line : logSince(mark).split("\n")) {
            if (line.contains(" cmd ")) sb.append(line.substring(line.indexOf(" cmd ") + 5)).append('\n');
        }
        return sb.toString();
    }

    /** Waits until the stand-in has logged a line holding the given text since the mark. */
    public static void waitLog(long mark, String text, long millis) {
        for (long t = 0; t < millis && !logSince(mark).contains(text); t += 100) idle(100);
        if (!logSince(mark).contains(text)) throw new AssertionError("the stand-in did not log " + text + ":\n" + logSince(mark));
    }
}
