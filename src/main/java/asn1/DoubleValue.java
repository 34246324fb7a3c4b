/*
 * An immutable Value that holds one double and compares, hashes and prints by that number.
 */
package asn1;

public final class DoubleValue extends Value {
    private final double value;

    public DoubleValue(double value) {
        super(null);
        this.value = value;
    }

    public final double getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof DoubleValue)) {
            return false;
        } else {
            DoubleValue that = (DoubleValue) other;
            // Double.compare is used instead of != so that NaN equals NaN and 0.0 stays apart from
            // -0.0. This keeps equals reflexive and in step with Double.hashCode.
            if (Double.compare(this.value, that.value) != 0) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        return Double.hashCode(this.value);
    }

    @Override
    public String toString() {
        return "DoubleValue(value=" + this.value + ")";
    }
}
