/*
 * An immutable Value that holds one float and compares, hashes and prints by that number.
 */
package asn1;

public final class FloatValue extends Value {
    private final float value;

    public FloatValue(float value) {
        super(null);
        this.value = value;
    }

    public final float getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof FloatValue)) {
            return false;
        } else {
            FloatValue that = (FloatValue) other;
            // Float.compare treats NaN as equal to itself and keeps 0.0f apart from -0.0f, so
            // equals stays in step with Float.hashCode.
            if (Float.compare(this.value, that.value) != 0) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        return Float.hashCode(this.value);
    }

    @Override
    public String toString() {
        return "FloatValue(value=" + this.value + ")";
    }
}
