// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): a mesh access
// message: its opcode and parameters.
package no.nordicsemi.android.mesh.transport;

public abstract class MeshMessage {
    protected byte[] mParameters;

    public abstract int getOpCode();

    public byte[] getParameters() { return mParameters; }
}
