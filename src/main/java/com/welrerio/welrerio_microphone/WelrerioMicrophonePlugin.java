/*
 * Bridges microphone capture to Dart. start or startForOriginFft spawns one recording thread that
 * reads 1024-sample mono 16-bit frames, drops those too close together and hands the rest to send,
 * which posts a level or bands to the main thread. Settings from Dart land in volatile fields that
 * the loop reads on its next frame. stop, a detach or a new start replaces the recordThread token,
 * and the old thread then releases its AudioRecord.
 */
package com.welrerio.welrerio_microphone;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.welrerio.welrerio_audio_player.FftFactory;
import com.welrerio.welrerio_microphone.plugin.Messages;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.ArrayList;

/**
 * The microphone twin of the music player plugin: records with AudioRecord and sends the sound level (0 to 100)
 * or its spectrum bands to Dart, at most every 50 ms, until stop.
 */
public class WelrerioMicrophonePlugin implements FlutterPlugin, Messages.LedWifiMicApi {
    /**
     * At 44100 Hz a 1024-sample frame lasts about 23 ms and each FFT bin spans about 43 Hz, so the
     * 512 magnitudes cover 0 to about 22 kHz.
     */
    private static final int SAMPLE_RATE = 44100;
    // Samples per read, a power of two for the FFT.
    private static final int FRAME = 1024;
    /**
     * Frames read 0, 23 and 46 ms after a send are dropped, so with 23 ms frames roughly every
     * third frame is sent.
     */
    private static final long SEND_INTERVAL_NANOS = 50_000_000L;

    /**
     * Channel messages must be sent on the main thread, so results from the recording thread are
     * posted through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Messages.WifiFlutterMicApi flutterMicApi;
    /**
     * Identity token: only the thread stored here keeps looping, and volatile lets the loop see a
     * change made on the platform thread.
     */
    private volatile Thread recordThread;
    private volatile double sensitivityRate = 1.0;
    private volatile boolean enableFft = false;
    private volatile FftFactory fftFactory = new FftFactory(20);

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        flutterMicApi = new Messages.WifiFlutterMicApi(binding.getBinaryMessenger());
        Messages.LedWifiMicApi.setup(binding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        Messages.LedWifiMicApi.setup(binding.getBinaryMessenger(), null);
        // Stopping here ends the recording thread, so the microphone is released once the engine
        // is gone.
        stop();
    }

    @Override
    public void start() {
        record(false);
    }

    @Override
    public void startForOriginFft() {
        record(true);
    }

    @Override
    public void stop() {
        // The recording thread ends once it is no longer the current one.
        recordThread = null;
    }

    @Override
    public void setSensitivityRate(Messages.SensitivityRate arg) {
        sensitivityRate = arg.getRate();
    }

    @Override
    public void setFtt(Messages.MicFFT arg) {
        // Disabling keeps the last factory; every enable builds a new one from the given count.
        enableFft = arg.getEnableFft();
        if (enableFft) {
            // The same clamp as the music player's: 0..255 bands.
            fftFactory = new FftFactory((int) Math.max(0, Math.min(255, arg.getFftCount())));
        }
    }

    private void record(boolean fftOnly) {
        // The buffer holds at least two frames of 16-bit samples (2048 bytes). If getMinBufferSize
        // returns a negative error code, the max still gives 2048.
        int bufferSize = Math.max(FRAME * 2, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        Thread thread = new Thread(() -> {
            short[] samples = new short[FRAME];
            long lastSent = 0;
            recorder.startRecording();
            try {
                while (recordThread == Thread.currentThread()) {
                    int read = recorder.read(samples, 0, FRAME);
                    // A negative count is an AudioRecord error code and ends the loop; the finally
                    // block then stops and releases the recorder.
                    if (read < 0) {
                        break;
                    }
                    long now = System.nanoTime();
                    if (read == 0 || now - lastSent < SEND_INTERVAL_NANOS) {
                        continue;
                    }
                    lastSent = now;
                    send(samples, read, fftOnly);
                }
            } finally {
                recorder.stop();
                recorder.release();
            }
        }, "WelrerioMicrophonePlugin");
        // The token is set before start so that the new thread's first loop check matches. A
        // thread from an earlier call now fails that check and exits.
        recordThread = thread;
        thread.start();
    }

    private void send(short[] samples, int count, boolean fftOnly) {
        // Level mode sends a level on every kept frame, plus bands when they are enabled;
        // startForOriginFft sends bands only.
        if (!fftOnly) {
            double sum = 0;
            for (int i = 0; i < count; i++) {
                sum += (double) samples[i] * samples[i];
            }
            // RMS against full scale, amplified by the sensitivity rate.
            long level = Math.min(100, Math.round(Math.sqrt(sum / count) / 32768 * 100 * sensitivityRate));
            Messages.MicValue value = new Messages.MicValue();
            value.setValue(level);
            mainHandler.post(() -> flutterMicApi.onMicVisualizerChange(value));
        }
        if (fftOnly || enableFft) {
            Messages.MicFFTData data = new Messages.MicFFTData();
            data.setFft(new ArrayList<Object>(fftFactory.makeFftData(magnitudes(samples))));
            mainHandler.post(() -> flutterMicApi.onMicFftChange(data));
        }
    }

    /** Magnitudes of the first half of the frame's spectrum (radix-2 FFT). */
    private static double[] magnitudes(short[] samples) {
        int n = samples.length;
        double[] re = new double[n];
        double[] im = new double[n];
        for (int i = 0, j = 0; i < n; i++) {
            re[j] = samples[i];
            // bit-reversed order
            int bit = n >> 1;
            while (bit > 0 && (j & bit) != 0) {
                j ^= bit;
                bit >>= 1;
            }
            j |= bit;
        }
        for (int size = 2; size <= n; size <<= 1) {
            double angle = -2 * Math.PI / size;
            for (int start = 0; start < n; start += size) {
                for (int k = 0; k < size / 2; k++) {
                    double wr = Math.cos(angle * k);
                    double wi = Math.sin(angle * k);
                    int a = start + k;
                    int b = a + size / 2;
                    // Butterfly with twiddle w: a becomes a + w·b and b becomes a − w·b. w·b is
                    // computed first because both updates need the old a and b.
                    double tr = re[b] * wr - im[b] * wi;
                    double ti = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
            }
        }
        // Only n/2 bins are kept because the spectrum of a real input mirrors around n/2. Dividing
        // by n scales a bin-centred sine of amplitude A to about A/2.
        double[] magnitudes = new double[n / 2];
        for (int i = 0; i < n / 2; i++) {
            magnitudes[i] = Math.hypot(re[i], im[i]) / n;
        }
        return magnitudes;
    }
}
