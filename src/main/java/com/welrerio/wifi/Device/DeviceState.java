/*
 * Mutable snapshot of a device's reported state. Power, mode, length and the raw state bytes sit
 * behind accessors, while colour, white, brightness and other per-channel bytes are public fields
 * that BaseDeviceInfo reads. The data-source value records where the snapshot came from and is set
 * only at construction. DeviceState2 fills the fields by parsing a received byte array.
 */
package com.welrerio.wifi.Device;

import java.io.Serializable;

public class DeviceState implements Serializable {
    public enum StateDataFromType {
        InitEmpty,
        LocalRequest,
        RemoteCache,
        RemoteRequest
    }

    public enum StatusModeType {
        Cool,
        RGB,
        RGBWBoth,
        Warm,
        CCT,
        Dynamic,
        NONE
    }

    private StateDataFromType dataSource = StateDataFromType.InitEmpty;
    private boolean on = false;
    private int length = 0;
    private int mode = 0;
    public byte speed = 0;
    public Byte ledType = 0;
    public int cmdFlag = 0;
    public Byte effect = 0;
    public Byte red = 0;
    public Byte green = 0;
    public Byte blue = 0;
    public Byte whiteLevel = 0;
    public Byte brightness = 0;
    public Byte ctrlFlag = 0;

    /**
     * Holds these default raw bytes until setStateData replaces them. getStateData returns this
     * array itself, so callers share and can modify it.
     */
    private byte[] stateData = new byte[]{0, 0, 36, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public DeviceState(StateDataFromType stateDataFromType) {
        this.dataSource = stateDataFromType;
    }

    public int getLength() {
        return this.length;
    }

    public byte[] getStateData() {
        return this.stateData;
    }

    public int getMode() {
        return this.mode;
    }

    public boolean isOn() {
        return this.on;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setStateData(byte[] stateData) {
        this.stateData = stateData;
    }
}
