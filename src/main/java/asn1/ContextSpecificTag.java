/*
 * A Tag identified by a number the caller supplies. Its class is set to 1 for every instance, and
 * equality, hashing and toString use only the number.
 */
package asn1;

public final class ContextSpecificTag extends Tag {
    private final int tagNumber;
    private final int tagClass;

    public ContextSpecificTag(int number) {
        super(null);
        this.tagNumber = number;
        // Every constructor call sets the class to 1, so tagClass never differs between instances.
        this.tagClass = 1;
    }

    @Override
    public int getTagClass() {
        return this.tagClass;
    }

    public final int getTagNumber() {
        return this.tagNumber;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ContextSpecificTag)) {
            return false;
        } else {
            ContextSpecificTag that = (ContextSpecificTag) other;
            // Only tagNumber is compared. Because tagClass is always 1, leaving it out cannot make
            // two tags with different fields equal.
            if (this.tagNumber != that.tagNumber) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        // Hashes the number alone, matching equals, so any two tags numbered 3 share a hash.
        return Integer.hashCode(this.tagNumber);
    }

    @Override
    public String toString() {
        return "ContextSpecificTag(tagNumber=" + this.tagNumber + ")";
    }
}
