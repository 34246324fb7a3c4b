package com.welrerio.hagallbjarkan.utils;

public class ConvertUtil {
    /** The first len bytes as upper-case hex without separators, e.g. "A1B2C3". */
    public static String byte2HexStr(byte[] bytes, int len) {
        StringBuilder builder = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            builder.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return builder.toString();
    }
}
