/*
 * Checks the jumpPlatformPage call with action apSettingDevice. The main activity's cached engine
 * receives the message, and the handler either starts ApSettingDeviceActivity with the servers and
 * device type data from the JSON string and replies code 0, or starts nothing and replies -1. The
 * activity must be set up first, because the engine is looked up in FlutterEngineCache under
 * magichome2_main.
 */
package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welrerio.wifi.apAddDevice.ApSettingDeviceActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;

/** The Dart side asks the main screen to add a Wi-Fi device: the AP setup screen opens with the servers, and Dart gets its answer. */
@RunWith(RobolectricTestRunner.class)
public class FlutterCommonPluginTest {

    /** Sends jumpPlatformPage apSettingDevice with this data and returns the reply's result code (null: no reply). */
    private static Object jumpToApSetting(String data) {
        Map<String, Object> message = new HashMap<>();
        message.put("action", "apSettingDevice");
        message.put("data", data);
        AtomicReference<Object> reply = new AtomicReference<>();
        // The reply is read right after send with no looper idle, so a handler that answers later
        // makes this return null.
        new BasicMessageChannel<>(FlutterEngineCache.getInstance().get("magichome2_main").getDartExecutor().getDartMessenger(),
                "dev.flutter.pigeon.LedWifiApi.jumpPlatformPage", new StandardMessageCodec()).send(message, reply::set);
        // The reply map holds a result map, whose code is returned.
        return reply.get() == null ? null : ((Map<?, ?>) ((Map<?, ?>) reply.get()).get("result")).get("code");
    }

    @Test
    public void apSettingDeviceOpensTheApSetupScreen() throws Exception {
        MagicHome2FlutterActivity activity = Robolectric.buildActivity(MagicHome2FlutterActivity.class).setup().get();
        // data is a JSON string, not a map; deviceTypeConfigData comes through under the extra
        // name deviceTypeData.
        Object code = jumpToApSetting(new JSONObject().put("server", "https://cloud.test/").put("serverOld", "https://old.test/")
                .put("deviceTypeConfigData", "{\"type\":1}").toString());

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApSettingDeviceActivity.class.getName(), started.getComponent().getClassName());
        // Resolving proves the target is declared in the manifest, so the intent can actually
        // start.
        assertNotNull(activity.getPackageManager().resolveActivity(started, 0));
        assertEquals("https://cloud.test/", started.getStringExtra("server"));
        assertEquals("https://old.test/", started.getStringExtra("serverOld"));
        assertEquals("{\"type\":1}", started.getStringExtra("deviceTypeData"));
        // The codec decodes small integers as Integer and large ones as Long, so the comparison
        // goes through longValue.
        assertEquals(0L, ((Number) code).longValue());
    }

    @Test
    public void apSettingDeviceWithoutItsServersAnswersFailure() throws Exception {
        MagicHome2FlutterActivity activity = Robolectric.buildActivity(MagicHome2FlutterActivity.class).setup().get();
        // Only server is given; serverOld and deviceTypeConfigData are missing.
        Object code = jumpToApSetting(new JSONObject().put("server", "https://cloud.test/").toString());

        // A failure must start nothing, not a half-filled setup screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(-1L, ((Number) code).longValue());
    }
}
