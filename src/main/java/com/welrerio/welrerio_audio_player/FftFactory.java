/*
 * Turns a magnitude array into a list of exactly count band means, splitting the bins into count
 * contiguous ranges by integer division; with count 0 the list is empty.
 */
package com.welrerio.welrerio_audio_player;

import java.util.ArrayList;
import java.util.List;

/** Folds an FFT magnitude spectrum into a fixed number of bands, each the mean magnitude of its bins. */
public class FftFactory {
    private final int count;

    public FftFactory(int count) {
        this.count = count;
    }

    public List<Double> makeFftData(double[] magnitudes) {
        List<Double> bands = new ArrayList<>(count);
        for (int band = 0; band < count; band++) {
            // Range ends round down: 512 bins in 20 bands gives band 0 bins 0..24 and band 1 bins
            // 25..50. When there are fewer bins than bands, a bin is reused, and an empty array
            // yields count zeros.
            int from = band * magnitudes.length / count;
            int to = Math.max(from + 1, (band + 1) * magnitudes.length / count);
            double sum = 0;
            for (int i = from; i < to && i < magnitudes.length; i++) {
                sum += magnitudes[i];
            }
            bands.add(sum / (to - from));
        }
        return bands;
    }
}
