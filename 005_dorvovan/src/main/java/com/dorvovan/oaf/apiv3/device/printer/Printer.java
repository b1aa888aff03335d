/*
 * Declares a printer whose content is built up by append calls: text, two-column text, images,
 * barcodes and QR codes. startPrint prints that content and reports an int result to an
 * OnPrintListener. Other calls set letter spacing, gray and typeface, feed or cut paper, and read
 * the status.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Typeface;

public interface Printer {
    int initPrinter();

    void setLetterSpacing(int letterSpacing);

    void setGray(GrayLevelEnum gray);

    void setTypeface(Typeface typeface);

    int startPrint(boolean feedAfter, OnPrintListener listener);

    int getStatus();

    int appendPrnStr(String text, int size, AlignEnum alignEnum, boolean isBold);

    int appendPrnStr(String text, int size, AlignEnum alignEnum, LineOptionEntity option);

    int appendPrnStr(String text, FontEntity font, AlignEnum alignEnum);

    int appendPrnStr(String text, FontEntity font, AlignEnum alignEnum, LineOptionEntity params);

    /**
     * The two-column overloads take left and right text in place of one text with an AlignEnum.
     */
    int appendPrnStr(String leftText, String rightText, int size, boolean isBold);

    int appendPrnStr(String leftText, String rightText, int size, LineOptionEntity option);

    int appendPrnStr(String leftText, String rightText, FontEntity font);

    int appendPrnStr(String leftText, String rightText, FontEntity font, LineOptionEntity params);

    int appendImage(Bitmap bitmap, AlignEnum alignEnum);

    int appendBarcode(String text, int width, int height, int lineWidth, BarcodeFormatEnum formatEnum, AlignEnum alignEnum);

    /**
     * Adds a showText flag to the barcode overload above.
     */
    int appendBarcode(String text, int width, int height, int lineWidth, BarcodeFormatEnum formatEnum, AlignEnum alignEnum, boolean showText);

    int appendQRcode(String text, int size, AlignEnum alignEnum);

    /**
     * Adds version and level ints to the QR overload above.
     */
    int appendQRcode(String text, int size, int version, int level, AlignEnum alignEnum);

    void feedPaper(int distance);

    void cutPaper();
}
