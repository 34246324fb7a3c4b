/*
 * Joins a chosen router with a password and reports whether it worked. If the phone is already on
 * that SSID, it finishes at once. Otherwise WifiConnectUtils starts the connection, and its
 * success or failure callback finishes the check, with a 25 s timer as a fallback.
 */
package com.welrerio.wifi.COMM;

import app.util.AppLog;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Model.WifiInfo;

import welrerio.wifi.library.net.WifiConnectUtils;

public class SetupNetworkToRouterChecker extends SetupConnectChecker {

    public SetupNetworkToRouterChecker(WifiInfo aWifiInfo, String aPwd) {
        super(aWifiInfo.getSsid());
        wifiInfo = aWifiInfo;
        password = aPwd;
    }

    WifiInfo wifiInfo;
    String password = "";


    /**
     * Only startChecking sets checking, so unless that is also called, the inherited checkState
     * ignores the timer's ticks and the result comes from a callback or the timeout.
     */
    public void startJoiningRouter() {
        AppLog.logDebug("======================SetupNetworkToRouterChecker startChecking");

        //开始检测是否能连接上路由
        if (this.isConnectedToRouter()) {
            connected = true;
            this.finish();
        } else {

            WifiConnectUtils wifiConnectUtils = new WifiConnectUtils(App.getInstance());
            wifiConnectUtils.setConnectListener(new WifiConnectUtils.ConnectListener() {
                @Override
                public void onConnectSuccessful(String ssID) {
                    AppLog.logDebug("SetupNetworkToRouterChecker onWifiConnectSuccessful: ssID=" + ssID);
                    connected = true;
                    finish();

                }

                @Override
                public void onConnectFailed(String ssID) {
                    AppLog.logDebug("SetupNetworkToRouterChecker onWifiConnectFailed: ssID=" + ssID);
                    connected = false;
                    finish();

                }
            });
            wifiConnectUtils.connect(wifiInfo.getScanResult(), password);
            // finish acts only once, so whichever of the callbacks or the timeout comes first
            // decides connected.
            this.startTimer(25*1000);

        }
    }


}
