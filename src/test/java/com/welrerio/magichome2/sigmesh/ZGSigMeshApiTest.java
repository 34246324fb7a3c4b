package com.welrerio.magichome2.sigmesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import no.nordicsemi.android.mesh.MeshNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ZGSigMeshApiTest {
    public static final String NETWORK = "{\"meshUUID\":\"5F5D1A9E2C7B4A8CA1B2C3D4E5F60718\",\"meshName\":\"Home\",\"ivIndex\":12,"
            + "\"netKeys\":[{\"index\":0,\"key\":\"7DD7364CD842AD18C17C2B820C84C3D6\"}],"
            + "\"appKeys\":[{\"index\":0,\"boundNetKey\":0,\"key\":\"63964771734FBD76E3B40519D1D94A48\"}],"
            + "\"provisioners\":[{\"UUID\":\"0A1B2C3D4E5F60718293A4B5C6D7E8F9\"}],"
            + "\"nodes\":[{\"UUID\":\"0A1B2C3D-4E5F-6071-8293-A4B5C6D7E8F9\",\"unicastAddress\":\"0001\",\"deviceKey\":\"00112233445566778899AABBCCDDEEFF\"},"
            + "{\"UUID\":\"99887766554433221100FFEEDDCCBBAA\",\"unicastAddress\":\"0006\",\"deviceKey\":\"0F0E0D0C0B0A09080706050403020100\"}]}";

    public static void waitFor(AtomicReference<?> value) throws InterruptedException {
        for (int i = 0; i < 3000 && value.get() == null; i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** An imported network is stored by the library's MeshNetworkDao_Impl and read back through it. */
    @Test
    public void importedNetworkIsLoadedBackThroughTheDao() throws Exception {
        ZGSigMeshApi api = ZGSigMeshApi.init(RuntimeEnvironment.getApplication());
        AtomicReference<Boolean> imported = new AtomicReference<>();
        api.importNetwork("{\"meshName\":\"no uuid\"}", ok -> { imported.set(ok); return null; });
        waitFor(imported);
        assertFalse(imported.get());

        imported.set(null);
        api.importNetwork(NETWORK, ok -> { imported.set(ok); return null; });
        waitFor(imported);
        assertTrue(imported.get());
        assertEquals(Integer.valueOf(1), api.getMeshNetwork2().getProvisionerAddress());

        AtomicReference<MeshNetwork> loaded = new AtomicReference<>();
        api.getMeshNetworkAsync("5F5D1A9E2C7B4A8CA1B2C3D4E5F60718", network -> { loaded.set(network); return null; });
        waitFor(loaded);
        assertEquals("Home", loaded.get().getMeshName());
        assertEquals(12, loaded.get().getIvIndex().getIvIndex());
    }

    /** Waits up to 30 s; the main looper's clock goes no faster than real time, so the app's timeouts keep their length. */
    public static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
    }

    /** Connect, identify and provision a node through the engine: the PDUs reach the node's Data In. */
    @Test
    public void nodeIsIdentifiedAndProvisionedOverGatt() throws Exception {
        Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ZGSigMeshApi api = ZGSigMeshApi.init(RuntimeEnvironment.getApplication());
        AtomicReference<Boolean> done = new AtomicReference<>();
        api.importNetwork(NETWORK, ok -> { done.set(ok); return null; });
        waitFor(done);
        try (standin.SigMeshNode node = new standin.SigMeshNode("C0:11:22:33:44:55", "IOTM-0001",
                java.util.UUID.fromString("11223344-5566-7788-99aa-bbccddeeff00"))) {
            provision(api, node);
        }
    }

    private void provision(ZGSigMeshApi api, standin.SigMeshNode node) throws Exception {
        ZGSigMeshApi.ExtendedBluetoothDevice device = api.getMeshDeviceFromScan(node.scanResult());

        AtomicReference<Boolean> connected = new AtomicReference<>();
        api.connectDevice(device, ok -> { connected.set(ok); return null; });
        waitUntil(() -> connected.get() != null);
        assertTrue(connected.get());

        AtomicReference<Boolean> identified = new AtomicReference<>();
        api.identifyNode(device, ok -> { identified.set(ok); return null; });
        waitUntil(() -> identified.get() != null);
        assertTrue(identified.get());
        assertEquals("030005", hex(node.received.get(0)));
        assertEquals(1, api.getUnprovisionedNode().getProvisioningCapabilities().getNumberOfElements());

        AtomicReference<no.nordicsemi.android.mesh.transport.ProvisionedMeshNode> provisioned = new AtomicReference<>();
        api.startProvisioning(0x0005, n -> { provisioned.set(n); return null; });
        waitUntil(() -> provisioned.get() != null);
        assertEquals(0x0005, provisioned.get().getUnicastAddress());
        assertEquals("03020000000000", hex(node.received.get(1)));
        assertEquals("7DD7364CD842AD18C17C2B820C84C3D6", hex(node.networkKey));
        assertEquals(0x0005, node.unicastAddress);
    }

    public static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) builder.append(String.format("%02X", b));
        return builder.toString();
    }

    /** Through a provisioned node's proxy: app key bind, security id and a vendor command, with the node's replies. */
    @Test
    public void provisionedNodeIsConfiguredThroughItsProxy() throws Exception {
        Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ZGSigMeshApi api = ZGSigMeshApi.init(RuntimeEnvironment.getApplication());
        AtomicReference<Boolean> done = new AtomicReference<>();
        api.importNetwork(NETWORK, ok -> { done.set(ok); return null; });
        waitFor(done);
        try (standin.SigMeshNode node = new standin.SigMeshNode("C0:11:22:33:44:66", "IOTM-0002",
                java.util.UUID.fromString("99887766-5544-3322-1100-ffeeddccbbaa"))) {
            configure(api, node);
        }
    }

    private void configure(ZGSigMeshApi api, standin.SigMeshNode node) throws Exception {
        node.networkKey = api.getMeshNetwork2().getPrimaryNetworkKey().getKey();
        node.unicastAddress = 0x0006;
        no.nordicsemi.android.mesh.transport.ProvisionedMeshNode meshNode = api.getMeshNetwork2().getNodes().get(0);
        ZGSigMeshApi.ExtendedBluetoothDevice device = api.getMeshDeviceForNode(node.scanResult(), null);

        AtomicReference<Boolean> connected = new AtomicReference<>();
        api.connectDevice(device, ok -> { connected.set(ok); return null; });
        waitUntil(() -> connected.get() != null);
        assertTrue(connected.get() && api.getConnection().isProvisioning());

        AtomicReference<Boolean> bound = new AtomicReference<>();
        no.nordicsemi.android.mesh.ApplicationKey appKey = api.getMeshNetwork2().getAppKey(0);
        api.bindAppKey(api.getMeshNetwork2().getPrimaryNetworkKey(), appKey, meshNode, ok -> { bound.set(ok); return null; });
        waitUntil(() -> bound.get() != null);
        assertTrue(bound.get());
        assertEquals("00000100060000000063964771734FBD76E3B40519D1D94A48", hex(node.received.get(0)));
        assertEquals("63964771734FBD76E3B40519D1D94A48", hex(node.appKey));

        AtomicReference<String> securityId = new AtomicReference<>();
        api.requestSecurityId(meshNode, 0, id -> { securityId.set(id); return null; });
        waitUntil(() -> securityId.get() != null);
        assertEquals("123456789ABCDEF0", securityId.get());
        assertEquals("0000010006D0475A8001", hex(node.received.get(1)));

        assertTrue(api.sendVendorMessage(6, 0, 0xC11102, new byte[]{(byte) 0xAA}, 0));
        waitUntil(() -> api.getMeshMessage(6) != null && api.isVendorStatusOp22(api.getMeshMessage(6)));
        assertEquals("0000010006C10211AA", hex(node.received.get(2)));
        assertEquals("236100FF0000", hex(api.getMeshMessage(6).getParameters()));
        api.disconnect();
        waitUntil(() -> !api.isConnected());
    }
}
