package tw.com.ralmefen.bncblegateway.Bluetooth;

import java.util.ArrayList;
import java.util.List;

/**
 * The BLE mesh the light service works in: the factory mesh new lights come with, the mesh they
 * are moved to, and the light a firmware update runs on. Empty name and password mean no mesh.
 */
public class Mesh {

    public byte[] factoryName = new byte[0];
    public byte[] factoryPassword = new byte[0];
    public byte[] name = new byte[0];
    public byte[] password = new byte[0];
    /**
     * The light a firmware update runs on; null while none runs.
     */
    public OtaDevice otaDevice;
    /**
     * Mesh addresses already given to lights of this mesh.
     */
    private List<Integer> allocDeviceAddress = new ArrayList<>();

    public boolean isOtaProcessing() {
        return otaDevice != null;
    }

    /**
     * The lowest free address for a new light, 1 to 255, or -1 when all are taken.
     */
    public int getDeviceAddress() {
        for (int address = 1; address <= 255; address++) {
            if (!allocDeviceAddress.contains(address)) {
                return address;
            }
        }
        return -1;
    }
}
