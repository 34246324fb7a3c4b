package util;

public class HexUtil {
    /** Upper-case hex, bytes separated by a space; null gives "null". */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) return "null";
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            if (builder.length() > 0) builder.append(' ');
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }
}
