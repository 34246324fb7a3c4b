/*
 * An immutable Value that wraps a long. Its type is separate from IntValue, so an instance never
 * equals an IntValue even when both hold the same number.
 */
package asn1;

public final class UnsignedIntValue extends Value {
    private final long value;

    public UnsignedIntValue(long value) {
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
        } else if (!(other instanceof UnsignedIntValue)) {
            return false;
        } else {
            UnsignedIntValue that = (UnsignedIntValue) other;
            // The long is compared bit for bit, so any stored pattern, including a negative one,
            // matches only itself.
            if (this.value != that.value) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.value);
    }

    @Override
    public String toString() {
        // Concatenation prints the raw long as a signed decimal, so a stored -1 appears as -1.
        return "UnsignedIntValue(value=" + this.value + ")";
    }
}
