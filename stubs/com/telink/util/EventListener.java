// Stands in for the Telink light SDK's com.telink.util.EventListener (the SDK is not served).
package com.telink.util;

public interface EventListener<T> {
    void performed(Event<T> event);
}
