/*
 * Converts between byte arrays and lowercase hex text, two characters per byte with the high
 * nibble first; null passes through as null in both directions.
 */
package bytes;

/**
 * Hex text to bytes and back, as the device managers send payloads to and from Flutter.
 */
public class HexUtil {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask after the shift drops sign-extended bits: byte -1 (0xff) shifts to -1,
            // masks to 15 and gives "ff".
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        // Spaces are removed first; a trailing odd character is ignored because the length is
        // halved, and a non-hex pair makes parseInt throw NumberFormatException.
        String clean = hex.replace(" ", "");
        byte[] bytes = new byte[clean.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(clean.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
