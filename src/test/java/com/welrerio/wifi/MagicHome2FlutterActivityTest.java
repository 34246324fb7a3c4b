/*
 * Starts the main Flutter activity from createIntent and checks what its engine wires up. initApp
 * on the magichome/init channel must answer success and leave an RxJava error handler installed.
 * Every plugin and server class listed by attached must be in the engine's plugin registry, and
 * the engine must be cached under magichome2_main.
 */
package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.audio.plugin.JustAudioPlugin;
import app.ble.MatterPlugin;
import app.haptics.VibratePlugin;
import app.welvinix.plugin.WelvinixPlugin;

import com.welrerio.magichome2.server.common.FlutterNativeCommonServer;
import com.welrerio.welrerio_audio_player.WelrerioAudioPlayerPlugin;
import com.welrerio.welrerio_microphone.WelrerioMicrophonePlugin;

import flutter.charbitmap.BitTextPlugin;
import flutter.noop.NoopPlugin;
import flutter.plugin.WifiLedPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;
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

import uritofile.UriToFilePlugin;

import video.upload.VideoUploadPublisher;

@RunWith(RobolectricTestRunner.class)
public class MagicHome2FlutterActivityTest {

    private FlutterEngine startMainScreen() {
        // setup runs the activity through resume, so the engine exists and its plugins are
        // attached before getFlutterEngine.
        return Robolectric.buildActivity(MagicHome2FlutterActivity.class,
                MagicHome2FlutterActivity.createIntent(RuntimeEnvironment.getApplication(), 108, "home", null))
                .setup().get().getFlutterEngine();
    }

    @Test
    public void initAppInitializesTheApplication() {
        FlutterEngine engine = startMainScreen();
        // Lets the anonymous Result record success; since the check follows invokeMethod directly,
        // initApp must answer synchronously.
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
        // With no handler set, RxJava passes undeliverable errors to the thread's
        // uncaught-exception handler; initApp must leave one installed.
        assertNotNull(RxJavaPlugins.getErrorHandler());
    }

    /** What the main screen attaches: its servers, GeneratedPluginRegistrant's plugins and its own. */
    public static List<Class<? extends FlutterPlugin>> attached() throws ClassNotFoundException {
        List<Class<? extends FlutterPlugin>> types = new ArrayList<>(Arrays.asList(JustAudioPlugin.class, VibratePlugin.class,
                MatterPlugin.class, WelvinixPlugin.class, BitTextPlugin.class, NoopPlugin.class, WifiLedPlugin.class,
                UriToFilePlugin.class, VideoUploadPublisher.class, WelrerioAudioPlayerPlugin.class, WelrerioMicrophonePlugin.class,
                MagicHome2SendCommand.class, FlutterCommonPlugin.class, FlutterNativeCommonServer.class));
        // Server classes are named by string in ServiceLocator.SERVERS and loaded by reflection. A
        // missing class throws ClassNotFoundException, and one that is not a FlutterPlugin throws
        // ClassCastException from asSubclass.
        for (String name : ServiceLocator.SERVERS) types.add(Class.forName(name).asSubclass(FlutterPlugin.class));
        return types;
    }

    @Test
    public void everyServerAndPluginIsAttached() throws Exception {
        FlutterEngine engine = startMainScreen();
        // The class name is the assert message, so a failure names the missing plugin.
        for (Class<? extends FlutterPlugin> type : attached()) assertTrue(type.getName(), engine.getPlugins().has(type));
        // This is the cache key FlutterCommonPluginTest uses to reach the main engine.
        assertEquals(engine, io.flutter.embedding.engine.FlutterEngineCache.getInstance().get("magichome2_main"));
    }
}
