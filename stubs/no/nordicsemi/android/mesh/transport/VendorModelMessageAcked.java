// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): an acknowledged
// vendor model message; on air its opcode is 11xxxxxx followed by the company id, low byte first.
package no.nordicsemi.android.mesh.transport;

import no.nordicsemi.android.mesh.ApplicationKey;

public class VendorModelMessageAcked extends MeshMessage {
    private final ApplicationKey appKey;
    private final int modelIdentifier;
    private final int companyIdentifier;
    private final int opCode;

    public VendorModelMessageAcked(ApplicationKey appKey, int modelId, int companyIdentifier, int opCode, byte[] parameters) {
        this.appKey = appKey;
        this.modelIdentifier = modelId;
        this.companyIdentifier = companyIdentifier;
        this.opCode = opCode;
        this.mParameters = parameters;
    }

    public ApplicationKey getAppKey() { return appKey; }

    @Override
    public int getOpCode() {
        return (0xC0 | opCode & 0x3F) << 16 | (companyIdentifier & 0xFF) << 8 | companyIdentifier >> 8 & 0xFF;
    }
}
