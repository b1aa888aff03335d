package com.dorvovan.oaf.api.display;

/**
 * Interface definition to callback when a result of displaying Qr-Code be got.
 */
public interface OnDisplayQRCodeListener {
    /**
     * Interface definition for a callback to be invoked when a result of displaying Qr-Code be got.
     * @param displayQRCodeEnum  result
     */
    void onDisplayQRCodeResult(DisplayQRCodeEnum displayQRCodeEnum);
}
