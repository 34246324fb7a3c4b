/*
 * A two-argument callback that returns nothing.
 */
package com.welrerio.hagallbjarkan.utils;

public interface BiConsumer<T, U> {
    void accept(T t, U u);
}
