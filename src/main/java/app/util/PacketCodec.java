/*
 * Frames byte payloads for the device protocol and reads them back. A frame starts with a six-byte
 * prefix, which ends in 0x01 for commands and 0x02 for replies. A type byte, a mac byte and a
 * big-endian two-byte payload length follow, then the payload, and the last byte is filled by
 * DeviceProtocol.checksum. build writes command frames; extractPayload trusts the length field and
 * checks neither header nor checksum.
 */
package app.util;

import device.protocol.DeviceProtocol;

/** 请求包：10字节头 + 内容 + 1字节校验码 */
public class PacketCodec {

    private static final byte[] COMMAND_HEADER = new byte[] {
            (byte) 0xb0, (byte) 0xb1, (byte) 0xb2, (byte) 0xb3, (byte) 0x00, (byte) 0x01};

    private static final byte[] REPLY_HEADER = new byte[] {
            (byte) 0xb0, (byte) 0xb1, (byte) 0xb2, (byte) 0xb3, (byte) 0x00, (byte) 0x02};

    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean isReplyFrame(byte[] data) {
        return startsWith(data, REPLY_HEADER);
    }

    public static boolean isCommandFrame(byte[] data) {
        return startsWith(data, COMMAND_HEADER);
    }

    public static byte[] extractPayload(byte[] frame) {
        // 11 bytes is the smallest frame: the 10-byte head plus the checksum, with an empty
        // payload.
        if (frame.length < 11) {
            return null;
        }
        try {
            // Big-endian length, for example bytes 0x01 and 0x2C give 300. A length beyond the
            // frame makes arraycopy throw, which ends in null.
            int length = ((frame[8] & 0xFF) << 8) | (frame[9] & 0xFF);
            byte[] payload = new byte[length];
            System.arraycopy(frame, 10, payload, 0, payload.length);
            return payload;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Defaults the type byte to 0x01.
     */
    public static byte[] build(byte[] payload, int mac) {
        return build(payload, mac, (byte) 0x01);
    }

    public static byte[] build(byte[] payload, int mac, byte type) {
        byte[] data = new byte[10 + payload.length + 1];

        int pos = 0;
        System.arraycopy(COMMAND_HEADER, 0, data, pos, COMMAND_HEADER.length); // header
        pos += COMMAND_HEADER.length;

        data[pos++] = type;
        // Only the low 8 bits of mac are kept, so 0x1234 is sent as 0x34.
        data[pos++] = (byte) mac;

        // Only the low 16 bits of payload.length fit into the length field.
        byte[] rawLen = new byte[]{
                (byte) ((payload.length & 0xFF00) >> 8),
                (byte) (payload.length & 0xFF)
        };
        System.arraycopy(rawLen, 0, data, pos, rawLen.length);
        pos += rawLen.length;

        System.arraycopy(payload, 0, data, pos, payload.length);
        pos += payload.length;

        // The checksum is computed once every other byte is in place. Example: a 5-byte payload
        // gives a 16-byte frame, and the checksum goes into index 15.
        data[pos++] = DeviceProtocol.checksum(data, data.length - 1);
        return data;
    }

}
