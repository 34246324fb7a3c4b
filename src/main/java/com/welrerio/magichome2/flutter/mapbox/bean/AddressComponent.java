/*
 * Read-only holder, filled by Gson, for the address text and point-of-interest text of a geocode
 * result.
 */
package com.welrerio.magichome2.flutter.mapbox.bean;

public class AddressComponent {

    private String address;
    private String poi;

    public String getAddress() {
        return address;
    }

    public String getPoi() {
        return poi;
    }
}
