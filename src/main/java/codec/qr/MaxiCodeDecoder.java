/*
 * Decodes a MaxiCode symbol from its module matrix. It reads the 144 codewords and corrects the
 * primary block. The mode in that block then chooses the secondary layout, and the two interleaved
 * halves of that layout are corrected in place. Finally the data codewords are packed into one
 * array for the bit-stream parser. The codeword array changes in place between these steps, so
 * each correction must run before anything reads data from it.
 */
package codec.qr;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.util.Map;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;

public final class MaxiCodeDecoder {

  private final ReedSolomonDecoder reedSolomon;

  public MaxiCodeDecoder() {
    // One decoder over MaxiCode's 64-element field serves every block; Reed-Solomon decoding
    // rewrites the int array it is given.
    this.reedSolomon = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);
  }

  /**
   * Flag 0 corrects the whole block, flag 1 the even positions and flag 2 the odd ones, halving
   * the EC count. For example, 124 codewords with flag 1 give 62 symbols, 20 of them EC.
   */
  private void correctErrors(byte[] codewordBytes, int offset, int dataBlock, int ecBlock, int codeTypeFlag) throws ChecksumException {
    int blockSize = dataBlock + ecBlock;
    // Halving is exact because both secondary layouts have 124 codewords: 84 plus 40, or 68 plus
    // 56.
    int count = codeTypeFlag == 0 ? blockSize : blockSize / 2;

    int[] codewordInts = new int[count];
    for (int i = 0; i < blockSize; i++) {
      if (codeTypeFlag == 0 || i % 2 == codeTypeFlag - 1) {
        // Index i/2 packs every second codeword densely: with offset 20 and flag 2, codeword 21
        // lands in slot 0 and codeword 23 in slot 1.
        codewordInts[i / (codeTypeFlag == 0 ? 1 : 2)] = codewordBytes[i + offset] & 0xff;
      }
    }
    try {
      // The second argument is the EC symbol count: 10 for the primary block, and 20 or 28 per
      // half for the secondary layouts.
      reedSolomon.decode(codewordInts, ecBlock / (codeTypeFlag == 0 ? 1 : 2));
    } catch (ReedSolomonException ignored) {
      // A Reed-Solomon failure is reported to callers as ChecksumException.
      throw ChecksumException.getChecksumInstance();
    }
    // Copy back into array of bytes -- only need to worry about the bytes that were data
    // We don't care about errors in the error-correction codewords
    for (int i = 0; i < dataBlock; i++) {
      if (codeTypeFlag == 0 || i % 2 == codeTypeFlag - 1) {
        codewordBytes[i + offset] = (byte) codewordInts[i / (codeTypeFlag == 0 ? 1 : 2)];
      }
    }
  }

  /**
   * <p>Decodes a code represented as a {@link BitMatrix}.</p>
   *
   */
  public DecoderResult decode(BitMatrix bits, Map<DecodeHintType, ?> hints) throws ChecksumException, FormatException {
    BitSourceReader bitSourceReader = new BitSourceReader(bits);

    // Read codewords
    byte[] codewords = bitSourceReader.readCodewords();

    // Codewords 0-19 form one block of 10 data and 10 EC codewords. It is corrected first so the
    // mode read below comes from corrected data.
    correctErrors(codewords, 0, 10, 10, 0);

    int dataLength = 0;
    int dataOffset = 20;
    // Both halves start at 20; the flag, not the offset, picks the even or odd interleave.
    int ecOffset = 20;
    // The low 4 bits of the first codeword select the mode
    int first4BitsInt = codewords[0] & 0xf;

    if (first4BitsInt == 2 || first4BitsInt == 3 || first4BitsInt == 4) {
      correctErrors(codewords, dataOffset, 84, 40, 1); // error on even codeword
      correctErrors(codewords, ecOffset, 84, 40, 2); //error on odd codeword
      // 10 primary data codewords plus 84 secondary ones.
      dataLength = 94;
    } else if (first4BitsInt == 5) {
      correctErrors(codewords, dataOffset, 68, 56, 1); // error on even codeword
      correctErrors(codewords, ecOffset, 68, 56, 2); //error on odd codeword
      // 10 primary data codewords plus 68 secondary ones.
      dataLength = 78;
    } else {
      // Only modes 2, 3, 4 and 5 pass; every other value of the low nibble throws here, before any
      // secondary correction.
      throw FormatException.getFormatInstance();
    }

    // Example for mode 5: bytes has 78 entries, holding codewords 0-9 followed by codewords 20-87.
    byte[] bytes = new byte[dataLength];

    // The first 10 codewords, then the data after offset 20
    System.arraycopy(codewords, 0, bytes, 0, dataOffset - 10);

    // Skips the primary EC codewords at 10-19, placing codeword 20 onward at bytes[10].
    System.arraycopy(codewords, dataOffset, bytes, dataOffset - 10, bytes.length - (dataOffset - 10));

    return BitStreamParser.decode(bytes, first4BitsInt);
  }
}
