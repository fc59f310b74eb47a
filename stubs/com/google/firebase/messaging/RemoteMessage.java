// Stand-in for com.google.firebase:firebase-messaging RemoteMessage (not served).
package com.google.firebase.messaging;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message, read from the extras bundle it arrives in. Notification fields use the keys
 * "gcm.notification.&lt;name&gt;" (localisation arguments as a JSON array of strings); the sender is
 * "from"; every other key not starting with "google." or "gcm." is data.
 */
public class RemoteMessage {
    /**
     * Only this long prefix is read, unlike Firebase, which also accepts each notification key in
     * its shorter "gcm.n." form.
     */
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Bundle bundle;
    private Map<String, String> data;
    private Notification notification;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        if (data == null) {
            data = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (!(value instanceof String) || key.startsWith("google.") || key.startsWith("gcm.")
                        || key.equals("from") || key.equals("message_type") || key.equals("collapse_key")) {
                    continue;
                }
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /**
     * Null for a data-only message.
     */
    public Notification getNotification() {
        if (notification == null) {
            for (String key : bundle.keySet()) {
                if (key.startsWith(NOTIFICATION_PREFIX)) {
                    notification = new Notification(bundle);
                    break;
                }
            }
        }
        return notification;
    }

    /**
     * Holds fewer fields than Firebase's Notification, which also has, among others, sound, tag,
     * color, channel id and image URL.
     */
    public static class Notification {
        private final String icon;
        private final String title;
        private final String body;
        private final String titleLocKey;
        private final String[] titleLocArgs;
        private final String bodyLocKey;
        private final String[] bodyLocArgs;
        private final String clickAction;

        Notification(Bundle bundle) {
            icon = bundle.getString(NOTIFICATION_PREFIX + "icon");
            title = bundle.getString(NOTIFICATION_PREFIX + "title");
            body = bundle.getString(NOTIFICATION_PREFIX + "body");
            titleLocKey = bundle.getString(NOTIFICATION_PREFIX + "title_loc_key");
            titleLocArgs = getLocArgs(bundle, NOTIFICATION_PREFIX + "title_loc_args");
            bodyLocKey = bundle.getString(NOTIFICATION_PREFIX + "body_loc_key");
            bodyLocArgs = getLocArgs(bundle, NOTIFICATION_PREFIX + "body_loc_args");
            clickAction = bundle.getString(NOTIFICATION_PREFIX + "click_action");
        }

        private static String[] getLocArgs(Bundle bundle, String key) {
            String json = bundle.getString(key);
            if (json == null) {
                return null;
            }
            try {
                JSONArray array = new JSONArray(json);
                String[] args = new String[array.length()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = array.optString(i);
                }
                return args;
            } catch (JSONException e) {
                return null;
            }
        }

        public String getIcon() {
            return icon;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getTitleLocalizationKey() {
            return titleLocKey;
        }

        public String[] getTitleLocalizationArgs() {
            return titleLocArgs;
        }

        public String getBodyLocalizationKey() {
            return bodyLocKey;
        }

        public String[] getBodyLocalizationArgs() {
            return bodyLocArgs;
        }

        public String getClickAction() {
            return clickAction;
        }
    }
}
