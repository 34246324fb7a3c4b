/*
 * A ShortTag that takes its first short argument from the caller and sets the second to zero.
 */
package asn1;

public final class HighShortTag extends ShortTag {
    public HighShortTag(short value) {
        super(value, (short) 0, null);
    }
}
