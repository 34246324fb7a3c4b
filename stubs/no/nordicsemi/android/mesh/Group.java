// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): a row of the
// groups table, as GroupsDao_Impl reads and writes it.
package no.nordicsemi.android.mesh;

import java.util.UUID;

public class Group {
    public int id;
    private String name;
    private final int address;
    private final UUID addressLabel;
    private final int parentAddress;
    private final UUID parentAddressLabel;
    private final String meshUuid;

    public Group(int id, int address, UUID addressLabel, int parentAddress, UUID parentAddressLabel, String meshUuid) {
        this.id = id;
        this.address = address;
        this.addressLabel = addressLabel;
        this.parentAddress = parentAddress;
        this.parentAddressLabel = parentAddressLabel;
        this.meshUuid = meshUuid;
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public int getAddress() { return address; }

    public UUID getAddressLabel() { return addressLabel; }

    public int getParentAddress() { return parentAddress; }

    public UUID getParentAddressLabel() { return parentAddressLabel; }

    public String getMeshUuid() { return meshUuid; }
}
