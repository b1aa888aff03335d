package com.dorvovan.oaf.apiv3.device.camerascan;

import com.dorvovan.oaf.apiv3.device.scanner.SymbolEnum;

import java.util.Set;

/**
 * A barcode decoder for grey camera frames: configured once with the symbologies to look for,
 * then fed frames until released.
 */
public interface Decoder2 {

    void configureSymbologies(Set<SymbolEnum> symbols);

    /** Returns the decoded text, or null when the frame holds no code. */
    String decode(byte[] data, int width, int height);

    void release();
}
