// Stands in for the Telink BLE mesh SDK's com.telink.util.Event: an event of a named type, handed to EventListeners.
package com.telink.util;

public class Event<T> {

    protected final T type;

    public Event(T type) {
        this.type = type;
    }

    public T getType() {
        return type;
    }
}
