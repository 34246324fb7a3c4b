/*
 * Checks two ways a Flutter page gets its starting route. ResetDeviceHelpActivity's initial route
 * is the splash route plus a JSON params payload naming the products list page. An EngineBindings
 * engine answers the zen_core channel's getInitRoute with whatever route its supplier returns.
 */
package com.welrerio.magichome2.flutter;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welrerio.wifi.flutter.engine.EngineBindings;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResetDeviceHelpActivityTest {

    @Test
    public void newEngineRunsTheProductsPageFromTheSplashRoute() {
        ResetDeviceHelpActivity help = Robolectric.buildActivity(ResetDeviceHelpActivity.class).setup().get();
        String route = help.getInitialRoute();
        // Strips the same prefix the route was built with, leaving only the JSON payload.
        JSONObject params = JSON.parseObject(route.substring((NewFlutterEngineActivity.splashPageRoute + "?params=").length()));
        assertEquals("110/productsListPage", params.getString("page"));
    }

    @Test
    public void engineBindingsAnswerTheInitRoute() {
        // The supplier lambda is the source of the route that getInitRoute answers with.
        EngineBindings bindings = new EngineBindings(RuntimeEnvironment.getApplication(), () -> "1/wifiControl", "main");
        // attach() comes before the call, so the engine can answer on zen_core.
        bindings.attach();
        Object[] route = new Object[1];
        // Only success records the answer; on error or notImplemented route[0] stays null and the
        // assertion fails.
        new MethodChannel(bindings.engine.getDartExecutor().getDartMessenger(), "zen_core").invokeMethod("getInitRoute", null,
                new MethodChannel.Result() {
                    public void success(Object result) {
                        route[0] = result;
                    }

                    public void error(String code, String message, Object details) {
                    }

                    public void notImplemented() {
                    }
                });
        // Checked straight after invokeMethod, so the answer is expected during that call.
        assertEquals("1/wifiControl", route[0]);
    }
}
