package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Receives each key sent, plus a result code together with an int array of handler ids.
 */
public interface OnEpsPinPadInputListener {
    void onInputResult(int retCode, int[] handlerId);

    void onSendKey(byte key);
}
