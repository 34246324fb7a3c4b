/*
 * Builds every server in SERVERS by reflection, gives each the activity and engine, and keeps a
 * stack of registered services per type. The newest registration for a type answers lookups, and
 * removing it uncovers the one beneath. A nested screen's servers therefore hide its parent's and
 * restore them when they unregister. All state is static and concurrent, shared by every screen.
 */
package service;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * The app's service registry. register creates the @Keep servers (by name, as they are kept for) and hands
 * each the activity and engine; the servers then registerService themselves so others can getService them.
 * Each open screen registers its own servers: getService finds the latest one still registered.
 */
public class ServiceLocator {
    /**
     * Fully qualified names; each class needs an accessible no-argument constructor and must
     * implement CommandHandler.
     */
    public static final String[] SERVERS = {
            "com.welrerio.magichome2.server.ap_bind.APBindServerImp",
            "com.welrerio.magichome2.server.base.AnalyticsServer",
            "com.welrerio.magichome2.server.base.DisBoardServer",
            "com.welrerio.magichome2.server.could_push.PushServer",
            "com.welrerio.magichome2.server.device_bind.BleBindDeviceServer",
            "com.welrerio.magichome2.server.device_bind.MeshBindDeviceServer",
            "com.welrerio.magichome2.server.device_bind.SigBindDeviceServer",
            "com.welrerio.magichome2.server.devicemanager.ble.BleDeviceManagerServer",
            "com.welrerio.magichome2.server.devicemanager.pvt_mesh.PvtMeshDeviceManager",
            "com.welrerio.magichome2.server.devicemanager.sig_mesh.SigMeshDeviceManagerServer",
            "com.welrerio.magichome2.server.devicemanager.wifi.WifiDeviceManagerServer",
            "com.welrerio.magichome2.server.geofencing.GeofencingServer",
            "com.welrerio.magichome2.server.homedata.HomeDataServerImp",
            "com.welrerio.magichome2.server.led_Identification.LedIdentificationServer",
            "com.welrerio.magichome2.server.shortcut.FlutterShortcutServer",
            "com.welrerio.magichome2.server.thirdparty.ThirdPartyOrigin",
    };
    /**
     * Each deque is used as a stack: push adds at the front and peek reads the front.
     */
    private static final Map<Class<?>, Deque<Object>> services = new ConcurrentHashMap<>();

    public static void register(Activity activity, FlutterEngine flutterEngine) {
        for (String name : SERVERS) {
            CommandHandler server;
            try {
                // A class that is not a CommandHandler fails the cast with an unchecked exception.
                server = (CommandHandler) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // One missing or unbuildable class stops the loop; servers earlier in the list
                // have already been handed the activity.
                throw new IllegalStateException(name, e);
            }
            server.providePlatformPlugin(activity, flutterEngine);
        }
    }

    public static <T> void registerService(Class<T> type, T service) {
        services.computeIfAbsent(type, registered -> new ConcurrentLinkedDeque<>()).push(service);
    }

    public static void unRegisterService(Class<?> type, Object service) {
        // For an unknown type this removes from a throwaway empty deque, so nothing happens; only
        // the first equal entry is removed.
        services.getOrDefault(type, new ConcurrentLinkedDeque<>()).remove(service);
    }

    public static <T> T getService(Class<T> type) {
        // Null when nothing of that type is registered.
        return type.cast(services.getOrDefault(type, new ConcurrentLinkedDeque<>()).peek());
    }
}
