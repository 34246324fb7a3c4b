/*
 * Tracks one candidate encoding of a byte text as an immutable state holding a token chain ending
 * at head, the current mode, the length of an open byte run and the running bit count. Each
 * transition returns a new state, so several candidates can be kept and compared with
 * isBetterThan. An open byte run becomes a token only through endShift, and toBitArray closes it
 * against the whole text before writing the tokens oldest first.
 */
package app.encoding;

import com.google.zxing.common.BitArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class EncodingState {
    private final Token head;
    private final int mode;
    private final int byteCount;
    private final int bitCount;
    private final int cost;

    static final EncodingState INITIAL_STATE = new EncodingState(Token.EMPTY, 0, 0, 0);

    private EncodingState(Token head, int mode, int byteCount, int bitCount) {
        this.head = head;
        this.mode = mode;
        this.byteCount = byteCount;
        this.bitCount = bitCount;
        this.cost = latchCost(byteCount);
    }

    /**
     * Run cost by length: 0 bytes gives 0, 1 to 31 give 10, 32 to 62 give 20, and more give 21.
     */
    private static int latchCost(int byteCount) {
        return byteCount > 62 ? 21 :
                byteCount > 31 ? 20 :
                byteCount > 0 ? 10 : 0;
    }

    int getMode() {
        return mode;
    }

    int getBitCount() {
        return bitCount;
    }

    int getByteCount() {
        return byteCount;
    }

    /**
     * Table entries pack the token value in the low 16 bits and its bit length above them. The
     * latch is added only when the mode changes, and the value is then written at 4 bits in mode 2
     * and at 5 bits otherwise. The result has a byte count of zero, so an open run is not carried
     * over.
     */
    EncodingState latchTo(int newMode, int value) {
        int newBitCount = bitCount;
        Token head = this.head;
        int mode = this.mode;
        if (newMode != mode) {
            int latch = EncoderTables.LATCH_TABLE[mode][newMode];
            head = head.add(latch & 0xFFFF, latch >> 16);
            newBitCount += latch >> 16;
        }

        int latchBits = newMode == 2 ? 4 : 5;
        head = head.add(value, latchBits);
        return new EncodingState(head, newMode, 0, newBitCount + latchBits);
    }

    /**
     * The shift code is written at the current mode's width and the value at 5 bits, and the mode
     * is kept; from mode 2 the count grows by 4 + 5 = 9.
     */
    EncodingState shiftTo(int mode, int value) {
        int forCode = this.mode == 2 ?
                4 : 5;
        Token head = this.head.add(EncoderTables.SHIFT_TABLE[this.mode][mode], forCode).add(value, 5);
        return new EncodingState(head, this.mode, 0, bitCount + forCode + 5);
    }

    EncodingState addCharacter(int i) {
        Token head = this.head;
        int mode = this.mode;
        int newBitCount = bitCount;

        // modes 2 and 4 latch back to mode 0 before a binary shift
        if (mode == 4 || mode == 2) {
            int latch = EncoderTables.LATCH_TABLE[mode][0];
            head = head.add(latch & 0xFFFF, latch >> 16);
            newBitCount += latch >> 16;
            mode = 0;
        }

        int newByteCount = byteCount;
        // The new byte costs 18 bits when it opens a run or is the 32nd byte, 9 when it is the
        // 63rd, and 8 otherwise; three bytes from an empty run cost 18 + 8 + 8 = 34.
        int n = newByteCount == 0 || newByteCount == 31 ?
                18 : newByteCount == 62 ?
                9 : 8;

        EncodingState newState = new EncodingState(head, mode, ++newByteCount, newBitCount + n);
        // close the shift once it reaches its maximum length
        if (newState.byteCount == 2078) {
            newState = newState.endShift(i + 1);
        }
        return newState;
    }

    EncodingState appendEci(int i) {
        EncodingState newState = shiftTo(4, 0);
        Token newHead = newState.head;
        // For code 26 the digits are written as the 3-bit count 2 and the 4-bit codes 4 and 8,
        // giving 3 + 8 = 11 bits; a negative code writes only a 3-bit zero.
        int newBitCount = 3;
        if (i < 0) {
            newHead = newHead.add(0, 3);
        } else if (i <= 999999) {
            byte[] eciDigits = Integer.toString(i).getBytes(StandardCharsets.ISO_8859_1);
            newHead = newHead.add(eciDigits.length, 3);
            for (byte digit : eciDigits) {
                newHead = newHead.add(digit - '0' + 2, 4);
            }
            newBitCount += 4 * eciDigits.length;
        } else {
            throw new IllegalArgumentException("ECI code must be between 0 and 999999");
        }

        return new EncodingState(newHead, mode, 0, bitCount + newBitCount);
    }

    /**
     * Charges this state the latch bits to the other state's mode plus the difference in run cost,
     * or 10 bits for an extra run, and a tie counts as better. For example, 100 bits with 5 run
     * bytes (cost 10) against 115 bits with 40 run bytes (cost 20) and a 0-bit latch gives 110 ≤
     * 115, so true.
     */
    boolean isBetterThan(EncodingState state) {
        int newModeBitCount = bitCount + (EncoderTables.LATCH_TABLE[mode][state.mode] >> 16);
        if (byteCount < state.byteCount) {
            newModeBitCount += state.cost - cost;
        } else if (byteCount > state.byteCount && state.byteCount > 0) {
            newModeBitCount += 10; // cost of an additional binary shift
        }
        return newModeBitCount <= state.bitCount;
    }

    /**
     * length is the run's end index in the text, so the run starts at length - byteCount; length
     * 10 with 3 pending bytes covers indices 7 to 9.
     */
    EncodingState endShift(int length) {
        if (byteCount == 0) {
            return this;
        }
        Token head = this.head.addBinaryShift(length - byteCount, byteCount);
        return new EncodingState(head, mode, 0, bitCount);
    }

    BitArray toBitArray(byte[] text) {
        List<Token> symbols = new ArrayList<>();
        // Follows previous links from the newest token back to null, so the second loop walks the
        // list backwards to write the oldest token first.
        for (Token symbol = endShift(text.length).head; symbol != null; symbol = symbol.getPrevious()) {
            symbols.add(symbol);
        }

        BitArray bits = new BitArray();
        for (int i = symbols.size() - 1; i >= 0; i--) {
            symbols.get(i).appendTo(bits, text);
        }

        return bits;
    }

    @Override
    public String toString() {
        return String.format("%s bits=%d bytes=%d", EncoderTables.MODE_NAMES[mode], bitCount, byteCount);
    }
}
