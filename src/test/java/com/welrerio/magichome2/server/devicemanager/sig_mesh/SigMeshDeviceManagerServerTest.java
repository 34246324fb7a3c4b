/*
 * Drives the mesh device manager the way the Dart side would, by sending pigeon messages over the
 * messenger that SigBindDeviceServerTest.startApp returns. Handlers registered on the Flutter API
 * channels keep the last callback message, and DartSide.waitFor polls until it arrives. runManager
 * imports a network and reads its state. It then gives the SigMeshNode the imported keys and
 * address, starts the manager, sends a command to the node and compares what the node received and
 * what was reported back. The OTA test writes a firmware file and watches the status callbacks
 * until the light holds the same bytes.
 */
package com.welrerio.magichome2.server.devicemanager.sig_mesh;

import static com.welrerio.magichome2.DartSide.code;
import static com.welrerio.magichome2.DartSide.data;
import static com.welrerio.magichome2.DartSide.params;
import static com.welrerio.magichome2.server.device_bind.SigBindDeviceServerTest.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrerio.magichome2.DartSide;
import com.welrerio.magichome2.server.device_bind.SigBindDeviceServerTest;
import com.welrerio.magichome2.sigmesh.ZGSigMeshApi;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SigMeshNode;

@RunWith(RobolectricTestRunner.class)
public class SigMeshDeviceManagerServerTest {
    /**
     * Used as the controlId of commands and expected back as meshUUID and as the reported device
     * id, so it has to equal the mesh id inside SigBindDeviceServerTest.NETWORK.
     */
    static final String MESH_ID = "5F5D1A9E2C7B4A8CA1B2C3D4E5F60718";

    /**
     * Always addresses mesh address "6", the unicast address runManager later gives the node. The
     * reply map holds "result", which holds "resultCode"; it is read through Number so an Integer
     * or a Long both work.
     */
    static long pushCommand(BinaryMessenger dart, String hex) {
        Map<String, Object> commInfo = new HashMap<>();
        commInfo.put("controlId", MESH_ID);
        commInfo.put("cmd", params("hex", hex, "meshAddress", "6"));
        return ((Number) ((Map<?, ?>) DartSide.send(dart, "dev.flutter.pigeon.FlutterDeviceControlApi.pushCommand", commInfo)
                .get("result")).get("resultCode")).longValue();
    }

    /** A network imported from Dart is reported with its state; started, the manager connects its proxy and sends commands as vendor messages. */
    @Test
    public void importedNetworkIsReportedAndCommandedThroughItsProxy() throws Exception {
        // Try-with-resources closes the node even when an assertion in runManager fails.
        try (SigMeshNode node = new SigMeshNode("C0:11:22:33:44:77", "IOTM-0003", UUID.fromString("99887766-5544-3322-1100-ffeeddccbbaa"))) {
            runManager(node);
        }
    }

    /**
     * The steps must run in this order: the network has to be imported before its primary key can
     * be copied to the node, and the node must hold that key and its address before start
     * connects.
     */
    private void runManager(SigMeshNode node) throws Exception {
        BinaryMessenger dart = SigBindDeviceServerTest.startApp();
        AtomicReference<Object> update = new AtomicReference<>();
        AtomicReference<Object> networkState = new AtomicReference<>();
        // Each handler keeps only the latest message and replies null, so the native send
        // completes.
        new BasicMessageChannel<Object>(dart, "dev.flutter.pigeon.NativeDeviceControlCallbackApi.onDeviceUpdate",
                new StandardMessageCodec()).setMessageHandler((message, reply) -> { update.set(message); reply.reply(null); });
        new BasicMessageChannel<Object>(dart, "dev.flutter.pigeon.MeshDevicesManagerFlutterApi.onNetworkStateChange",
                new StandardMessageCodec()).setMessageHandler((message, reply) -> { networkState.set(message); reply.reply(null); });

        // No params gives -21, and a JSON network without a uuid gives -22. Only a full network is
        // accepted, with 0. The key is spelled "neworkInfo" because that is the spelling the host
        // reads.
        assertEquals(-21, code(call(dart, "updateMeshNetworkInfo", params())));
        assertEquals(-22, code(call(dart, "updateMeshNetworkInfo", params("neworkInfo", "{\"meshName\":\"no uuid\"}"))));
        assertEquals(0, code(call(dart, "updateMeshNetworkInfo", params("neworkInfo", SigBindDeviceServerTest.NETWORK))));
        JSONObject state = new JSONObject((String) data(call(dart, "getMeshNetworkState", params())));
        assertEquals(MESH_ID, state.getString("meshUUID"));
        assertEquals(12, state.getInt("ivIndex"));
        assertEquals("7DD7364CD842AD18C17C2B820C84C3D6", state.getString("networkKey").toUpperCase());
        assertEquals("6396416F004C7DA5BA6C256DF8BA1A6D", state.getString("appKey").toUpperCase());
        assertFalse(state.getBoolean("isConnect"));
        // While the state still reports isConnect false, a command is refused with -1.
        assertEquals(-1, pushCommand(dart, "C11102AA"));

        // The node takes the key from the network the manager imported and takes unicast address
        // 6, which matches the meshAddress that pushCommand sends.
        node.networkKey = ZGSigMeshApi.getInstance().getMeshNetwork().getPrimaryNetworkKey().getKey();
        node.unicastAddress = 0x0006;
        assertEquals(0, code(call(dart, "start", params())));
        DartSide.waitFor(() -> networkState.get() != null, true);
        // The callback message wraps its values under "params"; the first state change is expected
        // to carry newStatus 3.
        assertEquals(3, ((Map<?, ?>) ((Map<?, ?>) networkState.get()).get("params")).get("newStatus"));
        state = new JSONObject((String) data(call(dart, "getMeshNetworkState", params())));
        // Once connected, the proxy's MAC is reported in upper case without colons.
        assertEquals("C01122334477", state.getString("mac"));

        assertEquals(0, pushCommand(dart, "C11102712400"));
        DartSide.waitFor(() -> update.get() != null, true);
        // The node's first received message is compared byte for byte, in hex, with the expected
        // vendor message.
        assertEquals("0000010006C10211712400", hex(node.received.get(0)));
        assertEquals(0x24, node.state[0]);
        // The devices list holds JSON strings; the first one is the mesh itself, keyed by MESH_ID.
        String device = (String) ((List<Object>) ((Map<String, Object>) update.get()).get("devices")).get(0);
        assertEquals(MESH_ID, new JSONObject(device).getString("id"));
        JSONArray reported = new JSONObject(device).getJSONArray("stateData");
        // The reported stateData has to match the node's state array byte for byte.
        for (int i = 0; i < node.state.length; i++) assertEquals(node.state[i], reported.getInt(i));
        assertEquals(0, code(call(dart, "stop", params())));
        // stop returns 0 before the link is down, so the test polls isConnected until it goes
        // false.
        DartSide.waitFor(() -> !ZGSigMeshApi.getInstance().isConnected(), true);
    }

    /** A firmware file sent from Dart is found by the light's MAC and written through the ZG update service, with its statuses. */
    @Test
    public void otaUpdatesTheLightFoundByItsMac() throws Exception {
        // The light is closed in the finally block, so a failed test does not leave it open.
        standin.ZGBleLight light = new standin.ZGBleLight("A4:C1:38:00:00:09", "LEDnetWF09");
        try {
            BinaryMessenger dart = SigBindDeviceServerTest.startApp();
            // Status callbacks are appended while waitFor reads the list, so a copy-on-write list
            // is used.
            List<Object> statuses = new java.util.concurrent.CopyOnWriteArrayList<>();
            new BasicMessageChannel<Object>(dart, "dev.flutter.pigeon.MeshDevicesManagerFlutterApi.onOtaStatus",
                    new StandardMessageCodec()).setMessageHandler((message, reply) -> {
                        statuses.add(((Map<?, ?>) ((Map<?, ?>) message).get("params")).get("status"));
                        reply.reply(null);
                    });
            java.io.File file = java.io.File.createTempFile("firmware", ".bin");
            // Each byte is i*7 truncated to a byte, so a wrong offset shows in the comparison. For
            // example, i = 40 gives 280, which is stored as 24.
            byte[] image = new byte[600];
            for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
            java.nio.file.Files.write(file.toPath(), image);
            // The MAC is passed without colons, while the light was created with them.
            assertEquals(0, code(call(dart, "ota", params("mac", "A4C138000009", "otaFilePath", file.getPath(), "devId", "9"))));
            // The test waits until status 10 has arrived and then also requires 100 among the
            // statuses collected.
            DartSide.waitFor(() -> statuses.contains(10), true);
            assertTrue(statuses.contains(100));
            assertEquals(hex(image), hex(light.firmware));
        } finally {
            light.close();
        }
    }

    /**
     * Prefixes the method with the MeshDevicesManagerHostApi channel name; DartSide.call does the
     * send and returns the reply map.
     */
    private static Map<?, ?> call(BinaryMessenger dart, String method, Map<Object, Object> params) {
        return DartSide.call(dart, "MeshDevicesManagerHostApi." + method, params);
    }
}
