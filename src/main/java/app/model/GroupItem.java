/*
 * Plain holder of a listed group, with its id, its entity type and a displayName that starts out
 * equal to name.
 */
package app.model;

/**
 * A group of devices of a home, as the cloud lists it.
 */
public class GroupItem {
    public long id;
    public String name;
    public String displayName;
    public String entityType;

    public GroupItem(long id, String name, String entityType) {
        this.id = id;
        this.name = name;
        this.displayName = name;
        this.entityType = entityType;
    }
}
