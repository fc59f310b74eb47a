// Stands in for the Telink BLE mesh SDK's com.telink.bluetooth.light.Parameters: the settings handed to LightService calls.
package com.telink.bluetooth.light;

public class Parameters {

    public static LeAutoConnectParameters createAutoConnectParameters() {
        return new LeAutoConnectParameters();
    }

    public static LeRefreshNotifyParameters createRefreshNotifyParameters() {
        return new LeRefreshNotifyParameters();
    }
}
