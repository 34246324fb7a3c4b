// Stands in for the Telink light SDK's com.telink.util.Event (the SDK is not served): an event of a type, from a sender.
package com.telink.util;

public class Event<T> {
    protected final Object sender;
    protected final T type;

    public Event(Object sender, T type) {
        this.sender = sender;
        this.type = type;
    }

    public T getType() {
        return type;
    }
}
