// Stands in for the Telink light SDK's UuidInformation (the SDK is not served): the mesh light's GATT service and its
// notify, command, update (OTA) and pair characteristics.
package com.telink.bluetooth.light;

import java.util.UUID;

public enum UuidInformation {
    TELINK_SERVICE("00010203-0405-0607-0809-0a0b0c0d1910"),
    TELINK_CHARACTERISTIC_NOTIFY("00010203-0405-0607-0809-0a0b0c0d1911"),
    TELINK_CHARACTERISTIC_COMMAND("00010203-0405-0607-0809-0a0b0c0d1912"),
    TELINK_CHARACTERISTIC_OTA("00010203-0405-0607-0809-0a0b0c0d1913"),
    TELINK_CHARACTERISTIC_PAIR("00010203-0405-0607-0809-0a0b0c0d1914");

    private final UUID value;

    UuidInformation(String value) {
        this.value = UUID.fromString(value);
    }

    public UUID getValue() {
        return value;
    }
}
