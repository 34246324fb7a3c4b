/*
 * A ShortTag with no state of its own, constructed with both short arguments set to zero.
 */
package asn1;

public final class EmptyTag extends ShortTag {
    public EmptyTag() {
        super((short) 0, (short) 0, null);
    }
}
