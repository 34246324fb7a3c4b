// Stands in for the Telink light SDK's LightController (the SDK is not served). It keeps listeners per event type
// and dispatches events; it drives no radio, so connecting reports a connect failure (4), login a failure (1),
// the firmware request a failure (81) and the update a failure (72).
package com.telink.bluetooth.light;

import android.content.Context;

import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LightController {
    private final Map<Integer, List<EventListener<Integer>>> listeners = new HashMap<>();
    private LightPeripheral currentLight;

    public synchronized void addEventListener(int type, EventListener<Integer> listener) {
        listeners.computeIfAbsent(type, key -> new ArrayList<>()).add(listener);
    }

    public synchronized void removeEventListener(EventListener<Integer> listener) {
        for (List<EventListener<Integer>> list : listeners.values()) {
            list.remove(listener);
        }
    }

    public void dispatchEvent(Event<Integer> event) {
        List<EventListener<Integer>> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners.getOrDefault(event.getType(), new ArrayList<>()));
        }
        for (EventListener<Integer> listener : targets) {
            listener.performed(event);
        }
    }

    public LightPeripheral getCurrentLight() {
        return currentLight;
    }

    public void connect(Context context, LightPeripheral light) {
        currentLight = light;
        dispatchEvent(new Event<>(this, 4));
    }

    public void disconnect() {
        currentLight = null;
    }

    public void login(byte[] meshName, byte[] password) {
        dispatchEvent(new Event<>(this, 1));
    }

    public void requestFirmware() {
        dispatchEvent(new Event<>(this, 81));
    }

    public void startOta(byte[] firmware) {
        dispatchEvent(new Event<>(this, 72));
    }

    public int getOtaProgress() {
        return 0;
    }
}
