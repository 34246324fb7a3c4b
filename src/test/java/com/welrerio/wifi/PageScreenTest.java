package com.welrerio.wifi;

import static com.welrerio.magichome2.DartSide.listen;
import static com.welrerio.magichome2.DartSide.params;
import static com.welrerio.magichome2.DartSide.send;
import static com.welrerio.magichome2.DartSide.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.welrerio.magichome2.server.led_Identification.LedIdentificationServer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import app.bind.CloudBindService;
import service.ServiceLocator;
import standin.WifiLedController;

/** A page the app opens on its own screen (MagicHome2FlutterActivity.startPage) closes; the main screen goes on working. */
@RunWith(RobolectricTestRunner.class)
public class PageScreenTest {

    @Test
    public void mainScreenKeepsServicesAndDeviceUpdatesAfterAPageScreenCloses() throws Exception {
        String subnet = "127." + (1 + (int) (Math.random() * 254)) + "." + (int) (Math.random() * 255) + ".";
        WifiLedController light = new WifiLedController(subnet + "2", "ACCF23000002", "AK001-ZJ0501", 0x33);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("HomeRouter");
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(subnet + "1"));
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        try {
            ActivityController<MagicHome2FlutterActivity> main = Robolectric.buildActivity(MagicHome2FlutterActivity.class).setup();
            BinaryMessenger dart = main.get().getFlutterEngine().getDartExecutor().getDartMessenger();
            new MethodChannel(dart, "magichome/init").invokeMethod("initApp", null);
            List<Object> updates = listen(dart, "NativeDeviceControlCallbackApi.onDeviceUpdate");
            JSONArray devices = new JSONArray().put(new JSONObject().put("id", 1).put("mac", light.mac).put("productId", light.productType)
                    .put("firmwareVer", "1").put("version", 1)
                    .put("property", new JSONObject().put("routerSSID", "HomeRouter").put("localIP", light.ip).put("moduleID", light.model)));
            send(dart, "dev.flutter.pigeon.WifiDevicesManager.updateDevices", params("json", devices.toString()));
            send(dart, "dev.flutter.pigeon.WifiDevicesManager.refreshConnect", params());
            waitFor(() -> !updates.isEmpty());

            MagicHome2FlutterActivity.startPage(main.get(), 102, "apBindFinish", Collections.singletonMap("deviceId", 1L));
            Intent page = shadowOf(main.get()).getNextStartedActivity();
            Robolectric.buildActivity(MagicHome2FlutterActivity.class, page).setup().pause().stop().destroy();
            updates.clear();

            assertNotNull(ServiceLocator.getService(CloudBindService.class));
            assertNotNull(ServiceLocator.getService(LedIdentificationServer.class));
            Map<?, ?> reply = send(dart, "dev.flutter.pigeon.FlutterDeviceControlApi.pushCommand",
                    params("controlId", "1", "cmd", params("hex", "818a8b96")));
            assertEquals(0, ((Number) ((Map<?, ?>) reply.get("result")).get("resultCode")).intValue());
            waitFor(() -> !updates.isEmpty());
            main.pause().stop().destroy();
        } finally {
            light.close();
        }
    }
}
