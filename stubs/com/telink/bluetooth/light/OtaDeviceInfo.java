// Stands in for the Telink BLE mesh SDK's com.telink.bluetooth.light.OtaDeviceInfo: the light being updated and how far the update is.
package com.telink.bluetooth.light;

public class OtaDeviceInfo extends DeviceInfo {

    /**
     * Percent of the firmware sent, 0 to 100.
     */
    public int progress;
}
