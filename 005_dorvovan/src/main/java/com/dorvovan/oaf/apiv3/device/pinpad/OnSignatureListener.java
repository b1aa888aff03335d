/*
 * Declares a single callback that delivers a result code and the signature bytes.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public interface OnSignatureListener {
    void onSignatureResult(int retCode, byte[] signature);
}
