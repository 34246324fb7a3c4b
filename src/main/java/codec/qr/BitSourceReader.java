/*
 * Pulls the raw codewords out of a module matrix by building ZXing's non-public maxicode parser
 * through reflection and calling its readCodewords; the matrix is held and passed on unchanged.
 */
package codec.qr;

import com.google.zxing.common.BitMatrix;

/**
 * Reads the 144 MaxiCode codewords from a 30x33 module matrix. Hands on to ZXing's own maxicode
 * BitMatrixParser, which the served core jar keeps package-private.
 */
final class BitSourceReader {

  private final BitMatrix bits;

  BitSourceReader(BitMatrix bits) {
    this.bits = bits;
  }

  byte[] readCodewords() {
    try {
      java.lang.reflect.Constructor<?> constructor =
          Class.forName("com.google.zxing.maxicode.decoder.BitMatrixParser").getDeclaredConstructor(BitMatrix.class);
      constructor.setAccessible(true);
      Object parser = constructor.newInstance(bits);
      java.lang.reflect.Method read = parser.getClass().getDeclaredMethod("readCodewords");
      read.setAccessible(true);
      return (byte[]) read.invoke(parser);
    } catch (ReflectiveOperationException e) {
      // Every lookup or invocation failure, including an exception thrown inside readCodewords,
      // becomes an unchecked IllegalStateException that keeps the cause.
      throw new IllegalStateException(e);
    }
  }
}
