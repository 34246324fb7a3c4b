/*
 * Immutable snapshot of one scanned BLE device, with a getter for each value and no setters. The
 * short constructor reads every attribute from a ZGHBDevice, plus the signal strength from that
 * device's scan result, and passes them to the full constructor. The full constructor stores each
 * value as given, except the raw state bytes, which it turns into a hex string.
 */
package com.welrerio.magichome2.server.device_bind.bean;

import androidx.annotation.Keep;

import bytes.HexUtil;

import com.welrerio.hagallbjarkan.device.ZGHBDevice;

@Keep
public class FlutterBleSearchDevice {
    private final String name;
    private final int sta;
    private final String mac;
    private final int manufacturer;
    private final int bleVersion;
    private final int productId;
    private final int firmwareVer;
    private final int ledVersion;
    private final int checkKeyFlag;
    private final int firmwareFlag;
    /**
     * Boxed so it can hold null, unlike the primitive fields around it.
     */
    private final Integer iconFlag;
    private final String state;
    private final int rssi;

    public FlutterBleSearchDevice(ZGHBDevice device) {
        // Argument order follows the full constructor's parameters, not the field order: the MAC
        // address goes tenth, after firmwareFlag.
        this(device.getDeviceName(), device.getSta(), device.getManufacturer(), device.getBleVersion(),
                device.getProductId(), device.getFirmwareVer(), device.getLedVersion(), device.getCheckKeyFlag(),
                device.getFirmwareFlag(), device.getMacAddress(), device.getIconFlag(), device.getState(),
                device.getResult().getRssi());
    }

    /**
     * Positional parameters with no named alternative; swapping two ints of the same type here
     * would compile and silently store the values in the wrong fields.
     */
    public FlutterBleSearchDevice(String name, int sta, int manufacturer, int BleVersion, int ProductId,
                                  int firmwareVer, int LedVersion, int checkKeyFlag, int firmwareFlag,
                                  String macAddress, Integer IconFlag, byte[] State, int Rssi) {
        this.name = name;
        this.sta = sta;
        this.mac = macAddress;
        this.manufacturer = manufacturer;
        this.bleVersion = BleVersion;
        this.productId = ProductId;
        this.firmwareVer = firmwareVer;
        this.ledVersion = LedVersion;
        this.checkKeyFlag = checkKeyFlag;
        this.firmwareFlag = firmwareFlag;
        this.iconFlag = IconFlag;
        // The raw state bytes are stored only in their HexUtil string form; the byte array
        // itself is not kept.
        this.state = HexUtil.bytesToHex(State);
        this.rssi = Rssi;
    }

    public int getBleVersion() {
        return bleVersion;
    }

    public int getCheckKeyFlag() {
        return checkKeyFlag;
    }

    public int getFirmwareFlag() {
        return firmwareFlag;
    }

    public int getFirmwareVer() {
        return firmwareVer;
    }

    public Integer getIconFlag() {
        return iconFlag;
    }

    public int getLedVersion() {
        return ledVersion;
    }

    public String getMac() {
        return mac;
    }

    public int getManufacturer() {
        return manufacturer;
    }

    public String getName() {
        return name;
    }

    public int getProductId() {
        return productId;
    }

    /**
     * Captured once from the scan result at construction; the value does not change if the device
     * is seen again.
     */
    public int getRssi() {
        return rssi;
    }

    public int getSta() {
        return sta;
    }

    public String getState() {
        return state;
    }
}
