/*
 * Immutable geofence description for one home: centre coordinates, radius and phone id. It is
 * parsed from JSON, stored by GeofenceStore and converted to a Geofence for registration.
 */
package com.welrerio.magichome2.server.geofencing.bean;

import androidx.annotation.Keep;

import java.util.Objects;

@Keep
public class GeofencingInfo {
    public final Long homeId;
    public final String phoneId;
    public final double lat;
    public final double lon;
    public final double radius;

    public GeofencingInfo(Long homeId, String phoneId, double lat, double lon, double radius) {
        this.homeId = homeId;
        this.phoneId = phoneId;
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GeofencingInfo that = (GeofencingInfo) o;
        return Objects.equals(homeId, that.homeId) &&
                Double.compare(that.lat, lat) == 0 &&
                Double.compare(that.lon, lon) == 0 &&
                Double.compare(that.radius, radius) == 0 &&
                Objects.equals(phoneId, that.phoneId);
    }

    @Override
    public int hashCode() {
        // phoneId is left out of the hash. Equal objects still hash the same, because equals
        // checks every field used here.
        return Objects.hash(homeId, lat, lon, radius);
    }

    public Geofence toGeofence() {
        // The id is homeId as text, so 12 becomes "12" and a null homeId becomes "null".
        return new Geofence(this.homeId + "", this.lat, this.lon, this.radius);
    }
}
