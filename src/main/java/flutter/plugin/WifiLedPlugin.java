/*
 * Bridges the Flutter engine and activity lifecycle to one LedPluginManager and a ChannelBinder
 * built around it. Engine attach passes in the application context and binds the channel to the
 * engine's messenger, and engine detach clears both and unbinds. The activity is set on attach and
 * reattach and cleared on every detach, so the manager never holds an activity past its binding.
 */
package flutter.plugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public final class WifiLedPlugin implements FlutterPlugin, ActivityAware {

    private final LedPluginManager manager;
    private final ChannelBinder channel;

    public WifiLedPlugin() {
        manager = new LedPluginManager(null, null);
        channel = new ChannelBinder(manager);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        manager.setActivity(binding.getActivity());
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        manager.setContext(binding.getApplicationContext());
        // The activity is cleared here so that none is held until an activity binding arrives.
        manager.setActivity(null);
        channel.bind(binding.getBinaryMessenger());
    }

    @Override
    public void onDetachedFromActivity() {
        manager.setActivity(null);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        manager.setContext(null);
        manager.setActivity(null);
        channel.unbind();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }
}
