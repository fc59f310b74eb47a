package tw.com.ralmefen.bncblegateway.qrcode;

/**
 * A device read from a QR code: device, password, MAC, HWVER, type and UID, plus the friendly
 * name built from them.
 */
public class QRCodeItem {
    public String mDevice;
    public String mPassword;
    public String mMAC;
    public String mHWVER;
    public String mType;
    public String mUID;
    public String mFirendlyName;
}
