/*
 * Holds one mesh light found in a BLE scan, or produces null when a scan result does not qualify.
 * onFilter accepts only results whose device name equals meshName. It then walks the advertising
 * record field by field, keeping the name bytes and decoding the qualifying manufacturer field at
 * fixed offsets. The decoded values go into a BleDevice, together with the mesh password, and into
 * this object's plain fields.
 */
package com.welrerio.magichome2.server.device_bind.bean;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.telink.bluetooth.light.Manufacture;
import com.telink.jisedai.BleDevice;
import com.telink.util.Strings;

import java.util.ArrayList;
import java.util.Collections;

@Keep
public class FlutterMeshScanDevice {
    public FlutterMeshScanDevice(BleDevice bleDevice, int meshAddress, int meshUUID, int productUUID, int lightStatus, String macAddress, int firmwareVersion, int versionNum, int otaFlag, int controlType) {
        this.bleDevice = bleDevice;
        this.meshAddress = meshAddress;
        this.meshUUID = meshUUID;
        this.productUUID = productUUID;
        this.status = lightStatus;
        this.macAddress = macAddress;
        this.firmwareVersion = firmwareVersion;
        this.versionNum = versionNum;
        this.otaFlag = otaFlag;
        this.controlType = controlType;
    }

    /**
     * Marked transient, so serialization that honours the modifier skips it and keeps only the
     * plain values below.
     */
    private transient BleDevice bleDevice;
    private int meshAddress;
    private int meshUUID;
    private int productUUID;
    private int status;
    private String macAddress;
    private int firmwareVersion;
    private int versionNum;
    private int otaFlag;
    private int controlType;


    public static FlutterMeshScanDevice onFilter(ScanResult result, String meshName, String meshPsw) {
        if (result.getScanRecord() == null) {
            return null;
        }
        BluetoothDevice device = result.getDevice();
        if (TextUtils.isEmpty(meshName) || TextUtils.isEmpty(device.getName()) || !device.getName().equals(meshName)) {
            return null;
        }
        byte[] recordBytes = result.getScanRecord().getBytes();
        int length = recordBytes.length;
        int manufacturerCount = 0;
        byte[] scanResponse = null;
        int fieldLength;
        // Walk the advertising record: each field is [length][type][data...]
        for (int offset = 0; offset < length; offset += fieldLength) {
            fieldLength = recordBytes[offset];
            if (fieldLength <= 0) {
                return null;
            }
            int typeIndex = offset + 1;
            if (typeIndex >= length) {
                return null;
            }
            int type = recordBytes[typeIndex] & 255;
            int fieldStart = typeIndex + 1;
            // Type 9 is the Complete Local Name in the Bluetooth advertising format; its 1 to 16
            // bytes are copied into a zero-filled 16-byte buffer.
            if (type == 9) {
                int scanResponseLength = fieldLength - 1;
                if (scanResponseLength > 16 || scanResponseLength <= 0 || fieldStart + scanResponseLength > length) {
                    return null;
                }
                scanResponse = new byte[16];
                System.arraycopy(recordBytes, fieldStart, scanResponse, 0, scanResponseLength);
            } else if (type == 255 && (++manufacturerCount == 2 || recordBytes[0] == 30)) {
                // Requires the byte at fieldStart + 18, the last one read below, to be inside the
                // record.
                if (fieldStart + 18 >= length) {
                    return null;
                }
                // Vendor id is read big-endian: first byte high, second byte low.
                if ((recordBytes[fieldStart] << 8) + recordBytes[fieldStart + 1] != Manufacture.getDefault().getVendorId()) {
                    return null;
                }
                // meshUUID and meshAddress are little-endian (low byte first); productUUID,
                // otaFlag and firmwareVersion are big-endian. For example, bytes 0x01, 0x02 at
                // offsets 8 and 9 give productUUID 0x0102 = 258. The & 0xffff removes sign
                // extension when the high byte is 0x80 or more.
                int meshUUID = (recordBytes[fieldStart + 2] & 255) + (recordBytes[fieldStart + 3] << 8);
                ArrayList files = new ArrayList(6);
                Collections.reverse(Collections.singletonList(files));
                int productUUID = ((recordBytes[fieldStart + 9] & 255) | (recordBytes[fieldStart + 8] << 8)) & 0xffff;
                int status = recordBytes[fieldStart + 10] & 255;
                int meshAddress = (recordBytes[fieldStart + 11] & 255) + (recordBytes[fieldStart + 12] << 8);
                int otaFlag = ((recordBytes[fieldStart + 14] & 255) | (recordBytes[fieldStart + 13] << 8)) & 0xffff;
                int controlType = recordBytes[fieldStart + 15] & 255;
                int versionNum = recordBytes[fieldStart + 16] & 255;
                int firmwareVersion = ((recordBytes[fieldStart + 18] & 255) | (recordBytes[fieldStart + 17] << 8)) & 0xffff;

                BleDevice bleDevice = new BleDevice(device, result);
                // scanResponse is still null here if no name field came before this manufacturer
                // field in the record.
                bleDevice.setMeshName(scanResponse);
                bleDevice.setMeshAddress(meshAddress);
                bleDevice.setMeshUUID(meshUUID);
                bleDevice.setProductUUID(productUUID);
                bleDevice.setStatus(status);
                // The password string is turned into a 16-byte array before it is stored on the
                // device.
                bleDevice.setPassword(Strings.stringToBytes(meshPsw, 16));
                // Only the low byte of the mesh address is reported; for example, 0x0123 becomes
                // 0x23 = 35. The MAC loses its colons and is upper-cased, so aa:bb:cc:dd:ee:ff
                // becomes AABBCCDDEEFF.
                return new FlutterMeshScanDevice(
                        bleDevice,
                        bleDevice.getMeshAddress() & 0xFF,
                        bleDevice.getMeshUUID(),
                        productUUID,
                        bleDevice.getStatus(),
                        device.getAddress().replace(":", "").toUpperCase(),
                        firmwareVersion, versionNum, otaFlag, controlType
                );
            }
            // The length byte does not count itself, so the next field starts at offset + length +
            // 1; a length of 3 at offset 0 puts the next field at offset 4.
            fieldLength++;
        }
        return null;
    }

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public int getControlType() {
        return controlType;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getMeshAddress() {
        return meshAddress;
    }

    public int getMeshUUID() {
        return meshUUID;
    }

    public int getOtaFlag() {
        return otaFlag;
    }

    public int getProductUUID() {
        return productUUID;
    }

    public int getStatus() {
        return status;
    }

    public int getVersionNum() {
        return versionNum;
    }
}
