// Stands in for the Telink BLE mesh SDK's com.telink.bluetooth.event.NotificationEvent: a notification a light sent through the connected light.
package com.telink.bluetooth.event;

import com.telink.bluetooth.light.NotificationInfo;
import com.telink.util.Event;

public class NotificationEvent extends Event<String> {

    private final NotificationInfo args;

    public NotificationEvent(String type, NotificationInfo args) {
        super(type);
        this.args = args;
    }

    public NotificationInfo getArgs() {
        return args;
    }
}
