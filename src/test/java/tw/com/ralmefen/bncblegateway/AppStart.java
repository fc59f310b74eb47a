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

    /** Waits up to the given time for a condition the app's threads make true. */
    public static void waitUntil(long millis, java.util.function.BooleanSupplier condition) {
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 100) idle(100);
        if (!condition.getAsBoolean()) throw new AssertionError("not reached in " + millis + " ms");
    }

    /** Starts the activity the given one started last, as Android would, and lets it settle. */
    public static Activity next(Activity from) {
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

    /**
     * Starts an activity for an intent. FLAG_ACTIVITY_CLEAR_TOP to a screen still on the stack
     * finishes the screens above it, hands the one just above it its result, and gives the screen
     * the new intent (the manifest makes Home singleTop), as Android does.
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
                above.pause().stop().destroy();
            }
            target.pause().stop().restart().newIntent(intent).resume();
            idle(300);
            return target.get();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
            stack.add(controller);
            idle(300);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A screen that finished hands its result to the screen that started it for one. */
    public static void deliverResult(Activity finished, Activity caller) {
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle(300);
    }

    /** Lets the main looper run for the given time while the other threads answer. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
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
}
