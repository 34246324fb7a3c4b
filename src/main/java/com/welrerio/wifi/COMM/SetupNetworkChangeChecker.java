/*
 * Waits up to 20 s for the phone to leave a given Wi-Fi network. A tick that finds Wi-Fi down, no
 * SSID, or an SSID other than expectedSsid (ignoring case) sets changed and finishes. If no tick
 * does, the timeout finishes with changed still false.
 */
package com.welrerio.wifi.COMM;

import app.util.AppLog;
import com.welrerio.wifi.Common.App;
import app.wifi.WifiHelper;

public class SetupNetworkChangeChecker extends SetupCheckerBase {

    public SetupNetworkChangeChecker(String aExpectedSsid) {
        super();
        expectedSsid = aExpectedSsid;
    }

    String expectedSsid = "";
    Boolean changed = false;

    protected synchronized void checkState() {
        WifiHelper wifiUtils = new WifiHelper(App.getInstance());
        String currentSSID = wifiUtils.getSsid();

        //如果不一致，就认为已经成功了
        if (!wifiUtils.isWifiConnected()
                || (currentSSID == null)
                || !currentSSID.equalsIgnoreCase(expectedSsid)) {
            changed = true;
            finish();
        }
    }


    public void startChecking() {
        AppLog.logDebug("======================SetupNetworkChangeChecker startChecking");
        // Reset so that a restarted check does not keep an earlier result.
        changed = false;
        this.startTimer(20*1000);
    }
}
