/*
 * Reports each key that is sent, and a result code together with a byte array.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public interface OnPinPadInputListener {
    void onInputResult(int retCode, byte[] data);

    void onSendKey(byte key);
}
