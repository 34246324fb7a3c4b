// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): the DAO that the
// tree's GroupsDao_Impl implements.
package no.nordicsemi.android.mesh.data;

import java.util.List;

import no.nordicsemi.android.mesh.Group;

public interface GroupsDao {
    void insert(List<Group> groups);

    void update(List<Group> group);

    void deleteAll();

    List<Group> loadGroups(String meshUuid);
}
