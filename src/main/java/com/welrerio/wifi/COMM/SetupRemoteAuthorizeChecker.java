/*
 * Runs the remote authorization step of setup. If told it is already authorized, it finishes at
 * once with authorized true. Otherwise it starts a 20 s timer and calls saveAuthorization, which
 * only logs. Since checkState does nothing, the check ends when the timer runs out, with
 * authorized still false.
 */
package com.welrerio.wifi.COMM;

import android.os.Handler;

import app.util.AppLog;
import com.welrerio.wifi.Device.BaseDeviceInfo;

public class SetupRemoteAuthorizeChecker extends SetupCheckerBase {

    public SetupRemoteAuthorizeChecker(BaseDeviceInfo aDeviceInfo,String aUserName,String aToken) {
        super();
        deviceInfo = aDeviceInfo;
        userName = aUserName;
        token = aToken;
    }

     SetupRemoteAuthorizeChecker lock = this;
    Boolean authorized = false;
    String userName = "";
    String token = "";
    BaseDeviceInfo deviceInfo = null;


    private void saveAuthorization() {
        AppLog.logDebug("======================SetupRemoteAuthorizeChecker saveAuthorizationUserAnsy");
    }

    protected synchronized void checkState() {

    }


    @Override
    protected void finish() {
        super.finish();

        synchronized (lock) {
            if (delayedTask != null) {
                handler.removeCallbacks(delayedTask);
            }
        }
    }
    private Runnable delayedTask;
    private Handler handler = new Handler();

    public void
    startChecking(Boolean aAlreadyAuthorized ) {
        AppLog.logDebug("======================SetupRemoteAuthorizeChecker startChecking");

        // Passing true skips the timer entirely, and the listener still hears through the usual
        // finish message.
        if (aAlreadyAuthorized)
        {
            authorized = true;
            finish();
            return;
        }

        startTimer(20*1000);

        saveAuthorization() ;
    }
}
