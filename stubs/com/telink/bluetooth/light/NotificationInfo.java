// Stands in for the Telink BLE mesh SDK's com.telink.bluetooth.light.NotificationInfo: one notification from a light.
package com.telink.bluetooth.light;

public class NotificationInfo {

    /**
     * params[0] is the kind: 0 a version reply, with the version in params[1..4].
     */
    public byte[] params;
    /**
     * Mesh address of the light that sent it.
     */
    public int src;
    public DeviceInfo deviceInfo;
}
