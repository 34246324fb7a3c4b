// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): a provisioned node:
// its device UUID, unicast address and device key.
package no.nordicsemi.android.mesh.transport;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class ProvisionedMeshNode implements Parcelable {
    public static final Creator<ProvisionedMeshNode> CREATOR = new Creator<ProvisionedMeshNode>() {
        public ProvisionedMeshNode createFromParcel(Parcel in) {
            return new ProvisionedMeshNode(UUID.fromString(in.readString()), in.readInt(), in.createByteArray());
        }

        public ProvisionedMeshNode[] newArray(int size) { return new ProvisionedMeshNode[size]; }
    };
    private final UUID uuid;
    private final int unicastAddress;
    private final byte[] deviceKey;

    public ProvisionedMeshNode(UUID uuid, int unicastAddress, byte[] deviceKey) {
        this.uuid = uuid;
        this.unicastAddress = unicastAddress;
        this.deviceKey = deviceKey;
    }

    public UUID getUuid() { return uuid; }

    public int getUnicastAddress() { return unicastAddress; }

    public byte[] getDeviceKey() { return deviceKey; }

    @Override
    public int describeContents() { return 0; }

    /**
     * Only the UUID, address and device key are parcelled, in the order createFromParcel reads
     * them back; the library's node parcels far more of its state.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid.toString());
        dest.writeInt(unicastAddress);
        dest.writeByteArray(deviceKey);
    }
}
