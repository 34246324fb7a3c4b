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

    public static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) builder.append(String.format("%02X", b));
        return builder.toString();
    }
}
