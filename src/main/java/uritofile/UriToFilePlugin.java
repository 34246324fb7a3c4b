/*
 * Registers a method channel whose calls go to a UriToFileHelper built with the application
 * context. The channel is attached when the plugin joins a Flutter engine and released when the
 * plugin leaves it.
 */
package uritofile;

import android.content.Context;

import helper.UriToFileHelper;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/** UriToFilePlugin */
public class UriToFilePlugin implements FlutterPlugin {
    private MethodChannel channel;

    void detachChannel() {
        // Must follow attachChannel, since channel starts as null. Clearing the handler first
        // stops calls from reaching the helper.
        channel.setMethodCallHandler(null);
        channel = null;
    }

    void attachChannel(Context context, BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, "in.lazymanstudios.uritofile/helper");
        UriToFileHelper helper = new UriToFileHelper(context);
        channel.setMethodCallHandler(helper);
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // The helper receives the application context rather than an activity.
        Context context = binding.getApplicationContext();
        attachChannel(context, binding.getBinaryMessenger());
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        detachChannel();
    }
}
