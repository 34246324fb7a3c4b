/*
 * Lookup tables for switching between the five Aztec text modes, indexed [from][to]. A zero on the
 * diagonal means the encoder is already in that mode, so no switch is needed.
 */
package app.encoding;

/**
 * Aztec mode switches, by mode: 0 upper, 1 lower, 2 digit, 3 mixed, 4 punctuation. A latch entry
 * holds its code sequence in the low 16 bits and the sequence's bit length above them.
 */
final class EncoderTables {

    static final String[] MODE_NAMES = {"UPPER", "LOWER", "DIGIT", "MIXED", "PUNCT"};

    /**
     * latch packs a width and a code: latch(5, 28) is (5 << 16) + 28 = 327708, so entry >> 16
     * gives 5 bits and entry & 0xFFFF gives 28. Two codes are joined as (29 << 5) + 30 = 958 in 10
     * bits. In the digit row the first code is 4 bits wide.
     */
    static final int[][] LATCH_TABLE = {
            {0, latch(5, 28), latch(5, 30), latch(5, 29), latch(10, (29 << 5) + 30)},
            {latch(9, (30 << 4) + 14), 0, latch(5, 30), latch(5, 29), latch(10, (29 << 5) + 30)},
            {latch(4, 14), latch(9, (14 << 5) + 28), 0, latch(9, (14 << 5) + 29),
                    latch(14, (14 << 10) + (29 << 5) + 30)},
            {latch(5, 29), latch(5, 28), latch(10, (29 << 5) + 30), 0, latch(5, 30)},
            {latch(5, 31), latch(10, (31 << 5) + 28), latch(10, (31 << 5) + 30), latch(10, (31 << 5) + 29), 0},
    };

    /** Shift codes (one character in the target mode); -1 where no shift exists. */
    static final int[][] SHIFT_TABLE = {
            {-1, -1, -1, -1, 0},
            {28, -1, -1, -1, 0},
            {15, -1, -1, -1, 0},
            {-1, -1, -1, -1, 0},
            {-1, -1, -1, -1, -1},
    };

    private EncoderTables() {
    }

    private static int latch(int bitCount, int code) {
        return (bitCount << 16) + code;
    }
}
