package com.dorvovan.oaf.apiv2;

import android.bluetooth.BluetoothDevice;

/**
 * Bluetooth events of the mPOS apiv2: a device found by the scan, connected, disconnected.
 */
public interface BlueToothOperateListener {
    void onReceiveDiscoveredDevice(BluetoothDevice device);

    void onReceiveDeviceConnected();

    void onReceiveDeviceDisConnected();
}
