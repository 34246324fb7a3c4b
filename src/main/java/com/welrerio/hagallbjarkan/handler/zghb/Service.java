/*
 * Holds constants only. The UUIDs are 16-bit short identifiers on the Bluetooth base UUID, grouped
 * as one write and one read characteristic under each service.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import java.util.UUID;

/** GATT layout of the ZG controllers: a command service and a firmware-update service. */
public class Service {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    /**
     * Pass with SERVICE_UUID to HBConnection, which looks characteristics up within their service.
     */
    public static final UUID WRITE_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID READ_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_SERVICE_UUID = UUID.fromString("0000fe00-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_WRITE_UUID = UUID.fromString("0000fe01-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_READ_UUID = UUID.fromString("0000fe02-0000-1000-8000-00805f9b34fb");
}
