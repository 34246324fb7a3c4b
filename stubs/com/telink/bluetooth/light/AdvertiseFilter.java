// Stands in for the Telink light SDK's advertise filter (the SDK is not served).
package com.telink.bluetooth.light;

import android.bluetooth.BluetoothDevice;

public interface AdvertiseFilter {
    LightPeripheral filter(BluetoothDevice device, int rssi, byte[] scanRecord);
}
