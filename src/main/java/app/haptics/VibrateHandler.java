/*
 * Maps each channel method to one vibration of a fixed or requested length. Every vibration goes
 * through vibrate, which does nothing on a device without a vibrator, so the calls still succeed
 * there.
 */
package app.haptics;

import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Answers the "vibrate" channel: canVibrate, vibrate {duration} (ms), and the impact and feedback kinds as short pulses. */
public class VibrateHandler implements MethodChannel.MethodCallHandler {
    /**
     * Pulse length in milliseconds for each named method; for example, heavy vibrates for 40 ms
     * and error for 500 ms.
     */
    private static final Map<String, Long> PULSES = new HashMap<>();

    static {
        PULSES.put("impact", 1L);
        PULSES.put("selection", 1L);
        PULSES.put("light", 10L);
        PULSES.put("medium", 20L);
        PULSES.put("heavy", 40L);
        PULSES.put("success", 50L);
        PULSES.put("warning", 250L);
        PULSES.put("error", 500L);
    }

    private final Vibrator vibrator;

    public VibrateHandler(Vibrator vibrator) {
        this.vibrator = vibrator;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("canVibrate".equals(call.method)) {
            result.success(vibrator.hasVibrator());
        } else if ("vibrate".equals(call.method)) {
            // Read as a Number, so either an Integer or a Long from Dart works; a missing duration
            // means 500 ms.
            Number duration = call.argument("duration");
            vibrate(duration == null ? 500 : duration.longValue());
            result.success(null);
        } else if (PULSES.containsKey(call.method)) {
            vibrate(PULSES.get(call.method));
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    private void vibrate(long millis) {
        if (!vibrator.hasVibrator()) {
            return;
        }
        // API 26 and above take a VibrationEffect at the default amplitude, while older versions
        // use the plain millisecond overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(millis);
        }
    }
}
