/*
 * Adds one scan row to the list in place, merging rows by SSID.
 */
package filter;

import com.welrerio.wifi.Model.WifiInfo;

import java.util.List;

/**
 * Keeps one row per network name from a scan: hidden networks are dropped, and of several access
 * points with one SSID the strongest stays.
 */
public class WifiFilter {

    public void add(WifiInfo wifiInfo, List<WifiInfo> data) {
        // getSsid must be non-null here.
        if (wifiInfo.getSsid().isEmpty()) {
            return;
        }
        for (int i = 0; i < data.size(); i++) {
            WifiInfo row = data.get(i);
            if (row.getSsid().equals(wifiInfo.getSsid())) {
                // level is in dBm, so a higher value is stronger: -40 replaces -70. On a tie the
                // row already in the list stays.
                if (wifiInfo.getScanResult().level > row.getScanResult().level) {
                    data.set(i, wifiInfo);
                }
                return;
            }
        }
        data.add(wifiInfo);
    }
}
