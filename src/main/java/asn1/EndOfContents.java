/*
 * A singleton Tag whose class is always 0. The static block assigns that class before it creates
 * the only instance, INSTANCE.
 */
package asn1;

public final class EndOfContents extends Tag {
    private static final int TAG_CLASS;
    public static final EndOfContents INSTANCE;

    static {
        TAG_CLASS = 0;
        INSTANCE = new EndOfContents();
    }

    private EndOfContents() {
        super(null);
    }

    @Override
    public int getTagClass() {
        return TAG_CLASS;
    }
}
