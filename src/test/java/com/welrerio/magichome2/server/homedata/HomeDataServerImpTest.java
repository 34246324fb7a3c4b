/*
 * Checks that the home data service gets the current home from Dart. The activity is built to get
 * its Flutter engine, a handler answers getHomeBean with a fixed JSON, and the service is looked
 * up through ServiceLocator. The test asserts straight after the call, so the answer is already
 * there when getCurrentHomeBean returns.
 */
package com.welrerio.magichome2.server.homedata;

import static org.junit.Assert.assertEquals;

import com.welrerio.wifi.MagicHome2FlutterActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import service.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class HomeDataServerImpTest {

    @Test
    public void homeBeanIsAskedOfDart() {
        // The activity is opened for module 108 and page "home" with no params.
        FlutterEngine engine = Robolectric.buildActivity(MagicHome2FlutterActivity.class,
                MagicHome2FlutterActivity.createIntent(RuntimeEnvironment.getApplication(), 108, "home", null))
                .setup().get().getFlutterEngine();
        // Answers every getHomeBean request with a bean whose "json" holds homeId 7.
        new BasicMessageChannel<>(engine.getDartExecutor().getDartMessenger(),
                "dev.flutter.pigeon.HomeDataServerFlutterApi.getHomeBean", new StandardMessageCodec())
                .setMessageHandler((message, reply) -> {
                    Map<String, Object> bean = new HashMap<>();
                    bean.put("json", "{\"homeId\":7}");
                    reply.reply(bean);
                });
        // Looked up by its interface and cast to HomeDataServerImp.
        HomeDataServerImp server = (HomeDataServerImp) ServiceLocator.getService(HomeDataService.class);
        assertEquals("{\"homeId\":7}", ((HomeDataServerMessages.HomeBean) server.getCurrentHomeBean()).getJson());
    }
}
