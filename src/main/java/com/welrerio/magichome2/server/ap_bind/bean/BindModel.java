/*
 * Two binding modes, chosen by constant name; they carry no data or behavior.
 */
package com.welrerio.magichome2.server.ap_bind.bean;

public enum BindModel {
    Wifi_Ble,
    /**
     * SigMesh网关配网
     */
    sig_mesh_gateway
}
