/*
 * Stores the first byte of a QR-code display reply. The status stays OK through StatusEntity's
 * no-arg constructor, and null input leaves the result 0.
 */
package com.dorvovan.oaf.api.display;

import com.dorvovan.oaf.api.common.StatusEntity;

public class DisplayQRCodeResult extends StatusEntity {
    private int displayQRCodeResult;

    public DisplayQRCodeResult(byte[] data) {
        if (null == data) {
            return;
        }
        displayQRCodeResult = data[0];
    }

    public int getDisplayQRCodeResult() {
        return displayQRCodeResult;
    }
}
