/*
 * A ShortTag with no state of its own, built by passing zero for both short arguments.
 */
package asn1;

public final class BlankTag extends ShortTag {
    public BlankTag() {
        super((short) 0, (short) 0, null);
    }
}
