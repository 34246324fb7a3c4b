package com.welrerio.magichome2.server.device_bind;

import static org.junit.Assert.assertEquals;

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

import service.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class SigBindDeviceServerTest {
    /** Sends a host API call as the Dart side would and waits for the reply's result map. */
    public static Map<String, Object> call(FlutterEngine engine, String channel, Map<Object, Object> params) throws Exception {
        Map<String, Object> request = new HashMap<>();
        request.put("params", params);
        AtomicReference<Object> reply = new AtomicReference<>();
        new BasicMessageChannel<Object>(engine.getDartExecutor().getDartMessenger(), "dev.flutter.pigeon." + channel,
                new StandardMessageCodec()).send(request, reply::set);
        ZGSigMeshApiTest.waitFor(reply);
        return (Map<String, Object>) ((Map<String, Object>) reply.get()).get("result");
    }

    /** Pairing steps need a network and a scanned, connected node; the ZGGatt channel hands out the network's key. */
    @Test
    public void pairingStepsFollowTheNetworkAndTheConnection() throws Exception {
        ZGSigMeshApi.init(RuntimeEnvironment.getApplication());
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        ServiceLocator.register(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).get(), engine);
        Map<Object, Object> params = new HashMap<>();
        params.put("mac", "AABBCCDDEEFF");
        assertEquals(6L, ((Number) call(engine, "SigMeshBindHostApi.connectDevice", params).get("code")).longValue());

        AtomicReference<Boolean> imported = new AtomicReference<>();
        ZGSigMeshApi.getInstance().importNetwork(ZGSigMeshApiTest.NETWORK, ok -> { imported.set(ok); return null; });
        ZGSigMeshApiTest.waitFor(imported);
        assertEquals(7L, ((Number) call(engine, "SigMeshBindHostApi.identifyNode", params).get("code")).longValue());
        Map<Object, Object> zgGatt = new HashMap<>();
        zgGatt.put("channel", "ZGGatt");
        JSONObject data = new JSONObject((String) call(engine, "SigMeshBindHostApi.configDevice", zgGatt).get("data"));
        assertEquals("7DD7364CD842AD18C17C2B820C84C3D6", data.getString("networkKey").toUpperCase());
        assertEquals(12, data.getInt("ivIndex"));
    }
}
