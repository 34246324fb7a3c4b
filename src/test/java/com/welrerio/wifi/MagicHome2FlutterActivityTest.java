package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welrerio.magichome2.server.common.FlutterNativeCommonServer;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import service.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class MagicHome2FlutterActivityTest {

    private FlutterEngine startMainScreen() {
        return Robolectric.buildActivity(MagicHome2FlutterActivity.class,
                MagicHome2FlutterActivity.createIntent(RuntimeEnvironment.getApplication(), 108, "home", null))
                .setup().get().getFlutterEngine();
    }

    @Test
    public void initAppInitializesTheApplication() {
        FlutterEngine engine = startMainScreen();
        boolean[] success = new boolean[1];
        new MethodChannel(engine.getDartExecutor().getDartMessenger(), "magichome/init").invokeMethod("initApp", null,
                new MethodChannel.Result() {
                    public void success(Object result) {
                        success[0] = true;
                    }

                    public void error(String code, String message, Object details) {
                    }

                    public void notImplemented() {
                    }
                });
        assertTrue(success[0]);
        assertNotNull(RxJavaPlugins.getErrorHandler());
    }

    @Test
    public void everyServerAndPluginIsAttached() {
        FlutterEngine engine = startMainScreen();
        List<String> names = new ArrayList<>(Arrays.asList(ServiceLocator.SERVERS));
        names.addAll(Arrays.asList(GeneratedPluginRegistrant.PLUGINS));
        names.addAll(Arrays.asList(MagicHome2SendCommand.class.getName(), FlutterCommonPlugin.class.getName(),
                FlutterNativeCommonServer.class.getName()));
        for (String name : names) {
            Class<? extends FlutterPlugin> type;
            try {
                type = Class.forName(name).asSubclass(FlutterPlugin.class);
            } catch (ClassNotFoundException notInThisBuild) {
                continue;
            }
            assertTrue(name, engine.getPlugins().has(type));
        }
        assertEquals(engine, io.flutter.embedding.engine.FlutterEngineCache.getInstance().get("magichome2_main"));
    }
}
