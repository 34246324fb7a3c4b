/*
 * Mixes interleaved stereo 16-bit samples down to mono, writing one output sample per input pair,
 * so scaleLength halves the count.
 */
package audio.convert;

import java.nio.ShortBuffer;

public class MixingConverter implements SampleConverter {

    @Override
    public int scaleLength(int inLength) {
        return inLength / 2;
    }

    @Override
    public void convert(ShortBuffer in, ShortBuffer out) {
        int inLength = in.remaining() / 2, outLength = out.remaining();
        int length = Math.min(inLength, outLength);
        for (int i = 0; i < length; i++) {
            int a = in.get() + 32768;
            int b = in.get() + 32768;
            int m;
            if (a < 32768 && b < 32768) {
                m = a * b / 32768;
            } else {
                // Offset operands can reach 65535, and their product overflows int, hence the long
                // cast. Two inputs of 65535 give 65536, which is clamped to 65535 and becomes
                // 32767.
                m = 2 * (a + b) - (int) ((long) a * b / 32768) - 65536;
            }
            if (m > 65535) {
                m = 65535;
            }
            m = m - 32768;
            out.put((short) m);
        }
    }
}
