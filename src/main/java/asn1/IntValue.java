/*
 * An immutable Value that holds a signed long and bases equality and hashing on that number.
 */
package asn1;

public final class IntValue extends Value {
    private final long value;

    public IntValue(long value) {
        super(null);
        this.value = value;
    }

    public final long getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof IntValue)) {
            return false;
        } else {
            IntValue that = (IntValue) other;
            // A plain != on longs is exact, so two values are equal only when every bit matches.
            if (this.value != that.value) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the upper and lower 32 bits together, which agrees with equals.
        return Long.hashCode(this.value);
    }

    @Override
    public String toString() {
        return "IntValue(value=" + this.value + ")";
    }
}
