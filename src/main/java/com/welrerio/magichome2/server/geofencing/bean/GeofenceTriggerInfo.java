/*
 * Immutable record of one geofence event as saved by the GMS receiver. It holds whether the event
 * succeeded, the transition type, the coordinates, a timestamp and an error text. Failed events
 * use type 0 and zero coordinates.
 */
package com.welrerio.magichome2.server.geofencing.bean;

import androidx.annotation.Keep;

@Keep
public class GeofenceTriggerInfo {
    public final boolean isSuccess;
    public final String errorMsg;
    public final int type;
    public final double lat;
    public final double lon;
    public final String dateTime;

    public GeofenceTriggerInfo(boolean isSuccess, int type, double lat, double lon, String dateTime, String errorMsg) {
        this.isSuccess = isSuccess;
        this.errorMsg = errorMsg;
        this.type = type;
        this.lat = lat;
        this.lon = lon;
        this.dateTime = dateTime;
    }
}
