/*
 * Writes an int as four big-endian bytes: 0x01020304 gives {1, 2, 3, 4}.
 */
package com.welrerio.hagallbjarkan.utils;

public class ByteUtil {
    /** Four bytes, big-endian. */
    public static byte[] toBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
