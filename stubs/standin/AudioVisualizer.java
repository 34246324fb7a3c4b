/*
 * Stand-in for the phone's audio visualizer effect (a native audio effect of the device), installed in Robolectric, the
 * app's host here, as a shadow of Visualizer (robolectric.properties): Robolectric's own shadow captures what a test
 * feeds it, and this one adds the device's capture sizes (128 to 1024 bytes) and its fastest capture rate (20 Hz).
 */
package standin;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class AudioVisualizer extends ShadowVisualizer {
    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[] {128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }
}
