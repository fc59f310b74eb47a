// Stands in for the Telink BLE mesh SDK's com.telink.util.EventListener: told of each event of the types it is registered for.
package com.telink.util;

public interface EventListener<T> {

    void performed(Event<T> event);
}
