/*
 * Callback for listener-based amount entry: an int result and the amount string.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public interface OnExtPinPadInputAmountListener {
    void onInputAmountResult(int result, String amount);
}
