/*
 * Feeds raw advertisement bytes through ScanRecord and ZGHBDevice.newDevice. One layout, with
 * service data (type 0x16) and manufacturer data (type 0xFF), must yield the controller's MAC,
 * name, manufacturer, product, firmware, check-key flag and state. A layout with only another
 * maker's data must yield null.
 */
package com.welrerio.hagallbjarkan.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service-data advertisement layout, as BLE version 6 controllers send it. */
@RunWith(RobolectricTestRunner.class)
public class ZGHBDeviceTest {

    private static ZGHBDevice parse(byte[] advertisement) {
        // The bytes are copied into a 62-byte array, and the zeros after the last structure end
        // the parse. An advertisement longer than 62 bytes would make arraycopy throw.
        byte[] padded = new byte[62];
        System.arraycopy(advertisement, 0, padded, 0, advertisement.length);
        // The ScanResult carries a device for a fixed address, an RSSI of -60 and a timestamp of
        // 0.
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A4:C1:38:00:00:03"),
                ScanRecord.parseFromBytes(padded), -60, 0);
        return ZGHBDevice.newDevice(padded, result);
    }

    @Test
    public void serviceDataLayoutGivesMacVersionsAndState() {
        // Each structure is a length byte, a type byte and length-1 data bytes: flags, the name
        // "LED", 16 bytes of service data, then 6 bytes of manufacturer data.
        byte[] advertisement = {
                2, 0x01, 0x06,
                4, 0x09, 'L', 'E', 'D',
                17, 0x16, 0x02, 0x5A, 0x01, 0x06, (byte) 0xA4, (byte) 0xC1, 0x38, 0x00, 0x00, 0x03, 0x00, 0x33, 0x10, 0x02, (byte) 0x85, 0x03,
                7, (byte) 0xFF, 0x00, 0x5A, 0x01, 0x23, 0x61, 0x10};
        ZGHBDevice device = parse(advertisement);
        // These are the six bytes that follow 0x06 in the service data, printed as upper-case hex
        // without separators.
        assertEquals("A4C138000003", device.getMacAddress());
        assertEquals("LED", device.getDeviceName());
        assertEquals(0x5A01, device.getManufacturer());
        assertEquals(0x33, device.getProductId());
        // byte 14 = 0x85: check-key flag 1, and bits 2-7 (0x21) are the firmware's high byte
        assertEquals((0x21 << 8) | 0x10, device.getFirmwareVer());
        assertEquals(1, device.getCheckKeyFlag());
        // These are the last three bytes of the manufacturer data.
        assertArrayEquals(new byte[]{0x23, 0x61, 0x10}, device.getState());
    }

    @Test
    public void otherMakersAreNotControllers() {
        byte[] advertisement = {
                2, 0x01, 0x06,
                4, 0x09, 'L', 'E', 'D',
                30, (byte) 0xFF, 0x01, 0x4C, 0x00, 0x05, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // This layout has no 0x16 service data, and its manufacturer data begins with different
        // bytes.
        assertNull(parse(advertisement));
    }
}
