// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): a mesh network: the
// columns the DAO keeps (UUID, name, timestamp, IV index, exclusions, selection) and, from an import,
// its keys, nodes and the provisioner's unicast address.
package no.nordicsemi.android.mesh;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

public class MeshNetwork {
    private final String meshUUID;
    private String meshName;
    private String id;
    private long timestamp;
    private boolean partial;
    private boolean lastSelected;
    private IvIndex ivIndex = new IvIndex(0, false);
    private Map<Integer, List<Integer>> networkExclusions;
    /**
     * The library exposes this list through getNetKeys; this stub has no such getter, only
     * getNetKey and getPrimaryNetworkKey.
     */
    final List<NetworkKey> netKeys = new ArrayList<>();
    final List<ApplicationKey> appKeys = new ArrayList<>();
    final List<ProvisionedMeshNode> nodes = new ArrayList<>();
    Integer provisionerAddress;
    int unicastAddress;

    public MeshNetwork(String meshUUID) {
        this.meshUUID = meshUUID;
    }

    public String getMeshUUID() { return meshUUID; }

    public String getMeshName() { return meshName; }

    public void setMeshName(String meshName) { this.meshName = meshName; }

    public String getId() { return id; }

    void setId(String id) { this.id = id; }

    public long getTimestamp() { return timestamp; }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public boolean isPartial() { return partial; }

    public void setPartial(boolean partial) { this.partial = partial; }

    public boolean isLastSelected() { return lastSelected; }

    public void setLastSelected(boolean lastSelected) { this.lastSelected = lastSelected; }

    public IvIndex getIvIndex() { return ivIndex; }

    public void setIvIndex(IvIndex ivIndex) { this.ivIndex = ivIndex; }

    public Map<Integer, List<Integer>> getNetworkExclusions() { return networkExclusions; }

    public void setNetworkExclusions(Map<Integer, List<Integer>> networkExclusions) { this.networkExclusions = networkExclusions; }

    public List<ApplicationKey> getAppKeys() { return appKeys; }

    public ApplicationKey getAppKey(int keyIndex) {
        for (ApplicationKey key : appKeys) if (key.getKeyIndex() == keyIndex) return key;
        return null;
    }

    public NetworkKey getNetKey(int keyIndex) {
        for (NetworkKey key : netKeys) if (key.getKeyIndex() == keyIndex) return key;
        return null;
    }

    public NetworkKey getPrimaryNetworkKey() {
        return getNetKey(0);
    }

    public List<ProvisionedMeshNode> getNodes() { return nodes; }

    public Integer getProvisionerAddress() { return provisionerAddress; }

    /**
     * The address given to the next provisioned node; it must be a free unicast address.
     */
    public boolean assignUnicastAddress(int address) {
        if (address < 1 || address > 0x7FFF) throw new IllegalArgumentException("Not a unicast address: " + address);
        for (ProvisionedMeshNode node : nodes) {
            if (node.getUnicastAddress() == address) throw new IllegalArgumentException("Address in use: " + address);
        }
        if (provisionerAddress != null && provisionerAddress == address) throw new IllegalArgumentException("Address in use: " + address);
        unicastAddress = address;
        return true;
    }
}
