// Stands in for the Telink BLE mesh SDK's com.telink.bluetooth.event.MeshEvent: an event about the mesh as a whole (offline, error).
package com.telink.bluetooth.event;

import com.telink.util.Event;

public class MeshEvent extends Event<String> {

    public MeshEvent(String type) {
        super(type);
    }
}
