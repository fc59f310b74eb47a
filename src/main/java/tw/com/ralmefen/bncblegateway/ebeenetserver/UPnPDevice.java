/*
 * Holds what one SSDP search reply tells about a device. The constructor pulls LOCATION, SERVER,
 * USN and ST out of the reply's header text. update later fills the description fields by walking
 * the XML with a pull parser, keeping the first value seen for each tag. The getters expose the
 * host, location, name, serial number and UDN, and toString lists every field.
 */
package tw.com.ralmefen.bncblegateway.ebeenetserver;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;

/**
 * A device that answered the SSDP search: first the reply's header lines, then, after update(), the
 * fields of its device description XML.
 */
public class UPnPDevice {

    /**
     * Given by the caller, not read from the headers.
     */
    private String mHostAddress;
    private String mLocation;
    private String mServer;
    private String mUSN;
    private String mST;

    private String mDeviceType;
    private String mFriendlyName;
    private String mModelName;
    private String mSerialNumber;
    private String mUDN;
    private String mURLBase;

    public UPnPDevice(String hostAddress, String header) {
        mHostAddress = hostAddress;
        mLocation = getHeaderValue(header, "LOCATION");
        mServer = getHeaderValue(header, "SERVER");
        mUSN = getHeaderValue(header, "USN");
        mST = getHeaderValue(header, "ST");
    }

    /**
     * The value of "NAME: value" up to the line end, name matched without regard to case.
     */
    private static String getHeaderValue(String header, String name) {
        // Lines must be split by CRLF. The name ends at the first colon, so later colons stay in
        // the value: "SERVER: a:b" gives "a:b". Lines with no name before a colon are skipped, the
        // first match wins, and null means the header is absent.
        for (String line : header.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /**
     * Reads the device description XML: URLBase and the first device's fields.
     */
    public void update(String xml) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xml));
            // tag is the element whose text is being read. It is cleared at every end tag, so text
            // after a nested element's end is not credited to the outer element.
            String tag = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    String text = parser.getText().trim();
                    // Whitespace-only text, such as indentation between elements, is skipped.
                    if (!text.isEmpty()) {
                        setField(tag, text);
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first value of each tag is kept, so a later repeat does not overwrite it, including
     * one inside an embedded device or one from a second update call; other tags are ignored.
     */
    private void setField(String tag, String text) {
        switch (tag) {
            case "URLBase":
                if (mURLBase == null) mURLBase = text;
                break;
            case "deviceType":
                if (mDeviceType == null) mDeviceType = text;
                break;
            case "friendlyName":
                if (mFriendlyName == null) mFriendlyName = text;
                break;
            case "modelName":
                if (mModelName == null) mModelName = text;
                break;
            case "serialNumber":
                if (mSerialNumber == null) mSerialNumber = text;
                break;
            case "UDN":
                if (mUDN == null) mUDN = text;
                break;
        }
    }

    public String getHostAddress() {
        return mHostAddress;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getUDN() {
        return mUDN;
    }

    @Override
    public String toString() {
        return "[host: " + mHostAddress + ", location: " + mLocation + ", server: " + mServer +
                ", usn: " + mUSN + ", st: " + mST + ", friendlyName: " + mFriendlyName +
                ", deviceType: " + mDeviceType + ", modelName: " + mModelName +
                ", serialNumber: " + mSerialNumber + ", UDN: " + mUDN + ", URLBase: " + mURLBase + "]";
    }
}
