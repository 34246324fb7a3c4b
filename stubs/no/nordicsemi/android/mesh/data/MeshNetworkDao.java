// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): the DAO that the
// tree's MeshNetworkDao_Impl implements.
package no.nordicsemi.android.mesh.data;

import java.util.List;

import no.nordicsemi.android.mesh.MeshNetwork;

public interface MeshNetworkDao {
    void insert(MeshNetwork network);

    void update(List<MeshNetwork> networks);

    void update(MeshNetwork network);

    void delete(MeshNetwork network);

    void update(String meshUuid, boolean lastSelected);

    void update(String meshUuid, String meshName, long timestamp, boolean partial, String ivIndex, boolean lastSelected, String exclusions);

    void deleteAll();

    MeshNetwork getMeshNetwork(String uuid);

    MeshNetwork getMeshNetwork(boolean lastSelected);

    List<MeshNetwork> getMeshNetworks();
}
