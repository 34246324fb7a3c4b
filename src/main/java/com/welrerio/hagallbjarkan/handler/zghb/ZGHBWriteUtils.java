/*
 * Splits a command into lower-layer segments sized by the write version and writes them in order
 * to the write characteristic, or writes one whole OTA frame to the OTA characteristic.
 * getWriteVersion maps the device's BLE version to 0 or 1. That same write version then picks both
 * the packet size and the OTA frame format.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.protocol.zgble.LowerTransportLayerDecoder;
import com.welrerio.hagallbjarkan.protocol.zgble.OTAProtocol;
import com.welrerio.hagallbjarkan.protocol.zgble.UpperTransportLayer;

/**
 * Write side of the ZG link. Write version 0 keeps every packet within the default 20 bytes;
 * version 1 (BLE version 7 and later) uses the negotiated MTU and the wide OTA length field.
 */
public class ZGHBWriteUtils {

    public static int getWriteVersion(int bleVersion) {
        // For example BLE version 6 gives 0, while 7 or 8 gives 1.
        return bleVersion >= 7 ? 1 : 0;
    }

    public static int getTransportMaxLength(HBConnection connection, int writeVersion) {
        // Three bytes of the MTU go to the ATT header, so an MTU of 247 allows 244-byte packets.
        return writeVersion >= 1 ? connection.getMtu() - 3 : 20;
    }

    /** Sends one command as segments [seq, last flag | index, part of the upper-layer message]. */
    public static boolean write(byte seq, byte controller, byte[] payload, HBConnection connection, boolean withoutResponse, int writeVersion) {
        byte[] pdu = UpperTransportLayer.encode(controller, payload);
        // Two bytes of each segment carry seq and the flag/index byte, so with version 0 each
        // segment holds 18 bytes of the message.
        int chunk = getTransportMaxLength(connection, writeVersion) - 2;
        // Ceiling division: a 20-byte payload becomes a 23-byte message, sent as segments of 18
        // and 5 bytes. An empty payload still sends one segment holding the 3-byte header.
        int count = (pdu.length + chunk - 1) / chunk;
        for (int i = 0; i < count; i++) {
            int length = Math.min(chunk, pdu.length - i * chunk);
            byte[] segment = new byte[length + 2];
            segment[0] = seq;
            // Only the final segment has bit 7 set, which tells the decoder the message is
            // complete; the index keeps 7 bits.
            segment[1] = (byte) ((i == count - 1 ? LowerTransportLayerDecoder.LAST_SEGMENT : 0) | (i & 0x7F));
            System.arraycopy(pdu, i * chunk, segment, 2, length);
            // Stops at the first failed write and returns false, leaving the remaining segments
            // unsent.
            if (!connection.write(Service.SERVICE_UUID, Service.WRITE_UUID, segment, withoutResponse)) {
                return false;
            }
        }
        return true;
    }

    public static boolean writeOTA(byte cmd, byte[] payload, HBConnection connection, int writeVersion) {
        byte[] frame = writeVersion >= 1 ? OTAProtocol.createV1(cmd, payload) : OTAProtocol.create(cmd, payload);
        return connection.write(Service.OTA_SERVICE_UUID, Service.OTA_WRITE_UUID, frame, false);
    }
}
