/*
 * Root of the tag types; each subclass reports its class through getTagClass.
 */
package asn1;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Base of the TLV element tags (a sealed type: only the classes of this package extend it). */
public abstract class Tag {
    protected Tag(DefaultConstructorMarker marker) {
    }

    public abstract int getTagClass();
}
