/*
 * Receives geofence transition broadcasts from the Google Play services location API. Each event
 * is appended to a capped trigger history in GeofenceStore. Successful events also upload the
 * triggering location, together with the stored phone id, through GeoFenceApi. createPendingIntent
 * builds the broadcast PendingIntent that targets this receiver.
 */
package com.welrerio.magichome2.server.geofencing.geofenceclients;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import app.widget.GeoFenceApi;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.welrerio.magichome2.server.geofencing.bean.GeofenceTriggerInfo;

import geofence.GeofenceStore;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import device.util.InstanceCache;

public class ZGGeofenceGMSReceiver extends BroadcastReceiver {

    private static String tag = ZGGeofenceGMSReceiver.class.getSimpleName();

    private void saveTriggerInfo(Context context, GeofenceTriggerInfo info) {
        // Reads, changes and rewrites the whole list, so getTriggerInfos must return a mutable
        // list.
        List<GeofenceTriggerInfo> triggers = GeofenceStore.getTriggerInfos(context);

        // Adds first, then trims one entry. With 50 stored, the new entry makes 51, and the oldest
        // one at index 0 is dropped to return to 50.
        triggers.add(info);

        // 只保留最近 50 条触发记录
        if (triggers.size() > 50)
            triggers.remove(0);

        GeofenceStore.saveTriggerInfos(context, triggers);
    }

    public static PendingIntent createPendingIntent(Context context) {
        Intent intent;
        int flags;
        // From Android 12 a PendingIntent must state its mutability. It is mutable so Play
        // services can fill in the event data when it fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent = new Intent(context, ZGGeofenceGMSReceiver.class);
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {
            intent = new Intent(context, ZGGeofenceGMSReceiver.class);
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // Request code 5 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent, so
        // all registrations share a single target.
        return PendingIntent.getBroadcast(context, 5, intent, flags);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // LocalDateTime needs API 26, so older devices record an empty timestamp.
        String dateStr = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) : "";
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {

            String errorMessage = GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode());
            Log.e(tag, errorMessage);
            // Errors are saved with type 0, zero coordinates and no message; the status text is
            // only logged.
            saveTriggerInfo(context, new GeofenceTriggerInfo(false, 0, 0F, 0F, dateStr, null));
            return;
        }
        try {
            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            Location location = geofencingEvent.getTriggeringLocation();
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            saveTriggerInfo(context, new GeofenceTriggerInfo(true, geofenceTransition, lat, lon, dateStr, null));

            // Uses the phone id saved by GeofencingServer and the coordinates of the triggering
            // location.
            InstanceCache.getInstance(GeoFenceApi.class).uploadLocation(GeofenceStore.getPhoneId(context), lat, lon);

            // Every transition other than enter is logged as leaving.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                Log.d(tag, "进入围栏-> lat: " + location.getLatitude() + " lon: " + location.getLongitude());
            } else {
                Log.d(tag, "离开围栏-> lat: " + location.getLatitude() + " lon: " + location.getLongitude());
            }

        } catch (Exception e) {
            // A failure such as a null location is logged and saved with the exception text. If
            // saving that record also fails, the error is only printed.
            Log.d(tag, "围栏 error:" + e);
            e.printStackTrace();
            try {
                saveTriggerInfo(context, new GeofenceTriggerInfo(false, 0, 0F, 0F, dateStr, e.toString()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
