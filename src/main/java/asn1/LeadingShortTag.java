/*
 * A ShortTag that takes its first short argument from the caller and passes zero as the second.
 */
package asn1;

public final class LeadingShortTag extends ShortTag {
    public LeadingShortTag(short value) {
        super(value, (short) 0, null);
    }
}
