/*
 * Writes each input sample twice in a row, doubling the sample count.
 */
package audio.convert;

import java.nio.ShortBuffer;

public class UpsampleConverter implements SampleConverter {

    @Override
    public int scaleLength(int inLength) {
        return inLength * 2;
    }

    @Override
    public void convert(ShortBuffer in, ShortBuffer out) {
        // Halving out's room ensures both puts fit each pass; input beyond that stays unread.
        int inLength = in.remaining(), outLength = out.remaining() / 2;
        int length = Math.min(inLength, outLength);
        for (int i = 0; i < length; i++) {
            short m = in.get();
            out.put(m);
            out.put(m);
        }
    }
}
