/*
 * Service type SigBindDeviceServer registers under, offering lookup of a scanned mesh device by
 * mark.
 */
package com.welrerio.magichome2.server.device_bind;

import com.welrerio.magichome2.sigmesh.ZGSigMeshApi;

import service.CommandHandler;

public interface SigBindDeviceService extends CommandHandler {
    ZGSigMeshApi.ExtendedBluetoothDevice getScanDevice(String deviceMark);
}
