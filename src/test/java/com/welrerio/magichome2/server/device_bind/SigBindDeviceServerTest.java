package com.welrerio.magichome2.server.device_bind;

import static com.welrerio.magichome2.server.devicemanager.sig_mesh.SigMeshDeviceManagerServerTest.call;
import static org.junit.Assert.assertEquals;

import com.welrerio.magichome2.sigmesh.ZGSigMeshApi;
import com.welrerio.magichome2.sigmesh.ZGSigMeshApiTest;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import service.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class SigBindDeviceServerTest {
    /** Pairing steps need a network and a scanned, connected node; the ZGGatt channel hands out the network's key. */
    @Test
    public void pairingStepsFollowTheNetworkAndTheConnection() throws Exception {
        ZGSigMeshApi.init(RuntimeEnvironment.getApplication());
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        ServiceLocator.register(null, engine);
        Map<Object, Object> params = new HashMap<>();
        params.put("mac", "AABBCCDDEEFF");
        assertEquals(6L, ((Number) call(engine, "SigMeshBindHostApi.connectDevice", params).get("code")).longValue());

        Map<Object, Object> info = new HashMap<>();
        info.put("neworkInfo", ZGSigMeshApiTest.NETWORK);
        call(engine, "MeshDevicesManagerHostApi.updateMeshNetworkInfo", info);
        assertEquals(7L, ((Number) call(engine, "SigMeshBindHostApi.identifyNode", params).get("code")).longValue());
        Map<Object, Object> zgGatt = new HashMap<>();
        zgGatt.put("channel", "ZGGatt");
        JSONObject data = new JSONObject((String) call(engine, "SigMeshBindHostApi.configDevice", zgGatt).get("data"));
        assertEquals("7DD7364CD842AD18C17C2B820C84C3D6", data.getString("networkKey").toUpperCase());
        assertEquals(12, data.getInt("ivIndex"));
    }
}
