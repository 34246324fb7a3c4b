/*
 * Runs the stock SampleConverter instances over small buffers to pin down downmixing, upsampling
 * and passthrough. It also checks that PassThroughTimestamp leaves a timestamp unchanged.
 */
package audio.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.otaliastudios.transcoder.engine.TrackType;

import java.nio.ShortBuffer;

import org.junit.Test;

import transcode.timestamp.PassThroughTimestamp;

public class SampleConverterTest {

    static short[] convert(SampleConverter converter, short... in) {
        // The output is sized by scaleLength: 8 stereo samples give 4 when downmixed, and 2
        // samples give 4 when upsampled. Slots the converter leaves unwritten stay 0 in the
        // returned array.
        ShortBuffer out = ShortBuffer.allocate(converter.scaleLength(in.length));
        converter.convert(ShortBuffer.wrap(in), out);
        return out.array();
    }

    @Test
    public void remixersDownmixUpsampleAndPassThrough() {
        // Silence mixes to 0; a negative sample with silence keeps it; full scale clips; full negative with full
        // positive mixes loud, not to full negative.
        assertArrayEquals(new short[] {0, -16384, 32767, 32766}, convert(SampleConverter.DOWNMIX, (short) 0, (short) 0,
                (short) -16384, (short) 0, (short) 32767, (short) 32767, (short) -32768, (short) 32767));
        // Each input sample is written twice.
        assertArrayEquals(new short[] {5, 5, -7, -7}, convert(SampleConverter.UPSAMPLE, (short) 5, (short) -7));
        assertArrayEquals(new short[] {1, 2, 3}, convert(SampleConverter.PASSTHROUGH, (short) 1, (short) 2, (short) 3));
        assertEquals(1234L, new PassThroughTimestamp().mapTimestamp(TrackType.AUDIO, 1234L));
    }
}
