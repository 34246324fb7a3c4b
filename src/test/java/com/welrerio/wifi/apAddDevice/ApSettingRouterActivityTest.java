/*
 * Tests the router screen with the phone on the controller's access point and one router in the
 * Wi-Fi scan. A helper grants location, turns GPS on and sets that scan result. Each test answers
 * the Dart getDeviceConfigData channel, opens the screen, taps the router's list entry and fills
 * in its password dialog. The tests then check what the controller received (the router name,
 * password and auth) and that the access screen opens.
 */
package com.welrerio.wifi.apAddDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.briturn.light.R;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.magichome2.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import standin.WifiLedController;

/**
 * The router screen, opened as the device screen opens it while the phone is on the controller's
 * access point: a secured router without a password gets the screen's prompt; with one, the cloud's
 * config commands and the router settings reach the controller and the access screen opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApSettingRouterActivityTest {

    /** Location on, the phone on the controller's access point, and the router "UpstairsRouter" in its Wi-Fi scan. */
    private static void seesTheRouter(String subnet, String capabilities) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android gates Wi-Fi scan results behind location permission and location being on, so
        // both are set first.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ScanResult router = new ScanResult();
        router.SSID = "UpstairsRouter";
        router.capabilities = capabilities;
        router.frequency = 2437;
        // The frequency is in MHz, in the 2.4 GHz band, with a strong signal level.
        router.level = -50;
        // The scan list holds only this router, set on the same manager that joinTheAp shadowed.
        shadowOf(ApSettingDeviceActivityTest.joinTheAp(subnet)).setScanResults(Collections.singletonList(router));
    }

    @Test
    public void routerNameAndPasswordReachTheController() throws Exception {
        // Random loopback subnet "127.a.b.", with a from 1 to 254 and b from 0 to 254. The phone
        // is at .1 and the controller at .2.
        String subnet = "127." + (1 + (int) (Math.random() * 254)) + "." + (int) (Math.random() * 255) + ".";
        try (WifiLedController controller = new WifiLedController(subnet + "2", "ACCF23000002", "AK001-ZJ2101", 0x33)) {
            Application app = RuntimeEnvironment.getApplication();
            seesTheRouter(subnet, "[WPA2-PSK-CCMP][ESS]");

            // The Dart side answers the cloud call with the commands the controller must take.
            BinaryMessenger dart = DartSide.startApp();
            Map<String, Object> command = new HashMap<>();
            command.put("type", 1);
            // One config command of type 1 is returned for the controller to take. Its text is
            // passed exactly as given, carriage return included.
            command.put("cmd", "AT+WSLK\r");
            List<Object> commands = new ArrayList<>();
            commands.add(command);
            new BasicMessageChannel<>(dart, "magichome2_device.APBindServer.getDeviceConfigData", new StandardMessageCodec())
                    .setMessageHandler((message, reply) -> {
                        Map<String, Object> data = new HashMap<>();
                        data.put("configCommands", commands);
                        Map<String, Object> response = new HashMap<>();
                        response.put("code", 0);
                        response.put("data", data);
                        reply.reply(response);
                    });

            // The device carries the controller's IP as its name, its MAC as its id and its model
            // as its module type, as the device screen sends it.
            BaseDeviceInfo device = DeviceFactory.createDevice(0x33, null);
            device.setName(controller.ip);
            device.setDeviceId(controller.mac);
            device.setModuleType(controller.model);
            Intent intent = new Intent(app, ApSettingRouterActivity.class)
                    .putExtra("BaseDeviceInfo", device).putExtra("FromSSID", "LEDnet000002").putExtra("MAC_ID", controller.mac)
                    .putExtra("FirmwareVer", "1").putExtra("serverAddress", "https://cloud.test/").putExtra("bindModel", "Wifi_Ble")
                    .putExtra("deviceTypeData", "{}").putExtra("server", "https://cloud.test/").putExtra("serverOld", "https://old.test/");
            ApSettingRouterActivity screen = Robolectric.buildActivity(ApSettingRouterActivity.class, intent).setup().get();
            ExpandableListView list = screen.findViewById(R.id.expandable_listView);
            ApSettingDeviceActivityTest.savePng(screen.getWindow().getDecorView(), "ap_setting_router.png");

            // List position 1 brings up the router's password dialog. Confirming it with the field
            // empty must raise the setup_input_password toast and start nothing.
            list.performItemClick(null, 1, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen.getString(R.string.setup_input_password), ShadowToast.getTextOfLatestToast());

            // Opened again, and this time the password is typed before confirming.
            list.performItemClick(null, 1, 0);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.et_wifi_psd)).setText("secret");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            long end = System.currentTimeMillis() + 30000;
            Intent next;
            // Polls for up to 30 seconds in real time until a started activity appears, idling the
            // main looper between 50 ms sleeps.
            while ((next = shadowOf(screen).getNextStartedActivity()) == null) {
                assertTrue("router settings not taken", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals(ApSettingAccessActivity.class.getName(), next.getComponent().getClassName());
            assertNotNull(app.getPackageManager().resolveActivity(next, 0));
            // The controller must have received the scanned router's name and the typed password.
            assertEquals("UpstairsRouter", controller.routerSsid);
            assertEquals("secret", controller.routerPassword);
        }
    }

    @Test
    public void aWpa2RouterThatAlsoListsRsnIsSentAsWpa2WithoutAWarning() throws Exception {
        String subnet = "127." + (1 + (int) (Math.random() * 254)) + "." + (int) (Math.random() * 255) + ".";
        // Uses a different module type, and the device gets only a name and a module type. With
        // this minimal intent, the auth path has to work without the other extras.
        try (WifiLedController controller = new WifiLedController(subnet + "2", "ACCF23000002", "HF-LPB100-ZJ2101", 0x33)) {
            Application app = RuntimeEnvironment.getApplication();
            // The router lists both a WPA2 and an RSN entry in its capabilities.
            seesTheRouter(subnet, "[WPA2-PSK-CCMP][RSN-PSK-CCMP][ESS]");

            BinaryMessenger dart = DartSide.startApp();
            new BasicMessageChannel<>(dart, "magichome2_device.APBindServer.getDeviceConfigData", new StandardMessageCodec())
                    .setMessageHandler((message, reply) -> reply.reply(DartSide.params("code", 0, "data", DartSide.params("configCommands", new ArrayList<>()))));
            BaseDeviceInfo device = DeviceFactory.createDevice(0x33, null);
            device.setName(controller.ip);
            device.setModuleType(controller.model);
            Intent intent = new Intent(app, ApSettingRouterActivity.class).putExtra("BaseDeviceInfo", device).putExtra("bindModel", "Wifi_Ble");
            ApSettingRouterActivity screen = Robolectric.buildActivity(ApSettingRouterActivity.class, intent).setup().get();
            ((ExpandableListView) screen.findViewById(R.id.expandable_listView)).performItemClick(null, 1, 0);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.et_wifi_psd)).setText("secret");
            // Only the password dialog is answered, so the auth must reach the controller without
            // any other prompt being confirmed.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            DartSide.waitFor(() -> controller.routerAuth != null);
            // Sent as WPA2PSK even though RSN is also listed.
            assertEquals("WPA2PSK", controller.routerAuth);
        }
    }
}
