/*
 * Drives the access screen end to end. A shared helper puts the phone on a router network in a
 * random loopback subnet and answers the Dart bindToCloud channel with a chosen code, recording
 * every request. It then starts the screen with the extras the router screen passes. The
 * controller sits at subnet + "2" and is closed by try-with-resources. Each test then polls in
 * real time, idling the main looper between 50 ms sleeps. It stops when the screen starts the
 * finish page, or shows its error fragment and binds again.
 */
package com.welrerio.wifi.apAddDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.ScanResult;
import android.os.Looper;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.briturn.light.R;
import com.welrerio.magichome2.server.ap_bind.bean.BindData;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.MagicHome2FlutterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.welrerio.magichome2.DartSide;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import fragment.ConnectProgressFragment;
import standin.WifiLedController;

/**
 * The access screen, opened as the router screen opens it: the phone is back on the router, the
 * controller is found on the LAN, Dart binds it to the account and the "apBindFinish" page is pushed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApSettingAccessActivityTest {

    /**
     * Opens the access screen as the router screen opens it, the phone back on the router and the
     * controller on the LAN; Dart answers bindToCloud with this code (0: the new cloud id), and each
     * bind request lands in binds.
     */
    private static ActivityController<ApSettingAccessActivity> openAccessScreen(WifiLedController controller, String subnet, int bindCode,
                                                                                List<Map<?, ?>> binds) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone gets subnet + "1", next to the controller at subnet + "2", so both share the
        // random subnet.
        ApSettingDeviceActivityTest.joinWifi("HomeRouter", subnet);

        BinaryMessenger dart = DartSide.startApp();
        new BasicMessageChannel<>(dart, "magichome2_device.APBindServer.bindToCloud", new StandardMessageCodec())
                .setMessageHandler((message, reply) -> {
                    // Records each request before replying, so the tests can count retries and
                    // read the MAC that was sent.
                    binds.add((Map<?, ?>) message);
                    Map<String, Object> response = new HashMap<>();
                    response.put("code", bindCode);
                    // Only a code of 0 carries the id. Any other code, such as the 500 used below,
                    // replies with null data.
                    response.put("data", bindCode == 0 ? 1491589276989865985L : null);
                    reply.reply(response);
                });

        Map<Object, Object> bindData = new HashMap<>();
        // An empty command list, so the bind data carries no config command.
        bindData.put("configCommands", new ArrayList<>());
        ScanResult router = new ScanResult();
        router.SSID = "HomeRouter";
        router.capabilities = "[WPA2-PSK-CCMP][ESS]";
        BaseDeviceInfo device = DeviceFactory.createDevice(0x33, null);
        // The controller's IP goes into the device name and its MAC into the device id. This
        // matches what the device screen passes on, per its own test.
        device.setName(controller.ip);
        device.setDeviceId(controller.mac);
        device.setModuleType(controller.model);
        // The cast selects the Parcelable overload of putExtra for the model WifiInfo.
        Intent intent = new Intent(app, ApSettingAccessActivity.class)
                .putExtra("BaseDeviceInfo", device).putExtra("FromSSID", "LEDnet000002")
                .putExtra("wifiInfo", (Parcelable) new com.welrerio.wifi.Model.WifiInfo(router)).putExtra("ToRouterPassword", "secret")
                .putExtra("MAC_ID", controller.mac).putExtra("FirmwareVer", "1").putExtra("serverAddress", "cloud.test:8816")
                .putExtra("bindModel", "Wifi_Ble").putExtra("bindData", new BindData(bindData))
                .putExtra("deviceTypeData", "{}").putExtra("server", "https://cloud.test/").putExtra("serverOld", "https://old.test/");
        ActivityController<ApSettingAccessActivity> screen = Robolectric.buildActivity(ApSettingAccessActivity.class, intent).setup();
        // Runs the work that setup posted to the main thread before the caller starts polling.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String newSubnet() {
        // Yields "127.a.b.", with a from 1 to 254 and b from 0 to 254. For example, random values
        // of 0.5 and 0.5 give "127.128.127.". A fresh subnet per test keeps one test's addresses
        // apart from another's, barring a chance repeat.
        return "127." + (1 + (int) (Math.random() * 254)) + "." + (int) (Math.random() * 255) + ".";
    }

    @Test
    public void bindsTheFoundControllerAndOpensTheFinishPage() throws Exception {
        String subnet = newSubnet();
        try (WifiLedController controller = new WifiLedController(subnet + "2", "ACCF23000002", "AK001-ZJ2101", 0x33)) {
            List<Map<?, ?>> binds = new ArrayList<>();
            ApSettingAccessActivity screen = openAccessScreen(controller, subnet, 0, binds).get();
            ApSettingDeviceActivityTest.savePng(screen.getWindow().getDecorView(), "ap_setting_access.png");

            // Polls for up to 90 seconds in real time. Each pass runs pending main-thread work and
            // sleeps 50 ms, and getNextStartedActivity consumes the entry it returns.
            long end = System.currentTimeMillis() + 90000;
            Intent next;
            while ((next = shadowOf(screen).getNextStartedActivity()) == null) {
                assertTrue("bind not finished", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals(MagicHome2FlutterActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getStringExtra("route"), next.getStringExtra("route").contains("apBindFinish"));
            // The first recorded bind request must name the controller's MAC.
            assertEquals(controller.mac, binds.get(0).get("mac"));
        }
    }

    /** A refused bind shows its error screen; rotating the phone there keeps the screen working, and it tries again. */
    @Test
    public void refusedBindErrorScreenSurvivesRotation() throws Exception {
        String subnet = newSubnet();
        try (WifiLedController controller = new WifiLedController(subnet + "2", "ACCF23000002", "AK001-ZJ2101", 0x33)) {
            List<Map<?, ?>> binds = new ArrayList<>();
            ActivityController<ApSettingAccessActivity> screen = openAccessScreen(controller, subnet, 500, binds);
            // This deadline also bounds the wait for the retry after rotation, because it is not
            // reset.
            long end = System.currentTimeMillis() + 90000;
            Fragment shown;
            // Loops while the progress fragment is shown. Any other fragment, or none at all, ends
            // the loop, and the next assertion decides the outcome.
            while ((shown = screen.get().getSupportFragmentManager().findFragmentById(R.id.fl_show)) instanceof ConnectProgressFragment) {
                assertTrue("bind not refused", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // The controller is found on the LAN only (no remote authorization here): the local-only error screen.
            assertTrue(shown instanceof ConnectRemoteErrorFragment);

            Configuration landscape = new Configuration(screen.get().getResources().getConfiguration());
            landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
            screen.configurationChange(landscape);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(screen.get().isFinishing());
            // A second recorded request shows that the screen sent the bind again after the
            // rotation.
            while (binds.size() < 2) {
                assertTrue("no second bind", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
    }
}
