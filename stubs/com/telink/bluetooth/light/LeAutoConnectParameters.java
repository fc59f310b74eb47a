// Stands in for the Telink BLE mesh SDK's com.telink.bluetooth.light.LeAutoConnectParameters (vendor build): the light LightService.autoConnect connects to and logs in to.
package com.telink.bluetooth.light;

public class LeAutoConnectParameters extends Parameters {

    byte[] meshName;
    byte[] password;
    byte[] meshNameLogin;
    String connectMac;
    boolean autoEnableNotification;

    public void setMeshName(byte[] meshName) {
        this.meshName = meshName;
    }

    public void setPassword(byte[] password) {
        this.password = password;
    }

    /**
     * The mesh name sent at login.
     */
    public void setMeshNameLogin(byte[] meshNameLogin) {
        this.meshNameLogin = meshNameLogin;
    }

    public void setConnectMac(String connectMac) {
        this.connectMac = connectMac;
    }

    public void autoEnableNotification(boolean enable) {
        this.autoEnableNotification = enable;
    }
}
