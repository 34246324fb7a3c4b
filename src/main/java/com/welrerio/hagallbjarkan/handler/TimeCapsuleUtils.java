/*
 * A LinkedHashMap guarded by the object's lock maps keys to Capsules that hold a value and an
 * elapsed-realtime stamp. put, putAndUpdate and refresh restamp an entry. The iterators copy the
 * entries under the lock and run consumers outside it, so a consumer may remove entries or add new
 * ones while iterating.
 */
package com.welrerio.hagallbjarkan.handler;

import android.os.SystemClock;

import com.welrerio.hagallbjarkan.utils.BiConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map whose entries carry the time they were last put or refreshed. Entries stay until removed;
 * forEach visits only those older than the lifetime, forEachAll visits every entry.
 */
public class TimeCapsuleUtils<K, V> {
    /**
     * Milliseconds, compared with SystemClock.elapsedRealtime, which keeps counting through deep
     * sleep and ignores wall-clock changes.
     */
    private final long lifetime;
    /**
     * Insertion order: iteration follows first insertion, and putting an existing key again keeps
     * its position.
     */
    private final Map<K, Capsule<V>> capsules = new LinkedHashMap<>();

    public TimeCapsuleUtils(long lifetime) {
        this.lifetime = lifetime;
    }

    public static class Capsule<V> {
        private final V obj;
        private long time;

        Capsule(V obj) {
            this.obj = obj;
            this.time = SystemClock.elapsedRealtime();
        }

        public V getObj() {
            return obj;
        }
    }

    public synchronized void put(K key, V value) {
        // Replaces any existing capsule and so restarts its age.
        capsules.put(key, new Capsule<>(value));
    }

    public synchronized V putAndUpdate(K key, CapsuleConsumer<V> consumer) {
        Capsule<V> capsule = capsules.get(key);
        if (capsule == null) {
            capsule = new Capsule<>(consumer.get());
            capsules.put(key, capsule);
        } else {
            // The value is updated in place, so it must be mutable; the stored object itself never
            // changes.
            consumer.accept(capsule.obj);
            capsule.time = SystemClock.elapsedRealtime();
        }
        return capsule.obj;
    }

    public synchronized V fetch(K key) {
        Capsule<V> capsule = capsules.get(key);
        return capsule == null ? null : capsule.obj;
    }

    public synchronized void refresh(K key) {
        Capsule<V> capsule = capsules.get(key);
        if (capsule != null) {
            capsule.time = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void remove(K key) {
        capsules.remove(key);
    }

    public synchronized void clear() {
        capsules.clear();
    }

    public void forEach(BiConsumer<K, Capsule<V>> consumer) {
        long now = SystemClock.elapsedRealtime();
        for (Map.Entry<K, Capsule<V>> entry : snapshot()) {
            // Example: with lifetime 5000 and a stamp of 1000, the entry is first visited when now
            // reaches 6000, since the test is greater-or-equal.
            if (now - entry.getValue().time >= lifetime) {
                consumer.accept(entry.getKey(), entry.getValue());
            }
        }
    }

    public void forEachAll(BiConsumer<K, Capsule<V>> consumer) {
        for (Map.Entry<K, Capsule<V>> entry : snapshot()) {
            consumer.accept(entry.getKey(), entry.getValue());
        }
    }

    private synchronized List<Map.Entry<K, Capsule<V>>> snapshot() {
        // Copies the entry list so that iteration survives a concurrent put or remove.
        return new ArrayList<>(capsules.entrySet());
    }
}
