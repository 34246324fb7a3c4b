/*
 * Turns a raw BLE advertisement into a device model and carries that model across Parcels.
 * newDevice splits the bytes into AD structures and requires a complete-local-name entry. It then
 * reads either service data (0x16, 16 or 29 bytes) paired with manufacturer data (0xFF), or a
 * 29-byte manufacturer payload alone. setDeviceInfo decodes the header common to both payload
 * shapes, and the BLE version byte in it decides how flags, state and reserved bytes are read. The
 * Parcel constructor must read the fields in the same order writeToParcel writes them, after the
 * superclass part.
 */
package com.welrerio.hagallbjarkan.device;

import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.Keep;

import bytes.HexUtil;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

@Keep
public class ZGHBDevice extends BaseDevice {
    private static final String TAG = ZGHBDevice.class.getName();

    /**
     * AD type of the complete local name; newDevice rejects an advertisement that lacks it.
     */
    private static final int NAME_AD_TYPE = 0x09;

    public ZGHBDevice(ScanResult result) {
        super(result);
    }

    /**
     * iconFlag is preceded by a presence byte, where 0 means null and no int follows.
     */
    protected ZGHBDevice(Parcel in) {
        super(in);
        deviceName = in.readString();
        sta = in.readInt();
        manufacturer = in.readInt();
        bleVersion = in.readInt();
        productId = in.readInt();
        firmwareVer = in.readInt();
        ledVersion = in.readInt();
        checkKeyFlag = in.readInt();
        firmwareFlag = in.readInt();
        state = in.createByteArray();
        rfu = in.createByteArray();
        iconFlag = in.readByte() == 0 ? null : in.readInt();
    }

    public static final Parcelable.Creator<ZGHBDevice> CREATOR = new Parcelable.Creator<ZGHBDevice>() {
        @Override
        public ZGHBDevice createFromParcel(Parcel in) {
            return new ZGHBDevice(in);
        }

        @Override
        public ZGHBDevice[] newArray(int size) {
            return new ZGHBDevice[size];
        }
    };

    private String deviceName;

    private int sta;

    private int manufacturer;

    private int bleVersion;

    private int productId;

    private int firmwareVer;

    private int ledVersion;

    private int checkKeyFlag;

    private int firmwareFlag;

    /**
     * Its length depends on the path in newDevice: 25 bytes from manufacturer data at version 7 or
     * later on the service path, length minus 3 below version 7 there, and 11 bytes on the
     * manufacturer-only path.
     */
    private byte[] state;

    /**
     * Set only on the manufacturer-only path: bytes 27–28 at version 5 or later, otherwise bytes
     * 16 to the end.
     */
    private byte[] rfu;

    /**
     * Stays null unless the service path at version 7 or later saw manufacturer data of at least
     * 29 bytes.
     */
    private Integer iconFlag;

    /**
     * Returns the first position of value, or -1; an AD type that repeats counts only at its first
     * occurrence.
     */
    private static int getIndex(List<Integer> list, int value) {
        for (int i = 0; i < list.size(); i++) {
            int item = list.get(i);
            if(item == value) return i;
        }
        return -1;
    }

    /**
     * Accepts a payload only when byte 1 is 0x5A or 0x5B, and joins bytes 1 and 2 big-endian. For
     * example, 5A 21 gives 0x5A21 = 23073, and any other byte 1 gives -1. A payload shorter than 3
     * bytes throws.
     */
    private static int getManufacturer(byte[] bytes) {
        if ((bytes[1] & 0xFF) == 0x5A || (bytes[1] & 0xFF) == 0x5B) {
            return ((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF);
        }
        return -1;
    }

    /**
     * Returns null for input shorter than 32 bytes and for any failed check. Index and copy errors
     * from malformed data are caught and logged, and also yield null.
     */
    public static ZGHBDevice newDevice(byte[] adv_data, ScanResult result) {
        if(adv_data == null || adv_data.length < 32) return null;
        try {
            List<Integer> adTypes = new LinkedList<>();
            List<byte[]> adDatas = new LinkedList<>();
            int startPos = 0;
            // split the advertising data into AD structures: length, type, payload
            do {
                // A zero length byte marks padding and ends the walk. For example, 02 01 06 yields
                // type 0x01 with payload {06}, and the next structure starts at index 3.
                int data_len = adv_data[startPos] & 0xFF;
                if(data_len == 0) {
                    break;
                }
                int type = adv_data[startPos + 1] & 0xFF;
                byte[] d = new byte[data_len - 1];
                System.arraycopy(adv_data, startPos + 2, d, 0, d.length);
                adTypes.add(type);
                adDatas.add(d);

                // Each step skips the length byte plus data_len bytes (type and payload). The loop
                // stops only when the walk lands exactly on the array end; a length that
                // overshoots makes the next read throw, which is caught.
                startPos += 1 + data_len;
            } while (startPos != adv_data.length);

            int typeSize = adTypes.size();
            int dataSize = adDatas.size();

            if (getIndex(adTypes, NAME_AD_TYPE) == -1) return null;

            if (typeSize != dataSize) return null;

            // When service data is present, the service payload supplies the header and flags and
            // the manufacturer payload supplies the state; both must carry a 0x5A or 0x5B
            // manufacturer byte.
            if (adTypes.contains(0x16)) {

                if (!adTypes.contains(0xFF)) return null;

                int serviceIdx = getIndex(adTypes, 0x16);
                int manufacturerIndex = getIndex(adTypes, 0xFF);

                byte[] serviceBytes = adDatas.get(serviceIdx);
                byte[] subNetBytes = adDatas.get(manufacturerIndex);

                if (serviceBytes.length == 16 || serviceBytes.length == 29) {

                    int serviceManufacturer = getManufacturer(serviceBytes);
                    int subNetManufacturer = getManufacturer(subNetBytes);

                    if (serviceManufacturer == -1) return null;
                    if (subNetManufacturer == -1) return null;

                    ZGHBDevice device = new ZGHBDevice(result);

                    setDeviceInfo(device, result.getDevice().getName(), serviceManufacturer, serviceBytes);

                    if (device.getBleVersion() >= (byte) 0x05) {
                        // The low 2 bits of byte 14 give the check-key flag and the low 5 bits of
                        // byte 15 give the firmware flag; for example, byte 14 = 0x0D gives 1.
                        byte checkKeyFlag = (byte) (serviceBytes[14] & 0x03);
                        byte firmwareBit = (byte) (serviceBytes[15] & 0x1F);

                        device.setCheckKeyFlag(checkKeyFlag);
                        device.setFirmwareFlag(firmwareBit);

                        // Copying 25 bytes from index 3 needs at least 28 bytes of manufacturer
                        // data, or the copy throws and null is returned. Only a payload of 29
                        // bytes or more also supplies a trailing icon byte.
                        if(device.getBleVersion() >= (byte) 0x07) {
                            byte[] state = new byte[25];
                            System.arraycopy(subNetBytes, 3, state, 0, state.length);
                            device.setState(state);
                            if(subNetBytes.length >= 29) {
                                byte iconFlag = subNetBytes[subNetBytes.length - 1];
                                device.setIconFlag(iconFlag);
                            }
                        } else {
                            // Below version 7, everything after the 3-byte header is state; below
                            // version 5, no flags or state are set on this path.
                            byte[] state = new byte[subNetBytes.length - 3];
                            System.arraycopy(subNetBytes, 3, state, 0, state.length);
                            device.setState(state);
                        }
                    }

                    // The advertised name replaces the BluetoothDevice name stored by
                    // setDeviceInfo.
                    setDeviceName(adTypes, adDatas, device);

                    return device;
                }
                return null;
            }

            if (!adTypes.contains(0xFF)) return null;

            int manufacturerIdx = getIndex(adTypes, 0xFF);
            if(manufacturerIdx == -1) return null;

            byte[] manufacturerBytes = adDatas.get(manufacturerIdx);

            // On this path the single 29-byte payload holds the header, the flags and the state.
            if (manufacturerBytes.length != 29) return null;
            int manufacturer = getManufacturer(manufacturerBytes);

            if(manufacturer == -1) return null;
            ZGHBDevice device = new ZGHBDevice(result);
            setDeviceInfo(device, result.getDevice().getName(), manufacturer, manufacturerBytes);

            if (device.getBleVersion() >= (byte) 0x05) {
                byte checkKeyFlag = (byte) (manufacturerBytes[14] & 0x03);
                byte firmwareBit = (byte) (manufacturerBytes[15] & 0x1F);

                device.setCheckKeyFlag(checkKeyFlag);
                device.setFirmwareFlag(firmwareBit);

                // At version 5 or later, bytes 16–26 are state (11 bytes) and bytes 27–28 are
                // reserved; otherwise all 13 bytes from 16 to 28 go into rfu.
                byte[] state = new byte[11];
                System.arraycopy(manufacturerBytes, 16, state, 0, state.length);
                device.setState(state);

                byte[] rfu = new byte[2];
                rfu[0] = manufacturerBytes[27];
                rfu[1] = manufacturerBytes[28];
                device.setRfu(rfu);
            } else {
                byte[] rfu = new byte[manufacturerBytes.length - 16];
                System.arraycopy(manufacturerBytes, 16, rfu, 0, rfu.length);
                device.setRfu(rfu);
            }

            setDeviceName(adTypes, adDatas, device);

            return device;

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return null;
    }

    /**
     * Header layout: byte 0 sta, bytes 1–2 manufacturer, byte 3 BLE version, bytes 4–9 MAC, bytes
     * 10–11 product id, byte 12 firmware and byte 13 LED version.
     */
    private static void setDeviceInfo(ZGHBDevice device, String deviceName, int manufacturer, byte[] bytes) {
        device.setDeviceName(deviceName);
        device.setSta(bytes[0] & 0xFF);
        device.setManufacturer(manufacturer);
        device.setBleVersion(bytes[3] & 0xFF);

        byte[] macBytes = new byte[6];
        macBytes[0] = bytes[4];
        macBytes[1] = bytes[5];
        macBytes[2] = bytes[6];
        macBytes[3] = bytes[7];
        macBytes[4] = bytes[8];
        macBytes[5] = bytes[9];
        // Six bytes in advertised order, turned into hex by HexUtil and then uppercased.
        device.setMacAddress(HexUtil.bytesToHex(macBytes).toUpperCase());

        // Read big-endian; for example, 0x01 0x2C gives 300.
        int productId = (bytes[10] & 0xFF) << 8 | bytes[11] & 0xFF;
        device.setProductId(productId);
        device.setFirmwareVer(bytes[12] & 0xFF);
        device.setLedVersion(bytes[13] & 0xFF);

        // from version 6 on, byte 14 carries the high bits of the firmware version
        if(device.getBleVersion() >= 0x06 && bytes.length >= 15) {
            // The top 6 bits of byte 14 become the high byte above byte 12, so the low 2 bits used
            // as the check-key flag are left out. For example, byte 14 = 0x09 and byte 12 = 0x10
            // give 2, then 0x0210 = 528.
            int firmwareVersion = (bytes[14] & 0xFF) >> 2;
            firmwareVersion = (firmwareVersion << 8) | (bytes[12] & 0xFF);

            device.setFirmwareVer(firmwareVersion);
        }
    }

    /**
     * Decoded with the platform default charset; without a name entry the current name is kept.
     */
    private static void setDeviceName(List<Integer> adTypes, List<byte[]> adDatas, ZGHBDevice device) {
        int nameAdTypeIdx = getIndex(adTypes, NAME_AD_TYPE);
        if(nameAdTypeIdx != -1) {
            byte[] nameBytes = adDatas.get(nameAdTypeIdx);
            String name = new String(nameBytes);
            device.setDeviceName(name);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public int getBleVersion() {
        return bleVersion;
    }

    public int getCheckKeyFlag() {
        return checkKeyFlag;
    }

    public String getDeviceName() {
        return deviceName;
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

    public int getManufacturer() {
        return manufacturer;
    }

    public int getProductId() {
        return productId;
    }

    public byte[] getRfu() {
        return rfu;
    }

    public int getSta() {
        return sta;
    }

    public byte[] getState() {
        return state;
    }

    public void setBleVersion(int bleVersion) {
        this.bleVersion = bleVersion;
    }

    public void setCheckKeyFlag(int checkKeyFlag) {
        this.checkKeyFlag = checkKeyFlag;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setFirmwareFlag(int firmwareFlag) {
        this.firmwareFlag = firmwareFlag;
    }

    public void setFirmwareVer(int firmwareVer) {
        this.firmwareVer = firmwareVer;
    }

    /**
     * Takes an int, so the byte passed by newDevice is sign-extended; for example, 0xFF is stored
     * as -1.
     */
    public void setIconFlag(int iconFlag) {
        this.iconFlag = iconFlag;
    }

    public void setLedVersion(int ledVersion) {
        this.ledVersion = ledVersion;
    }

    public void setManufacturer(int manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setRfu(byte[] rfu) {
        this.rfu = rfu;
    }

    public void setSta(int sta) {
        this.sta = sta;
    }

    public void setState(byte[] state) {
        this.state = state;
    }

    /**
     * Copies every field from another device, including the base scan result, MAC and status;
     * state and rfu end up as the same array objects, not copies.
     */
    public void setZGHBDevice(ZGHBDevice zghbDevice) {
        this.setScanResult(zghbDevice.getResult());
        this.setMacAddress(zghbDevice.getMacAddress());
        this.setStatus(zghbDevice.getStatus());
        this.deviceName = zghbDevice.getDeviceName();
        this.sta = zghbDevice.getSta();
        this.manufacturer = zghbDevice.getManufacturer();
        this.bleVersion = zghbDevice.getBleVersion();
        this.productId = zghbDevice.getProductId();
        this.firmwareVer = zghbDevice.getFirmwareVer();
        this.ledVersion = zghbDevice.getLedVersion();
        this.checkKeyFlag = zghbDevice.getCheckKeyFlag();
        this.firmwareFlag = zghbDevice.getFirmwareFlag();
        this.state = zghbDevice.getState();
        this.rfu = zghbDevice.getRfu();
        this.iconFlag = zghbDevice.getIconFlag();
    }

    @Override
    public String toString() {
        return "ZGHBDevice{" +
                "deviceName='" + deviceName + '\'' +
                ", sta=" + sta +
                ", manufacturer=" + manufacturer +
                ", bleVersion=" + bleVersion +
                ", productId=" + productId +
                ", firmwareVer=" + firmwareVer +
                ", ledVersion=" + ledVersion +
                ", checkKeyFlag=" + checkKeyFlag +
                ", firmwareFlag=" + firmwareFlag +
                ", state=" + Arrays.toString(state) +
                ", rfu=" + Arrays.toString(rfu) +
                ", iconFlag=" + iconFlag +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must match the Parcel constructor's read order; after the superclass part come the name,
     * eight ints, the two arrays, and a presence byte followed by iconFlag only when it is
     * non-null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(deviceName);
        dest.writeInt(sta);
        dest.writeInt(manufacturer);
        dest.writeInt(bleVersion);
        dest.writeInt(productId);
        dest.writeInt(firmwareVer);
        dest.writeInt(ledVersion);
        dest.writeInt(checkKeyFlag);
        dest.writeInt(firmwareFlag);
        dest.writeByteArray(state);
        dest.writeByteArray(rfu);
        if (iconFlag == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(iconFlag);
        }
    }
}
