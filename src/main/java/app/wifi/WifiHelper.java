/*
 * Wraps the system Wi-Fi and connectivity services, both taken from the application context. Each
 * query reads fresh connection info and reports absence as null, an empty string or 0 instead of
 * throwing.
 */
package app.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's current Wi-Fi connection.
 */
public class WifiHelper {
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;

    public WifiHelper(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isWifiConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists, is connected and is of Wi-Fi type; mobile data
        // gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The SSID without quotes, or null when there is none. */
    public String getSsid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return null;
        }
        // The platform wraps UTF-8 SSIDs in double quotes, so "Home" in quotes becomes Home. Every
        // quote is removed, not just the outer pair.
        return info.getSSID().replace("\"", "");
    }

    public String getBssid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null || info.getBSSID() == null ? "" : info.getBSSID();
    }

    /** The phone's IPv4 address on Wi-Fi, first octet in the low byte. */
    public int getIpAddress() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null ? 0 : info.getIpAddress();
    }

    /** The gateway of the Wi-Fi network: the module itself while the phone is on its access point. */
    public int getGatewayAddress() {
        // Gives 0 when no DHCP info is available.
        return wifiManager.getDhcpInfo() == null ? 0 : wifiManager.getDhcpInfo().gateway;
    }

    public void openWifi() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public void startScan() {
        wifiManager.startScan();
    }

    public List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }

    public static boolean is5GHz(int frequency) {
        // Both bounds are exclusive, so 5180 MHz gives true and 2412 MHz gives false.
        return frequency > 4900 && frequency < 5900;
    }
}
