/*
 * Stores a tag's class and number as shorts, and reports the class as an int and the number as a
 * byte.
 */
package asn1;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** A tag given by two short slots: the class, and the number. */
public abstract class ShortTag extends Tag {
    private final short tagClass;
    private final short tagNumber;

    protected ShortTag(short tagClass, short tagNumber, DefaultConstructorMarker marker) {
        super(marker);
        this.tagClass = tagClass;
        this.tagNumber = tagNumber;
    }

    @Override
    public int getTagClass() {
        return tagClass;
    }

    public byte getTagNumber() {
        // The cast keeps only the low 8 bits, so 300 becomes 44.
        return (byte) tagNumber;
    }
}
