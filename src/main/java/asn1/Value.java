/*
 * Root of the value types; the constructor ignores its marker argument.
 */
package asn1;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Base of the TLV element values (a sealed type: only the classes of this package extend it). */
public abstract class Value {
    protected Value(DefaultConstructorMarker marker) {
    }
}
