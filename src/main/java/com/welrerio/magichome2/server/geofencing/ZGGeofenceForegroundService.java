/*
 * Foreground service that shows the geofence notification as soon as it is created, keeping the
 * process in the foreground. It supports starting only, not binding.
 */
package com.welrerio.magichome2.server.geofencing;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import notification.GeofenceNotification;

public class ZGGeofenceForegroundService extends Service {

    @Override

    public void onCreate() {

        super.onCreate();
        Log.i("ZGGeofenceForegroundSer","onCreate: ");
        Notification notification = GeofenceNotification.create(this);
        // The three-argument startForeground exists from Android 10. There it marks the service as
        // a location service; older versions use the untyped call with the same notification id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(8, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(8, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means no client can bind.
        return null;
    }

    @Override
    public boolean stopService(Intent name) {
        Log.i("ZGGeofenceForegroundSer","stopService: ");
        return super.stopService(name);
    }
}
