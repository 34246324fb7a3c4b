// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): a vendor model
// message received; its opcode is the 6-bit vendor opcode of the 3-byte access opcode.
package no.nordicsemi.android.mesh.transport;

public class VendorModelMessageStatus extends MeshMessage {
    private final AccessMessage message;

    /**
     * modelIdentifier is dropped; the library keeps it for getModelIdentifier.
     */
    public VendorModelMessageStatus(AccessMessage message, int modelIdentifier) {
        this.message = message;
        this.mParameters = message.getParameters();
    }

    public AccessMessage getMessage() { return message; }

    @Override
    public int getOpCode() { return message.getOpCode() >> 16 & 0x3F; }
}
