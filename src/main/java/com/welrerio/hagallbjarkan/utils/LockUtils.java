/*
 * Wraps a read-write lock so callers pass the guarded work as a lambda. Every variant unlocks in
 * finally, so an exception from the work still releases the lock. Many readers may run together,
 * while a writer runs alone.
 */
package com.welrerio.hagallbjarkan.utils;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

public class LockUtils {
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public void readLock(Runnable runnable) {
        lock.readLock().lock();
        try {
            runnable.run();
        } finally {
            lock.readLock().unlock();
        }
    }

    public <T> T readLock(Supplier<T> supplier) {
        lock.readLock().lock();
        try {
            return supplier.get();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * A thread already holding the read lock blocks forever here, since this lock cannot be
     * upgraded from read to write.
     */
    public void writeLock(Runnable runnable) {
        lock.writeLock().lock();
        try {
            runnable.run();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Runs the supplier if the write lock is free now; otherwise returns busyValue at once. */
    public boolean writeTryLock(Supplier<Boolean> supplier, boolean busyValue) {
        if (!lock.writeLock().tryLock()) {
            return busyValue;
        }
        try {
            return supplier.get();
        } finally {
            lock.writeLock().unlock();
        }
    }
}
