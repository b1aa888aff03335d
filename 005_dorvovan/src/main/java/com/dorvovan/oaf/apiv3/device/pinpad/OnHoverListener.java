/*
 * Declares a single callback that passes the key byte under a hover.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public interface OnHoverListener {
    void onHoverKey(byte key);
}
