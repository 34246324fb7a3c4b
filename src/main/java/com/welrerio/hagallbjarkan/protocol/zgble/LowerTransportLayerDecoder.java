/*
 * Collects the data of consecutive segments in a buffer while tracking the expected next index and
 * the sequence byte. On the last segment it parses the 3-byte header to cut out the payload.
 */
package com.welrerio.hagallbjarkan.protocol.zgble;

import java.io.ByteArrayOutputStream;

/**
 * Reassembles lower-layer segments [seq, last flag (bit 7) | index, data] into upper-layer
 * messages. Index 0 starts a message; a segment out of order drops the message being built.
 */
public class LowerTransportLayerDecoder {
    public static final int LAST_SEGMENT = 0x80;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * -1 means no message is being built, so only a segment with index 0 is accepted.
     */
    private int nextIndex = -1;
    private byte seq;

    /** Returns the message a segment completes, or null while more segments are due. */
    public synchronized UpperTransportLayer getTransport(byte[] segment) {
        if (segment == null || segment.length < 2) return null;
        int index = segment[1] & 0x7F;
        if (index == 0) {
            buffer.reset();
            seq = segment[0];
        } else if (index != nextIndex || segment[0] != seq) {
            // A gap, a repeat or a different seq drops the partial message; the buffer is cleared
            // only by the next index-0 segment.
            nextIndex = -1;
            return null;
        }
        buffer.write(segment, 2, segment.length - 2);
        nextIndex = index + 1;
        if ((segment[1] & LAST_SEGMENT) == 0) return null;
        nextIndex = -1;
        byte[] pdu = buffer.toByteArray();
        // Messages shorter than the 3-byte header are dropped.
        if (pdu.length < 3) return null;
        int length = ((pdu[1] & 0xFF) << 8) | (pdu[2] & 0xFF);
        // Example: data {0x21, 0x00, 0x02, a, b, c} gives cmdId 0x21 and payload {a, b}, and the
        // trailing byte is ignored. A length larger than the available data drops the message.
        if (length > pdu.length - 3) return null;
        byte[] payload = new byte[length];
        System.arraycopy(pdu, 3, payload, 0, length);
        return new UpperTransportLayer(seq, pdu[0], payload);
    }
}
