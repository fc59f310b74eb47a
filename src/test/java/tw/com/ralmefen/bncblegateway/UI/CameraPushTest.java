/*
 * Delivers push payloads to the app through the Firebase messaging library under Robolectric, with
 * no StandIn rule or seeded gateway. The first test builds a notification message with
 * localization keys and a click action, checks that the manifest routes it to
 * BltcFirebaseMessagingService, and runs that service. The single notification's title and body
 * must equal the app's own formatted strings. The test then resolves the notification's saved
 * intent to a screen and follows it to Home, which must carry the push marker. The second test
 * sends a data-only message and expects no notification.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.FirebaseMessagingService;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.Firebase.BltcFirebaseMessagingService;
import tw.com.ralmefen.bncblegateway.R;

/**
 * A push message reaches the app's messaging service, which shows it as a notification
 * with its localized texts; tapping it opens the recordings screen through the message's
 * click action, which hands on to Home.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPushTest {
    /**
     * Used as an intent action, not a class to load; it can only resolve through an intent filter
     * in the manifest that declares this action.
     */
    static final String CLICK_ACTION = "tw.com.ralmefen.bncblegateway.UI.BltcGatewayRecListActivity";

    @Test
    public void pushMessageIsShownAndItsTapLeadsHome() {
        Context app = RuntimeEnvironment.getApplication();
        Bundle message = new Bundle();
        message.putString("from", "gateway");
        // The gcm.notification. keys make up the notification part of the message; the data-only
        // test below leaves them out.
        message.putString("gcm.notification.icon", "icon_camera");
        message.putString("gcm.notification.title_loc_key", "app_name");
        message.putString("gcm.notification.title_loc_args", "[]");
        message.putString("gcm.notification.body_loc_key", "ebee_alert_disconnect");
        // The args are a JSON array filled into the body string's format in order, so the expected
        // text below is ebee_alert_disconnect formatted with this one name.
        message.putString("gcm.notification.body_loc_args", "[\"CM III_12202\"]");
        message.putString("gcm.notification.click_action", CLICK_ACTION);
        // The push library starts the service that the manifest declares for its messages.
        ComponentName service = FirebaseMessagingService.deliver(app, message);
        assertEquals(BltcFirebaseMessagingService.class.getName(), service == null ? null : service.getClassName());
        // deliver only records the start request, so the service is built from that intent and run
        // by hand with flags 0 and start id 1.
        Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(BltcFirebaseMessagingService.class, push).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one: a second notification would mean the message was shown twice.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.ebee_alert_disconnect, "CM III_12202"), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The tap: Android resolves the click action through the manifest and starts that screen.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(CLICK_ACTION, tap.getAction());
        ResolveInfo screen = app.getPackageManager().resolveActivity(tap, 0);
        assertNotNull("no screen answers the click action", screen);
        // Resolution yields only a class name, so the intent is copied with that class set before
        // starting; the action and extras carry over.
        Activity recs = AppStart.start(new Intent(tap).setClassName(app, screen.activityInfo.name));
        assertEquals(BltcGatewayRecListActivity.class, recs.getClass());
        Activity home = AppStart.next(recs);
        assertEquals(BltcHomeActivity.class, home.getClass());
        // This extra is how Home, reached through the recordings screen, shows it came from a push
        // and not a normal start.
        assertEquals("push", home.getIntent().getStringExtra("FIREBASE"));
    }

    /** A data-only push (no notification part) is taken without a notification. */
    @Test
    public void dataOnlyPushShowsNothing() {
        Context app = RuntimeEnvironment.getApplication();
        Bundle message = new Bundle();
        message.putString("from", "gateway");
        // A data field only; with no notification keys, the service must draw nothing.
        message.putString("did", "EBGW-000202-QWERT");
        FirebaseMessagingService.deliver(app, message);
        Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(BltcFirebaseMessagingService.class, push).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Checked after the service has run, so zero means it declined to notify.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
