// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): the Provisioning
// Capabilities PDU's 11 parameter bytes: elements, algorithms, public key type, static OOB, output
// OOB size and actions, input OOB size and actions.
package no.nordicsemi.android.mesh.provisionerstates;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.mesh.utils.AuthenticationOOBMethods;

public class ProvisioningCapabilities {
    private final byte[] data;

    public ProvisioningCapabilities(byte[] data) {
        this.data = data;
    }

    public byte[] getData() { return data; }

    public int getNumberOfElements() { return data[0] & 0xFF; }

    public List<AuthenticationOOBMethods> getAvailableOOBTypes() {
        List<AuthenticationOOBMethods> types = new ArrayList<>();
        types.add(AuthenticationOOBMethods.NO_OOB_AUTHENTICATION);
        if (data[4] != 0) types.add(AuthenticationOOBMethods.STATIC_OOB_AUTHENTICATION);
        if (data[5] != 0) types.add(AuthenticationOOBMethods.OUTPUT_OOB_AUTHENTICATION);
        if (data[8] != 0) types.add(AuthenticationOOBMethods.INPUT_OOB_AUTHENTICATION);
        return types;
    }
}
