/*
 * Routes every response from an LED device connection through one shared, ordered chain of
 * listeners. The first listener that returns true claims the response, and the listeners after it
 * never see it.
 */
package response;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import welrerio.device.LedDeviceConnection;

/**
 * Hands each device response to the registered listeners in turn, until one returns true.
 */
public class DeviceResponseDispatcher {
    private static final DeviceResponseDispatcher INSTANCE = new DeviceResponseDispatcher();
    /**
     * Copy-on-write, so listeners can add or remove themselves during dispatch without breaking
     * the loop in progress; the order of adding is the order of asking.
     */
    private final List<ResponseListener> listeners = new CopyOnWriteArrayList<>();

    public interface ResponseListener {
        boolean onResponse(BaseDeviceInfo device, byte[] data, int port);
    }

    public static DeviceResponseDispatcher getInstance() {
        return INSTANCE;
    }

    public void addListener(ResponseListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ResponseListener listener) {
        listeners.remove(listener);
    }

    public void dispatch(LedDeviceConnection connection, byte[] data, int port) {
        for (ResponseListener listener : listeners) {
            if (listener.onResponse(connection.getDeviceInfo(), data, port)) {
                return;
            }
        }
    }
}
