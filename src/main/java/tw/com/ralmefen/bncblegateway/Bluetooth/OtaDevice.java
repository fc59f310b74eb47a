/*
 * Holds a serializable mesh device record (MAC, mesh name, password) and formats a bare hex MAC
 * string into colon-separated pairs.
 */
package tw.com.ralmefen.bncblegateway.Bluetooth;

import java.io.Serializable;

public class OtaDevice implements Serializable {

    private static final long serialVersionUID = 0x2;
    /**
     * MAC
     */
    public String mac;
    /**
     * meshName
     */
    public String meshName;
    /**
     * meshPwd
     */
    public String meshPwd;

    /**
     * Returns "" for null input or input that already contains a colon; otherwise "A4C138000001"
     * becomes "A4:C1:38:00:00:01", with a colon after each odd index except the last.
     */
    public static String transferMAC(String mac) {
        String rtn = "";
        if (mac != null && !mac.contains(":")) {
            char[] macs = mac.toCharArray();
            for (int i = 0; i < macs.length; i++) {
                rtn += macs[i];
                if (i % 2 == 1 && i != macs.length - 1) {
                    rtn += ":";
                }
            }
        }
        return rtn;
    }
}
