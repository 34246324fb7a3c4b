/*
 * A ShortTag with no state of its own, constructed with zero for both short arguments.
 */
package asn1;

public final class DefaultTag extends ShortTag {
    public DefaultTag() {
        super((short) 0, (short) 0, null);
    }
}
