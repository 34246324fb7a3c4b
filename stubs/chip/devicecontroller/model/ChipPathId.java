/* Stand-in for the Matter (CHIP) Android controller's path id (device SDK, not served): called members only. */
package chip.devicecontroller.model;

public final class ChipPathId {
    public enum IdType { Concrete, Wildcard }

    private final long id;
    private final IdType type;

    private ChipPathId(long id, IdType type) {
        this.id = id;
        this.type = type;
    }

    public static ChipPathId forId(long id) {
        return new ChipPathId(id, IdType.Concrete);
    }

    public long getId() {
        return id;
    }

    public IdType getType() {
        return type;
    }
}
