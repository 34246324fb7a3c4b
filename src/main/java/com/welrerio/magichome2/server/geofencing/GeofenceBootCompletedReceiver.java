package com.welrerio.magichome2.server.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import clients.RestorableGeofenceClient;

import com.welrerio.magichome2.server.geofencing.bean.GeofencingInfo;

import geofence.GeofenceClient;
import geofence.GeofenceStore;

import java.util.List;

import io.reactivex.Observable;

public class GeofenceBootCompletedReceiver extends BroadcastReceiver {

    private static void reregisterGeofences(Context context, GeofenceClient geofenceClient, List list) {
        // Receives the fully converted list at once, so geofences are added in a single call
        // rather than one per entry.
        GeofenceStore.resetOnBoot(context);
        geofenceClient.addGeofences(list);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any failure is printed and swallowed, so the receiver itself never throws.
        try {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || "android.intent.action.QUICKBOOT_POWERON".equals(intent.getAction())) {

                GeofenceClient geofenceClient = GeofenceClient.get(context);
                // Only restorable clients re-register; for others the store is never read.
                if (!(geofenceClient instanceof RestorableGeofenceClient)) return;

                // 开机后重新注册已保存的围栏
                Observable
                        .fromIterable(GeofenceStore.getGeofencingInfos(context))
                        .map(GeofencingInfo::toGeofence)
                        .toList()
                        .subscribe(list -> reregisterGeofences(context, geofenceClient, list));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
