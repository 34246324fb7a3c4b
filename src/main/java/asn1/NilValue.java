/*
 * Holds the one shared instance of a stateless Value, which is reachable only through INSTANCE.
 */
package asn1;

public final class NilValue extends Value {
    public static final NilValue INSTANCE = new NilValue();

    private NilValue() {
        super(null);
    }
}
