// Stands in for the in-house event-tracking SDK (com.example.seedpoint, not published): tells app starts (first activity
// started, cold the first time) and ends (last activity stopped) from the activity lifecycle.
package com.example.seedpoint;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

public class AppLifecycleCallback implements Application.ActivityLifecycleCallbacks {
    private final AppStartEndListener listener;
    private final long createdAt = SystemClock.elapsedRealtime();
    private int started;
    private boolean coldStart = true;
    private long startTime;

    public AppLifecycleCallback(Context context, AppStartEndListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (started++ == 0) {
            startTime = System.currentTimeMillis();
            listener.appStart(coldStart, SystemClock.elapsedRealtime() - createdAt);
            coldStart = false;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (started > 0 && --started == 0) {
            listener.appEnd(startTime, System.currentTimeMillis(), listener.lastWords());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
