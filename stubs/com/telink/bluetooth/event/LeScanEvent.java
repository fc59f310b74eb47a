// Stands in for the Telink BLE mesh SDK's com.telink.bluetooth.event.LeScanEvent: a light found by a scan, or the end of the scan.
package com.telink.bluetooth.event;

import com.telink.bluetooth.light.DeviceInfo;
import com.telink.util.Event;

public class LeScanEvent extends Event<String> {

    private final DeviceInfo args;

    /**
     * @param args the light found; null for the end of the scan
     */
    public LeScanEvent(String type, DeviceInfo args) {
        super(type);
        this.args = args;
    }

    public DeviceInfo getArgs() {
        return args;
    }
}
