/*
 * Uses a one-count latch as the signal. Either setter stores its field and counts down, and the
 * getters wait on the latch and then return the value or rethrow the failure.
 */
package com.welrerio.hagallbjarkan.utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A value or an error handed from one thread to a waiting one; the first one set wins. */
public class ResultFuture<T> {
    private final CountDownLatch latch = new CountDownLatch(1);
    private T value;
    private Throwable throwable;

    public synchronized void setValue(T value) {
        // A count of 0 means a result is already in, so later values and failures are dropped.
        if (latch.getCount() == 0) return;
        this.value = value;
        latch.countDown();
    }

    public synchronized void setThrowable(Throwable throwable) {
        if (latch.getCount() == 0) return;
        this.throwable = throwable;
        latch.countDown();
    }

    public T getValue() {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // An interrupt while waiting surfaces as a RuntimeException wrapping the
            // InterruptedException.
            throw new RuntimeException(e);
        }
        return result();
    }

    /** Throws a RuntimeException when nothing was set within the time given. */
    public T getValue(long milliseconds) {
        try {
            if (!latch.await(milliseconds, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("time out");
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return result();
    }

    /** The value, or null when nothing was set within the time given; a failure is thrown as getValue throws it. */
    public T await(long milliseconds) {
        try {
            // A null return cannot tell a timeout from a value that was set to null.
            if (!latch.await(milliseconds, TimeUnit.MILLISECONDS)) return null;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return result();
    }

    /**
     * synchronized to pair with the setters; a checked failure is wrapped, and a RuntimeException
     * is thrown as it was set.
     */
    private synchronized T result() {
        if (throwable != null) {
            throw throwable instanceof RuntimeException ? (RuntimeException) throwable : new RuntimeException(throwable);
        }
        return value;
    }
}
