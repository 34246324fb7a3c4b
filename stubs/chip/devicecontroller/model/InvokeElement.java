/* Stand-in for the Matter (CHIP) Android controller's command invoke element (device SDK, not served): called members only. */
package chip.devicecontroller.model;

import java.util.Optional;

public final class InvokeElement {
    private final ChipPathId endpointId;
    private final ChipPathId clusterId;
    private final ChipPathId commandId;
    private final Optional<Integer> groupId;
    private final byte[] tlv;
    private final String json;

    private InvokeElement(ChipPathId endpointId, ChipPathId clusterId, ChipPathId commandId, Optional<Integer> groupId,
            byte[] tlv, String json) {
        this.endpointId = endpointId;
        this.clusterId = clusterId;
        this.commandId = commandId;
        this.groupId = groupId;
        this.tlv = tlv;
        this.json = json;
    }

    public static InvokeElement newInstance(long endpointId, long clusterId, long commandId, byte[] tlv, String json) {
        return new InvokeElement(ChipPathId.forId(endpointId), ChipPathId.forId(clusterId), ChipPathId.forId(commandId),
                Optional.empty(), tlv, json);
    }

    public ChipPathId getEndpointId() {
        return endpointId;
    }

    public ChipPathId getClusterId() {
        return clusterId;
    }

    public ChipPathId getCommandId() {
        return commandId;
    }

    public Optional<Integer> getGroupId() {
        return groupId;
    }

    public byte[] getTlvByteArray() {
        return tlv;
    }

    public String getJsonString() {
        return json;
    }
}
