/*
 * Wires an AudioHandler to the Flutter engine. On attach it builds the handler from the
 * application context and messenger, then registers it as the method channel's call handler. On
 * detach it disposes the handler and unregisters it. An engine lifecycle listener also disposes
 * the handler before an engine restart, while the plugin stays attached.
 */
package app.audio.plugin;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/**
 * Implements Plugin interface.
 */
public class JustAudioPlugin implements FlutterPlugin {
    private AudioHandler audioHandler;
    private MethodChannel methodChannel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        BinaryMessenger messenger = binding.getBinaryMessenger();
        audioHandler = new AudioHandler(context, messenger);
        methodChannel = new MethodChannel(messenger, "com.example.just_audio.methods");
        methodChannel.setMethodCallHandler(audioHandler);
        // The listener reads the audioHandler field when it fires, so it disposes whichever
        // handler is current at that moment.
        binding.getFlutterEngine().addEngineLifecycleListener(new FlutterEngine.EngineLifecycleListener() {
            @Override
            public void onEngineWillDestroy() {
            }

            @Override
            public void onPreEngineRestart() {
                // A restart disposes the handler while the plugin stays attached; destroy does
                // nothing.
                audioHandler.dispose();
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Requires a prior onAttachedToEngine, since both fields are set only there.
        audioHandler.dispose();
        audioHandler = null;
        methodChannel.setMethodCallHandler(null);
    }
}
