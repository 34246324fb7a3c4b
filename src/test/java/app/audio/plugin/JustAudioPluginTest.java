/*
 * Robolectric test that plays the Dart side of the just_audio channels against a real
 * FlutterEngine with every generated plugin registered. It checks that init replies null and that
 * a second init with the same id fails with "exists". It then checks that disposePlayer replies an
 * empty map and ends the player's event stream.
 */
package app.audio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Dart side creates and disposes a just_audio player over the plugin's method channel. */
@RunWith(RobolectricTestRunner.class)
public class JustAudioPluginTest {

    /**
     * The test reads outcome right after the call, relying on the reply arriving before invoke
     * returns; [0] holds "success", the error code or "notImplemented", and [1] the success value.
     */
    static Object[] invoke(BinaryMessenger dart, String method, Object arguments) {
        Object[] outcome = new Object[2];
        new MethodChannel(dart, "com.example.just_audio.methods").invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                outcome[0] = "success";
                outcome[1] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Only the code is kept; message and details are dropped.
                outcome[0] = errorCode;
            }

            @Override
            public void notImplemented() {
                outcome[0] = "notImplemented";
            }
        });
        return outcome;
    }

    @Test
    public void initThenDisposePlayerReplyAndEndTheEventStream() {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        GeneratedPluginRegistrant.registerWith(engine);
        BinaryMessenger dart = engine.getDartExecutor().getDartMessenger();

        Object[] init = invoke(dart, "init", Collections.singletonMap("id", "p1"));
        assertEquals("success", init[0]);
        assertNull(init[1]);
        // Same id again: the plugin answers with error code "exists".
        assertEquals("exists", invoke(dart, "init", Collections.singletonMap("id", "p1"))[0]);

        List<Object> events = new ArrayList<>();
        // Acts as Dart's listener, collecting every message the plugin sends on this player's
        // event channel.
        dart.setMessageHandler("com.example.just_audio.events.p1", (message, reply) -> events.add(message));
        // A "listen" call opens the stream, so the plugin has a sink to end when the player is
        // disposed.
        dart.send("com.example.just_audio.events.p1", StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("listen", null)));

        Object[] dispose = invoke(dart, "disposePlayer", Collections.singletonMap("id", "p1"));
        assertEquals("success", dispose[0]);
        assertEquals(Collections.emptyMap(), dispose[1]);
        // The player's event stream ends (an empty message) when it is disposed.
        assertEquals(1, events.size());
        assertNull(events.get(0));
    }
}
