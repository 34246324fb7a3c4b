/*
 * Plain holder of a listed device. displayName starts out as name, and status keeps the device's
 * reported state.
 */
package app.model;

/**
 * A device of a home, as the cloud lists it.
 */
public class DeviceItem {
    public long id;
    public String name;
    public String displayName;
    public String entityType;
    public DeviceState status;

    public DeviceItem(long id, String name, String entityType, DeviceState status) {
        this.id = id;
        this.name = name;
        this.displayName = name;
        this.entityType = entityType;
        this.status = status;
    }
}
