/*
 * Supplies a single shared Value instance, reachable only through INSTANCE, with no state of its
 * own.
 */
package asn1;

public final class AbsentValue extends Value {
    public static final AbsentValue INSTANCE = new AbsentValue();

    private AbsentValue() {
        super(null);
    }
}
