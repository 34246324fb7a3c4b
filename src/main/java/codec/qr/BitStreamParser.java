/*
 * Static, non-instantiable bridge that invokes ZXing's non-public maxicode text decoder through
 * reflection and returns its DecoderResult.
 */
package codec.qr;

import com.google.zxing.FormatException;
import com.google.zxing.common.DecoderResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Turns corrected MaxiCode data codewords into text for the given mode (2 to 6). Hands on to
 * ZXing's own maxicode DecodedBitStreamParser, which the served core jar keeps package-private.
 */
final class BitStreamParser {

  private BitStreamParser() {
  }

  static DecoderResult decode(byte[] bytes, int mode) throws FormatException {
    try {
      Method decode = Class.forName("com.google.zxing.maxicode.decoder.DecodedBitStreamParser")
          .getDeclaredMethod("decode", byte[].class, int.class);
      decode.setAccessible(true);
      // The receiver is null because the target method is static.
      return (DecoderResult) decode.invoke(null, bytes, mode);
    } catch (InvocationTargetException e) {
      // Reflection wraps anything decode throws; a FormatException is unwrapped and rethrown as
      // itself, so callers see ZXing's usual format failure, while any other cause becomes
      // IllegalStateException.
      if (e.getCause() instanceof FormatException) {
        throw (FormatException) e.getCause();
      }
      throw new IllegalStateException(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
