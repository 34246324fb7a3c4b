/*
 * Holds a mesh device's id, MAC and free-form property map, from which the mesh address is read on
 * demand.
 */
package com.welrerio.magichome2.server.devicemanager.pvt_mesh.bean;

import androidx.annotation.Keep;

import java.util.Map;

@Keep
public class PvtMeshDeviceInfo {
    private long id;
    private String mac;
    private Map<String, Object> property;


    public PvtMeshDeviceInfo(long id, String mac, Map<String, Object> property) {
        this.id = id;
        this.mac = mac;
        this.property = property;
    }

    public long getId() {
        return id;
    }

    public String getMac() {
        return mac;
    }

    public Integer getMeshAddress() {
        Object meshAddress = property.get("meshAddress");
        if(meshAddress != null){
            // Parsing through the value's string form accepts both numbers and text, so 12.0 gives
            // 12. Fractions are cut toward zero, and non-numeric text throws
            // NumberFormatException.
            return (int)Double.parseDouble(meshAddress.toString());
        }
        return null;
    }
}
