package com.dorvovan.oaf.apiv3.device.scanner;

import java.util.Set;

/**
 * Scanner interface definition. After initialization, you can call startScan to start scanning or scanning code.
 * After scanning is successful, the scanning result is returned through OnScannerListener's onStsFinished callback. The scanning code can be closed at that time.
 */
public interface Scanner {
    /**
     * Initialize scan code device
     *
     * @param cfg      Purpose
     * @param listener Used for callback after initialization
     */
    void initScanner(ScannerCfgEntity cfg, OnScannerListener listener);

    /**
     * Start the scan, the result is obtained through the callback
     *
     * @param timeout  Overall timeout，0 means unlimited time, unit: ms
     * @param listener Used for callback after initialization
     * @return {@link RetEnum#RET_OK}, {@link RetEnum#RET_ERR_PARAM}, {@link RetEnum#RET_ERR_BUSY}, {@link RetEnum#RET_ERR_FAIL}
     */
    int startScan(int timeout, OnScannerListener listener);

    /**
     * Stop scanning order
     */
    void stopScan();

    /**
     * Decode the scan code. When callback requires to execute the decode process, it returns the corresponding string after successful decode.
     *
     * @param codeArray      Decoding data
     * @param wLength        Decoding data length
     * @param codeGunSettings Customer property
     * @return Returns the decoded string
     */
    String decode(byte[] codeArray, int wLength, int codeGunSettings);

    default String decode(Set<SymbolEnum> symbols, byte[] image, int width, int height) {
        return null;
    }

    default void closeDecoder() {
    }
}
