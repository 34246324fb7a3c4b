/*
 * Exercises the Matter bridge's round trips with Dart over the flutter_matter channel on a real
 * engine. A resolve requested by the native stack is forwarded to Dart at once, and Dart's answer
 * reaches the stack's callback with the original handles. A device-controller invoke with no
 * reachable device reports onError back to Dart. Finally zigbee/join is called, and its outcome's
 * first element is checked.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.haptics.VibratePluginTest;
import chip.platform.ChipMdnsCallback;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MatterPluginTest {
    @Test
    public void nsdResolveGoesThroughDartAndUnknownHostsGetTheError() throws Exception {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        GeneratedPluginRegistrant.registerWith(engine);
        BinaryMessenger dart = engine.getDartExecutor().getDartMessenger();
        List<String> dartCalls = new ArrayList<>();
        // Acts as Dart: records each call as "method arguments" and answers "{}", so the native
        // side's calls complete.
        new MethodChannel(dart, "flutter_matter").setMethodCallHandler((call, result) -> {
            dartCalls.add(call.method + " " + call.arguments);
            result.success("{}");
        });
        List<Object> resolved = new ArrayList<>();
        // Minimal native callback: browse is ignored, and each resolve is recorded as
        // address:port, the first CM byte and both handles.
        ChipMdnsCallback stack = new ChipMdnsCallback() {
            public void handleServiceBrowse(String[] names, String type, long callbackHandle, long contextHandle) { }
            public void handleServiceResolve(String name, String type, String host, String address, int port,
                    Map<String, byte[]> txt, long callbackHandle, long contextHandle) {
                resolved.add(address + ":" + port + " " + txt.get("CM")[0] + " " + callbackHandle + "/" + contextHandle);
            }
        };

        // The native stack asks to resolve a commissionable node: Dart is asked at once, under a service id.
        NsdHandler.INSTANCE.resolve("light-1", "_matterc._udp", 7, 9, stack);
        assertTrue(dartCalls.get(0).startsWith("flutter_matter://nsd/resolve "));
        // The service id the plugin chose must be echoed back so it can match Dart's answer to the
        // pending resolve.
        String serviceId = new JSONObject(dartCalls.get(0).split(" ", 2)[1]).getString("serviceId");

        JSONObject found = new JSONObject().put("serviceId", serviceId).put("instanceName", "light-1").put("serviceType", "_matterc._udp")
                .put("hostName", "light.local").put("address", "192.0.2.5").put("port", 5540)
                .put("txtRecords", new JSONObject().put("CM", new org.json.JSONArray().put(49)));
        assertEquals("success", VibratePluginTest.invoke(dart, "flutter_matter", "flutter_matter://nsd/handleResolve", found.toString())[0]);
        // Handles 7 and 9 given to resolve come back unchanged with the result.
        assertEquals("192.0.2.5:5540 49 7/9", resolved.get(0));
        // The pending entry is dropped once it has been answered.
        assertTrue(NsdHandler.INSTANCE.pendingCallbacks().isEmpty());

        // A command to a device the controller can't reach comes back to Dart as InvokeCallback/onError.
        JSONObject invoke = new JSONObject().put("handle", "h1").put("invokeCallbackPoint", "p1").put("devicePointer", 3)
                .put("endpointId", 1).put("clusterId", 6).put("commandId", 1);
        // The call itself succeeds; the failure reaches Dart separately as a second channel call.
        assertEquals("success", VibratePluginTest.invoke(dart, "flutter_matter", "flutter_matter://devicecontroller/invoke", invoke.toString())[0]);
        assertTrue(dartCalls.get(1).startsWith("flutter_matter://devicecontroller/InvokeCallback/onError "));
        // The callback point from the request is echoed so Dart can route the error.
        assertEquals("p1", new JSONObject(dartCalls.get(1).split(" ", 2)[1]).getString("invokeCallbackPoint"));

        assertEquals("1", VibratePluginTest.invoke(dart, "flutter_matter", "flutter_matter://zigbee/join", "{}")[0]);
    }
}
