/*
 * These tests run mesh pairing the way the Dart side would, over MeshBindHostApi channels through
 * the DartSide helpers, with Bluetooth on and two TelinkMeshLight objects advertising. A scan
 * reports both lights to a Dart-side onDeviceScan handler. Provisioning then writes the new name,
 * password and address into the first light, while the second light, whose password differs,
 * refuses. The other tests check that a running scan stops sending once the screen is destroyed,
 * and that it keeps running when no Dart handler answers.
 */
package com.welrerio.magichome2.server.device_bind;

import static com.welrerio.magichome2.DartSide.code;
import static com.welrerio.magichome2.DartSide.params;
import static com.welrerio.magichome2.DartSide.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrerio.magichome2.DartSide;
import com.welrerio.wifi.MagicHome2FlutterActivity;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.TelinkMeshLight;

/** Mesh pairing as the Dart side runs it, on the server the main screen registered; the lights are stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MeshBindDeviceServerTest {
    private ActivityController<MagicHome2FlutterActivity> screen;
    private BinaryMessenger dart;
    /**
     * The two lights share a name and differ only in MAC and password, so only the second light's
     * provisioning can fail.
     */
    private final TelinkMeshLight light = new TelinkMeshLight("A4:C1:38:00:10:01", "IOTPMesh", "PVMeshZGSurplife", 1);
    private final TelinkMeshLight stranger = new TelinkMeshLight("A4:C1:38:00:10:02", "IOTPMesh", "AnotherPassword", 1);

    @After
    public void tearDown() {
        // screen is null when a test has already destroyed it, which avoids tearing it down twice.
        if (screen != null) screen.pause().stop().destroy();
        light.close();
        stranger.close();
    }

    @Test
    public void lightIsFoundAndProvisionedAWrongPasswordFails() throws Exception {
        screen = DartSide.startWithBluetooth();
        dart = DartSide.dart(screen);
        AtomicReference<String> scanned = new AtomicReference<>("");
        // Each report replaces the previous one, so the test keeps only the latest searchDevices
        // string and answers code 0.
        new BasicMessageChannel<>(dart, "dev.flutter.pigeon.MeshBindFlutterApi.onDeviceScan", new StandardMessageCodec())
                .setMessageHandler((message, reply) -> {
                    scanned.set((String) ((Map<?, ?>) ((Map<?, ?>) message).get("params")).get("searchDevices"));
                    reply.reply(params("code", 0));
                });

        // These values are set on the light before scanning and must come back in the scan JSON as
        // meshUUID, productUUID and firmwareVersion.
        light.meshUUID = 0x1190;
        light.product = 0x0185;
        light.version = 0x0180;

        assertEquals(0, code(call("startScan", params())));
        // Each check advances the looper by 1 s, and the wait ends only when a single report
        // contains both MACs.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return scanned.get().contains(light.macHex()) && scanned.get().contains(stranger.macHex());
        });
        JSONArray devices = new JSONArray(scanned.get());
        // The order of devices in a report is not fixed, so the light's entry is picked by its
        // MAC.
        JSONObject found = devices.getJSONObject(0).getString("macAddress").equals(light.macHex()) ? devices.getJSONObject(0) : devices.getJSONObject(1);
        assertEquals(0x1190, found.getInt("meshUUID"));
        assertEquals(0x0185, found.getInt("productUUID"));
        assertEquals(0x0180, found.getInt("firmwareVersion"));

        assertEquals(0, code(call("provisionDevice", params("mac", light.macHex(), "meshKey", "HomeMesh", "meshPassword", "s3cret",
                "meshLTK", "0123456789abcdef", "meshAddress", "5"))));
        assertEquals("HomeMesh", light.meshName);
        // The password reaches the light padded with zero bytes: "s3cret" is 6 bytes plus 10 NULs,
        // 16 in all.
        assertArrayEquals("s3cret\0\0\0\0\0\0\0\0\0\0".getBytes(), light.password);
        assertEquals(5, light.meshAddress);

        // The second light answers code 38 and keeps its old name, so a failed provisioning writes
        // nothing.
        assertEquals(38, code(call("provisionDevice", params("mac", stranger.macHex(), "meshKey", "HomeMesh", "meshPassword", "s3cret",
                "meshLTK", "0123456789abcdef", "meshAddress", "6"))));
        assertEquals("IOTPMesh", stranger.meshName);
        assertEquals(0, code(call("stopScan", params())));
    }

    /** A scan still running when the main screen closes ends with it: no more results are sent to Dart. */
    @Test
    public void scanEndsWithTheScreen() {
        screen = DartSide.startWithBluetooth();
        dart = DartSide.dart(screen);
        List<Object> scans = DartSide.listen(dart, "MeshBindFlutterApi.onDeviceScan");
        assertEquals(0, code(call("startScan", params())));
        waitFor(() -> !scans.isEmpty(), true);
        // Once the screen is destroyed, the report count is frozen and must not grow over 20 s of
        // looper time.
        screen.pause().stop().destroy();
        screen = null;
        int sent = scans.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(sent, scans.size());
    }

    /** With no Dart handler for the scan results (a null reply), the scan goes on and stops when asked. */
    @Test
    public void scanGoesOnWhenDartGivesNoAnswer() {
        screen = DartSide.startWithBluetooth();
        dart = DartSide.dart(screen);
        // No onDeviceScan handler is registered here, yet startScan succeeds and stopScan still
        // answers 0 after 5 s.
        assertEquals(0, code(call("startScan", params())));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, code(call("stopScan", params())));
    }

    /**
     * Adds the MeshBindHostApi prefix, so the tests pass only the method name.
     */
    private Map<?, ?> call(String method, Map<Object, Object> params) {
        return DartSide.call(dart, "MeshBindHostApi." + method, params);
    }
}
