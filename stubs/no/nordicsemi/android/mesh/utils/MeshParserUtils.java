// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): access-layer
// opcode and hex helpers. Opcodes are 1 byte (0x00-0x7E), 2 bytes (first byte 10xxxxxx) or 3 bytes
// (first byte 11xxxxxx, vendor opcodes).
package no.nordicsemi.android.mesh.utils;

public class MeshParserUtils {
    public static String bytesToHex(byte[] bytes, int start, int length, boolean add0x) {
        StringBuilder builder = new StringBuilder(add0x ? "0x" : "");
        for (int i = start; i < start + length; i++) builder.append(String.format("%02X", bytes[i]));
        return builder.toString();
    }

    public static int getOpCodeLength(int firstByte) {
        return (firstByte >> 6) == 3 ? 3 : (firstByte >> 6) == 2 ? 2 : 1;
    }

    public static byte[] getOpCode(int opCode) {
        int length = opCode > 0xFFFF ? 3 : opCode > 0xFF ? 2 : 1;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = (byte) (opCode >> (8 * (length - 1 - i)));
        return bytes;
    }

    public static int getOpCode(byte[] accessPayload, int opCodeLength) {
        int opCode = 0;
        for (int i = 0; i < opCodeLength; i++) opCode = opCode << 8 | accessPayload[i] & 0xFF;
        return opCode;
    }
}
