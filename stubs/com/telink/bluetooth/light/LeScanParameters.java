// Stands in for the Telink BLE mesh SDK's com.telink.bluetooth.light.LeScanParameters (vendor build): what LightService.startScan looks for.
package com.telink.bluetooth.light;

public class LeScanParameters extends Parameters {

    byte[] meshName;
    String outOfMeshName;
    int timeoutSeconds;
    String scanMac;

    public static LeScanParameters create() {
        return new LeScanParameters();
    }

    /**
     * Lights in this mesh are found.
     */
    public void setMeshName(byte[] meshName) {
        this.meshName = meshName;
    }

    /**
     * Lights left in this mesh name (taken out of their mesh) are found too.
     */
    public void setOutOfMeshName(String outOfMeshName) {
        this.outOfMeshName = outOfMeshName;
    }

    /**
     * The scan ends after this many seconds.
     */
    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Only the light with this MAC is found, whatever its mesh.
     */
    public void setScanMac(String scanMac) {
        this.scanMac = scanMac;
    }
}
