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

    public static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity a = Robolectric.buildActivity(c, intent).setup().get();
            idle(300);
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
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
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            if (g instanceof AbsListView) g.layout(0, 0, 1080, 1920);
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }
}
