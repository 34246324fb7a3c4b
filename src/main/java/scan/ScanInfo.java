/*
 * Holds the fields ScanInfoParser fills; they are package-private, so only code in this package
 * sets them and everything else reads them through the getters.
 */
package scan;

/**
 * What a ZG SIG mesh node advertises in its manufacturer data (see ScanInfoParser).
 */
public class ScanInfo {
    String adFormat;
    /**
     * Boxed, so it stays null on an instance the parser never filled.
     */
    Integer cid;
    int advVersion;
    int otaFlag;
    int productId;
    int firmwareVersion;
    int version;
    int feature;
    /**
     * Stays 0 when the advertisement carries no firmware code bytes.
     */
    long firmwareCode;
    int sta;
    byte[] macBytes;

    public String getAdFormat() { return adFormat; }

    public Integer getCid() { return cid; }

    public int getAdvVersion() { return advVersion; }

    public int getOtaFlag() { return otaFlag; }

    public int getProductId() { return productId; }

    public int getFirmwareVersion() { return firmwareVersion; }

    public int getVersion() { return version; }

    public int getFeature() { return feature; }

    public long getFirmwareCode() { return firmwareCode; }

    public int getSta() { return sta; }

    public byte[] getMacBytes() { return macBytes; }
}
