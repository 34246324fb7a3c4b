/*
 * Converts 16-bit sample buffers. scaleLength gives the output count for an input count, so
 * callers can size out before calling convert.
 */
package audio.convert;

import java.nio.ShortBuffer;

public interface SampleConverter {

    /**
     * 混音，两声道 -> 单声道
     */
    SampleConverter DOWNMIX = new MixingConverter();

    /**
     * 每个采样输出两次
     */
    SampleConverter UPSAMPLE = new UpsampleConverter();

    /**
     * 原样输出
     */
    SampleConverter PASSTHROUGH = new PassthroughConverter();

    int scaleLength(int inLength);

    void convert(ShortBuffer in, ShortBuffer out);
}
