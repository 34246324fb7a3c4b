/*
 * putAndUpdate calls exactly one of these while holding its lock.
 */
package com.welrerio.hagallbjarkan.handler;

/**
 * accept updates the value already held; get gives the value to store when there is none.
 */
public interface CapsuleConsumer<T> {
    void accept(T existing);

    T get();
}
