/*
 * Holds an Aztec encoding as an immutable chain that links backward. add and addBinaryShift each
 * return a new token that points at the current one, so candidate encodings can share a common
 * prefix. appendTo writes the bits of one token only, so writing a whole chain means collecting
 * the tokens back to EMPTY and appending them in reverse order.
 */
package app.encoding;

import com.google.zxing.common.BitArray;

/**
 * One step of an Aztec high-level encoding, linked to the step before it: a code of a given bit
 * width, or a binary shift over a run of the text's bytes. EMPTY starts every chain.
 */
final class Token {

    /**
     * EMPTY has a width of 0, so its appendTo writes no bits.
     */
    static final Token EMPTY = new Token(null, 0, 0, false);

    private final Token previous;
    // The code, or for a binary shift the index of its first byte in the text.
    private final int value;
    // The code's width, or for a binary shift its byte count.
    private final int count;
    private final boolean binaryShift;

    private Token(Token previous, int value, int count, boolean binaryShift) {
        this.previous = previous;
        this.value = value;
        this.count = count;
        this.binaryShift = binaryShift;
    }

    Token getPrevious() {
        return previous;
    }

    Token add(int value, int bitCount) {
        return new Token(this, value, bitCount, false);
    }

    Token addBinaryShift(int start, int byteCount) {
        return new Token(this, start, byteCount, true);
    }

    /**
     * A binary shift is B/S (31) and a 5-bit length for up to 31 bytes; 32 to 62 bytes take two
     * such shifts of 31 and the rest; longer runs take one B/S with 5 zero bits and an 11-bit
     * length less 31.
     */
    void appendTo(BitArray bits, byte[] text) {
        if (!binaryShift) {
            bits.appendBits(value, count);
            return;
        }
        // Example: 40 bytes give a B/S with length 31 and 31 bytes, then at i == 31 a second B/S
        // with length 9 and the last 9 bytes.
        for (int i = 0; i < count; i++) {
            if (i == 0 || (i == 31 && count <= 62)) {
                bits.appendBits(31, 5);
                if (count > 62) {
                    bits.appendBits(count - 31, 16);
                } else {
                    bits.appendBits(i == 0 ? Math.min(count, 31) : count - 31, 5);
                }
            }
            // Only the low 8 bits are written, so a negative byte still comes out as its unsigned
            // value.
            bits.appendBits(text[value + i], 8);
        }
    }
}
