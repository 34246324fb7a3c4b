/*
 * A ShortTag that passes zero first and the caller's short as the second argument.
 */
package asn1;

public final class TrailingShortTag extends ShortTag {
    public TrailingShortTag(short value) {
        super((short) 0, value, null);
    }
}
