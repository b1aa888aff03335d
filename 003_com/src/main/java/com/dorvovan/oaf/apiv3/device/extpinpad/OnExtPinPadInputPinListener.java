/*
 * Callback for PIN entry: an int result and the PIN block bytes.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public interface OnExtPinPadInputPinListener {
    void onInputPinResult(int result, byte[] pinBlock);
}
