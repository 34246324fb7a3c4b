/*
 * An access-ordered LinkedHashMap holds the values and a HashMap holds each key's eviction
 * consumer. Both maps change together under the object's lock, and consumers always run after the
 * lock is released.
 */
package com.welrerio.hagallbjarkan.core;

import com.welrerio.hagallbjarkan.utils.BiConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most capacity entries in access order. Caching one more evicts the least recently
 * fetched entry and hands it to the eviction consumer given with it. remove drops an entry
 * without calling its consumer.
 */
public class LRUCache<K, V> {
    private final int capacity;
    /**
     * The third argument true makes iteration follow access order, so fetch and cache move a key
     * to the end and the first key is the least recently used; contain does not reorder.
     */
    private final LinkedHashMap<K, V> map = new LinkedHashMap<>(16, 0.75f, true);
    private final Map<K, BiConsumer<K, V>> evictions = new HashMap<>();

    public LRUCache(int capacity) {
        this.capacity = capacity;
    }

    public synchronized V fetch(K key) {
        return map.get(key);
    }

    public synchronized boolean contain(K key) {
        return map.containsKey(key);
    }

    public void cache(K key, V value, BiConsumer<K, V> onEvict) {
        K eldestKey = null;
        V eldest = null;
        BiConsumer<K, V> eldestEviction = null;
        synchronized (this) {
            map.put(key, value);
            // Caching an existing key replaces its value and its consumer without evicting
            // anything.
            evictions.put(key, onEvict);
            // With capacity 0, the key just cached is itself the eldest and is evicted at once.
            if (map.size() > capacity) {
                eldestKey = map.keySet().iterator().next();
                eldest = map.remove(eldestKey);
                eldestEviction = evictions.remove(eldestKey);
            }
        }
        // The consumer runs outside the lock, so it may call back into this cache.
        if (eldestEviction != null) {
            eldestEviction.accept(eldestKey, eldest);
        }
    }

    public synchronized V remove(K key) {
        evictions.remove(key);
        return map.remove(key);
    }

    /**
     * Hands every entry, in access order, to the given consumer instead of the stored eviction
     * consumers.
     */
    public void removeAll(BiConsumer<K, V> consumer) {
        Map<K, V> all;
        synchronized (this) {
            all = new LinkedHashMap<>(map);
            map.clear();
            evictions.clear();
        }
        for (Map.Entry<K, V> entry : new ArrayList<>(all.entrySet())) {
            consumer.accept(entry.getKey(), entry.getValue());
        }
    }
}
