/*
 * Coordinates missing from the reply stay at 0.0.
 */
package com.welrerio.magichome2.flutter.mapbox.bean;

/**
 * The geocoded point {lon, lat}; Gson fills it by field name.
 */
public class Location {

    private double lon;
    private double lat;
}
