// Stands in for the Flutter engine: FlutterEngineCache, engines kept by id.
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Flutter's FlutterEngineCache, this stub has no contains or clear.
 */
public class FlutterEngineCache {
    private static final FlutterEngineCache instance = new FlutterEngineCache();
    private final Map<String, FlutterEngine> cachedEngines = new HashMap<>();

    public static FlutterEngineCache getInstance() {
        return instance;
    }

    public FlutterEngine get(String engineId) {
        return cachedEngines.get(engineId);
    }

    public void put(String engineId, FlutterEngine engine) {
        if (engine == null) {
            cachedEngines.remove(engineId);
        } else {
            cachedEngines.put(engineId, engine);
        }
    }

    public void remove(String engineId) {
        put(engineId, null);
    }
}
