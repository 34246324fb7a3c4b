package io.flutter.plugins;

import android.util.Log;

import androidx.annotation.Keep;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * The app's Flutter plugin list (in a Flutter build the tool writes it from the Dart side's plugins): each
 * plugin of the tree that nothing else registers, added to the engine by FlutterActivity.configureFlutterEngine.
 */
@Keep
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";
    public static final String[] PLUGINS = {
            "app.audio.plugin.JustAudioPlugin",
            "app.haptics.VibratePlugin",
            "app.ble.MatterPlugin",
            "app.welvinix.plugin.WelvinixPlugin",
            "flutter.charbitmap.BitTextPlugin",
            "flutter.noop.NoopPlugin",
            "flutter.plugin.WifiLedPlugin",
            "uritofile.UriToFilePlugin",
            "video.upload.VideoUploadPublisher",
            "com.welrerio.welrerio_audio_player.WelrerioAudioPlayerPlugin",
            "com.welrerio.welrerio_microphone.WelrerioMicrophonePlugin",
    };

    public static void registerWith(FlutterEngine flutterEngine) {
        for (String name : PLUGINS) {
            try {
                flutterEngine.getPlugins().add((FlutterPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (Exception | LinkageError e) {
                Log.e(TAG, "Error registering plugin " + name, e);
            }
        }
    }
}
