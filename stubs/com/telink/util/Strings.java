// Stands in for the Telink light SDK's com.telink.util.Strings (the SDK is not served).
package com.telink.util;

import java.nio.charset.StandardCharsets;

public class Strings {
    /** The text's bytes in a zero-padded (or cut) array of the given length. */
    public static byte[] stringToBytes(String text, int length) {
        byte[] bytes = new byte[length];
        byte[] source = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(source, 0, bytes, 0, Math.min(length, source.length));
        return bytes;
    }
}
