/*
 * Holds one fence as four public final fields, set only by the constructor. The constructor stores
 * its arguments unchecked, so a null id or a negative radius passes through as given.
 */
package com.welrerio.magichome2.server.geofencing.bean;

import androidx.annotation.Keep;

/**
 * A circular fence around a home: its id (the home id), centre and radius in metres.
 */
@Keep
public class Geofence {
    public final String id;
    public final double lat;
    public final double lon;
    public final double radius;

    public Geofence(String id, double lat, double lon, double radius) {
        this.id = id;
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
    }
}
