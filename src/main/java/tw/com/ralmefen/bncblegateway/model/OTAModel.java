package tw.com.ralmefen.bncblegateway.model;

/**
 * Bundles one firmware image with the OTA code and chip type it targets. The data array is stored
 * by reference, not copied.
 */
public class OTAModel {

    public String mFileVersion;
    public String updateFile;
    public byte[] mFirmwareData;
    public byte otaCode, chipType;
    /**
     *
     * @param updateFile: The OTA file name
     * @param ver: The total bin file verion
     * @param data: The total bin file
     * @param code: The target device ota code
     * @param chip_type: The target device chip type
     */
    public OTAModel(String updateFile, String ver, byte[] data, byte code, byte chip_type){
        this.updateFile = updateFile;
        mFileVersion = ver;
        mFirmwareData = data;
        otaCode = code;
        chipType = chip_type;
    }
}
