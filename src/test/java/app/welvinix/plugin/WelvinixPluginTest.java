/*
 * Drives the plugin behind the "welvinix" channel through the engine of a real FlutterActivity. A
 * push before any service URL is set must fail. Then setServiceURL points the plugin at a
 * TrackingCollector, and login and setGlobalAttr fill in the user and the shared attributes. The
 * next push must reach the collector as one JSON event carrying all of them.
 */
package app.welvinix.plugin;

import static org.junit.Assert.assertEquals;

import com.example.seedpoint.ServerUrl;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.TrackingCollector;

@RunWith(RobolectricTestRunner.class)
public class WelvinixPluginTest {
    /** Calls the "welvinix" channel as the Dart side would; returns "success" or the error code and message. */
    public static String call(FlutterEngine engine, String method, Object... args) {
        // The arguments travel as one list. Success replies are cast to String, so a result that
        // is not a string would throw here.
        List<String> out = new ArrayList<>();
        new MethodChannel(engine.getDartExecutor().getDartMessenger(), "welvinix").invokeMethod(method, Arrays.asList(args),
                new MethodChannel.Result() {
                    public void success(Object result) { out.add((String) result); }
                    public void error(String code, String message, Object details) { out.add(code + " " + message); }
                    public void notImplemented() { out.add("notImplemented"); }
                });
        // Throws IndexOutOfBoundsException when no reply came back before invokeMethod returned.
        return out.get(0);
    }

    /** An event needs the collector's URL first; then it is posted with the user and the global attributes. */
    @Test
    public void eventsReachTheCollectorSetByDart() throws Exception {
        // ServerUrl.URL is static, so it is cleared here; otherwise a value left by an earlier
        // test could make the first push succeed.
        ServerUrl.URL = null;
        FlutterEngine engine = Robolectric.buildActivity(FlutterActivity.class).setup().get().getFlutterEngine();
        assertEquals("-1 SeedPoint: no service URL set", call(engine, "push", "appOpen"));
        // Try-with-resources closes the collector even when an assertion fails.
        try (TrackingCollector collector = new TrackingCollector()) {
            assertEquals("success", call(engine, "setServiceURL", collector.url()));
            call(engine, "login", "user-7");
            // Per the assertions below, the first map ends up under "properties" and the second
            // under "ext".
            call(engine, "setGlobalAttr", Collections.singletonMap("app_version", "2.1"), Collections.singletonMap("region", "eu"));
            // The arguments are the event name, its duration and the event's own properties, which
            // end up next to the global ones in "properties".
            assertEquals("success", call(engine, "push", "deviceAdded", 1500, Collections.singletonMap("model", "A1")));
            JSONObject event = collector.next();
            assertEquals("deviceAdded", event.getString("event"));
            assertEquals("user-7", event.getString("user"));
            assertEquals(1500, event.getLong("duration"));
            assertEquals("A1", event.getJSONObject("properties").getString("model"));
            assertEquals("2.1", event.getJSONObject("properties").getString("app_version"));
            assertEquals("eu", event.getJSONObject("ext").getString("region"));
        }
    }
}
