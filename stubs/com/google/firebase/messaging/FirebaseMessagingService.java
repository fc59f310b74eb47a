// Stand-in for com.google.firebase:firebase-messaging FirebaseMessagingService (not served; no push service here).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;

import java.util.List;

/**
 * A plain Android Service. A message reaches it as a started Intent with the action
 * "com.google.firebase.MESSAGING_EVENT" (or "com.google.android.c2dm.intent.RECEIVE") whose extras
 * are the message (see RemoteMessage); it is handed to onMessageReceived. The action
 * "com.google.firebase.messaging.NEW_TOKEN" with the extra "token" is handed to onNewToken.
 * deliver starts it as the push library does, found by its MESSAGING_EVENT intent filter.
 */
public class FirebaseMessagingService extends Service {
    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            if (ACTION_NEW_TOKEN.equals(action)) {
                onNewToken(intent.getStringExtra("token"));
            } else if ((ACTION_MESSAGING_EVENT.equals(action) || ACTION_RECEIVE.equals(action)) && extras != null) {
                onMessageReceived(new RemoteMessage(extras));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * A message for the app arrives: the app's service that declares the MESSAGING_EVENT intent
     * filter is started with the message as its Intent's extras. Null when the app declares none.
     */
    public static ComponentName deliver(Context context, Bundle message) {
        Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            return null;
        }
        ServiceInfo service = services.get(0).serviceInfo;
        return context.startService(intent.setClassName(service.packageName, service.name).putExtras(message));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onMessageSent(String msgId) {
    }
}
