/*
 * This test runs SIG mesh pairing the way the Dart side would, against a SigMeshNode over
 * SigMeshBindHostApi channels. It first sends a network description, then scans, connects,
 * identifies and provisions the node, checking that a clashing address and a second concurrent
 * request are refused. It then waits for the node to drop, reconnects, binds the app key, reads
 * the security id and sends one command, checking each against the bytes the node recorded.
 * Provisioning progress is followed through a local broadcast receiver, which fires the second
 * request at a precise moment.
 */
package com.welrerio.magichome2.server.device_bind;

import static com.welrerio.magichome2.DartSide.code;
import static com.welrerio.magichome2.DartSide.data;
import static com.welrerio.magichome2.DartSide.params;
import static com.welrerio.magichome2.DartSide.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrerio.magichome2.DartSide;
import com.welrerio.wifi.MagicHome2FlutterActivity;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import no.nordicsemi.android.mesh.provisionerstates.ProvisioningState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import standin.SigMeshNode;

@RunWith(RobolectricTestRunner.class)
public class SigBindDeviceServerTest {
    /**
     * The network sent before scanning. Its node list already holds unicast 0001 and 0006, which
     * is why address 1 is refused and 7 is accepted. The app key at index 0 is what the node must
     * later receive.
     */
    public static final String NETWORK = "{\"meshUUID\":\"5F5D1A9E2C7B4A8CA1B2C3D4E5F60718\",\"meshName\":\"Home\",\"ivIndex\":12,"
            + "\"netKeys\":[{\"index\":0,\"key\":\"7DD7364CD842AD18C17C2B820C84C3D6\"}],"
            + "\"appKeys\":[{\"index\":0,\"boundNetKey\":0,\"key\":\"6396416F004C7DA5BA6C256DF8BA1A6D\"}],"
            + "\"provisioners\":[{\"UUID\":\"0A1B2C3D4E5F60718293A4B5C6D7E8F9\"}],"
            + "\"nodes\":[{\"UUID\":\"0A1B2C3D-4E5F-6071-8293-A4B5C6D7E8F9\",\"unicastAddress\":\"0001\",\"deviceKey\":\"00112233445566778899AABBCCDDEEFF\"},"
            + "{\"UUID\":\"99887766554433221100FFEEDDCCBBAA\",\"unicastAddress\":\"0006\",\"deviceKey\":\"0F0E0D0C0B0A09080706050403020100\"}]}";

    /** The main screen started as the app starts it, with Bluetooth on and its permissions granted. */
    public static BinaryMessenger startApp() {
        // Starts the main activity with Bluetooth and its permissions granted, and returns its
        // Dart messenger.
        return DartSide.dart(DartSide.startWithBluetooth());
    }

    /** Pairing as the Dart side runs it: scan, connect, identify, provision, then bind the app key, read the security id and send a command. */
    @Test
    public void nodeIsFoundProvisionedAndConfigured() throws Exception {
        // try-with-resources closes the node even when an assert fails during pairing.
        try (SigMeshNode node = new SigMeshNode("C0:11:22:33:44:88", "IOTM-0004", UUID.fromString("44556677-8899-aabb-ccdd-eeff00112233"))) {
            runPairing(node);
        }
    }

    private void runPairing(SigMeshNode node) throws Exception {
        BinaryMessenger dart = startApp();
        // The parameter name "neworkInfo" is used as it stands.
        assertEquals(0, code(DartSide.call(dart, "MeshDevicesManagerHostApi.updateMeshNetworkInfo", params("neworkInfo", NETWORK))));
        AtomicReference<String> scans = new AtomicReference<>("");
        new BasicMessageChannel<Object>(dart, "dev.flutter.pigeon.SigMeshFlutterApi.notifyDeviceScan",
                new StandardMessageCodec()).setMessageHandler((message, reply) -> {
                    // Keeps the latest scanResults string and replies null.
                    scans.set((String) ((Map<?, ?>) ((Map<?, ?>) message).get("params")).get("scanResults"));
                    reply.reply(null);
                });

        assertEquals(0, code(DartSide.call(dart, "SigMeshBindHostApi.startScan", params())));
        waitFor(() -> scans.get().contains("C01122334488"), true);
        // Cutting off the first and last characters turns a one-element JSON array into its only
        // object. This only holds while the scan reports a single node.
        JSONObject scanned = new JSONObject(scans.get().substring(1, scans.get().length() - 1));
        assertEquals(0x44, scanned.getInt("productId"));
        assertEquals(0, code(DartSide.call(dart, "SigMeshBindHostApi.connectDevice", params("mac", "C01122334488"))));
        Map<?, ?> identified = DartSide.call(dart, "SigMeshBindHostApi.identifyNode", params());
        assertEquals(0, code(identified));
        assertEquals(1, new JSONObject((String) data(identified)).getInt("elementsSize"));
        // The provisioner's own address is in use: the failure is answered at once.
        assertEquals(-82, code(DartSide.call(dart, "SigMeshBindHostApi.startProvisioning", params("unicastAddress", "1"))));
        AtomicReference<Object> provisioning = new AtomicReference<>(), second = new AtomicReference<>();
        BasicMessageChannel<Object> startProvisioning = new BasicMessageChannel<>(dart,
                "dev.flutter.pigeon.SigMeshBindHostApi.startProvisioning", new StandardMessageCodec());
        // Asked again when the provisioning data has gone out, while it goes on: refused at once.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only PROVISIONING_DATA_SENT, read from the int extra keyed by the States class
                // name, triggers the receiver. It unregisters first, so the second request is sent
                // exactly once.
                if (intent.getIntExtra(ProvisioningState.States.class.getName(), -1) != ProvisioningState.States.PROVISIONING_DATA_SENT.getState()) return;
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                startProvisioning.send(params("params", params("unicastAddress", "8")), second::set);
            }
        }, new IntentFilter("PROVISIONING_EVENT_ACTION"));
        // The first request, for address 7, is still in progress when the receiver sends the
        // second request, for 8.
        startProvisioning.send(params("params", params("unicastAddress", "7")), provisioning::set);
        waitFor(() -> provisioning.get() != null, true);
        // The overlapping request for 8 is refused with -82 while the first one completes with
        // code 0.
        assertEquals(-82, code((Map<?, ?>) second.get()));
        Map<?, ?> provisioned = (Map<?, ?>) provisioning.get();
        assertEquals(0, code(provisioned));
        assertEquals(7, new JSONObject((String) data(provisioned)).getInt("unicastAddress"));
        // The node itself must hold the address given in the request, not just the reply.
        assertEquals(7, node.unicastAddress);

        // Provisioned, the node comes back as a proxy of the network.
        waitFor(() -> !isConnected(dart), true);
        // The counter sits in an array so the lambda can change it. The wait ends on its eleventh
        // check.
        int[] rounds = {0};
        waitFor(() -> ++rounds[0] > 10, true); // the disconnect's broadcast is delivered before the next connect
        assertEquals(0, code(DartSide.call(dart, "SigMeshBindHostApi.connectDevice", params("mac", "C01122334488"))));
        assertEquals(0, code(DartSide.call(dart, "SigMeshBindHostApi.bindAppKey", params("appKeyIndex", "0"))));
        // Binding app key index 0 must put NETWORK's index-0 app key into the node.
        assertEquals("6396416F004C7DA5BA6C256DF8BA1A6D", hex(node.appKey));
        Map<?, ?> configured = DartSide.call(dart, "SigMeshBindHostApi.configDevice", params());
        assertEquals("123456789ABCDEF0", new JSONObject((String) data(configured)).getString("securityId"));
        // The node's message count is noted first, so the new message is found at index sent even
        // if earlier ones exist.
        int sent = node.received.size();
        assertEquals(0, code(DartSide.call(dart, "SigMeshBindHostApi.sendData", params("opcode", 0xC11102, "dst", 7, "command", "AA"))));
        waitFor(() -> node.received.size() > sent, true);
        // The node's recorded bytes are compared as hex with the expected frame for opcode
        // 0xC11102, destination 7 and command AA.
        assertEquals("0000010007C10211AA", hex(node.received.get(sent)));
        assertEquals(0, code(DartSide.call(dart, "SigMeshBindHostApi.disConnectDevice", params())));
        waitFor(() -> !isConnected(dart), true);
        assertEquals(0, code(DartSide.call(dart, "SigMeshBindHostApi.stopScan", params())));
    }

    /** A scan still running when the main screen closes ends with it: no more results are sent to Dart. */
    @Test
    public void scanEndsWithTheScreen() {
        ActivityController<MagicHome2FlutterActivity> screen = DartSide.startWithBluetooth();
        BinaryMessenger dart = DartSide.dart(screen);
        List<Object> scans = DartSide.listen(dart, "SigMeshFlutterApi.notifyDeviceScan");
        assertEquals(0, code(DartSide.call(dart, "SigMeshBindHostApi.startScan", params())));
        waitFor(() -> !scans.isEmpty(), true);
        // Once the screen is destroyed, the report count must not grow over 20 s of looper time.
        screen.pause().stop().destroy();
        int sent = scans.size();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(sent, scans.size());
    }

    /**
     * Wraps checked JSON failures in AssertionError, so the check can be used inside waitFor
     * lambdas.
     */
    static boolean isConnected(BinaryMessenger dart) {
        try {
            return new JSONObject((String) data(DartSide.call(dart, "SigMeshBindHostApi.getCurrentConnectInfo", params()))).getBoolean("isConnected");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Two uppercase hex digits per byte, with negative bytes shown unsigned: {0x0A, (byte) 0xFF}
     * gives "0AFF".
     */
    public static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) builder.append(String.format("%02X", b));
        return builder.toString();
    }
}
