/*
 * Runs SetupConnectToWiFiManager against a WifiLedController listening on a loopback address, with
 * the phone joined to the router network through ApSettingDeviceActivityTest.joinWifi. The manager
 * reports through a ProgressListener, and the test records finish types, error strings and network
 * changes in order. It then polls the main looper until the local-only success arrives or 60
 * seconds pass.
 */
package com.welrerio.wifi.COMM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.ScanResult;
import android.os.Looper;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.apAddDevice.ApSettingDeviceActivityTest;
import com.welrerio.wifi.Device.DeviceFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.WifiLedController;

/**
 * After the controller took the router settings, the phone is back on the router and the setup
 * finds the controller on the LAN by its MAC.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupConnectToWiFiManagerTest {

    @Test
    public void findsTheControllerOnTheRouterNetwork() throws Exception {
        // All of 127/8 is loopback, so the controller can bind there; a random prefix such as
        // 127.37.200. differs per run, with the second octet 1–254 and the third 0–254.
        String subnet = "127." + (1 + (int) (Math.random() * 254)) + "." + (int) (Math.random() * 255) + ".";
        // try-with-resources closes the controller even when an assert fails.
        try (WifiLedController controller = new WifiLedController(subnet + "2", "ACCF23000002", "AK001-ZJ2101", 0x33)) {
            ApSettingDeviceActivityTest.joinWifi("HomeRouter", subnet);
            ScanResult router = new ScanResult();
            router.SSID = "HomeRouter";
            router.capabilities = "[WPA2-PSK-CCMP][ESS]";
            // Type 0x33 matches the controller's; the device id is the MAC the manager searches
            // for on the LAN.
            BaseDeviceInfo device = DeviceFactory.createDevice(0x33, null);
            device.setDeviceId(controller.mac);

            List<Object> events = new ArrayList<>();
            SetupConnectToWiFiManager manager = new SetupConnectToWiFiManager(new com.welrerio.wifi.Model.WifiInfo(router),
                    "LEDnet000002", device, "secret", controller.mac, "1", false);
            manager.setProgressListener(new SetupConnectToWiFiManager.ProgressListener() {
                @Override
                public void onFinished(SetupConnectToWiFiManager m, SetupConnectToWiFiManager.FinishedType type) {
                    events.add(type);
                }

                @Override
                public void onProgress(SetupConnectToWiFiManager m, float val) {
                }

                @Override
                public void onError(SetupConnectToWiFiManager m, String data) {
                    events.add(data);
                }

                @Override
                public void onNetworkChanged() {
                    events.add("network changed");
                }
            });
            manager.start();
            // A 60-second wall-clock deadline; on timeout the message lists every event so far.
            long end = System.currentTimeMillis() + 60000;
            while (!events.contains(SetupConnectToWiFiManager.FinishedType.FinishedType_Success_LocalOnly)) {
                assertTrue("setup did not finish: " + events, System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // The network change must be reported before any other event.
            assertEquals("network changed", events.get(0));
            // Stops the manager's timer before the controller closes.
            manager.stopTimer();
        }
    }
}
