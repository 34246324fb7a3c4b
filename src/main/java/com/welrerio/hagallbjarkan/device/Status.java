/*
 * BaseDevice parcels these by ordinal, so their order matters.
 */
package com.welrerio.hagallbjarkan.device;

public enum Status {
    ONLINE, OFFLINE, CONNECTED, DISCONNECT
}
