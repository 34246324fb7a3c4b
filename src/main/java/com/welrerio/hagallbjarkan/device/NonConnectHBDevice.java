/*
 * Adds read-only mesh advertisement fields to a scanned device. Equality still comes from the MAC
 * in BaseDevice, and getParams returns the stored array itself rather than a copy.
 */
package com.welrerio.hagallbjarkan.device;

import android.bluetooth.le.ScanResult;

/**
 * A device that is driven by broadcast only, never connected: it carries the mesh fields of its
 * advertisement.
 */
public class NonConnectHBDevice extends BaseDevice {
    private int firmwareId;
    private int meshAddress;
    private int networkId;
    private int sn;
    private int opCode;
    private byte[] params;

    public NonConnectHBDevice(ScanResult result) {
        super(result);
    }

    public int getFirmwareId() {
        return firmwareId;
    }

    public int getMeshAddress() {
        return meshAddress;
    }

    public int getNetworkId() {
        return networkId;
    }

    public int getSn() {
        return sn;
    }

    public int getOpCode() {
        return opCode;
    }

    public byte[] getParams() {
        return params;
    }
}
