/*
 * A single-method callback; its implementer supplies the route string that call returns.
 */
package com.welrerio.wifi.flutter.engine;

/**
 * Answers the engine's "zen_core" getInitRoute call (EngineBindings).
 */
public interface EngineBindingsDelegate {
    String getInitRoute();
}
