/*
 * Holds one reverse-geocode result as Gson parses it from the reply: the address parts, the full
 * formatted address and the location.
 */
package com.welrerio.magichome2.flutter.mapbox.bean;

public class GeocodeResult {

    private AddressComponent addressComponent;
    /**
     * The underscore matches the JSON key, because Gson maps fields by their names by default;
     * renaming this field stops it from being filled.
     */
    private String formatted_address;
    private Location location;

    public AddressComponent getAddressComponent() {
        return addressComponent;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public Location getLocation() {
        return location;
    }

    public void setAddressComponent(AddressComponent addressComponent) {
        this.addressComponent = addressComponent;
    }



    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }



    public void setLocation(Location location) {
        this.location = location;
    }



}
