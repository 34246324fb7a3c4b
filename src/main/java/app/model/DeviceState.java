/*
 * Plain holder of a device's reported state, with the on flags worked out from the state text.
 */
package app.model;

/**
 * A cloud device's reported state: online, its state text ("on" or "off") and entity type.
 * anyOn/allOn say whether the light is on, as a group's members would.
 */
public class DeviceState {
    public boolean online;
    public String state;
    public String entityType;
    public boolean anyOn;
    public boolean allOn;

    public DeviceState(boolean online, String state, String entityType) {
        this.online = online;
        this.state = state;
        this.entityType = entityType;
        // Compared ignoring case, so "ON" counts as on; a null state gives false.
        this.anyOn = "on".equalsIgnoreCase(state);
        this.allOn = this.anyOn;
    }
}
