/*
 * Builds a 144-codeword MaxiCode message by hand and adds Reed-Solomon check codewords over the
 * 64-element field. It then damages two codewords, lays the result out as a 30x33 module grid, and
 * expects MaxiCodeDecoder to recover the text.
 */
package codec.qr;

import static org.junit.Assert.assertEquals;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;

import org.junit.Test;

public class MaxiCodeDecoderTest {

    /** A mode 4 MaxiCode symbol holding "HELLO" (code set A), with two codewords damaged. */
    @Test
    public void decodesASymbolCorrectingDamagedCodewords() throws Exception {
        int[] codewords = new int[144];
        codewords[0] = 4;
        int[] hello = {8, 5, 12, 12, 15};
        System.arraycopy(hello, 0, codewords, 1, hello.length);
        // Fills the data positions up to 103 with 33, skipping 10 to 19, which receive the primary
        // block's check codewords.
        for (int i = 1 + hello.length; i < 104; i++) {
            if (i < 10 || i >= 20) {
                codewords[i] = 33;
            }
        }
        ReedSolomonEncoder encoder = new ReedSolomonEncoder(GenericGF.MAXICODE_FIELD_64);
        int[] primary = new int[20];
        System.arraycopy(codewords, 0, primary, 0, 10);
        // Codewords 0 to 9 form the primary message; encode writes its 10 check codewords into
        // primary[10..19].
        encoder.encode(primary, 10);
        System.arraycopy(primary, 10, codewords, 10, 10);
        // The secondary data, positions 20 to 103, is split by even and odd index into two blocks
        // of 42. Each block gets 20 check codewords, which are interleaved back into positions 104
        // to 143.
        for (int half = 0; half < 2; half++) {
            int[] block = new int[62];
            for (int k = 0; k < 42; k++) {
                block[k] = codewords[20 + half + 2 * k];
            }
            encoder.encode(block, 20);
            for (int k = 0; k < 20; k++) {
                codewords[104 + half + 2 * k] = block[42 + k];
            }
        }
        // One error lands in the primary block and one in the odd secondary block (31 = 20 + 1 +
        // 2*5). Each is well within what 10 or 20 check codewords can correct.
        codewords[2] ^= 0x11;
        codewords[31] ^= 0x3f;

        // Each module's place in the codewords, found by reading a matrix with only that module set.
        BitMatrix symbol = new BitMatrix(30, 33);
        for (int y = 0; y < 33; y++) {
            for (int x = 0; x < 30; x++) {
                BitMatrix probe = new BitMatrix(30, 33);
                probe.set(x, y);
                // Only the bit that this module feeds is set in the read codewords, so the module
                // is set wherever the matching codeword has that bit.
                byte[] read = new BitSourceReader(probe).readCodewords();
                for (int i = 0; i < read.length; i++) {
                    if ((codewords[i] & read[i]) != 0) {
                        symbol.set(x, y);
                    }
                }
            }
        }

        assertEquals("HELLO", new MaxiCodeDecoder().decode(symbol, null).getText());
    }
}
