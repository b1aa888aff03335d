/*
 * Callback for text entry: an int result and the entered text.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public interface OnExtPinPadInputTextListener {
    void onInputTextResult(int result, String text);
}
