/*
 * Checks that the microphone plugin, once started over its channel, reads AudioRecord and keeps
 * reporting a level to onMicVisualizerChange until stop. ShadowAudioRecord is fed a fixed sine
 * wave. Levels come from the recording side through the main looper, so the test polls with
 * sleepAndIdle, and after stop it drains in-flight reports before checking that no new ones
 * arrive.
 */
package com.welrerio.welrerio_microphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;

/** The Dart side starts and stops the microphone over its pigeon channels; levels come back while it runs. */
@RunWith(RobolectricTestRunner.class)
public class WelrerioMicrophonePluginTest {

    /**
     * Gives the recording work real time to run, then delivers whatever it posted to the main
     * looper.
     */
    static void sleepAndIdle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void startReportsTheSoundLevelUntilStop() throws InterruptedException {
        // Plays the microphone: a tone at half of full scale (RMS 0.354).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    // Amplitude 16384 is half of 32768 and one period spans 64 samples; a sine's
                    // RMS is amplitude / √2, so 0.5 / 1.414 ≈ 0.354.
                    audioData[offsetInShorts + i] = (short) (16384 * Math.sin(i * 2 * Math.PI / 64));
                }
                // Claims every requested sample was read, so the plugin never sees a short or
                // failed read.
                return sizeInShorts;
            }
        });
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        GeneratedPluginRegistrant.registerWith(engine);
        // Levels may be added off the test thread while the test reads and clears the list, hence
        // CopyOnWriteArrayList.
        List<Object> levels = new CopyOnWriteArrayList<>();
        new BasicMessageChannel<>(engine.getDartExecutor().getDartMessenger(),
                "dev.flutter.pigeon.WifiFlutterMicApi.onMicVisualizerChange", new StandardMessageCodec())
                .setMessageHandler((message, reply) -> levels.add(((Map<String, Object>) message).get("value")));
        BasicMessageChannel<Object> start = new BasicMessageChannel<>(engine.getDartExecutor().getDartMessenger(),
                "dev.flutter.pigeon.LedWifiMicApi.start", new StandardMessageCodec());
        BasicMessageChannel<Object> stop = new BasicMessageChannel<>(engine.getDartExecutor().getDartMessenger(),
                "dev.flutter.pigeon.LedWifiMicApi.stop", new StandardMessageCodec());

        Object[] reply = new Object[1];
        start.send(null, r -> reply[0] = r);
        // Read without idling, so start must answer synchronously; a "result" key marks success in
        // this reply format.
        assertTrue(((Map<String, Object>) reply[0]).containsKey("result"));
        // Polls up to 100 × 10 ms, about one second, for the first level.
        for (int i = 0; i < 100 && levels.isEmpty(); i++) {
            sleepAndIdle(10);
        }
        // 0.354 of full scale reported on a 0–100 scale gives 35, sent as a Long.
        assertEquals(35L, levels.get(0));

        stop.send(null, r -> reply[0] = r);
        // Waits so reports queued before stop are delivered, then clears them and allows another
        // 150 ms in which a still-running reader would add more.
        sleepAndIdle(100);
        levels.clear();
        sleepAndIdle(150);
        assertTrue(levels.isEmpty());
    }
}
