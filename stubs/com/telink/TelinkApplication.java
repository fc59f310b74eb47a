// Stands in for the Telink BLE mesh SDK's com.telink.TelinkApplication: starts the light service and hands its events to the listeners on the main thread.
package com.telink;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LightService;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TelinkApplication extends Application {

    private static final int STATUS_LOGIN = 3;
    private static final int STATUS_LOGOUT = 4;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, List<EventListener<String>>> listeners = new HashMap<>();
    private Class<? extends LightService> lightService;
    private DeviceInfo connectDevice;

    /**
     * Nothing to set up: the listeners and the main-thread handler are fields.
     */
    public void doInit() {
    }

    /**
     * Stops the light service started by startLightService. Listeners stay registered; their
     * owners remove them.
     */
    public void doDestroy() {
        if (lightService != null) {
            stopService(new Intent(this, lightService));
            lightService = null;
        }
        connectDevice = null;
    }

    public void saveLog(String msg) {
    }

    public void startLightService(Class<? extends LightService> clazz) {
        lightService = clazz;
        startService(new Intent(this, clazz));
    }

    public void addEventListener(String eventType, EventListener<String> listener) {
        List<EventListener<String>> list = listeners.get(eventType);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(eventType, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void removeEventListener(String eventType, EventListener<String> listener) {
        List<EventListener<String>> list = listeners.get(eventType);
        if (list != null) {
            list.remove(listener);
        }
    }

    /**
     * The light logged in to, or null.
     */
    public DeviceInfo getConnectDevice() {
        return connectDevice;
    }

    /**
     * Called by the light service. The event reaches the listeners of its type on the main thread,
     * after the current message.
     */
    public void dispatchEvent(final Event<String> event) {
        if (event instanceof DeviceEvent) {
            DeviceInfo info = ((DeviceEvent) event).getArgs();
            if (info.status == STATUS_LOGIN) {
                connectDevice = info;
            } else if (info.status == STATUS_LOGOUT) {
                connectDevice = null;
            }
        }
        mainHandler.post(() -> {
            List<EventListener<String>> list = listeners.get(event.getType());
            if (list != null) {
                for (EventListener<String> listener : new ArrayList<>(list)) {
                    listener.performed(event);
                }
            }
        });
    }
}
