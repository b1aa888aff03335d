/*
 * Reports the scanner init result, and a result code with the data for each scan.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

public interface OnScannerListener {
    void onInitResult(int result);

    void onScannerResult(int result, String data);
}
