package tw.com.ralmefen.bncblegateway.model;

/**
 * One entry of the gateway's otaList reply: [code, version].
 */
public class OTAInfo {
    public int otaCode;
    public String firmwareVersion;
}
