package com.welrerio.magichome2.server.devicemanager.pvt_mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.welrerio.wifi.MagicHome2FlutterActivity;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.TelinkMeshLight;

/** The private-mesh manager as the Dart side drives it, on the server the main screen registered; the light is a stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PvtMeshDeviceManagerTest {
    private final TelinkMeshLight light = new TelinkMeshLight("A4:C1:38:00:20:01", "HomeMesh", "s3cret", 5);
    private ActivityController<MagicHome2FlutterActivity> screen;
    private BinaryMessenger dart;

    @Before
    public void startApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        screen = Robolectric.buildActivity(MagicHome2FlutterActivity.class).setup();
        dart = screen.get().getFlutterEngine().getDartExecutor().getDartMessenger();
        new MethodChannel(dart, "magichome/init").invokeMethod("initApp", null);
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        light.close();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void loginCommandAndNetworkState() throws Exception {
        List<Object> states = listen("MeshDevicesManagerFlutterApi.onMeshNetworkStateChange");
        List<Object> updates = listen("NativeDeviceControlCallbackApi.onDeviceUpdate");
        assertEquals(0, code(call("start", params("meshNetwork",
                "{\"meshId\":77,\"meshName\":\"HomeMesh\",\"meshPassword\":\"s3cret\",\"meshLtk\":\"0123456789abcdef\"}"))));
        assertEquals(0, code(call("updateDeviceAndGroups", params("devices",
                "[{\"id\":9,\"mac\":\"" + light.macHex() + "\",\"property\":{\"meshAddress\":5}}]", "groups", "[]"))));
        waitFor(() -> !states.isEmpty(), false);
        assertEquals(3, ((Number) ((Map<?, ?>) ((Map<?, ?>) states.get(0)).get("params")).get("newStatus")).intValue());
        JSONObject state = new JSONObject((String) ((Map<?, ?>) call("getMeshNetworkState", params()).get("result")).get("data"));
        assertTrue(state.getBoolean("isConnected"));
        assertEquals(9, state.getLong("connectDeviceId"));

        Map<String, Object> command = new HashMap<>();
        command.put("controlId", "77");
        command.put("cmd", params("meshAddress", 5, "hex", "D00000"));
        Map<?, ?> pushed = send("dev.flutter.pigeon.FlutterDeviceControlApi.pushCommand", command);
        assertEquals(0L, ((Number) ((Map<?, ?>) pushed.get("result")).get("resultCode")).longValue());
        waitFor(() -> !light.on && !updates.isEmpty(), false);
        assertTrue(updates.get(updates.size() - 1).toString().contains("TLK_MESH"));
    }

    @Test
    public void otaUpdatesTheLightsFirmware() throws Exception {
        List<Object> messages = listen("MeshDevicesManagerFlutterApi.onReceiveOtaMessage");
        byte[] image = new byte[200];
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 3);
        image[4] = 0x01;
        image[5] = (byte) 0xA0; // version 01A0, newer than the light's 0120
        File file = File.createTempFile("mesh-firmware", ".bin");
        Files.write(file.toPath(), image);

        assertEquals(0, code(call("ota", params("mac", light.macHex(), "meshKey", "HomeMesh", "meshPassword", "s3cret",
                "otaFilePath", file.getPath()))));
        waitFor(() -> states(messages).contains(10), true);
        List<Integer> states = states(messages);
        assertEquals(List.of(100, 10), states.subList(states.size() - 2, states.size()));
        assertTrue(states.contains(5));
        assertArrayEquals(image, light.firmware);
        assertFalse(light.firmwareRevision().endsWith("0120"));
    }

    private static List<Integer> states(List<Object> messages) {
        List<Integer> states = new ArrayList<>();
        for (Object message : messages) {
            states.add(((Number) ((Map<?, ?>) ((Map<?, ?>) message).get("params")).get("state")).intValue());
        }
        return states;
    }

    private static Map<Object, Object> params(Object... pairs) {
        Map<Object, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    private static long code(Map<?, ?> reply) {
        assertTrue(reply.toString(), reply.get("result") instanceof Map);
        return ((Number) ((Map<?, ?>) reply.get("result")).get("code")).longValue();
    }

    private Map<?, ?> call(String method, Map<Object, Object> params) {
        Map<String, Object> message = new HashMap<>();
        message.put("params", params);
        return send("dev.flutter.pigeon.MeshDevicesManager." + method, message);
    }

    private Map<?, ?> send(String channel, Object message) {
        AtomicReference<Object> reply = new AtomicReference<>();
        new BasicMessageChannel<>(dart, channel, new StandardMessageCodec()).send(message, reply::set);
        waitFor(() -> reply.get() != null, false);
        return (Map<?, ?>) reply.get();
    }

    private List<Object> listen(String channel) {
        List<Object> messages = new CopyOnWriteArrayList<>();
        new BasicMessageChannel<>(dart, "dev.flutter.pigeon." + channel, new StandardMessageCodec()).setMessageHandler((message, reply) -> {
            messages.add(message);
            reply.reply(params("code", 0));
        });
        return messages;
    }

    /** Waits up to a minute, running the main looper (and, when asked, its delayed tasks, no faster than real time). */
    private static void waitFor(BooleanSupplier condition, boolean runDelayed) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            if (runDelayed) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            else shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
