package com.dorvovan.oaf.api.communication;

/**
 * Interface definition to callback when a device connected and disconnected.
 */
public interface OnDeviceConnectListener {
    /**
     * Interface definition for a callback to be invoked when a device connected successfully
     */
    void onDeviceConnected();

    /**
     * Interface definition for a callback to be invoked when a device disconnected
     */
    void onDeviceDisConnected();

}
