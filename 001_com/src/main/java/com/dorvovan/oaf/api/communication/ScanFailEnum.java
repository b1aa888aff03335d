package com.dorvovan.oaf.api.communication;

/**
 * Reason of a failed Bluetooth scan, given to OnDeviceScannerListener.onScanFailed.
 */
public enum ScanFailEnum {
    ALREADY_STARTED,
    APPLICATION_REGISTRATION_FAILED,
    INTERNAL_ERROR,
    FEATURE_UNSUPPORTED,
    OUT_OF_HARDWARE_RESOURCES
}
