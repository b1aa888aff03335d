/*
 * Stand-in for the closed Quintic BLE OTA library (com.quintic.libota): the update callback that
 * OtaManager subclasses. Only the members OtaManager calls.
 */
package com.quintic.libota;

import android.bluetooth.BluetoothGatt;

public class a {
    BluetoothGatt gatt;

    public a() {
    }

    /**
     * Keeps the GATT the update is written to.
     */
    public boolean a(BluetoothGatt g) {
        gatt = g;
        return g != null;
    }
}
