/*
 * Computes HMAC-SHA256 over the UTF-8 bytes of message, keyed with the UTF-8 bytes of secret, and
 * returns the 32-byte digest as 64 uppercase hex characters.
 */
package app.util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSigner {

    public static String sign(String secret, String message) throws InvalidKeyException, NoSuchAlgorithmException {
        final String HMAC_SHA256 = "HmacSHA256";
        Mac mac = Mac.getInstance(HMAC_SHA256);
        SecretKeySpec secretKeySpec = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), HMAC_SHA256);
        mac.init(secretKeySpec);
        byte[] hash = mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            // ORing with 0x100 forces three hex digits, so dropping the first keeps a leading
            // zero. Example: 0x0A gives "10a", then "0a".
            sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
        }
        return sb.toString().toUpperCase();
    }
}
