// Stands in for the Telink light SDK's Manufacture (the SDK is not served): the maker's vendor id that mesh lights
// advertise and that their commands carry.
package com.telink.bluetooth.light;

public class Manufacture {
    private static final Manufacture DEFAULT = new Manufacture(0x0211);
    private final int vendorId;

    public Manufacture(int vendorId) {
        this.vendorId = vendorId;
    }

    public static Manufacture getDefault() {
        return DEFAULT;
    }

    public int getVendorId() {
        return vendorId;
    }
}
