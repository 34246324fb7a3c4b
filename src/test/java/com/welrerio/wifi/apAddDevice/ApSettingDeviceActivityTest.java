/*
 * Tests the device screen, which the user leaves for the system Wi-Fi settings and returns to
 * while connected to the controller's access point. Shared helpers fake the phone's Wi-Fi
 * connection, DHCP gateway and active network through Robolectric shadows, and save screenshots
 * for the other tests in this package. Each test registers Dart channel replies, taps the Wi-Fi
 * settings button and hands back an OK result. It then waits either for the router screen with the
 * controller's details or, for a gateway with sub-devices, for a removal dialog whose negative
 * button closes the screen.
 */
package com.welrerio.wifi.apAddDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.briturn.light.R;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.magichome2.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import standin.WifiLedController;

/**
 * Back from the Wi-Fi settings on the controller's access point, the device screen reads the
 * module (UDP AT) and its state (TCP 5577), asks Dart for the bind model and opens the router screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApSettingDeviceActivityTest {

    /** A picture of the screen as it shows, in target/. */
    static void savePng(View root, String name) throws Exception {
        // The bitmap takes the view's current size, so the view must already be laid out. A zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. mkdirs returns false when target already
        // exists, and that result is ignored.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The phone joined to the Wi-Fi network ssid, its active network, at this machine's loopback address subnet + "1". */
    public static WifiManager joinWifi(String ssid, String subnet) throws Exception {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo phoneWifi = ShadowWifiInfo.newInstance();
        shadowOf(phoneWifi).setSSID(ssid);
        // The phone's own address is subnet + "1". InetAddress.getByName parses a dotted address
        // literal without any lookup.
        shadowOf(phoneWifi).setInetAddress(InetAddress.getByName(subnet + "1"));
        shadowOf(wifiManager).setConnectionInfo(phoneWifi);
        // Reports a connected Wi-Fi network as the active one, so connectivity checks in the
        // screens see the phone online on Wi-Fi.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Returned so callers can add DHCP info or scan results to the same shadowed manager.
        return wifiManager;
    }

    /** The phone joined to the controller's access point "LEDnet000002". */
    static WifiManager joinTheAp(String subnet) throws Exception {
        // This is the same SSID the later screens receive in their FromSSID extra.
        return joinWifi("LEDnet000002", subnet);
    }

    /** Joined to the access point, with the controller as its gateway. */
    private static void joinTheControllersAp(WifiLedController controller, String subnet) throws Exception {
        WifiManager wifiManager = joinTheAp(subnet);
        DhcpInfo dhcp = new DhcpInfo();
        byte[] gateway = InetAddress.getByName(controller.ip).getAddress();
        dhcp.gateway = (gateway[0] & 0xFF) | (gateway[1] & 0xFF) << 8 | (gateway[2] & 0xFF) << 16 | (gateway[3] & 0xFF) << 24;
        shadowOf(wifiManager).setDhcpInfo(dhcp);
    }

    @Test
    public void readsTheControllerAndOpensTheRouterScreen() throws Exception {
        // Same random loopback subnet as in the other tests: "127.a.b.", with a from 1 to 254 and
        // b from 0 to 254.
        String subnet = "127." + (1 + (int) (Math.random() * 254)) + "." + (int) (Math.random() * 255) + ".";
        try (WifiLedController controller = new WifiLedController(subnet + "2", "ACCF23000002", "AK001-ZJ2101", 0x33)) {
            Application app = RuntimeEnvironment.getApplication();
            // Done before the screen is built, so the connection and gateway are in place when the
            // screen reads them.
            joinTheControllersAp(controller, subnet);

            BinaryMessenger dart = DartSide.startApp();
            new BasicMessageChannel<>(dart, "magichome2_device.APBindServer.getDeviceBindModel", new StandardMessageCodec())
                    .setMessageHandler((message, reply) -> {
                        Map<String, Object> response = new HashMap<>();
                        response.put("code", 0);
                        // Answers the bind model query with code 0 and "Wifi_Ble", which lets the
                        // flow go on to the router screen.
                        response.put("data", "Wifi_Ble");
                        reply.reply(response);
                    });

            Intent intent = new Intent(app, ApSettingDeviceActivity.class)
                    .putExtra("server", "https://cloud.test/").putExtra("serverOld", "https://old.test/").putExtra("deviceTypeData", "{}");
            ApSettingDeviceActivity screen = Robolectric.buildActivity(ApSettingDeviceActivity.class, intent).setup().get();
            savePng(screen.getWindow().getDecorView(), "ap_setting_device.png");
            screen.findViewById(R.id.btn_wifi_setting).performClick();
            // Tapping the button must start the system Wi-Fi settings for a result. receiveResult
            // then hands back RESULT_OK as if the user had returned.
            Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
            shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

            // Waits up to 30 seconds in real time, idling the main looper and sleeping 50 ms on
            // each pass.
            long end = System.currentTimeMillis() + 30000;
            Intent next;
            // The Wi-Fi settings request itself comes first in the started list.
            while ((next = shadowOf(screen).getNextStartedActivity()) == null || next.getComponent() == null) {
                assertTrue("router screen not opened", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals(ApSettingRouterActivity.class.getName(), next.getComponent().getClassName());
            // Resolving the intent checks that the router screen is declared in the manifest.
            assertNotNull(app.getPackageManager().resolveActivity(next, 0));
            BaseDeviceInfo device = (BaseDeviceInfo) next.getSerializableExtra("BaseDeviceInfo");
            assertEquals(controller.mac, device.getDeviceId());
            assertEquals(controller.ip, device.getName());
            assertEquals(controller.mac, next.getStringExtra("MAC_ID"));
            // The firmware version read from the controller is passed on, and the server extra
            // reappears as serverAddress.
            assertEquals(controller.firmware, next.getStringExtra("FirmwareVer"));
            assertEquals("https://cloud.test/", next.getStringExtra("serverAddress"));
        }
    }

    @Test
    public void aGatewayWithSubDevicesAsksDartAndStopsAtItsDialog() throws Exception {
        String subnet = "127." + (1 + (int) (Math.random() * 254)) + "." + (int) (Math.random() * 255) + ".";
        try (WifiLedController controller = new WifiLedController(subnet + "2", "ACCF23000002", "AK001-ZJ2101", 0x33)) {
            // Set before the phone joins or the screen starts, so the controller has sub-devices
            // from the beginning.
            controller.hasSubDevice = true;
            Application app = RuntimeEnvironment.getApplication();
            joinTheControllersAp(controller, subnet);

            BinaryMessenger dart = DartSide.startApp();
            new BasicMessageChannel<>(dart, "magichome2_device.APBindServer.getDeviceBindModel", new StandardMessageCodec())
                    .setMessageHandler((message, reply) -> reply.reply(DartSide.params("code", 0, "data", "sig_mesh_gateway")));
            AtomicReference<Object> check = new AtomicReference<>();
            new BasicMessageChannel<>(dart, "magichome2_device.APBindServer.checkNeedRemoveLocalMeshDevice", new StandardMessageCodec())
                    .setMessageHandler((message, reply) -> {
                        check.set(message);
                        // The reply asks for removal and supplies a title and content. The test
                        // then waits for both the recorded request and an AlertDialog.
                        reply.reply(DartSide.params("code", 0, "data", DartSide.params("needRemoveLocalDevice", true, "title", "Gateway", "content", "Remove its mesh devices first")));
                    });

            // Built with no extras, so this path needs none of the server data.
            ApSettingDeviceActivity screen = Robolectric.buildActivity(ApSettingDeviceActivity.class, new Intent(app, ApSettingDeviceActivity.class)).setup().get();
            screen.findViewById(R.id.btn_wifi_setting).performClick();
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            DartSide.waitFor(() -> check.get() != null && ShadowDialog.getLatestDialog() instanceof AlertDialog);
            // The removal check must carry the controller's MAC.
            assertEquals(controller.mac, ((Map<?, ?>) check.get()).get("mac"));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Runs the work posted by the negative button: declining the removal must finish the
            // screen.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.isFinishing());
        }
    }
}
