/*
 * Feeds every notification from the device into one decoder kept for the life of this callback.
 * When a segment completes a message, its command id and payload go to the handler together with
 * the device. Reads are ignored.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.protocol.zgble.LowerTransportLayerDecoder;
import com.welrerio.hagallbjarkan.protocol.zgble.UpperTransportLayer;

import java.util.UUID;

/** Reassembles a device's notifications and publishes each message under its command id. */
public class ZGHBReceiveCallback implements ReceiveCallback {
    private final ZGHBDevice device;
    private final BaseHandler handler;
    /**
     * Holds the partial message between notifications.
     */
    private final LowerTransportLayerDecoder decoder = new LowerTransportLayerDecoder();

    public ZGHBReceiveCallback(ZGHBDevice device, BaseHandler handler) {
        this.device = device;
        this.handler = handler;
    }

    @Override
    public void onCharacteristicChanged(UUID uuid, byte[] value) {
        // Null while the message still waits for segments, or after a segment broke the sequence;
        // the characteristic uuid is not checked.
        UpperTransportLayer transport = decoder.getTransport(value);
        if (transport != null) {
            // & 0xFF turns the signed byte into 0 to 255; for example cmdId (byte) 0x90, which is
            // -112, is published as 144.
            handler.publish(transport.getCmdId() & 0xFF, transport.getPayload(), device);
        }
    }

    @Override
    public void onCharacteristicRead(UUID uuid, byte[] value) {
    }
}
