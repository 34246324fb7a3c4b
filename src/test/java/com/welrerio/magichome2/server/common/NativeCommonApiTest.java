package com.welrerio.magichome2.server.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Dart side calls the native common API over its pigeon channels, through the engine's messenger. */
@RunWith(RobolectricTestRunner.class)
public class NativeCommonApiTest {
    private static final String CHANNEL = "dev.flutter.pigeon.NativeCommonHostApi.";

    @Test
    @SuppressWarnings("unchecked")
    public void pigeonCallsReachTheApiAndRepliesComeBackDecoded() {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        NativeCommonApi.NativeCommonHostApi.setUp(engine.getDartExecutor(), new NativeCommonApi.NativeCommonHostApi() {
            @Override
            public void callNative(NativeCommonApi.NativeCallRequest request) {
                throw new IllegalStateException("no page for " + request.getAction());
            }

            @Override
            public void callNativeForResult(NativeCommonApi.NativeCallRequest request, NativeCommonApi.ResultCallback<NativeCommonApi.NativeResponse> callback) {
                NativeCommonApi.NativeResponse response = new NativeCommonApi.NativeResponse();
                response.setCode(0L);
                response.setData(request.getAction() + ":" + request.getData());
                callback.success(response);
            }

            @Override
            public void jumpNativePage(NativeCommonApi.JumpPageRequest request, NativeCommonApi.ResultCallback<NativeCommonApi.NativeResponse> callback) {
            }
        });
        Map<String, Object> request = new HashMap<>();
        request.put("action", "getPreferences");
        request.put("data", "language");

        Map<String, Object> result = (Map<String, Object>) call("callNativeForResult", engine, request).get("result");
        assertEquals(0L, result.get("code"));
        assertEquals("getPreferences:language", result.get("data"));
        assertTrue(result.containsKey("msg"));

        Map<String, Object> error = (Map<String, Object>) call("callNative", engine, request).get("error");
        assertEquals("IllegalStateException", error.get("code"));
        assertEquals("java.lang.IllegalStateException: no page for getPreferences", error.get("message"));

        // A request that is not a map is answered with the cast error.
        error = (Map<String, Object>) call("callNativeForResult", engine, Arrays.asList("getPreferences")).get("error");
        assertEquals("ClassCastException", error.get("code"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> call(String method, FlutterEngine engine, Object message) {
        Object[] reply = new Object[1];
        new BasicMessageChannel<>(engine.getDartExecutor().getDartMessenger(), CHANNEL + method, new StandardMessageCodec())
                .send(message, r -> reply[0] = r);
        return (Map<String, Object>) reply[0];
    }
}
