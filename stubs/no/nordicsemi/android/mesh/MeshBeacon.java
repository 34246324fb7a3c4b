// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): a mesh beacon
// carried in an advertisement.
package no.nordicsemi.android.mesh;

import android.os.Parcelable;

public abstract class MeshBeacon implements Parcelable {
    protected final byte[] beaconData;

    protected MeshBeacon(byte[] beaconData) {
        this.beaconData = beaconData;
    }

    @Override
    public int describeContents() { return 0; }
}
