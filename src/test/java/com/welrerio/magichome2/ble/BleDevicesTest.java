/*
 * Each test starts the main screen with Bluetooth granted and two ZGBleLight lights. It then works
 * the app only through pigeon channels and the BoardHandlerManager service. The tests cover the
 * scanner board (dispatch to handlers, period checks, and the watchdog that restarts a silent
 * scan), the bind flow of scan, connect and write, permission replies, the devices manager's
 * connects, commands and state reports, and firmware updates. Looper time is advanced by hand with
 * idleFor, so the timings in the assertions are looper time, not wall-clock time. Results are read
 * from reply codes, from what listen collects and from the lights' own fields.
 */
package com.welrerio.magichome2.ble;

import static com.welrerio.magichome2.DartSide.code;
import static com.welrerio.magichome2.DartSide.params;
import static com.welrerio.magichome2.DartSide.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.welrerio.hagallbjarkan.annotation.PeriodCheck;
import com.welrerio.magichome2.DartSide;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.magichome2.server.base.BoardHandlerManager;
import com.welrerio.wifi.MagicHome2FlutterActivity;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import service.ServiceLocator;
import standin.ZGBleLight;

/**
 * BLE lights, driven as the Dart side drives them, on the servers the main screen registered; two
 * stand-in ZG controllers answer through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class BleDevicesTest {
    private ActivityController<MagicHome2FlutterActivity> screen;
    private BinaryMessenger dart;
    private ZGBleLight first;
    private ZGBleLight second;

    @Before
    public void startApp() {
        first = new ZGBleLight("A4:C1:38:00:00:01", "LEDnetWF01");
        second = new ZGBleLight("A4:C1:38:00:00:02", "LEDnetWF02");
        screen = DartSide.startWithBluetooth();
        dart = DartSide.dart(screen);
    }

    @After
    public void stopDevices() {
        // The screen goes through pause, stop and destroy before the lights are closed.
        screen.pause().stop().destroy();
        first.close();
        second.close();
    }

    @Test
    public void scannerBoardDispatchesScansAndRunsPeriodChecks() {
        WatchHandler handler = new WatchHandler();
        // The handler is registered on the board the screen set up, found through the service
        // locator.
        ServiceLocator.getService(BoardHandlerManager.class).addHandler(handler);
        // Passes once the board has handed a scan of the first light to onFilter and has run check
        // at least once.
        waitFor(() -> handler.scans.contains(first.device.getAddress()) && handler.checks > 0);
    }

    @Test
    public void watchdogRestartsAScannerThatWentSilent() {
        WatchHandler handler = new WatchHandler();
        ServiceLocator.getService(BoardHandlerManager.class).addHandler(handler);
        // A first scan shows that the scanner is running before it is silenced.
        waitFor(() -> !handler.scans.isEmpty());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Stopping every callback registered on the shadow scanner leaves it running nothing, so
        // no results arrive.
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) scanner.stopScan(callback);
        handler.scans.clear();

        // Two 20-second steps of looper time: per the comment below, the first silent watchdog
        // tick marks the scanner and the second restarts it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // New results from the first light show that the scan was restarted.
        waitFor(() -> handler.scans.contains(first.device.getAddress()));

        // After a restart the watchdog runs one round again: a silent tick marks, the next restarts.
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) scanner.stopScan(callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // One tick after the second silencing, the scanner is still stopped.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // The next tick has registered a callback again.
        assertFalse(shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    public static class WatchHandler extends BaseHandler {
        /**
         * Scan callbacks may add entries while waitFor reads the list, hence a
         * CopyOnWriteArrayList.
         */
        final List<String> scans = new CopyOnWriteArrayList<>();
        /**
         * volatile, so the waitFor condition sees the latest count.
         */
        volatile int checks;

        @Override
        public boolean onFilter(byte[] data, ScanResult result) {
            // Records every result it is offered and returns false.
            scans.add(result.getDevice().getAddress());
            return false;
        }

        /**
         * Runs on the board's period checks, every 50 ms.
         */
        @PeriodCheck(milliseconds = 50)
        public void check() {
            checks++;
        }
    }

    @Test
    public void bindScanConnectAndWrite() throws Exception {
        // Listening starts before startScan, so no scan report is missed.
        List<Object> scans = DartSide.listen(dart, "BleBindFlutterApi.notifyDeviceScan");
        assertEquals(0, code(call("BleBindHostApi.startScan", params())));
        waitFor(() -> {
            // Each check moves the looper clock forward a second, so scan reports that repeat over
            // time keep arriving.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Waits for the latest report to list both lights.
            return !scans.isEmpty() && macs(scans.get(scans.size() - 1)).size() == 2;
        });
        // macs sorts the addresses, so the comparison holds whatever order the report used.
        assertEquals(Arrays.asList(first.macHex(), second.macHex()), macs(scans.get(scans.size() - 1)));

        // A MAC that no light has gets code 5.
        assertEquals(5, code(call("BleBindHostApi.connectDevice", params("mac", "A4C138000009"))));
        assertEquals(0, code(call("BleBindHostApi.connectDevice", params("mac", second.macHex()))));
        // haveRsp is sent as the string "true".
        Map<?, ?> written = call("BleBindHostApi.writeData", params("cmdId", 11, "hex", "712400", "haveRsp", "true"));
        assertEquals(0, code(written));
        // The write went to the second light, the one connected last, and switched it off; the
        // first light stays on.
        assertFalse(second.on);
        assertTrue(first.on);
        // The reply data starts with 24, the off value that hasState checks for.
        assertEquals("2461", ((String) ((Map<?, ?>) written.get("result")).get("data")).substring(0, 4));
    }

    @Test
    public void bluetoothPermissionRequestIsAnsweredFromItsOwnResult() {
        AtomicReference<Object> reply = new AtomicReference<>();
        Map<String, Object> message = new HashMap<>();
        message.put("params", params("bindPermissions", "BLUETOOTH_PERMISSION"));
        // Sent directly instead of through DartSide.send, so permission results can be delivered
        // before the test waits for a reply.
        new BasicMessageChannel<>(dart, "dev.flutter.pigeon.BleBindHostApi.requestBindPermissions", new StandardMessageCodec())
                .send(message, reply::set);
        // Request code 13 does not belong to this request, so the reply must stay unanswered.
        screen.get().onRequestPermissionsResult(13, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(reply.get());
        // the system dialog was interrupted: empty arrays, as Android delivers a cancelled request
        screen.get().onRequestPermissionsResult(10, new String[0], new int[0]);
        // Request code 10 with empty arrays answers the pending request with code -10.
        assertEquals(-10, code((Map<?, ?>) reply.get()));
    }

    @Test
    public void managerConnectThatFailsToStartLeavesNoWaitBehind() {
        // The manager must be started and told about device 7 before it can connect to it.
        call("BleDevicesManager.start", params());
        // devices is a JSON array inside a string, mapping each MAC to the id that later calls
        // use.
        call("BleDevicesManager.updateDevices", params("devices", "[{\"mac\":\"" + first.macHex() + "\",\"id\":7}]"));
        // The call is repeated on every pass until checkDeviceIsOtaState answers with code 0.
        waitFor(() -> code(call("BleDevicesManager.checkDeviceIsOtaState", params("devId", 7))) == 0);
        Application app = RuntimeEnvironment.getApplication();
        // With BLUETOOTH_CONNECT denied and the shadowed device throwing SecurityException, the
        // connect fails to start and is answered with code 15.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(first.device).setShouldThrowSecurityExceptions(true);
        assertEquals(15, code(call("BleDevicesManager.connectDevice", params("id", 7))));

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Once the permission is back, the next connect to the same id gets 0, so the failed
        // attempt left nothing that blocks it.
        assertEquals(0, code(call("BleDevicesManager.connectDevice", params("id", 7))));
    }

    @Test
    public void scannerStateReportsGoOnWhenDartGivesNoAnswer() {
        // reportInterval is 1. The second of looper time that follows has no listener, so reports
        // sent during it get no answer.
        assertEquals(0, code(call("BleDevicesManager.start", params("reportInterval", 1))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The listener is installed only now.
        List<Object> reports = DartSide.listen(dart, "BleDevicesManagerFlutterApi.reportScanResultState");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Exactly one report in the next second of looper time shows that the unanswered reports
        // did not stop later ones.
        assertEquals(1, reports.size());
    }

    @Test
    public void managerCommandChangesStateAndReportsIt() throws Exception {
        // Listening starts before start, so no device update is missed.
        List<Object> updates = DartSide.listen(dart, "NativeDeviceControlCallbackApi.onDeviceUpdate");
        assertEquals(0, code(call("BleDevicesManager.start", params())));
        assertEquals(0, code(call("BleDevicesManager.updateDevices", params("devices",
                "[{\"mac\":\"" + first.macHex() + "\",\"id\":7},{\"mac\":\"" + second.macHex() + "\",\"id\":8}]"))));
        // Id 9 is not in the device list and is answered with 10.
        assertEquals(10, code(call("BleDevicesManager.connectDevice", params("id", 9))));
        // Power state 0x23 for device 7 must reach Dart.
        waitFor(() -> hasState(updates, "7", 0x23));

        Map<String, Object> command = new HashMap<>();
        command.put("controlId", "7");
        command.put("cmd", params("hex", "71240f", "opcode", 11));
        // pushCommand takes controlId and cmd at the top of the message, not under "params", so
        // send is used instead of call.
        Map<?, ?> pushed = DartSide.send(dart, "dev.flutter.pigeon.FlutterDeviceControlApi.pushCommand", command);
        // This reply names its code resultCode, which code() does not read.
        assertEquals(pushed.toString(), 0L, ((Number) ((Map<?, ?>) pushed.get("result")).get("resultCode")).longValue());
        // hex "71240f" switched the first light off, and the off state 0x24 must then be reported.
        assertFalse(first.on);
        waitFor(() -> hasState(updates, "7", 0x24));
    }

    @Test
    public void otaSendsTheFirmwareAndReportsProgress() throws Exception {
        List<Object> messages = DartSide.listen(dart, "BleDevicesManagerFlutterApi.onReceiveOtaMessage");
        call("BleDevicesManager.start", params());
        call("BleDevicesManager.updateDevices", params("devices", "[{\"mac\":\"" + first.macHex() + "\",\"id\":7}]"));
        // Byte i is i*7 truncated to a byte, so a misplaced or missing chunk would make the
        // comparison fail.
        byte[] image = new byte[300];
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
        File file = File.createTempFile("firmware", ".bin");
        Files.write(file.toPath(), image);
        waitFor(() -> code(call("BleDevicesManager.checkDeviceIsOtaState", params("devId", 7))) == 0);

        // Sent only after the OTA-state check answers 0.
        assertEquals(0, code(call("BleDevicesManager.ota", params("mac", first.macHex(), "otaFilePath", file.getPath(), "devId", 7))));
        waitFor(() -> statuses(messages).contains(10));
        List<Integer> statuses = statuses(messages);
        // The last two statuses must be 100 followed by 10, and 5 must appear somewhere among
        // them.
        assertEquals(Arrays.asList(100, 10), statuses.subList(statuses.size() - 2, statuses.size()));
        assertTrue(statuses.contains(5));
        // The light must have received every byte, in order.
        assertTrue(Arrays.equals(image, first.firmware));
    }

    @Test
    public void fixDeviceFirmwareFindsTheDeviceByScanAndUpdatesIt() throws Exception {
        List<Object> messages = DartSide.listen(dart, "BleDevicesManagerFlutterApi.onReceiveOtaMessage");
        byte[] image = new byte[200];
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 3);
        File file = File.createTempFile("firmware", ".bin");
        Files.write(file.toPath(), image);

        // There is no start or updateDevices call here: the device is reached from its MAC alone.
        assertEquals(0, code(call("BleDevicesManager.fixDeviceFirmware", params("mac", second.macHex(), "otaFilePath", file.getPath(), "devId", 8))));
        waitFor(() -> statuses(messages).contains(10));
        List<Integer> statuses = statuses(messages);
        assertEquals(Arrays.asList(100, 10), statuses.subList(statuses.size() - 2, statuses.size()));
        // The second light must hold the whole 200-byte image.
        assertTrue(Arrays.equals(image, second.firmware));
    }

    /** Whether Dart was told of the device's power state (0x23 on, 0x24 off), known from its advertisement or a reply. */
    private static boolean hasState(List<Object> updates, String id, int power) {
        for (Object update : updates) {
            // Each update carries a "devices" list of JSON strings.
            for (Object device : (List<?>) ((Map<?, ?>) update).get("devices")) {
                try {
                    JSONObject json = new JSONObject((String) device);
                    JSONArray state = json.optJSONArray("stateData");
                    // Matches on id and on the first stateData value; devices without stateData
                    // are skipped.
                    if (id.equals(json.getString("id")) && state != null && state.getInt(0) == power) return true;
                } catch (Exception e) {
                    // Malformed JSON fails the test at once instead of reading as not found yet.
                    throw new AssertionError(e);
                }
            }
        }
        return false;
    }

    private static List<Integer> statuses(List<Object> messages) {
        List<Integer> statuses = new ArrayList<>();
        for (Object message : messages) {
            // Reads status from each message's params; a message of another shape throws.
            statuses.add(((Number) ((Map<?, ?>) ((Map<?, ?>) message).get("params")).get("status")).intValue());
        }
        return statuses;
    }

    private static List<String> macs(Object scan) {
        try {
            // searchDevices is a JSON array inside a string.
            JSONArray devices = new JSONArray((String) ((Map<?, ?>) ((Map<?, ?>) scan).get("params")).get("searchDevices"));
            List<String> macs = new ArrayList<>();
            for (int i = 0; i < devices.length(); i++) macs.add(devices.getJSONObject(i).getString("mac"));
            // Sorted, so comparisons don't depend on report order.
            macs.sort(String::compareTo);
            return macs;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Binds DartSide.call to this test's engine.
     */
    private Map<?, ?> call(String method, Map<Object, Object> params) {
        return DartSide.call(dart, method, params);
    }
}
