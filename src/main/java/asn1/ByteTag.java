/*
 * A ShortTag with no state of its own, built with zero and 8 as its two short arguments.
 */
package asn1;

public final class ByteTag extends ShortTag {
    public ByteTag() {
        super((short) 0, (short) 8, null);
    }
}
