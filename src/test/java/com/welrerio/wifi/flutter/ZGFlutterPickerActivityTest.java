/*
 * Checks that the picker activity passes a result from the Dart side back to whoever started it.
 * The test plays the Dart side by sending a popToNativeWithResult action on the jumpPlatformPage
 * pigeon channel of the activity's own engine. It then expects a reply code of 0, a finishing
 * activity, and a RESULT_OK result that carries the data under the content extra.
 */
package com.welrerio.wifi.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZGFlutterPickerActivityTest {

    @Test
    public void pickedResultGoesBackToTheCaller() {
        // NewEngineIntentBuilder targets the subclass, so setup() gives the activity its own
        // engine, and the test sends on that engine's messenger.
        Intent intent = new FlutterActivity.NewEngineIntentBuilder(ZGFlutterPickerActivity.class)
                .initialRoute("2/cycleSingleStep").build(RuntimeEnvironment.getApplication());
        ZGFlutterPickerActivity picker = Robolectric.buildActivity(ZGFlutterPickerActivity.class, intent).setup().get();

        Map<String, Object> message = new HashMap<>();
        message.put("action", "popToNativeWithResult");
        message.put("data", "{\"step\":3}");
        Object[] reply = new Object[1];
        // Nothing idles the looper between send and the asserts, so the reply must arrive within
        // the send call; otherwise reply[0] stays null and the casts below fail.
        new BasicMessageChannel<>(picker.getFlutterEngine().getDartExecutor().getDartMessenger(),
                "dev.flutter.pigeon.LedWifiApi.jumpPlatformPage", new StandardMessageCodec())
                .send(message, r -> reply[0] = r);

        // StandardMessageCodec decodes 32-bit ints as Integer, so this passes only if the handler
        // put a Long code of 0.
        assertEquals(0L, ((Map<?, ?>) ((Map<?, ?>) reply[0]).get("result")).get("code"));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("{\"step\":3}", shadowOf(picker).getResultIntent().getStringExtra("content"));
    }
}
