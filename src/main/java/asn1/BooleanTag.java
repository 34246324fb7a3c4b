/*
 * A ShortTag built with two zero short arguments that also holds an immutable boolean flag, read
 * through getFlag.
 */
package asn1;

public final class BooleanTag extends ShortTag {
    private final boolean flag;

    public BooleanTag(boolean flag) {
        super((short) 0, (short) 0, null);
        this.flag = flag;
    }

    public final boolean getFlag() {
        return this.flag;
    }
}
