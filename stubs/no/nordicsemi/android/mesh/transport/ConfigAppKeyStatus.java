// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): Config AppKey Status
// (0x8003): status code, then the packed NetKey and AppKey indexes.
package no.nordicsemi.android.mesh.transport;

public class ConfigAppKeyStatus extends MeshMessage {
    public ConfigAppKeyStatus(byte[] parameters) {
        this.mParameters = parameters;
    }

    public int getStatusCode() { return mParameters[0] & 0xFF; }

    public boolean isSuccessful() { return getStatusCode() == 0; }

    @Override
    public int getOpCode() { return 0x8003; }
}
