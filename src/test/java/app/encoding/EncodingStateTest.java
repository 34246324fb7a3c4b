/*
 * Builds an encoding state from one latch and one character, then checks the exact bit string
 * toBitArray writes for a two-byte text and that getBitCount predicts its length.
 */
package app.encoding;

import static org.junit.Assert.assertEquals;

import com.google.zxing.common.BitArray;

import org.junit.Test;

public class EncodingStateTest {

    /** "1" in digit mode, then a byte in a binary shift, which first latches back to upper. */
    @Test
    public void writesLatchesValuesAndABinaryShift() {
        byte[] text = {'1', (byte) 0xAB};
        EncodingState state = EncodingState.INITIAL_STATE.latchTo(2, 3).addCharacter(1);
        assertEquals(0, state.getMode());
        assertEquals(1, state.getByteCount());
        BitArray bits = state.toBitArray(text);
        StringBuilder written = new StringBuilder();
        // Bit i becomes position i of the string, so the expected text lists the bits in the order
        // they were written.
        for (int i = 0; i < bits.getSize(); i++) {
            written.append(bits.get(i) ? '1' : '0');
        }
        // D/L 30, digit "1" as 3, U/L 14, B/S 31, length 1, then the byte.
        assertEquals("11110" + "0011" + "1110" + "11111" + "00001" + "10101011", written.toString());
        // The six groups add up to 5+4+4+5+5+8 = 31 bits.
        assertEquals(written.length(), state.getBitCount());
    }
}
