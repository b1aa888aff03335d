package com.dorvovan.oaf.api.pinpad;

/**
 * Callback of PinPad.getDeviceTwentyOneInfo.
 */
public interface OnGetDeviceKSNListener {
    /**
     * @param entity model, type, version, SN, encrypted text and KSN of the device
     */
    void onReceiveTwentyOneInfo(DeviceTwentyOneEntity entity);
}
