/*
 * Read-only snapshot of a mesh network, whether a connection is up, and which device is connected.
 * The device id is a boxed Long, so it may be null.
 */
package com.welrerio.magichome2.server.devicemanager.pvt_mesh.bean;

import androidx.annotation.Keep;

@Keep
public class MeshNetworkStateResponse {

    private PvtMeshNetwork meshNetwork;
    private boolean isConnected;
    private Long connectDeviceId;

    public MeshNetworkStateResponse(PvtMeshNetwork meshNetwork, boolean isConnected, Long connectDeviceId) {
        this.meshNetwork = meshNetwork;
        this.isConnected = isConnected;
        this.connectDeviceId = connectDeviceId;
    }

    public Long getConnectDeviceId() {
        return connectDeviceId;
    }

    public PvtMeshNetwork getMeshNetwork() {
        return meshNetwork;
    }

    public boolean isConnected() {
        return isConnected;
    }
}
