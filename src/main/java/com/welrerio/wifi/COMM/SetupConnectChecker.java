/*
 * Checks that the phone's Wi-Fi is joined to a given SSID, matched ignoring case. startChecking
 * succeeds at once if it already is; otherwise it runs a 10 s timer whose ticks check again, and
 * on timeout finish is called with connected still false.
 */
package com.welrerio.wifi.COMM;

import app.util.AppLog;
import com.welrerio.wifi.Common.App;
import app.wifi.WifiHelper;

public abstract class SetupConnectChecker extends SetupCheckerBase {

    protected SetupConnectChecker(String aSsid) {

        super();
        expectedSsid = aSsid;
    }

    String expectedSsid = "";

    /**
     * checkState does nothing until startChecking sets this.
     */
    Boolean checking= false;
    Boolean connected = false;



    protected synchronized void checkState() {
        if (!checking) return ;

        if (isConnectedToRouter()) {
            connected = true;
            this.finish();
        }
    }



    /**
     * True only when Wi-Fi is connected and the reported SSID is non-null, non-empty and equal to
     * expectedSsid, ignoring case.
     */
    protected boolean isConnectedToRouter() {

        WifiHelper wifiUtils = new WifiHelper(App.getInstance());
        if (!wifiUtils.isWifiConnected()) {
            AppLog.logDebug("SetupCheckerBase checkConnectTouter :false");
            return false;
        }

        String currentSSID = wifiUtils.getSsid();
        if (currentSSID == null) {
            AppLog.logDebug("SetupCheckerBase checkConnectTouter :false");
            return false;
        }

        if (currentSSID.isEmpty()) {
            AppLog.logDebug("SetupCheckerBase checkConnectTouter :false");
            return false;
        }

        if (currentSSID.equalsIgnoreCase(expectedSsid)) {
            AppLog.logDebug("SetupCheckerBase checkConnectTouter :true");
        return true;
    }
        else{
        // 不相同，则还未成功连接
        AppLog.logDebug("SetupCheckerBase checkConnectTouter :false"   );

    }
        return false;
}

    public void startChecking() {
        checking =true;
        AppLog.logDebug("======================SetupCheckerBase startChecking");

        //开始检测是否能连接上路由
        if (this.isConnectedToRouter()) {
            connected = true;
            this.finish();
        } else {

            startTimer(10000);
        }
    }
}
