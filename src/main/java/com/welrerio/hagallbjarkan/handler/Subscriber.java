/*
 * BaseHandler.publish calls this with the opcode, payload and sending device.
 */
package com.welrerio.hagallbjarkan.handler;

import com.welrerio.hagallbjarkan.device.BaseDevice;

public interface Subscriber {
    void onArrival(int what, byte[] payload, BaseDevice device);
}
