/*
 * Callback for key echo: an int result and the key byte.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public interface OnExtPinPadKeyEchoListener {
    void onKeyEchoResult(int result, byte key);
}
