package com.welrerio.magichome2.server.device_bind;

import static com.welrerio.magichome2.sigmesh.ZGSigMeshApiTest.waitUntil;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.welrerio.magichome2.sigmesh.ZGSigMeshApi;
import com.welrerio.magichome2.sigmesh.ZGSigMeshApiTest;

import com.welrerio.wifi.MagicHome2SendCommand;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import service.ServiceLocator;
import standin.SigMeshNode;

@RunWith(RobolectricTestRunner.class)
public class SigBindDeviceServerTest {
    /** Sends a host API call as the Dart side would and waits for the reply's result map. */
    public static Map<String, Object> call(FlutterEngine engine, String channel, Map<Object, Object> params) throws Exception {
        Map<String, Object> request = new HashMap<>();
        request.put("params", params);
        AtomicReference<Object> reply = new AtomicReference<>();
        new BasicMessageChannel<Object>(engine.getDartExecutor().getDartMessenger(), "dev.flutter.pigeon." + channel,
                new StandardMessageCodec()).send(request, reply::set);
        waitUntil(() -> reply.get() != null);
        return (Map<String, Object>) ((Map<String, Object>) reply.get()).get("result");
    }

    static long code(Map<String, Object> result) {
        return ((Number) result.get("code")).longValue();
    }

    static Map<Object, Object> params(Object... pairs) {
        Map<Object, Object> params = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) params.put(pairs[i], pairs[i + 1]);
        return params;
    }

    /** The main screen, which registers the servers on its engine. */
    public static class Host extends FlutterActivity {
        @Override
        public void configureFlutterEngine(FlutterEngine flutterEngine) {
            flutterEngine.getPlugins().add(MagicHome2SendCommand.getInstance());
            ServiceLocator.register(this, flutterEngine);
        }
    }

    public static FlutterEngine startApp() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ZGSigMeshApi.init(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(Host.class).setup().get().getFlutterEngine();
    }

    /** Pairing as the Dart side runs it: scan, connect, identify, provision, then bind the app key, read the security id and send a command. */
    @Test
    public void nodeIsFoundProvisionedAndConfigured() throws Exception {
        try (SigMeshNode node = new SigMeshNode("C0:11:22:33:44:88", "IOTM-0004", UUID.fromString("44556677-8899-aabb-ccdd-eeff00112233"))) {
            runPairing(node);
        }
    }

    private void runPairing(SigMeshNode node) throws Exception {
        FlutterEngine engine = startApp();
        assertEquals(0L, code(call(engine, "MeshDevicesManagerHostApi.updateMeshNetworkInfo", params("neworkInfo", ZGSigMeshApiTest.NETWORK))));
        AtomicReference<String> scans = new AtomicReference<>("");
        new BasicMessageChannel<Object>(engine.getDartExecutor().getDartMessenger(), "dev.flutter.pigeon.SigMeshFlutterApi.notifyDeviceScan",
                new StandardMessageCodec()).setMessageHandler((message, reply) -> {
                    scans.set((String) ((Map<?, ?>) ((Map<?, ?>) message).get("params")).get("scanResults"));
                    reply.reply(null);
                });

        assertEquals(0L, code(call(engine, "SigMeshBindHostApi.startScan", params())));
        waitUntil(() -> scans.get().contains("C01122334488"));
        JSONObject scanned = new JSONObject(scans.get().substring(1, scans.get().length() - 1));
        assertEquals(0x44, scanned.getInt("productId"));
        assertEquals(0L, code(call(engine, "SigMeshBindHostApi.connectDevice", params("mac", "C01122334488"))));
        Map<String, Object> identified = call(engine, "SigMeshBindHostApi.identifyNode", params());
        assertEquals(0L, code(identified));
        assertEquals(1, new JSONObject((String) identified.get("data")).getInt("elementsSize"));
        Map<String, Object> provisioned = call(engine, "SigMeshBindHostApi.startProvisioning", params("unicastAddress", "7"));
        assertEquals(0L, code(provisioned));
        assertEquals(7, new JSONObject((String) provisioned.get("data")).getInt("unicastAddress"));
        assertEquals(7, node.unicastAddress);

        // Provisioned, the node comes back as a proxy of the network.
        waitUntil(() -> !isConnected(engine));
        int[] rounds = {0};
        waitUntil(() -> ++rounds[0] > 10); // the disconnect's broadcast is delivered before the next connect
        assertEquals(0L, code(call(engine, "SigMeshBindHostApi.connectDevice", params("mac", "C01122334488"))));
        assertEquals(0L, code(call(engine, "SigMeshBindHostApi.bindAppKey", params("appKeyIndex", "0"))));
        assertEquals("63964771734FBD76E3B40519D1D94A48", ZGSigMeshApiTest.hex(node.appKey));
        Map<String, Object> configured = call(engine, "SigMeshBindHostApi.configDevice", params());
        assertEquals("123456789ABCDEF0", new JSONObject((String) configured.get("data")).getString("securityId"));
        int sent = node.received.size();
        assertEquals(0L, code(call(engine, "SigMeshBindHostApi.sendData", params("opcode", 0xC11102, "dst", 7, "command", "AA"))));
        waitUntil(() -> node.received.size() > sent);
        assertEquals("0000010007C10211AA", ZGSigMeshApiTest.hex(node.received.get(sent)));
        assertEquals(0L, code(call(engine, "SigMeshBindHostApi.disConnectDevice", params())));
        waitUntil(() -> !isConnected(engine));
        assertEquals(0L, code(call(engine, "SigMeshBindHostApi.stopScan", params())));
    }

    static boolean isConnected(FlutterEngine engine) {
        try {
            return new JSONObject((String) call(engine, "SigMeshBindHostApi.getCurrentConnectInfo", params()).get("data")).getBoolean("isConnected");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
