/*
 * A singleton ShortTag built with zero short arguments, whose getTagNumber always returns the
 * constant 24.
 */
package asn1;

public final class GeneralizedTimeTag extends ShortTag {
    public static final GeneralizedTimeTag INSTANCE = new GeneralizedTimeTag();

    private GeneralizedTimeTag() {
        super((short) 0, (short) 0, null);
    }

    public byte getTagNumber() {
        return 24;
    }
}
