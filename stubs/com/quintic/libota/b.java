/*
 * Stand-in for the closed Quintic BLE OTA library (com.quintic.libota): the OTA service UUID and
 * the result codes. Only the members OtaManager calls.
 */
package com.quintic.libota;

import java.util.UUID;

public class b {
    /**
     * GATT service the firmware image is written to.
     */
    public static UUID a = UUID.fromString("0000fe10-0000-1000-8000-00805f9b34fb");

    public enum b_2 {
        OTA_RESULT_SUCCESS, OTA_RESULT_FAIL
    }
}
