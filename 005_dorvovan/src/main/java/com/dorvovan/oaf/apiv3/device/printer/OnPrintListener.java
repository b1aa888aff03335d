/*
 * Declares a single callback that reports an int print result and is handed to Printer.startPrint.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public interface OnPrintListener {
    void onPrintResult(int result);
}
