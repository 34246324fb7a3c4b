// Stands in for the Telink light SDK's LightPeripheral (the SDK is not served): a mesh light seen in a scan.
package com.telink.bluetooth.light;

import android.bluetooth.BluetoothDevice;

public class LightPeripheral {
    private final BluetoothDevice device;
    private volatile String firmwareRevision;

    public LightPeripheral(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getMacAddress() {
        return device.getAddress();
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }
}
