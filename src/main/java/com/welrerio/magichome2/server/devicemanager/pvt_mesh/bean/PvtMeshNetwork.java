/*
 * Describes one mesh network by id, name, password and LTK, with value equality. Two instances
 * built from the same four values can be used interchangeably as map keys or set members.
 */
package com.welrerio.magichome2.server.devicemanager.pvt_mesh.bean;

import androidx.annotation.Keep;

import java.util.Objects;

@Keep
public class PvtMeshNetwork {
    private long meshId;
    private String meshName;
    private String meshPassword;
    private String meshLtk;


    public PvtMeshNetwork(long meshId, String meshName, String meshPassword, String meshLtk) {
        this.meshId = meshId;
        this.meshName = meshName;
        this.meshPassword = meshPassword;
        this.meshLtk = meshLtk;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // base instance, which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) return false;
        PvtMeshNetwork that = (PvtMeshNetwork) obj;

        return meshId == that.meshId &&
                Objects.equals(meshName, that.meshName) &&
                Objects.equals(meshPassword, that.meshPassword) &&
                Objects.equals(meshLtk, that.meshLtk);
    }

    public long getMeshId() {
        return meshId;
    }

    public String getMeshLtk() {
        return meshLtk;
    }

    public String getMeshName() {
        return meshName;
    }

    public String getMeshPassword() {
        return meshPassword;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal networks always share a hash
        // code. Null strings are allowed.
        return Objects.hash(meshId, meshName, meshPassword, meshLtk);
    }
}
