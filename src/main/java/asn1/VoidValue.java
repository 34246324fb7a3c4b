/*
 * Provides a single shared, stateless Value instance that is obtainable only through INSTANCE.
 */
package asn1;

public final class VoidValue extends Value {
    public static final VoidValue INSTANCE = new VoidValue();

    private VoidValue() {
        super(null);
    }
}
