package com.dorvovan.oaf.api.communication;

import android.bluetooth.BluetoothDevice;

/**
 * Interface definition to callback when a bluetooth device scanned
 */
public interface OnDeviceScannerListener {
    /**
     * Interface definition for a callback to be invoked when a device be scanned
     * @param bluetoothDevice the scanned bluetooth
     */
    void onScannerResult(BluetoothDevice bluetoothDevice);


    /**
     * Interface definition for a callback to be invoked when the scanning failed
     * @param scanFail the scanning failed enum
     */
    void onScanFailed(ScanFailEnum scanFail);
}
