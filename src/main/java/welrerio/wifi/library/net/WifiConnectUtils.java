/*
 * Adds a profile for a scanned access point and asks the system to switch to it. The result goes
 * to one optional listener, on the calling thread, before connect returns.
 */
package welrerio.wifi.library.net;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Joins the phone to a router network (before Android 10, where an app may still add and enable a
 * network itself).
 */
public class WifiConnectUtils {
    private final WifiManager wifiManager;
    private ConnectListener connectListener;

    public interface ConnectListener {
        void onConnectSuccessful(String ssID);

        void onConnectFailed(String ssID);
    }

    public WifiConnectUtils(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void setConnectListener(ConnectListener listener) {
        this.connectListener = listener;
    }

    public void connect(ScanResult accessPoint, String password) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects plain-text SSIDs and keys wrapped in double quotes.
        config.SSID = "\"" + accessPoint.SSID + "\"";
        if (password == null || password.isEmpty()) {
            // A null or empty password makes an open profile with no key management.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
        }
        int networkId = wifiManager.addNetwork(config);
        // addNetwork returning -1 skips enabling; true means only that the system accepted the
        // request, not that the phone has already joined.
        boolean enabled = networkId != -1 && wifiManager.enableNetwork(networkId, true);
        // Without a listener the outcome is dropped.
        if (connectListener != null) {
            if (enabled) {
                connectListener.onConnectSuccessful(accessPoint.SSID);
            } else {
                connectListener.onConnectFailed(accessPoint.SSID);
            }
        }
    }
}
