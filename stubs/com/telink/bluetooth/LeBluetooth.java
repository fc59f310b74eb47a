// Stands in for the Telink BLE mesh SDK's com.telink.bluetooth.LeBluetooth: the phone's Bluetooth adapter, as Android reports it.
package com.telink.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public final class LeBluetooth {

    private static final LeBluetooth instance = new LeBluetooth();

    private LeBluetooth() {
    }

    public static LeBluetooth getInstance() {
        return instance;
    }

    /**
     * True when the phone has a Bluetooth adapter.
     */
    public boolean isSupport(Context context) {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Asks Android to switch Bluetooth on. Android tells of the change with
     * BluetoothAdapter.ACTION_STATE_CHANGED.
     */
    public boolean enable(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.enable();
    }
}
