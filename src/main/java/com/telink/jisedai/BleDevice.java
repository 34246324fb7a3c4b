/*
 * Holds one scanned Bluetooth device along with the mesh details that are set on it later, and
 * lets it pass between Android components as a Parcelable. The constructor turns the device's
 * address string into bytes, and the setters fill in the rest. Bit 7 of the product UUID decides
 * how a firmware version string is read, so setProductUUID must run before setFirmwareVersion.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.telink.jisedai;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import util.ByteUtil;
import bytes.HexUtil;

import java.util.Objects;

public class BleDevice implements Parcelable {
    private BluetoothDevice bluetoothDevice;
    private ScanResult scanRecord;
    private byte[] meshName;
    private byte[] password;
    private byte[] longTermKey;
    private int meshAddress;
    private int meshUUID;
    private int productUUID;
    /**
     * Bit 7 chooses between the plain and the packed firmware version format.
     */
    private int status;
    private byte[] macAddress;
    private String firmwareVersion;
    private int deviceType;
    private int productId;
    private int firmwareRevision;


    /**
     * The device must be non-null, and every colon-separated part of its address must be hex, or
     * NumberFormatException is thrown; for example, "A4:C1:38:00:11:22" parses to six bytes, the
     * first being 0xA4.
     */
    public BleDevice(BluetoothDevice device, ScanResult scanRecord) {
        this.bluetoothDevice = device;
        this.scanRecord = scanRecord;
        String addr = bluetoothDevice.getAddress();
        String[] args = addr.split(":");
        macAddress = new byte[args.length];
        for (int i = 0; i < macAddress.length; i++) {
            macAddress[i] = (byte) (Integer.parseInt(args[i], 16) & 0xFF);
        }
        // Passes the whole index range of the parsed bytes to ByteUtil.reverse.
        ByteUtil.reverse(macAddress, 0, macAddress.length - 1);
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public byte[] getMacAddress() {
        return macAddress;
    }

    public int getMeshAddress() {
        return meshAddress;
    }

    public byte[] getMeshName() {
        return meshName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getMeshUUID() {
        return meshUUID;
    }

    public byte[] getPassword() {
        return password;
    }

    public int getStatus() {
        return status;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        Log.d("BleDevice","NewProductID BleDevice setFirmwareVersion firmwareVersion="+firmwareVersion);
        // With bit 7 set, the string is packed hex: characters 0-4 hold the product id, 4-6 the
        // revision, 6-8 the device type and 8-12 the version kept; it needs at least 12
        // characters.
        if(((productUUID & 0x80)>>7)==1) {
            try {
                int productId = Integer.parseInt(firmwareVersion.substring(0, 4), 16);
                // Swaps the two bytes, so "3412" (0x3412) is stored as 0x1234.
                this.productId = (productId&0xff)<<8| (productId&0xff00)>>8;
                this.firmwareRevision = Integer.parseInt(firmwareVersion.substring(4, 6), 16);
                this.deviceType = Integer.parseInt(firmwareVersion.substring(6, 8), 16);
                this.firmwareVersion = firmwareVersion.substring(8, 12);
            }catch (NumberFormatException e){
                Log.e(this.getClass().getName(), Objects.requireNonNull(e.getMessage()));
            }
        }else{
            this.firmwareVersion = firmwareVersion;
        }
    }

    public void setLongTermKey(byte[] longTermKey) {
        this.longTermKey = longTermKey;
    }

    public void setMeshAddress(int meshAddress) {
        this.meshAddress = meshAddress;
    }

    public void setMeshName(byte[] meshName) {
        this.meshName = meshName;
    }

    public void setMeshUUID(int meshUUID) {
        this.meshUUID = meshUUID;
    }

    public void setPassword(byte[] password) {
        this.password = password;
    }

    public void setProductUUID(int uuid) {
        // Keeps only the low 16 bits, so 0x10492 is stored as 0x0492.
        productUUID = uuid&0xffff;
        // When bit 7 is clear, the low byte gives the device type; for 0x0412 that is 0x12, while
        // 0x0492 leaves it for setFirmwareVersion.
        if(((productUUID & 0x80)>>7)==0){
            deviceType = uuid&0xff;
        }
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "BleDevice{" +
                "device=" + bluetoothDevice +
                ", scanRecord=" + scanRecord +
                ", meshName=" + HexUtil.bytesToHex(meshName) +
                ", password=" + HexUtil.bytesToHex(password) +
                ", longTermKey=" + HexUtil.bytesToHex(longTermKey) +
                ", meshAddress=" + meshAddress +
                ", meshUUID=" + meshUUID +
                ", productUUID=" + productUUID +
                ", status=" + status +
                ", macAddress=" + HexUtil.bytesToHex(macAddress)  +
                '}';
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; scanRecord, productId and
     * firmwareRevision are not in the parcel, so they stay null or zero.
     */
    protected BleDevice(Parcel in) {
        bluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        meshName = in.createByteArray();
        password = in.createByteArray();
        longTermKey = in.createByteArray();
        meshAddress = in.readInt();
        meshUUID = in.readInt();
        productUUID = in.readInt();
        status = in.readInt();
        macAddress = in.createByteArray();
        firmwareVersion = in.readString();
        deviceType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(bluetoothDevice, flags);
        dest.writeByteArray(meshName);
        dest.writeByteArray(password);
        dest.writeByteArray(longTermKey);
        dest.writeInt(meshAddress);
        dest.writeInt(meshUUID);
        dest.writeInt(productUUID);
        dest.writeInt(status);
        dest.writeByteArray(macAddress);
        dest.writeString(firmwareVersion);
        dest.writeInt(deviceType);
    }

    /**
     * Android uses this to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };
}
