// Stands in for the Telink BLE mesh SDK's com.telink.bluetooth.light.DeviceInfo (vendor build): what a light advertises and its status.
package com.telink.bluetooth.light;

public class DeviceInfo {

    /**
     * The mesh the light is in.
     */
    public byte[] meshName;
    public String macAddress;
    /**
     * Four characters, e.g. "V1.5".
     */
    public byte[] firmwareVersion;
    public String firmwareRevision;
    public byte sType;
    public byte roleTypeCode;
    public byte chipsCode;
    public int rssi;
    public byte meshOtaCode;
    public int meshAddress;
    /**
     * The light's type id.
     */
    public int productUUID;
    /**
     * 1 connected, 3 logged in, 4 logged out, 50 update completed, 52 update progress.
     */
    public int status;
}
