/*
 * Holds one decoded message and builds the byte form that the write side splits into segments.
 */
package com.welrerio.hagallbjarkan.protocol.zgble;

/**
 * One message of the ZG BLE link: a command id and its payload, carried as
 * [cmdId, lengthHi, lengthLo, payload] across one or more lower-layer segments.
 */
public class UpperTransportLayer {
    private final byte seq;
    private final byte cmdId;
    private final byte[] payload;

    public UpperTransportLayer(byte seq, byte cmdId, byte[] payload) {
        this.seq = seq;
        this.cmdId = cmdId;
        this.payload = payload;
    }

    public static byte[] encode(byte cmdId, byte[] payload) {
        byte[] pdu = new byte[payload.length + 3];
        pdu[0] = cmdId;
        // Big-endian 16-bit length: a 300-byte payload gives 0x01, 0x2C.
        pdu[1] = (byte) (payload.length >> 8);
        pdu[2] = (byte) payload.length;
        System.arraycopy(payload, 0, pdu, 3, payload.length);
        return pdu;
    }

    public byte getCmdId() {
        return cmdId;
    }

    public byte[] getPayload() {
        // Returns the array itself, so a change made by one caller is seen by every other holder.
        return payload;
    }
}
