package com.welrerio.magichome2.server.devicemanager.sig_mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.welrerio.magichome2.sigmesh.ZGSigMeshApi;
import com.welrerio.magichome2.sigmesh.ZGSigMeshApiTest;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import service.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class SigMeshDeviceManagerServerTest {
    /** Sends a host API call as the Dart side would and waits for the reply's result map. */
    public static Map<String, Object> call(FlutterEngine engine, String channel, Map<Object, Object> params) throws Exception {
        Map<String, Object> request = new HashMap<>();
        request.put("params", params);
        AtomicReference<Object> reply = new AtomicReference<>();
        new BasicMessageChannel<Object>(engine.getDartExecutor().getDartMessenger(), "dev.flutter.pigeon." + channel,
                new StandardMessageCodec()).send(request, reply::set);
        for (int i = 0; i < 300 && reply.get() == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return (Map<String, Object>) ((Map<String, Object>) reply.get()).get("result");
    }

    @Test
    public void networkImportedFromDartIsReportedWithItsState() throws Exception {
        ZGSigMeshApi.init(RuntimeEnvironment.getApplication());
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        ServiceLocator.register(null, engine);

        Map<Object, Object> missing = new HashMap<>();
        assertEquals(-21L, ((Number) call(engine, "MeshDevicesManagerHostApi.updateMeshNetworkInfo", missing).get("code")).longValue());
        Map<Object, Object> info = new HashMap<>();
        info.put("neworkInfo", ZGSigMeshApiTest.NETWORK);
        assertEquals(0L, ((Number) call(engine, "MeshDevicesManagerHostApi.updateMeshNetworkInfo", info).get("code")).longValue());

        Map<String, Object> state = call(engine, "MeshDevicesManagerHostApi.getMeshNetworkState", new HashMap<>());
        JSONObject data = new JSONObject((String) state.get("data"));
        assertEquals("5F5D1A9E2C7B4A8CA1B2C3D4E5F60718", data.getString("meshUUID"));
        assertEquals(12, data.getInt("ivIndex"));
        assertTrue(!data.getBoolean("isConnect"));
    }
}
