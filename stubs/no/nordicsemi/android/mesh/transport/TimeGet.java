// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): Time Get (0x8237),
// sent with an application key.
package no.nordicsemi.android.mesh.transport;

import no.nordicsemi.android.mesh.ApplicationKey;

public class TimeGet extends MeshMessage {
    private final ApplicationKey appKey;

    public TimeGet(ApplicationKey appKey) {
        this.appKey = appKey;
        this.mParameters = new byte[0];
    }

    public ApplicationKey getAppKey() { return appKey; }

    @Override
    public int getOpCode() { return 0x8237; }
}
