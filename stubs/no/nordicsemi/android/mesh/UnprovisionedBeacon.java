// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): the
// unprovisioned device beacon (type 0x00, device UUID, OOB information).
package no.nordicsemi.android.mesh;

import android.os.Parcel;

import java.nio.ByteBuffer;
import java.util.UUID;

public class UnprovisionedBeacon extends MeshBeacon {
    public static final Creator<UnprovisionedBeacon> CREATOR = new Creator<UnprovisionedBeacon>() {
        public UnprovisionedBeacon createFromParcel(Parcel in) { return new UnprovisionedBeacon(in.createByteArray()); }

        public UnprovisionedBeacon[] newArray(int size) { return new UnprovisionedBeacon[size]; }
    };

    public UnprovisionedBeacon(byte[] beaconData) {
        super(beaconData);
    }

    public UUID getUuid() {
        ByteBuffer buffer = ByteBuffer.wrap(beaconData, 1, 16);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(beaconData);
    }
}
