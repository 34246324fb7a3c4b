/*
 * Starts a Flutter engine inside Robolectric, registers the generated plugins on it and calls the
 * "vibrate" channel the way Dart would. It then reads the shadowed system Vibrator to see that the
 * call ran it for the requested time. The invoke helper is public and works for any channel.
 */
package app.haptics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Vibrator;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class VibratePluginTest {
    /** Calls a method channel as the Dart side would: {"success", result}, {error code, message} or {"notImplemented"}. */
    public static Object[] invoke(BinaryMessenger dart, String channel, String method, Object arguments) {
        // Slot 0 holds the outcome kind or the error code, and slot 1 holds the result or the
        // message; a notImplemented reply leaves slot 1 null.
        Object[] outcome = new Object[2];
        new MethodChannel(dart, channel).invokeMethod(method, arguments, new MethodChannel.Result() {
            public void success(Object result) { outcome[0] = "success"; outcome[1] = result; }
            public void error(String code, String message, Object details) { outcome[0] = code; outcome[1] = message; }
            public void notImplemented() { outcome[0] = "notImplemented"; }
        });
        // The array is returned as soon as invokeMethod returns, so the caller sees only a reply
        // delivered before then; otherwise both slots are still null.
        return outcome;
    }

    @Test
    public void vibrateRunsTheVibratorForTheGivenDuration() {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        // Without registration, no handler listens on "vibrate".
        GeneratedPluginRegistrant.registerWith(engine);
        Object[] reply = invoke(engine.getDartExecutor().getDartMessenger(), "vibrate", "vibrate",
                Collections.singletonMap("duration", 200));
        assertEquals("success", reply[0]);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(Shadows.shadowOf(vibrator).isVibrating());
        // The duration sent in the argument map, 200, is what the shadow recorded.
        assertEquals(200, Shadows.shadowOf(vibrator).getMilliseconds());
    }
}
