/*
 * Checks the Wi-Fi device manager end to end. Two WifiLedController objects listen on addresses of
 * a random loopback subnet, and the phone joins "HomeRouter" on that subnet. The activity is
 * built, the Dart side's initApp is invoked, and an onDeviceUpdate handler collects every reported
 * device as JSON. Tests hand the manager a device list through updateDevices, ask it to
 * refreshConnect and wait for updates. They then push commands by device id. Other tests call
 * ConnectionFactory and DeviceStateQuery directly. Every wait goes through waitFor, which drains
 * the main looper so that replies and callbacks posted to it run.
 */
package com.welrerio.magichome2.server.devicemanager.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrerio.magichome2.server.devicemanager.wifi.bean.WifiDeviceBean;
import com.welrerio.wifi.Device.DeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.apAddDevice.ApSettingDeviceActivityTest;
import com.welrerio.wifi.Device.DeviceState2;
import com.welrerio.magichome2.server.led_Identification.LedIdentificationServer;
import com.welrerio.wifi.MagicHome2FlutterActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.bind.CloudBindService;
import common.Result;
import connectionfactory.ConnectionFactory;
import device.protocol.DeviceStateQuery;
import org.robolectric.android.controller.ActivityController;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import service.ServiceLocator;
import standin.WifiLedController;
import welrerio.device.LedDeviceConnection;

/**
 * The Dart side drives the Wi-Fi controllers through the handlers the app registered; two
 * controller stand-ins answer on loopback (.2 legacy protocol, .3 framed).
 */
@RunWith(RobolectricTestRunner.class)
public class WifiDevicesTest {
    /**
     * Answers with the legacy protocol, at subnet .2.
     */
    private WifiLedController legacy;
    /**
     * Answers with the framed protocol, at subnet .3.
     */
    private WifiLedController framed;
    private ActivityController<MagicHome2FlutterActivity> screen;
    private BinaryMessenger dart;
    /**
     * Every device from every update, in arrival order; lastUpdate searches it from the end.
     */
    private final List<JSONObject> updates = new CopyOnWriteArrayList<>();
    // A loopback subnet of its own, so that test runs side by side on one machine don't meet.
    private final String subnet = "127." + (1 + (int) (Math.random() * 254)) + "." + (int) (Math.random() * 255) + ".";

    @Before
    public void setUp() throws Exception {
        // The product types also give the device ids used below, 1000 + productType: 0x33 gives
        // 1051 and 0x25 gives 1037.
        legacy = new WifiLedController(subnet + "2", "ACCF23000002", "AK001-ZJ0501", 0x33);
        framed = new WifiLedController(subnet + "3", "ACCF23000003", "AK001-ZJ2101", 0x25);
        // The phone is on the home router, at this machine's loopback address.
        ApSettingDeviceActivityTest.joinWifi("HomeRouter", subnet);

        // setup() takes the activity through create, start and resume, so its Flutter engine and
        // the app's handlers exist.
        screen = Robolectric.buildActivity(MagicHome2FlutterActivity.class).setup();
        dart = screen.get().getFlutterEngine().getDartExecutor().getDartMessenger();
        // The Dart side starts the app's SDKs before it sends commands.
        new MethodChannel(dart, "magichome/init").invokeMethod("initApp", null);
        new BasicMessageChannel<>(dart, "dev.flutter.pigeon.NativeDeviceControlCallbackApi.onDeviceUpdate", new StandardMessageCodec())
                .setMessageHandler((message, reply) -> {
                    // Each entry of "devices" is a JSON string. A malformed one is rethrown as
                    // AssertionError, so a bad payload fails the test instead of being dropped.
                    for (Object device : (List<?>) ((Map<?, ?>) message).get("devices")) {
                        try {
                            updates.add(new JSONObject((String) device));
                        } catch (org.json.JSONException e) {
                            throw new AssertionError(e);
                        }
                    }
                    reply.reply(null);
                });
    }

    @After
    public void tearDown() throws Exception {
        // The activity is torn down before the controllers close.
        screen.pause().stop().destroy();
        legacy.close();
        framed.close();
    }

    /**
     * Sends to dev.flutter.pigeon.<method> and drains the looper until a reply is captured. A call
     * that never replies fails through waitFor's timeout.
     */
    private Map<?, ?> call(String method, Map<String, Object> message) {
        Object[] reply = new Object[1];
        new BasicMessageChannel<>(dart, "dev.flutter.pigeon." + method, new StandardMessageCodec()).send(message, r -> reply[0] = r);
        waitFor(() -> reply[0] != null);
        return (Map<?, ?>) reply[0];
    }

    private static void waitFor(BooleanSupplier condition) {
        // Gives a 20 s deadline. Each round idles the main looper so posted work runs, then sleeps
        // 20 ms so background threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Returns the newest update for the id, or null when there is none. optString yields an empty
     * string for a missing id, which never matches.
     */
    private JSONObject lastUpdate(String id) {
        for (int i = updates.size() - 1; i >= 0; i--) {
            if (updates.get(i).optString("id").equals(id)) {
                return updates.get(i);
            }
        }
        return null;
    }

    private static int stateByte(JSONObject update, int index) {
        JSONArray state = update.optJSONArray("stateData");
        // Returns -1 when no stateData was sent. Otherwise the value is masked to 0..255, so -36
        // reads as 220; a missing index reads as 0.
        return state == null ? -1 : state.optInt(index) & 0xFF;
    }

    /**
     * Builds one entry per controller, with id 1000 + productType, its MAC and its loopback IP.
     * The routerSsid is compared against the "HomeRouter" network joined in setUp.
     */
    private void updateDevices(String routerSsid) throws Exception {
        JSONArray devices = new JSONArray();
        for (WifiLedController controller : new WifiLedController[]{legacy, framed}) {
            devices.put(new JSONObject()
                    .put("id", 1000 + controller.productType).put("mac", controller.mac).put("productId", controller.productType)
                    .put("firmwareVer", "1").put("version", 1)
                    .put("property", new JSONObject().put("routerSSID", routerSsid).put("localIP", controller.ip).put("moduleID", controller.model)));
        }
        Map<String, Object> args = new HashMap<>();
        args.put("json", devices.toString());
        // Only checks that the reply carries "result" and not an error.
        assertTrue(call("WifiDevicesManager.updateDevices", args).containsKey("result"));
    }

    private Map<?, ?> pushCommand(String controlId, String hex) {
        Map<String, Object> cmd = new HashMap<>();
        cmd.put("hex", hex);
        Map<String, Object> commInfo = new HashMap<>();
        commInfo.put("controlId", controlId);
        commInfo.put("cmd", cmd);
        return (Map<?, ?>) call("FlutterDeviceControlApi.pushCommand", commInfo).get("result");
    }

    @Test
    public void updateDevicesReportsStatesAndPushCommandSwitchesOneOff() throws Exception {
        updateDevices("HomeRouter");
        call("WifiDevicesManager.refreshConnect", new HashMap<>());
        String legacyId = String.valueOf(1000 + legacy.productType);
        String framedId = String.valueOf(1000 + framed.productType);
        waitFor(() -> lastUpdate(legacyId) != null && lastUpdate(framedId) != null);
        // Byte 2 of stateData starts as 0x23 for both controllers.
        assertEquals(0x23, stateByte(lastUpdate(legacyId), 2));
        assertEquals(0x23, stateByte(lastUpdate(framedId), 2));

        // The command reaches the legacy controller only: it switches off while the framed one
        // stays on.
        assertEquals(0, ((Number) pushCommand(legacyId, "71240fa4").get("resultCode")).intValue());
        waitFor(() -> !legacy.on);
        assertTrue(framed.on);
        pushCommand(legacyId, "818a8b96");
        // After the second command, the legacy device's byte 2 is reported as 0x24.
        waitFor(() -> stateByte(lastUpdate(legacyId), 2) == 0x24);

        // An id that is not in the device list is refused with -101.
        Map<?, ?> unknown = pushCommand("4242", "71240fa4");
        assertEquals(-101, ((Number) unknown.get("resultCode")).intValue());
    }

    /** A page the app opens on its own screen (MagicHome2FlutterActivity.startPage) closes; the main screen goes on working. */
    @Test
    public void mainScreenKeepsServicesAndDeviceUpdatesAfterAPageScreenCloses() throws Exception {
        updateDevices("HomeRouter");
        call("WifiDevicesManager.refreshConnect", new HashMap<>());
        String legacyId = String.valueOf(1000 + legacy.productType);
        waitFor(() -> lastUpdate(legacyId) != null);

        // The page screen is started from the main screen. It is then built from the started
        // intent and taken all the way to destroy.
        MagicHome2FlutterActivity.startPage(screen.get(), 102, "apBindFinish", Collections.singletonMap("deviceId", 1L));
        Robolectric.buildActivity(MagicHome2FlutterActivity.class, shadowOf(screen.get()).getNextStartedActivity()).setup().pause().stop().destroy();
        // Cleared so that the later wait only passes on an update sent after the page screen
        // closed.
        updates.clear();
        assertNotNull(ServiceLocator.getService(CloudBindService.class));
        assertNotNull(ServiceLocator.getService(LedIdentificationServer.class));
        assertEquals(0, ((Number) pushCommand(legacyId, "818a8b96").get("resultCode")).intValue());
        waitFor(() -> lastUpdate(legacyId) != null);
    }

    @Test
    public void refreshConnectFindsControllersByDiscovery() throws Exception {
        // The phone is on another network than the one the cloud remembers, so only discovery
        // tells the controllers' addresses.
        updateDevices("OtherRouter");
        call("WifiDevicesManager.refreshConnect", new HashMap<>());
        String legacyId = String.valueOf(1000 + legacy.productType);
        String framedId = String.valueOf(1000 + framed.productType);
        waitFor(() -> lastUpdate(legacyId) != null && lastUpdate(framedId) != null);
        // The IP that discovery found is reported under property.ip.
        assertEquals(legacy.ip, lastUpdate(legacyId).getJSONObject("property").getString("ip"));
        assertEquals(framed.ip, lastUpdate(framedId).getJSONObject("property").getString("ip"));
    }

    @Test
    public void aControllerThatSendsNoStateLeavesTheConnectionClosed() throws Exception {
        // A controller that takes the link but never answers the status poll.
        try (ServerSocket silent = new ServerSocket(5577, 1, InetAddress.getByName(subnet + "4"))) {
            // The listening socket accepts the link but never reads or writes, so the connection
            // opens without any state coming back. The MAC "1051" equals the legacy device's id.
            DeviceInfo info = new DeviceInfo();
            info.setMac("1051");
            LedDeviceConnection connection = ConnectionFactory.createConnection(subnet + "4",
                    new WifiDeviceBean(0x33, info, "ACCF23000004", Collections.singletonMap("moduleID", "AK001-ZJ0501")));
            connection.connect();
            // Both waits are bounded by waitFor's 20 s limit, which is longer than the 5 s state
            // wait.
            waitFor(connection::isConnected);
            // The 5 s wait for a state runs out and the client is closed.
            waitFor(() -> !connection.isConnected());
        }
    }

    @Test
    public void queryStateReadsLegacyAndFramedControllers() {
        legacy.red = 0x12;
        // Queries the controller directly by model and IP with a 2000 ms timeout; a code of 0
        // means a state was read.
        Result<DeviceState> plain = DeviceStateQuery.queryState(legacy.model, legacy.ip, 2000);
        assertEquals(0, plain.getCode());
        assertTrue(plain.getData().isOn());
        assertEquals(0x12, plain.getData().red & 0xFF);
        framed.on = false;
        framed.mode = 0x25;
        // The framed model's state comes back as a DeviceState2, with its on flag and mode.
        Result<DeviceState> secure = DeviceStateQuery.queryState(framed.model, framed.ip, 2000);
        assertNotNull(secure);
        assertEquals(0, secure.getCode());
        assertTrue(secure.getData() instanceof DeviceState2);
        assertFalse(secure.getData().isOn());
        assertEquals(framed.mode, secure.getData().getMode());
        // Nothing listens at .9, so the query returns -1 within its 500 ms timeout.
        assertEquals(-1, DeviceStateQuery.queryState(legacy.model, subnet + "9", 500).getCode());
    }
}
