/*
 * Receives each key byte that is sent and an int code for the input result.
 */
package com.dorvovan.oaf.apiv3.device.numberkeyborad;

public interface OnNumberInputListener {
    void onInputResult(int result);

    void onSendKey(byte key);
}
