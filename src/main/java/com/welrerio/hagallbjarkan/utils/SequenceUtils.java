/*
 * Keeps the last sequence handed out for each key in a HashMap behind synchronized methods.
 */
package com.welrerio.hagallbjarkan.utils;

import java.util.HashMap;
import java.util.Map;

/** A one-byte message sequence per key, counting 0, 1, ... 255, 0 ... */
public class SequenceUtils<K> {
    private final Map<K, Integer> sequences = new HashMap<>();

    public synchronized byte nextByteSeq(K key) {
        Integer last = sequences.get(key);
        // The first call for a key gives 0, and after 255 the next is 0 again; removeByteSeq
        // restarts the key at 0.
        int next = last == null ? 0 : (last + 1) & 0xFF;
        sequences.put(key, next);
        return (byte) next;
    }

    public synchronized void removeByteSeq(K key) {
        sequences.remove(key);
    }

    public synchronized void clear() {
        sequences.clear();
    }
}
