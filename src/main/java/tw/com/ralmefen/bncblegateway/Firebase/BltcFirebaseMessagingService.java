/*
 * Turns incoming FCM messages into local notifications and stores refreshed tokens in
 * PhoneDataHelper. onCreate seeds the static NOTIFICATION_ID from the current time in seconds.
 * onMessageReceived uses that id both as the PendingIntent request code and as the notification
 * id, then increments it. The notification's title and body come from either the plain text or a
 * localization key resolved against this package's string resources. The click action becomes the
 * action of the intent that the notification opens.
 */
package tw.com.ralmefen.bncblegateway.Firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.PhoneDataHelper;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Shows each incoming FCM notification through one shared channel and stores refreshed tokens.
 */
public class BltcFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Static, so every instance of the service shares it, and each onCreate resets it to the
     * current Unix time in seconds.
     */
    public static int NOTIFICATION_ID = 1;
    @Override
    public void onCreate() {
        super.onCreate();
        NOTIFICATION_ID = (int) (System.currentTimeMillis()/1000);
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "token create");
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "token onNewToken: "+token);
        // The new token is handed to the PhoneDataHelper singleton so other parts of the app can
        // read it.
        PhoneDataHelper.getInstance().setToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Data-only messages have no notification, so they are logged and passed to super
        // without posting anything.
        if (notification == null) {
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "getData(): "+remoteMessage.getData());
            super.onMessageReceived(remoteMessage);
            return;
        }
        String strIconName = notification.getIcon();
        // getIdentifier() returns 0 when no drawable has that name; icon_camera is used then.
        int resourceId = strIconName == null ? 0 : getResources().getIdentifier(strIconName, "drawable", getPackageName());
        if (resourceId == 0) {
            resourceId = R.drawable.icon_camera;
        }
        String strTitleID = remoteMessage.getNotification().getTitleLocalizationKey();
        // A non-null key must name a string resource in this package. The string is formatted with
        // the message's localization arguments, and a key with no arguments is formatted with
        // none.
        String strTitleName = strTitleID == null ? notification.getTitle() : String.format(this.getString(getResources().getIdentifier(strTitleID, "string", getPackageName())), (Object[])remoteMessage.getNotification().getTitleLocalizationArgs());
        String strBodyID = remoteMessage.getNotification().getBodyLocalizationKey();
        String strBodyName = strBodyID == null ? notification.getBody() : String.format(this.getString(getResources().getIdentifier(strBodyID, "string", getPackageName())),(Object[])remoteMessage.getNotification().getBodyLocalizationArgs());

        Intent intent = new Intent();
        // The click action becomes an implicit intent action, so the notification opens whichever
        // activity declares that action.
        intent.setAction(remoteMessage.getNotification().getClickAction());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi;
        // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added there.
        // FLAG_ONE_SHOT lets the intent fire only once. The per-message request code keeps
        // PendingIntents of separate notifications apart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_ONE_SHOT);
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. All messages share one channel whose id is the
        // package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String id = getPackageName();
            // Creating a channel that already exists does not reset its importance or user
            // settings, so repeating this for every message is harmless.
            NotificationChannel channel = new NotificationChannel(id, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(channel);
        }
        // The builder's channel id must match the one registered above, or Android 8 and later
        // will not show the notification.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,getPackageName())
                .setSmallIcon(resourceId)
                .setContentTitle(strTitleName)
                .setContentText(strBodyName)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pi)
                .setNumber(0)
                .setChannelId(getPackageName());

        mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "onMessageReceived: "+remoteMessage.getFrom());

        // Logging happens only after the notification is posted, so it has no effect on what the
        // user sees.
        if (remoteMessage.getData().size() > 0) {
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "getData(): "+remoteMessage.getData());
        }
        if (remoteMessage.getNotification() != null) {
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "getTitleLocalizationKey(): "+remoteMessage.getNotification().getTitleLocalizationKey());
            if (remoteMessage.getNotification().getTitleLocalizationArgs() != null) {
                for(String title :remoteMessage.getNotification().getTitleLocalizationArgs()) {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "title: "+title);
                }
            }
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "getBodyLocalizationKey(): "+remoteMessage.getNotification().getBodyLocalizationKey());
            if (remoteMessage.getNotification().getBodyLocalizationArgs() != null) {
                for(String body :remoteMessage.getNotification().getBodyLocalizationArgs()) {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "body(): "+body);
                }
            }
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "getIcon(): "+remoteMessage.getNotification().getIcon());
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "getClickAction(): "+remoteMessage.getNotification().getClickAction());
        }
        // Incremented after notify(), so the next message gets a new id and does not
        // replace this notification.
        NOTIFICATION_ID++;
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
        // Only logs the id of the sent upstream message; nothing else reacts to it.
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "onMessageSent(): "+s);
    }
}
