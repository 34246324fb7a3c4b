/*
 * Static helpers for network checks, plus a few fixed color constants. isVpnUsed scans live
 * interfaces by name. isTargetDevice reads the current Wi-Fi connection through the WifiHelper and
 * accepts it when the SSID matches one of isKnownDevice's prefixes or when the address string
 * passes a prefix test. isIgnoredName filters model strings by prefix.
 */
package app.util;

import android.graphics.Color;
import android.util.Log;

import network.IpUtils;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

public class NetworkUtils {
    /**
     * These are opaque packed ARGB ints: Color.rgb sets alpha to 0xFF, so colorOrange is
     * 0xFFFF880D.
     */
    public static final int colorAmber = Color.rgb(0xff, 0xc5, 0x8f);
    public static final int colorOrange = Color.rgb(0xff, 0x88, 0x0d);
    public static final int colorPeach = Color.rgb(0xff, 0xc7, 0x9a);
    public static final int colorCream = Color.rgb(0xff, 0xed, 0xde);
    public static final int colorLavender = Color.rgb(0xeb, 0xee, 0xff);

    public static boolean isVpnUsed() {
        try {
            Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
            if (niList != null) {
                for (NetworkInterface intf : Collections.list(niList)) {
                    // Interfaces that are down or have no addresses are skipped before the name
                    // check, and any thrown error ends the scan with false.
                    if (!intf.isUp() || intf.getInterfaceAddresses().size() == 0) {
                        continue;
                    }
                    Log.d("", "isVpnUsed() NetworkInterface Name: " + intf.getName());
                    if ("".equals(intf.getName()) || "".equals(intf.getName())) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isKnownDevice(String SSID) {
        // Quotes are stripped because SSIDs may arrive wrapped in double quotes, e.g. "LEDnet01"
        // in quotes becomes LEDnet01, which passes the prefix test; a null SSID would throw, so
        // isTargetDevice maps null first.
        SSID = SSID.replace("\"", "");
        return SSID.startsWith("Armacost") || SSID.startsWith("LEDnet") || SSID.startsWith("FluxNet") || SSID.startsWith("Bonfire");
    }

    public static boolean isTargetDevice(app.wifi.WifiHelper wifiSupport) {
        if (wifiSupport.isWifiConnected()) {
            String SSID = wifiSupport.getSsid();
            wifiSupport.getBssid().toUpperCase();
            // IpUtils converts the helper's int address into a string for the prefix test below.
            String ADDRESS = IpUtils.intToIp(wifiSupport.getIpAddress());
            if (SSID == null) {
                SSID = "";
            }
            if (ADDRESS == null) {
                ADDRESS = "";
            }
            // The SSID check runs first, and a matching name returns true without consulting the
            // address.
            if (isKnownDevice(SSID)){
                return true;
            }
            if (ADDRESS.startsWith("")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isIgnoredName(String model) {
        // An empty model is ignored as well as any prefix match; a null model would throw here.
        if (model.startsWith("") || model.startsWith("") || model.startsWith("") || model.startsWith("") || model.startsWith("") || model.startsWith("") || model.isEmpty()) {
            return true;
        }
        if (model.startsWith("") || model.startsWith("")) {
            return true;
        }
        return false;
    }
}
