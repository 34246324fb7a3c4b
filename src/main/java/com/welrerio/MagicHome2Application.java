/*
 * Runs one-time, app-wide startup behind a static flag: the social SDK, push and mesh helpers are
 * initialised from the App instance, a user-token fetch is posted one second later on the App
 * handler, and a global RxJava error handler is installed.
 */
package com.welrerio;

import com.facebook.FacebookSdk;
import com.welrerio.magichome2.server.could_push.AliCloudPushUtil;
import com.welrerio.magichome2.sigmesh.ZGSigMeshApi;
import com.welrerio.wifi.Common.App;

import io.reactivex.plugins.RxJavaPlugins;
import device.util.SessionTokenProvider;

public class MagicHome2Application extends App {
    private static boolean initialized = false;

    public static synchronized void initialize() {
        // The method is synchronized and the flag is set only after the init calls, so a call that
        // throws before that point lets a later call retry.
        if (initialized) return;

        // A failure here is only printed, so the push and mesh setup still run.
        try {
            FacebookSdk.sdkInitialize(App.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }

        AliCloudPushUtil.getInstance().init(App.getInstance());
        ZGSigMeshApi.init(App.getInstance());
        ZGSigMeshApi.getInstance().setLoggingEnabled(false);

        App.getHandler().postDelayed(() -> runDelayedInit(), 1000);

        initialized = true;

        RxJavaPlugins.setErrorHandler(e -> e.printStackTrace());
    }

    private static void runDelayedInit() {
        SessionTokenProvider.getUserToken();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
