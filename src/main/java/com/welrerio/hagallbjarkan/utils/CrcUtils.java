/*
 * Computes a 16-bit CRC MSB-first with no reflection or final XOR; with seed 0xFFFF the bytes of
 * "123456789" give 0x29B1.
 */
package com.welrerio.hagallbjarkan.utils;

public class CrcUtils {
    /** CRC-16/CCITT (polynomial 0x1021) of the data, starting from seed. */
    public static int generateCRC(byte[] data, int seed) {
        int crc = seed & 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                // The mask keeps crc at 16 bits after each shift.
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }
}
