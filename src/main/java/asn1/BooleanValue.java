/*
 * An immutable Value that wraps one boolean and bases its equality, hashing and string form on
 * that boolean alone.
 */
package asn1;

public final class BooleanValue extends Value {
    private final boolean value;

    public BooleanValue(boolean value) {
        super(null);
        this.value = value;
    }

    public final boolean getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof BooleanValue)) {
            return false;
        } else {
            BooleanValue that = (BooleanValue) other;
            // Two instances are equal exactly when their booleans match, so two separately built
            // true values are equal.
            if (this.value != that.value) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        // Maps true to 1 and false to 0, which keeps hashing consistent with equals.
        return this.value ? 1 : 0;
    }

    @Override
    public String toString() {
        return "BooleanValue(value=" + this.value + ")";
    }
}
