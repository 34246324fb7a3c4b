/*
 * A ShortTag with no state of its own, built with zero and 4 as its short arguments.
 */
package asn1;

public final class OctetTag extends ShortTag {
    public OctetTag() {
        super((short) 0, (short) 4, null);
    }
}
