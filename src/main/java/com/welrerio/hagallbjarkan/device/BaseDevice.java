/*
 * Parcelable scan record holding the latest ScanResult, a mutable MAC and an optional Status.
 * Identity and hashing rest on the MAC alone, so records of one address from different scans
 * compare equal.
 */
package com.welrerio.hagallbjarkan.device;

import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A device seen in a scan. Its MAC starts as the Bluetooth address; subclasses may replace it
 * with the one they parse from the advertisement. Two devices are equal when their MACs are.
 */
public class BaseDevice implements Parcelable, Cloneable {
    private ScanResult result;
    private String macAddress;
    private Status status;

    public BaseDevice(ScanResult result) {
        this.result = result;
        // result must be non-null with a device. The address is copied here once and is not
        // refreshed by setScanResult.
        this.macAddress = result.getDevice().getAddress();
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them; changing one side without the
     * other misaligns every later field.
     */
    protected BaseDevice(Parcel in) {
        result = in.readParcelable(ScanResult.class.getClassLoader());
        macAddress = in.readString();
        int ordinal = in.readInt();
        // -1 stands for a null status. The ordinal indexes Status.values(), so reordering that
        // enum changes what existing parcels decode to.
        status = ordinal < 0 ? null : Status.values()[ordinal];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(result, flags);
        dest.writeString(macAddress);
        dest.writeInt(status == null ? -1 : status.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ScanResult getResult() {
        return result;
    }

    public void setScanResult(ScanResult result) {
        this.result = result;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        // Changing the MAC of a device that is held in a hash-based set or map leaves it filed
        // under its old hash.
        return o instanceof BaseDevice && Objects.equals(macAddress, ((BaseDevice) o).macAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(macAddress);
    }
}
