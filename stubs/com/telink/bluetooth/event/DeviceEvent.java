// Stands in for the Telink BLE mesh SDK's com.telink.bluetooth.event.DeviceEvent: a change of the connected light's status (DeviceInfo.status).
package com.telink.bluetooth.event;

import com.telink.bluetooth.light.DeviceInfo;
import com.telink.util.Event;

public class DeviceEvent extends Event<String> {

    private final DeviceInfo args;

    /**
     * @param args the light, with its new status; an OtaDeviceInfo for update progress
     */
    public DeviceEvent(String type, DeviceInfo args) {
        super(type);
        this.args = args;
    }

    public DeviceInfo getArgs() {
        return args;
    }
}
