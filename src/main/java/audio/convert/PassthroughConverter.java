/*
 * Copies samples unchanged; out.put(in) throws BufferOverflowException if out has less room than
 * in holds.
 */
package audio.convert;

import java.nio.ShortBuffer;

public class PassthroughConverter implements SampleConverter {

    @Override
    public int scaleLength(int inLength) {
        return inLength;
    }

    @Override
    public void convert(ShortBuffer in, ShortBuffer out) {
        out.put(in);
    }
}
