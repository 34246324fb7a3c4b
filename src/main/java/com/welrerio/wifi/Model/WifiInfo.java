/*
 * Maps a ScanResult's capabilities text to module auth and encryption names once, in the
 * constructor. It then carries them with the SSID and the raw scan result through a Parcel or
 * through Java serialization.
 */
package com.welrerio.wifi.Model;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A router network from a Wi-Fi scan, with the auth mode and encryption named as the module's
 * router settings take them (OPEN/SHARED/WPAPSK/WPA2PSK/RSNPSK, NONE/WEP/TKIP/AES).
 */
public class WifiInfo implements Parcelable, Serializable {
    private final String ssid;
    private final String authMode;
    private final String encryptType;
    private final int security;
    /**
     * Java serialization skips this transient field, so a deserialized copy has a null scan
     * result; the Parcel form keeps it.
     */
    private transient ScanResult scanResult;

    public WifiInfo(ScanResult scanResult) {
        this.scanResult = scanResult;
        // A null SSID or capabilities string is treated as empty, so an unmatched scan yields
        // OPEN, NONE and security 0.
        this.ssid = scanResult.SSID == null ? "" : scanResult.SSID;
        String capabilities = scanResult.capabilities == null ? "" : scanResult.capabilities;
        // Checks run in order and the first match wins, so "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" becomes
        // WPA2PSK, and SAE networks are reported as RSNPSK.
        if (capabilities.contains("WPA2-PSK")) {
            authMode = "WPA2PSK";
        } else if (capabilities.contains("RSN-PSK") || capabilities.contains("SAE")) {
            authMode = "RSNPSK";
        } else if (capabilities.contains("WPA-PSK")) {
            authMode = "WPAPSK";
        } else {
            authMode = "OPEN";
        }
        // WEP wins over CCMP, and CCMP over TKIP, so "[WPA2-PSK-CCMP+TKIP]" gives AES.
        if (capabilities.contains("WEP")) {
            encryptType = "WEP";
        } else if (capabilities.contains("CCMP")) {
            encryptType = "AES";
        } else if (capabilities.contains("TKIP")) {
            encryptType = "TKIP";
        } else {
            encryptType = "NONE";
        }
        // Any auth mode or cipher marks the network as secured: "[WEP][ESS]" has auth OPEN but
        // encryption WEP, so security is 1.
        security = "OPEN".equals(authMode) && "NONE".equals(encryptType) ? 0 : 1;
    }

    protected WifiInfo(Parcel in) {
        // Fields are read in the exact order writeToParcel writes them; changing one side alone
        // misreads the rest.
        ssid = in.readString();
        authMode = in.readString();
        encryptType = in.readString();
        security = in.readInt();
        scanResult = in.readParcelable(ScanResult.class.getClassLoader());
    }

    public static List<WifiInfo> fromScanResults(List<ScanResult> results) {
        List<WifiInfo> list = new ArrayList<>();
        for (ScanResult result : results) {
            list.add(new WifiInfo(result));
        }
        return list;
    }

    public String getSsid() {
        return ssid;
    }

    public String getAuthMode() {
        return authMode;
    }

    public String getEncryptType() {
        return encryptType;
    }

    /** 0 for an open network, 1 for one that takes a password. */
    public int getSecurity() {
        return security;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeString(authMode);
        dest.writeString(encryptType);
        dest.writeInt(security);
        dest.writeParcelable(scanResult, flags);
    }

    public static final Creator<WifiInfo> CREATOR = new Creator<WifiInfo>() {
        @Override
        public WifiInfo createFromParcel(Parcel in) {
            return new WifiInfo(in);
        }

        @Override
        public WifiInfo[] newArray(int size) {
            return new WifiInfo[size];
        }
    };
}
