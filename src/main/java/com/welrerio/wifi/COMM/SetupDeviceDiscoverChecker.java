/*
 * Waits up to 20 s for a device with a known id to answer a local discovery scan. Each timer tick
 * calls checkState, which starts a deep DeviceDiscover scan if none is running and Wi-Fi is
 * connected. When a scan ends it is dropped, so the next tick starts another. A reply whose MAC
 * matches the device id sets matched and finishes, which also stops discovery and removes the 5 s
 * delayed task posted by startChecking.
 */
package com.welrerio.wifi.COMM;

import android.os.Handler;

import app.util.AppLog;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import network.IpUtils;
import sdk.SdkInitializer;
import app.wifi.WifiHelper;
import welrerio.wifi.library.model.Module;

import java.net.SocketException;
import java.util.HashMap;

public class SetupDeviceDiscoverChecker extends SetupCheckerBase {

    public SetupDeviceDiscoverChecker(String aDeviceMac, String aDeviceName, BaseDeviceInfo aDeviceInfo, String aToken,String aUserName,boolean aSaveAuth) {
        super();
        deviceMac = aDeviceMac;
        deviceName = aDeviceName;
        deviceInfo = aDeviceInfo;
        token = aToken;
        saveAuthorization = aSaveAuth;
        userName = aUserName;
    }

    String userName = "";
     /**
      * Same object as this, so synchronized blocks on lock share the monitor with the synchronized
      * methods.
      */
     SetupDeviceDiscoverChecker lock = this;
    DeviceDiscover discoverer;
    welrerio.wifi.library.model.Module foundModule;


    Boolean matched = false;

    Boolean matchedInitial = false;
    String deviceMac = "";
    String deviceName = "";
    BaseDeviceInfo deviceInfo = null;
    boolean saveAuthorization = false;
    String token ;
    /**
     * Returns early when the flag is set or the SDK is initialized; otherwise it only logs.
     */
    private void saveAuthorization() {
        if (saveAuthorization) return;
        if (SdkInitializer.initialized) {
            return;
        }
        AppLog.logDebug("======================SetupDiscorveDeviceChecker saveAuthorizationUserAnsy");
    }

    protected synchronized void checkState() {
        startLocalDiscovery();
    }

    private synchronized void startLocalDiscovery() {
        AppLog.logDebug("SetupDiscorveDeviceChecker startDiscoverLocalDevice");
        // Only one scan runs at a time, so ticks that come during a running scan return here.
        if (discoverer != null)
        {
            return;
        }
        WifiHelper wifiUtils = new WifiHelper(App.getInstance());
        if (wifiUtils.isWifiConnected()) {
                int ipInt = wifiUtils.getIpAddress();
                AppLog.logDebug("SetupDiscorveDeviceChecker startDiscoverLocalDevice currentIp:" + IpUtils.intToIp(ipInt));
                discoverer = new DeviceDiscover(ipInt);
            discoverer.setListener(new DeviceDiscover.DiscoverListener() {
                @Override
                public void onProgressChanged(DeviceDiscover sender, int progress) {

                }

                @Override
                public void onFoundModule(DeviceDiscover sender, Module module) {
                    //在等待界面，如果已成功，不必关心了。
                    if (finished ) return;

                    // The reply's MAC is compared, ignoring case, with the id from deviceInfo.
                    if( module.getMacAddress().equalsIgnoreCase(deviceInfo.getDeviceId())){
                        foundModule = module;

                        matched = true;
                        finish();
                    }
                }

                @Override
                public void onScanFinished(DeviceDiscover sender, HashMap<String, Module> foundModules) {
                    // Clearing discoverer lets the next checkState tick start a fresh scan.
                    stopDiscovery();
                }
            });
            try {
                discoverer.startDeepScan() ;
            } catch (SocketException e) {
                e.printStackTrace();
                // Cleared so the next tick tries the scan again.
                stopDiscovery();
            }
        }

    }



    private synchronized void stopDiscovery() {
        if (discoverer != null) {
            // The listener is removed before abort, so a scan being torn down reports nothing
            // more.
            discoverer.setListener(null);
            discoverer.abort();
            discoverer = null;
        }
    }


    @Override
    protected void finish() {
        super.finish();

        // Cancels the pending saveAuthorization call if it has not run yet.
        synchronized (lock) {
            if (delayedTask != null) {
                handler.removeCallbacks(delayedTask);
            }
        }
        stopDiscovery();
    }



    public String getFoundDeviceId() {
        // Empty string when no matching module has replied.
        if (foundModule == null) return "";
        return foundModule.getMacAddress();
    }

    private Runnable delayedTask;
    private Handler handler = new Handler();

    public void startChecking( ) {
        AppLog.logDebug("======================SetupDiscorveDeviceChecker startChecking");
        // The timer's first tick comes at once, so the first scan starts right away.
        this.startTimer(20*1000);

        synchronized (lock) {
            delayedTask = new Runnable() {
                @Override
                public void run() {
                    saveAuthorization();
                    synchronized (lock) {
                        delayedTask = null;
                    }
                }
            };

            // Runs saveAuthorization 5 s after the start, unless finish removes it first.
            handler.postDelayed(delayedTask, 5 * 1000);
        }
    }

    public void cancelChecking() {

        // Unlike finish, this sets neither finished nor progress; it stops the checks and drops
        // the listener, so no result is delivered.
        stopTimer();
        listener = null;
        stopDiscovery();
    }
}
