/*
 * These tests drive the private-mesh device manager over MeshDevicesManager channels the way the
 * Dart side would, against a TelinkMeshLight already set to mesh address 5. Devices are sent
 * first, then start logs in. State changes reach onMeshNetworkStateChange, and getMeshNetworkState
 * reports the connected device's id. A command pushed through FlutterDeviceControlApi changes the
 * light and yields a device update. OTA reports progress states through onReceiveOtaMessage, and
 * destroying the screen during the OTA scan stops everything.
 */
package com.welrerio.magichome2.server.devicemanager.pvt_mesh;

import static com.welrerio.magichome2.DartSide.code;
import static com.welrerio.magichome2.DartSide.params;
import static com.welrerio.magichome2.DartSide.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrerio.magichome2.DartSide;
import com.welrerio.wifi.MagicHome2FlutterActivity;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.TelinkMeshLight;

/** The private-mesh manager as the Dart side drives it, on the server the main screen registered; the light is a stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PvtMeshDeviceManagerTest {
    /**
     * The light's name and password match the start request, and its address 5 matches the device
     * list entry.
     */
    private final TelinkMeshLight light = new TelinkMeshLight("A4:C1:38:00:20:01", "HomeMesh", "s3cret", 5);
    private ActivityController<MagicHome2FlutterActivity> screen;
    private BinaryMessenger dart;

    @Before
    public void startApp() {
        screen = DartSide.startWithBluetooth();
        dart = DartSide.dart(screen);
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        light.close();
    }

    @Test
    public void loginCommandAndNetworkState() throws Exception {
        List<Object> states = DartSide.listen(dart, "MeshDevicesManagerFlutterApi.onMeshNetworkStateChange");
        List<Object> updates = DartSide.listen(dart, "NativeDeviceControlCallbackApi.onDeviceUpdate");
        // The devices first: a login that comes before them finds no device to name as connected.
        assertEquals(0, code(call("updateDeviceAndGroups", params("devices",
                "[{\"id\":9,\"mac\":\"" + light.macHex() + "\",\"property\":{\"meshAddress\":5}}]", "groups", "[]"))));
        // start answers 0 at once, while the login runs afterwards and is reported as a state
        // change.
        assertEquals(0, code(call("start", params("meshNetwork",
                "{\"meshId\":77,\"meshName\":\"HomeMesh\",\"meshPassword\":\"s3cret\",\"meshLtk\":\"0123456789abcdef\"}"))));
        waitFor(() -> !states.isEmpty(), false);
        // A good login's first state change reports newStatus 3. The wrong-password test expects
        // 4.
        assertEquals(3, ((Number) ((Map<?, ?>) ((Map<?, ?>) states.get(0)).get("params")).get("newStatus")).intValue());
        JSONObject state = new JSONObject((String) ((Map<?, ?>) call("getMeshNetworkState", params()).get("result")).get("data"));
        assertTrue(state.getBoolean("isConnected"));
        // The connected light is named by id 9, taken from the device list entry whose MAC
        // matches.
        assertEquals(9, state.getLong("connectDeviceId"));

        Map<String, Object> command = new HashMap<>();
        // The controlId "77" is the same as the meshId given to start.
        command.put("controlId", "77");
        command.put("cmd", params("meshAddress", 5, "hex", "D00000"));
        Map<?, ?> pushed = DartSide.send(dart, "dev.flutter.pigeon.FlutterDeviceControlApi.pushCommand", command);
        assertEquals(0L, ((Number) ((Map<?, ?>) pushed.get("result")).get("resultCode")).longValue());
        // The command's effect is seen on the light, whose on flag turns false, and in a device
        // update tagged TLK_MESH.
        waitFor(() -> !light.on && !updates.isEmpty(), false);
        assertTrue(updates.get(updates.size() - 1).toString().contains("TLK_MESH"));
    }

    @Test
    public void wrongPasswordIsReportedLoggedOut() {
        List<Object> states = DartSide.listen(dart, "MeshDevicesManagerFlutterApi.onMeshNetworkStateChange");
        assertEquals(0, code(call("start", params("meshNetwork", "{\"meshId\":77,\"meshName\":\"HomeMesh\",\"meshPassword\":\"wrong\"}"))));
        waitFor(() -> !states.isEmpty(), false);
        assertEquals(4, ((Number) ((Map<?, ?>) ((Map<?, ?>) states.get(0)).get("params")).get("newStatus")).intValue());
    }

    /** With no Dart handler for the network state (a null reply), the login still ends. */
    @Test
    public void networkStateGoesOnWhenDartGivesNoAnswer() {
        // No state handler is listening here. The state is polled once per looper second until it
        // reports isConnected true.
        assertEquals(0, code(call("start", params("meshNetwork", "{\"meshId\":77,\"meshName\":\"HomeMesh\",\"meshPassword\":\"s3cret\"}"))));
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return String.valueOf(DartSide.data(call("getMeshNetworkState", params()))).contains("\"isConnected\":true");
        });
    }

    @Test
    public void otaUpdatesTheLightsFirmware() throws Exception {
        List<Object> messages = DartSide.listen(dart, "MeshDevicesManagerFlutterApi.onReceiveOtaMessage");
        byte[] image = new byte[200];
        // The filler is i*3 truncated to a byte, so the light's stored firmware can be compared
        // byte for byte.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 3);
        image[4] = 0x01;
        image[5] = (byte) 0xA0; // version 01A0, newer than the light's 0120
        // The image goes to a temp file, and its path is passed as otaFilePath.
        File file = File.createTempFile("mesh-firmware", ".bin");
        Files.write(file.toPath(), image);

        assertEquals(0, code(call("ota", params("mac", light.macHex(), "meshKey", "HomeMesh", "meshPassword", "s3cret",
                "otaFilePath", file.getPath()))));
        // Each OTA message carries a state. The run must end with 100 followed by 10, with 5 seen
        // somewhere along the way.
        waitFor(() -> states(messages).contains(10), true);
        List<Integer> states = states(messages);
        assertEquals(List.of(100, 10), states.subList(states.size() - 2, states.size()));
        assertTrue(states.contains(5));
        assertArrayEquals(image, light.firmware);
        // Once the image is written, the light's firmware revision no longer ends in its old 0120.
        assertFalse(light.firmwareRevision().endsWith("0120"));
    }

    @Test
    public void otaStillScanningEndsWithTheScreen() {
        List<Object> messages = DartSide.listen(dart, "MeshDevicesManagerFlutterApi.onReceiveOtaMessage");
        // This MAC matches no light and the scan timeout is 1000. The screen is destroyed during
        // the scan, so no OTA message may arrive within 2 s of looper time.
        assertEquals(0, code(call("ota", params("mac", "A4C138002099", "meshKey", "HomeMesh", "meshPassword", "s3cret",
                "otaFilePath", "mesh-firmware.bin", "scanTimeOut", "1000"))));
        screen.pause().stop().destroy();
        screen = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(), messages);
    }

    /**
     * Pulls the "state" number from each message's params, in arrival order.
     */
    private static List<Integer> states(List<Object> messages) {
        List<Integer> states = new ArrayList<>();
        for (Object message : messages) {
            states.add(((Number) ((Map<?, ?>) ((Map<?, ?>) message).get("params")).get("state")).intValue());
        }
        return states;
    }

    /**
     * The prefix is "MeshDevicesManager." as it stands, with no HostApi suffix.
     */
    private Map<?, ?> call(String method, Map<Object, Object> params) {
        return DartSide.call(dart, "MeshDevicesManager." + method, params);
    }
}
