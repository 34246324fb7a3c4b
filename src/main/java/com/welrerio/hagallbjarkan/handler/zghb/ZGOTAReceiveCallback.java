/*
 * Decodes each OTA notification and hands it to the ResultFuture of the current step. A future
 * must already be set when the device answers, because frames that arrive while none is set are
 * dropped.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;
import com.welrerio.hagallbjarkan.protocol.zgble.OTAProtocol;
import com.welrerio.hagallbjarkan.protocol.zgble.OTAResponse;
import com.welrerio.hagallbjarkan.utils.ResultFuture;

import java.util.UUID;

/** Completes the future of the OTA step under way with the next frame the device sends. */
public class ZGOTAReceiveCallback implements ReceiveCallback {
    /**
     * volatile so the notification thread sees a future set by another thread.
     */
    private volatile ResultFuture<OTAResponse> resultFuture;

    public void setResultFuture(ResultFuture<OTAResponse> resultFuture) {
        this.resultFuture = resultFuture;
    }

    @Override
    public void onCharacteristicChanged(UUID uuid, byte[] value) {
        OTAResponse response = OTAProtocol.decoder(value);
        // Read once into a local so the null check and setValue use the same future even if it is
        // swapped meanwhile. Because the first value wins, later frames for an already completed
        // future are ignored.
        ResultFuture<OTAResponse> future = resultFuture;
        if (response != null && future != null) {
            future.setValue(response);
        }
    }

    @Override
    public void onCharacteristicRead(UUID uuid, byte[] value) {
    }
}
