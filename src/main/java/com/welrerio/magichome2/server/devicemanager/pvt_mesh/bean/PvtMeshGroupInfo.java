/*
 * Read-only pair of a mesh group's id and its mesh address, which is a primitive int and so is
 * never null.
 */
package com.welrerio.magichome2.server.devicemanager.pvt_mesh.bean;

import androidx.annotation.Keep;

@Keep
public class PvtMeshGroupInfo {
    private long id;
    private int meshAddress;

    public PvtMeshGroupInfo(long id, int meshAddress) {
        this.id = id;
        this.meshAddress = meshAddress;
    }

    public long getId() {
        return id;
    }

    public int getMeshAddress() {
        return meshAddress;
    }
}
