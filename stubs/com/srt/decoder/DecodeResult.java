/* Stand-in for the closed SRT decoder library's result holder. */
package com.srt.decoder;

public class DecodeResult {
    public byte[] byteBarcodeData;
    public int length;
}
