/*
 * Each handler owns a private EventBus for device state and a map from opcode to subscriber sets
 * for device data. postEvent reaches the listeners added with addEvent, and publish reaches the
 * subscribers of one opcode; the two channels share nothing.
 */
package com.welrerio.hagallbjarkan.handler;

import android.bluetooth.le.ScanResult;

import com.welrerio.hagallbjarkan.device.BaseDevice;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A DisBoard scan handler. Besides filtering scan results it carries two channels: device state
 * events (EventBus subscribers added with addEvent) and device data by opcode (Subscribers).
 */
public abstract class BaseHandler {

    public enum HandlerStatus {
        ADD, REMOVE, SHUTDOWN
    }

    /**
     * Protected so subclasses can read the status last set through setHandlerStatus.
     */
    protected HandlerStatus handlerStatus;

    /**
     * A bus built for each handler rather than the EventBus default instance, so posts reach only
     * this handler's listeners.
     */
    private final EventBus eventBus = EventBus.builder().build();
    /**
     * The concurrent map and copy-on-write sets let publish iterate while other threads subscribe
     * or unsubscribe.
     */
    private final Map<Integer, Set<Subscriber>> subscribers = new ConcurrentHashMap<>();

    /**
     * Returns true to claim the result, which stops DisBoard from offering it to later handlers.
     */
    public abstract boolean onFilter(byte[] data, ScanResult result);

    public void onAdd() {
    }

    public void onRemove() {
    }

    public void onShutdown() {
    }

    public void setHandlerStatus(HandlerStatus handlerStatus) {
        this.handlerStatus = handlerStatus;
    }

    public void addEvent(Object listener) {
        // EventBus throws when a listener is registered twice, so a repeated addEvent does
        // nothing.
        if (!eventBus.isRegistered(listener)) {
            eventBus.register(listener);
        }
    }

    public void removeEvent(Object listener) {
        eventBus.unregister(listener);
    }

    public void postEvent(ZGHBDevice device) {
        eventBus.post(device);
    }

    public void subscribe(int flag, Subscriber subscriber) {
        subscribers.computeIfAbsent(flag, k -> new CopyOnWriteArraySet<>()).add(subscriber);
    }

    public void unSubscribe(Subscriber subscriber) {
        // Removes the subscriber from every opcode; sets left empty stay in the map.
        for (Set<Subscriber> set : subscribers.values()) {
            set.remove(subscriber);
        }
    }

    /** Hands data that a device sent under an opcode to that opcode's subscribers. */
    public void publish(int flag, byte[] payload, BaseDevice device) {
        Set<Subscriber> set = subscribers.get(flag);
        if (set == null) return;
        for (Subscriber subscriber : set) {
            // Subscribers run on the caller's thread, and an exception from one stops delivery to
            // the rest.
            subscriber.onArrival(flag, payload, device);
        }
    }
}
