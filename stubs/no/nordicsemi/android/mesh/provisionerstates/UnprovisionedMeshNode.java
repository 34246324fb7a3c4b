// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): a node being
// provisioned: its device UUID and, once received, its capabilities.
package no.nordicsemi.android.mesh.provisionerstates;

import java.util.UUID;

public class UnprovisionedMeshNode {
    private final UUID deviceUuid;
    private ProvisioningCapabilities provisioningCapabilities;

    public UnprovisionedMeshNode(UUID deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public UUID getDeviceUuid() { return deviceUuid; }

    public ProvisioningCapabilities getProvisioningCapabilities() { return provisioningCapabilities; }

    public void setProvisioningCapabilities(ProvisioningCapabilities capabilities) {
        this.provisioningCapabilities = capabilities;
    }
}
