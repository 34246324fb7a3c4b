/*
 * A ShortTag that passes zero first and the caller's value as the second short argument.
 */
package asn1;

public final class LowShortTag extends ShortTag {
    public LowShortTag(short value) {
        super((short) 0, value, null);
    }
}
