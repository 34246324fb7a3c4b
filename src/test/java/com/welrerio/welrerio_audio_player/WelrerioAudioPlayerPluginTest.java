/*
 * Drives the audio player plugin the way Dart would: each test sends a StandardMessageCodec
 * message to a pigeon channel on a fresh FlutterEngine, idles the main looper so the reply is
 * delivered, and reads the reply's result map. startEngine registers the plugins and a handler
 * that collects every player state callback into states. It also primes ShadowMediaPlayer with one
 * playable 60-second song and one path that throws. Tests then chain calls in the order the player
 * needs: register listeners, set a data source, play, and only then seek, pause or capture FFT.
 */
package com.welrerio.welrerio_audio_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

/** The Dart side drives the music player over its pigeon channels on an engine the app's registrant filled. */
@RunWith(RobolectricTestRunner.class)
public class WelrerioAudioPlayerPluginTest {
    /**
     * Prefix for host calls; call appends the method name, e.g.
     * "dev.flutter.pigeon.LedWifiMusicApi.play".
     */
    static final String API = "dev.flutter.pigeon.LedWifiMusicApi.";
    /**
     * The only path given media info in startEngine, so setDataSource on it succeeds and reports a
     * 60000 ms duration.
     */
    static final String SONG = "/sdcard/Music/song.mp3";

    /** Plays the device's media store: two music files. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {7L, "Blue", "Ann", 185000L});
            cursor.addRow(new Object[] {9L, "Red", "Bob", 203000L});
            return cursor;
        }

        /**
         * The listing only reads, so type lookups and writes return empty results.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Rebuilt before every test, so plugin state and registered listeners never carry over between
     * tests.
     */
    FlutterEngine engine;
    /**
     * Every onPlayerStateChanged payload in arrival order; tests index it to see which state each
     * call produced.
     */
    final List<Map<String, Object>> states = new ArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void startEngine() {
        engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        // Registers the app's plugin list on this engine, so calls reach the real
        // WelrerioAudioPlayerPlugin instance that the FFT test later reads by reflection.
        GeneratedPluginRegistrant.registerWith(engine);
        // Plays the Dart listener for state changes and answers each callback with a null reply.
        new BasicMessageChannel<>(engine.getDartExecutor().getDartMessenger(),
                "dev.flutter.pigeon.WifiFlutterMusicApi.onPlayerStateChanged", new StandardMessageCodec())
                .setMessageHandler((message, reply) -> {
                    states.add((Map<String, Object>) message);
                    reply.reply(null);
                });
        // ShadowMediaPlayer only prepares data sources it was told about; this one reports a 60000
        // ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // setDataSource on this path throws IOException, which aMissingFileIsReportedAsNotSet
        // expects to come back as isSuccess false.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/none.mp3"), new IOException("no such file"));
    }

    /**
     * Sends one request and returns the decoded reply map, from which callers take "result". The
     * reply may be posted to the main looper, so idle runs queued work first. If nothing replied,
     * this returns null and the caller's get throws NullPointerException.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> call(FlutterEngine engine, String method, Object message) {
        // A one-element array lets the lambda store the reply.
        Object[] reply = new Object[1];
        new BasicMessageChannel<>(engine.getDartExecutor().getDartMessenger(), API + method, new StandardMessageCodec())
                .send(message, r -> reply[0] = r);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return (Map<String, Object>) reply[0];
    }

    /**
     * Minimal setDataSource message with FFT off; the FFT test overwrites enableFft.
     */
    static Map<String, Object> source(String url) {
        Map<String, Object> source = new HashMap<>();
        source.put("url", url);
        source.put("enableFft", false);
        return source;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void getMusicsListsTheMediaStoreFiles() {
        // Registers the provider under the media store authority before getMusics, so the plugin's
        // ContentResolver query reaches it.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        Map<String, Object> musics = (Map<String, Object>) call(engine, "getMusics", null).get("result");
        List<Object> json = (List<Object>) musics.get("musicsJson");
        assertEquals(2, json.size());
        // Row 7 shows how each entry is built: the id becomes a content URI under the external
        // audio collection, title becomes name, artist becomes singer, and duration stays in ms.
        // The comparison is on the exact string, so the key order of the plugin's JSON matters as
        // well.
        assertEquals("{\"singer\":\"Ann\",\"url\":\"content://media/external/audio/media/7\",\"name\":\"Blue\",\"duration\":185000}",
                json.get(0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void playsSeeksAndReportsItsState() {
        // Must come before play, or no state is sent, states stays empty and states.get(0) throws.
        call(engine, "registerStateChangedListener", null);
        Map<String, Object> set = (Map<String, Object>) call(engine, "setDataSource", source(SONG)).get("result");
        assertEquals(true, set.get("isSuccess"));
        call(engine, "play", null);
        // audioState 0 is what the plugin reports after play and 1 after pause; one entry is added
        // per change.
        assertEquals(0, states.get(0).get("audioState"));

        Map<String, Object> position = new HashMap<>();
        // Half of the 60000 ms song.
        position.put("position", 30000L);
        call(engine, "seekTo", position);
        Map<String, Object> now = (Map<String, Object>) call(engine, "getCurrentPosition", null).get("result");
        // Uses >= because the shadow player's clock keeps running while playing and may pass 30000
        // before the query.
        assertTrue((Long) now.get("position") >= 30000L);
        // The duration comes straight from the MediaInfo primed in startEngine.
        assertEquals(60000L, now.get("duration"));

        call(engine, "pause", null);
        assertEquals(1, states.get(1).get("audioState"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void fftCaptureDuringPlaybackReportsTheWholeSpectrum() throws Exception {
        // One fft list per onIosVisualizerFftChange payload.
        List<List<Object>> spectra = new ArrayList<>();
        new BasicMessageChannel<>(engine.getDartExecutor().getDartMessenger(),
                "dev.flutter.pigeon.WifiFlutterMusicApi.onIosVisualizerFftChange", new StandardMessageCodec())
                .setMessageHandler((message, reply) -> {
                    spectra.add((List<Object>) ((Map<String, Object>) message).get("fft"));
                    reply.reply(null);
                });
        // The visualizer listener and setFft are sent before setDataSource and play.
        call(engine, "registerVisualizerListener", null);
        Map<String, Object> fft = new HashMap<>();
        fft.put("enableFft", true);
        fft.put("fftCount", 4L);
        call(engine, "setFft", fft);
        Map<String, Object> source = source(SONG);
        // Enables FFT on the source too; after play the test expects mVisualizer to hold a
        // Visualizer.
        source.put("enableFft", true);
        call(engine, "setDataSource", source);
        call(engine, "play", null);

        // A click: every frequency bin has the magnitude 5 (real 3, imaginary 4; the real-only Nyquist bin 5).
        Field visualizer = WelrerioAudioPlayerPlugin.class.getDeclaredField("mVisualizer");
        // Reads the plugin's private mVisualizer by reflection. Renaming that field breaks this
        // test at runtime, not at compile time.
        visualizer.setAccessible(true);
        // Shadow.extract reaches the ShadowVisualizer behind the plugin's Visualizer, which is
        // what lets the test feed it capture data.
        ShadowVisualizer capture = Shadow.extract(visualizer.get(engine.getPlugins().get(WelrerioAudioPlayerPlugin.class)));
        capture.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] bins) {
                // Visualizer.getFft packs bytes as real/imaginary pairs after the first two
                // entries, which hold the DC and Nyquist real values. Filling every pair with 3
                // and 4 gives sqrt(9 + 16) = 5 per bin.
                for (int i = 0; i < bins.length; i += 2) {
                    bins[i] = 3;
                    bins[i + 1] = 4;
                }
                // Index 1 is the Nyquist slot in that layout, so it gets the magnitude directly.
                bins[1] = 5;
                return Visualizer.SUCCESS;
            }
        });
        // No looper idle follows, so the capture callback and its message into spectra must
        // complete within this call.
        capture.triggerDataCapture();
        // fftCount 4 from setFft gives four bands, each expected at 5.0 within 0.05.
        assertEquals(4, spectra.get(0).size());
        for (Object band : spectra.get(0)) {
            assertEquals(5.0, (Double) band, 0.05);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aMissingFileIsReportedAsNotSet() {
        // Uses the path primed in startEngine to throw IOException.
        Map<String, Object> set = (Map<String, Object>) call(engine, "setDataSource", source("/sdcard/none.mp3")).get("result");
        assertEquals(false, set.get("isSuccess"));
        Map<String, Object> path = new HashMap<>();
        path.put("filePath", "/sdcard/voice.m4a");
        // On this platform the reply's result equals the request map, so the file path comes back
        // unchanged.
        assertEquals(path, call(engine, "convertIOSM4AToMP3", path).get("result"));
    }
}
