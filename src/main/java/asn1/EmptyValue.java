/*
 * Holds the one shared instance of a stateless Value, which is obtainable only through INSTANCE.
 */
package asn1;

public final class EmptyValue extends Value {
    public static final EmptyValue INSTANCE = new EmptyValue();

    private EmptyValue() {
        super(null);
    }
}
