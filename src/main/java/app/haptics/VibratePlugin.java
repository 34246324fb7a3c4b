/*
 * Exposes the system vibrator over the "vibrate" method channel. Attach looks up the Vibrator
 * service and hands it to a VibrateHandler that answers calls. Detach unregisters that handler and
 * drops the channel.
 */
package app.haptics;

import android.content.Context;
import android.os.Vibrator;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class VibratePlugin implements FlutterPlugin {
    private MethodChannel methodChannel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        BinaryMessenger messenger = binding.getBinaryMessenger();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        VibrateHandler handler = new VibrateHandler(vibrator);
        methodChannel = new MethodChannel(messenger, "vibrate");
        methodChannel.setMethodCallHandler(handler);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Clearing the handler stops calls reaching the VibrateHandler; a later attach builds a
        // fresh channel and handler.
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
    }
}
