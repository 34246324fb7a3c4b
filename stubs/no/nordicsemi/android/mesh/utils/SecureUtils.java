// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): the mesh
// profile's key functions that proxy advertisements need (AES-CMAC, s1, k1, k3, e).
package no.nordicsemi.android.mesh.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecureUtils {
    public static byte[] encrypt(byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] shiftLeft(byte[] in) {
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) out[i] = (byte) (in[i] << 1 | (i < 15 ? (in[i + 1] & 0xFF) >> 7 : 0));
        if ((in[0] & 0x80) != 0) out[15] ^= (byte) 0x87;
        return out;
    }

    /** AES-CMAC (RFC 4493). */
    public static byte[] calculateCMAC(byte[] message, byte[] key) {
        byte[] k1 = shiftLeft(encrypt(key, new byte[16]));
        byte[] k2 = shiftLeft(k1);
        int blocks = Math.max(1, (message.length + 15) / 16);
        boolean complete = message.length > 0 && message.length % 16 == 0;
        byte[] last = Arrays.copyOfRange(message, (blocks - 1) * 16, blocks * 16);
        if (!complete) last[message.length - (blocks - 1) * 16] = (byte) 0x80;
        byte[] x = new byte[16];
        for (int b = 0; b < blocks; b++) {
            for (int i = 0; i < 16; i++) {
                x[i] ^= b < blocks - 1 ? message[b * 16 + i] : (byte) (last[i] ^ (complete ? k1[i] : k2[i]));
            }
            x = encrypt(key, x);
        }
        return x;
    }

    public static byte[] calculateSalt(byte[] m) {
        return calculateCMAC(m, new byte[16]);
    }

    public static byte[] calculateK1(byte[] n, byte[] salt, byte[] p) {
        return calculateCMAC(p, calculateCMAC(n, salt));
    }

    /** The 64-bit network ID of a network key. */
    public static byte[] calculateK3(byte[] n) {
        byte[] t = calculateCMAC(n, calculateSalt("smk3".getBytes(StandardCharsets.US_ASCII)));
        byte[] id = calculateCMAC(new byte[]{'i', 'd', '6', '4', 0x01}, t);
        return Arrays.copyOfRange(id, 8, 16);
    }

    /** The 8-byte hash of a node identity advertisement: e(IdentityKey, 6 zero bytes, random, address). */
    public static byte[] calculateNodeIdentityHash(byte[] netKey, byte[] random, int address) {
        byte[] identityKey = calculateK1(netKey, calculateSalt("nkik".getBytes(StandardCharsets.US_ASCII)),
                new byte[]{'i', 'd', '1', '2', '8', 0x01});
        byte[] plain = new byte[16];
        System.arraycopy(random, 0, plain, 6, 8);
        plain[14] = (byte) (address >> 8);
        plain[15] = (byte) address;
        return Arrays.copyOfRange(encrypt(identityKey, plain), 8, 16);
    }
}
