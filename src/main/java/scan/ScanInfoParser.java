/*
 * Turns a BLE scan result into a ScanInfo, reading only the first manufacturer-data entry; callers
 * get null, never a partial object.
 */
package scan;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.SparseArray;

import device.util.AdvertisementParser;

import java.util.Arrays;

/**
 * Reads the ZG manufacturer data of a SIG mesh node's advertisement, laid out like the ZG BLE one:
 * company id (sta, 0x5A), advertisement version, MAC (6), product id (2, big-endian), firmware
 * version, version, OTA flag, feature, firmware code (4, big-endian, when present).
 */
public class ScanInfoParser {
    /**
     * Null when the record has no manufacturer data with a ZG company id or it is too short.
     */
    public static ScanInfo parse(ScanResult scanResult) {
        ScanRecord record = scanResult.getScanRecord();
        if (record == null) return null;
        SparseArray<byte[]> manufacturerData = record.getManufacturerSpecificData();
        if (manufacturerData == null || manufacturerData.size() == 0) return null;
        // A record with several manufacturer entries is judged by its first one alone.
        int cid = manufacturerData.keyAt(0);
        byte[] data = manufacturerData.valueAt(0);
        // Thirteen bytes reach the feature byte; the firmware code after it is optional.
        if (!AdvertisementParser.isValidHeader(cid) || data == null || data.length < 13) return null;
        ScanInfo info = new ScanInfo();
        // Four upper-case hex digits, so cid 0x015A gives "015A", while sta keeps only the low
        // byte, 0x5A.
        info.adFormat = String.format("%04X", cid);
        info.cid = cid;
        info.sta = cid & 0xFF;
        info.advVersion = data[0] & 0xFF;
        info.macBytes = Arrays.copyOfRange(data, 1, 7);
        info.productId = (data[7] & 0xFF) << 8 | data[8] & 0xFF;
        info.firmwareVersion = data[9] & 0xFF;
        info.version = data[10] & 0xFF;
        info.otaFlag = data[11] & 0xFF;
        info.feature = data[12] & 0xFF;
        // Up to four further bytes, big-endian: 01 02 03 04 give 0x01020304; two bytes give a
        // two-byte value, and bytes past index 16 are ignored.
        for (int i = 13; i < Math.min(17, data.length); i++) info.firmwareCode = info.firmwareCode << 8 | data[i] & 0xFF;
        return info;
    }
}
