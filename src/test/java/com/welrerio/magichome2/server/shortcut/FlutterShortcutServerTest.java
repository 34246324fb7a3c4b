/*
 * Checks launch shortcuts end to end. Requests are sent as the Dart side would, on the
 * ShortcutHostApi channel of an activity's engine, and the test asks whether pinning is supported
 * and creates a shortcut for a scene page. It then polls ShortcutManager until the shortcut is
 * pinned and launches its intent through ShortcutLaunchActivity. Finally it checks that
 * MagicHome2FlutterActivity is started with a route carrying the page and its params.
 */
package com.welrerio.magichome2.server.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import com.welrerio.wifi.MagicHome2FlutterActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlutterShortcutServerTest {

    /**
     * Wraps the params under "params" and reads the reply as soon as send returns. This relies on
     * the host replying before send returns; a later reply would leave reply[0] null and the cast
     * would fail.
     */
    private static Map<?, ?> askFromDart(FlutterEngine engine, String method, Map<String, Object> params) {
        Map<String, Object> request = new HashMap<>();
        request.put("params", params);
        Object[] reply = new Object[1];
        new BasicMessageChannel<>(engine.getDartExecutor().getDartMessenger(),
                "dev.flutter.pigeon.ShortcutHostApi." + method, new StandardMessageCodec()).send(request, r -> reply[0] = r);
        return (Map<?, ?>) ((Map<?, ?>) reply[0]).get("result");
    }

    @Test
    public void pinnedShortcutOpensTheGivenPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FlutterEngine engine = Robolectric.buildActivity(MagicHome2FlutterActivity.class,
                MagicHome2FlutterActivity.createIntent(app, 108, "home", null)).setup().get().getFlutterEngine();
        // Support is returned as the string "true" in "data".
        assertEquals("true", askFromDart(engine, "pinShortcutSupported", new HashMap<>()).get("data"));

        Map<String, Object> shortcutInfo = new HashMap<>();
        shortcutInfo.put("id", "scene-5");
        shortcutInfo.put("name", "Reading");
        // The icon URI points to no file, yet the shortcut is still created and pinned.
        shortcutInfo.put("icon", "file:///no/such/icon.png");
        Map<String, Object> launchPage = new HashMap<>();
        launchPage.put("moduleId", 102);
        launchPage.put("page", "scenePage");
        Map<String, Object> pageParams = new HashMap<>();
        pageParams.put("sceneId", 5);
        Map<String, Object> params = new HashMap<>();
        params.put("shortcutInfo", shortcutInfo);
        params.put("launchPage", launchPage);
        params.put("launchPageParams", pageParams);
        // The code comes back as a Long, hence 0L.
        assertEquals(0L, askFromDart(engine, "createLaunchShortcut", params).get("code"));

        ShortcutManager manager = app.getSystemService(ShortcutManager.class);
        List<ShortcutInfo> pinned = manager.getPinnedShortcuts();
        // Polls up to 50 times, 100 ms apart and draining the main looper each time, so pinning
        // has about 5 s.
        for (int i = 0; i < 50 && pinned.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            pinned = manager.getPinnedShortcuts();
        }
        assertEquals("Reading", pinned.get(0).getShortLabel().toString());

        // Launching the pinned shortcut's own intent is what opens the page.
        ShortcutLaunchActivity launcher = Robolectric.buildActivity(ShortcutLaunchActivity.class,
                pinned.get(0).getIntent()).setup().get();
        Intent page = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MagicHome2FlutterActivity.class.getName(), page.getComponent().getClassName());
        String route = page.getStringExtra("route");
        // The route starts with module 107 and native_router, not the 102 given at creation, and
        // it carries the page name and the param name.
        assertTrue(route, route.startsWith("107/native_router?params=") && route.contains("scenePage") && route.contains("sceneId"));
    }
}
