/*
 * Provides a single shared Value instance with no fields, available only through INSTANCE.
 */
package asn1;

public final class NoneValue extends Value {
    public static final NoneValue INSTANCE = new NoneValue();

    private NoneValue() {
        super(null);
    }
}
