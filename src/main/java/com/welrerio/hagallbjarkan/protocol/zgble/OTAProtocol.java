package com.welrerio.hagallbjarkan.protocol.zgble;

public class OTAProtocol {
    // Packet layout: command byte, one length byte, payload
    public static byte[] create(int cmd, byte[] payload){
        if (payload == null){
            payload = new byte[0];
        }
        byte[] packet = new byte[payload.length + 2];
        // Only the low 8 bits of cmd are sent, so 0x1FF goes out as 0xFF.
        packet[0] = (byte) (cmd & 255);
        packet[1] = (byte) payload.length;
        System.arraycopy(payload, 0, packet, 2, payload.length);
        return packet;
    }

    // Packet layout: command byte, two-byte big-endian length, payload
    public static byte[] createV1(int cmd, byte[] payload){
        if (payload == null){
            payload = new byte[0];
        }
        byte[] packet = new byte[payload.length + 3];
        packet[0] = (byte) (cmd & 255);
        // The high byte comes first, so a 300-byte payload gives 0x01 then 0x2C.
        packet[1] = (byte) ((payload.length & 65280) >> 8);
        packet[2] = (byte) (payload.length & 255);
        System.arraycopy(payload, 0, packet, 3, payload.length);
        return packet;
    }

    /**
     * Returns null for frames under 3 bytes or when the declared length runs past the end. Bytes
     * after a one-byte-length payload are ignored.
     */
    public static OTAResponse decoder(byte[] data){
        if (data.length < 3){
            return null;
        }
        int resultCode = data[0] & 255;
        int opCode = data[1] & 255;
        int length = data[2] & 255;
        // A frame carries a two-byte length when that length ends the frame exactly, else one byte
        boolean wideLength = data.length >= 4 && 4 + ((length << 8) | (data[3] & 255)) == data.length;
        if (wideLength){
            length = (length << 8) | (data[3] & 255);
        }
        // For example, 00 01 00 02 AA BB decodes as length 2 from offset 4, with payload AA BB.
        int offset = wideLength ? 4 : 3;
        if (length > data.length - offset){
            return null;
        }
        byte[] payload = new byte[0];
        if (length > 0){
            payload = new byte[length];
            System.arraycopy(data, offset, payload, 0, length);
        }
        return new OTAResponse(resultCode, opCode, length, payload);
    }
}
