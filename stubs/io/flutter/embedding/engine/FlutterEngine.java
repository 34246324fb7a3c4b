// Stands in for the Flutter engine: FlutterEngine, its messenger, navigation channel and plugin registry (no Dart VM runs).
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.systemchannels.NavigationChannel;

import java.util.HashSet;
import java.util.Set;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final NavigationChannel navigationChannel = new NavigationChannel(dartExecutor);
    private final FlutterEngineConnectionRegistry pluginRegistry;
    private final Set<EngineLifecycleListener> engineLifecycleListeners = new HashSet<>();

    /**
     * Flutter's engine registers the app's generated plugins when built, but this constructor
     * registers none, so only FlutterActivity's configureFlutterEngine registers them.
     */
    public FlutterEngine(Context context) {
        pluginRegistry = new FlutterEngineConnectionRegistry(context.getApplicationContext(), this);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public NavigationChannel getNavigationChannel() {
        return navigationChannel;
    }

    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    public FlutterEngineConnectionRegistry getActivityControlSurface() {
        return pluginRegistry;
    }

    public void addEngineLifecycleListener(EngineLifecycleListener listener) {
        engineLifecycleListeners.add(listener);
    }

    public void destroy() {
        for (EngineLifecycleListener listener : new HashSet<>(engineLifecycleListeners)) {
            listener.onEngineWillDestroy();
        }
        pluginRegistry.detachFromActivity();
        pluginRegistry.removeAll();
    }

    public interface EngineLifecycleListener {
        void onPreEngineRestart();

        void onEngineWillDestroy();
    }
}
