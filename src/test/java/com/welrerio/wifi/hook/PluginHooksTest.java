/*
 * Checks that the main Flutter screen connects the Dart music and microphone APIs to Android
 * services. call() plays the Dart side: it sends a message on a dev.flutter.pigeon channel of the
 * screen's engine, idles the main looper so posted work runs, and returns the reply map.
 * startMainScreen() brings the activity up and clears the services started on the way, so the next
 * started service a test reads is its own. Robolectric only records service starts and stops, and
 * each test reads those records in order.
 */
package com.welrerio.wifi.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.welrerio.wifi.MagicHome2FlutterActivity;
import com.welrerio.wifi.Record.FlutterMicService;
import com.welrerio.wifi.Record.MusicService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The main screen installs the hooks; the Dart side plays music and uses the microphone through them. */
@RunWith(RobolectricTestRunner.class)
public class PluginHooksTest {
    static final String SONG = "/sdcard/Music/song.mp3";

    @SuppressWarnings("unchecked")
    static Map<String, Object> call(FlutterEngine engine, String channel, Object message) {
        Object[] reply = new Object[1];
        new BasicMessageChannel<>(engine.getDartExecutor().getDartMessenger(), "dev.flutter.pigeon." + channel,
                new StandardMessageCodec()).send(message, r -> reply[0] = r);
        // Runs what the handler posted to the main thread. The clock does not move here, so
        // delayed posts still wait. The result is null if no reply came.
        ShadowLooper.idleMainLooper();
        return (Map<String, Object>) reply[0];
    }

    static ActivityController<MagicHome2FlutterActivity> startMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MagicHome2FlutterActivity> screen = Robolectric.buildActivity(MagicHome2FlutterActivity.class,
                MagicHome2FlutterActivity.createIntent(app, 0, "home", null)).setup();
        Shadows.shadowOf(app).clearStartedServices(); // the private-mesh manager's service
        return screen;
    }

    @Test
    public void musicServiceRunsWhileMusicPlaysInTheBackgroundUntilPause() {
        // MediaInfo(60000, 0) gives the song a 60-second duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<MagicHome2FlutterActivity> screen = startMainScreen();
        FlutterEngine engine = screen.get().getFlutterEngine();
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());

        Map<String, Object> source = new HashMap<>();
        source.put("url", SONG);
        source.put("enableFft", false);
        call(engine, "LedWifiMusicApi.setDataSource", source);
        call(engine, "LedWifiMusicApi.play", null);
        // The screen goes to the background while the song plays. The 2 seconds of clock that
        // follow let any start posted with up to that delay run before the record is read.
        screen.pause().stop();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent started = app.getNextStartedService();
        assertEquals(MusicService.class.getName(), started.getComponent().getClassName());
        // A recorded intent does not create the service, so the test builds the service from it.
        // Since only create() runs, the foreground notification must come from onCreate.
        MusicService service = Robolectric.buildService(MusicService.class, started).create().get();
        assertNotNull(Shadows.shadowOf(service).getLastForegroundNotification());

        // Pausing must stop the service, and this too is seen only after 2 seconds of clock.
        call(engine, "LedWifiMusicApi.pause", null);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(MusicService.class.getName(), app.getNextStoppedService().getComponent().getClassName());

        Map<String, Object> path = new HashMap<>();
        path.put("filePath", "/sdcard/voice.m4a");
        // The M4A path comes back unchanged: the reply's result must equal the argument map
        // itself.
        assertEquals(path, call(engine, "LedWifiMusicApi.convertIOSM4AToMP3", path).get("result"));
        screen.destroy();
    }

    @Test
    public void micServiceRunsFromMicStartToStop() {
        ActivityController<MagicHome2FlutterActivity> screen = startMainScreen();
        FlutterEngine engine = screen.get().getFlutterEngine();
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());

        call(engine, "LedWifiMicApi.start", null);
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertEquals(FlutterMicService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        call(engine, "LedWifiMicApi.stop", null);
        // call() idled without moving the clock, so a stop posted with any delay has not happened
        // yet; it shows only after the 2 seconds below.
        assertNull(app.getNextStoppedService());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(FlutterMicService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        screen.pause().stop().destroy();
    }
}
