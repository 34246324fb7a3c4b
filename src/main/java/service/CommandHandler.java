/*
 * Contract for servers that are handed the activity and engine once and then publish themselves
 * through ServiceLocator.
 */
package service;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * A server that the main Flutter screen creates (ServiceLocator.register) and hands its activity and engine;
 * register/unRegisterService make it findable through ServiceLocator (unRegisterService removes only this server).
 */
public interface CommandHandler {
    void providePlatformPlugin(Activity activity, FlutterEngine flutterEngine);

    /**
     * Pushed onto that type's stack, so it shadows any earlier registration until it is removed.
     */
    default <T> void registerService(Class<T> type, T service) {
        ServiceLocator.registerService(type, service);
    }

    default void unRegisterService(Class<?> type) {
        ServiceLocator.unRegisterService(type, this);
    }
}
