// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): Config Beacon Get
// (0x8009), a configuration message.
package no.nordicsemi.android.mesh.transport;

public class ConfigBeaconGet extends MeshMessage {
    public ConfigBeaconGet() {
        this.mParameters = new byte[0];
    }

    @Override
    public int getOpCode() { return 0x8009; }
}
