/*
 * Wraps the Decoder engine for Decoder2: the constructor initialises it for a fixed frame size,
 * configureSymbologies sets the limits and symbologies, decode runs one frame into a reused
 * DecodeResult, and release disconnects the engine.
 */
package com.dorvovan.oaf.apiv3.device.camerascan;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.scanner.SymbolEnum;
import com.srt.decoder.DecodeResult;
import com.srt.decoder.Decoder;

import java.util.EnumSet;
import java.util.Set;

/**
 * 基于com.srt.decoder的解码器，引擎初始化失败时抛出UnsupportedOperationException
 */
class SrtDecoder implements Decoder2 {

    private Decoder decoder;
    private DecodeResult decodeResult;
    /**
     * true when InitDecoderEngine returned 1, false when it returned 2.
     */
    private boolean connected;

    SrtDecoder(int previewWidth, int previewHeight) {
        decodeResult = new DecodeResult();
        decoder = new Decoder();
        int i = decoder.InitDecoderEngine(previewWidth, previewHeight);
        LogUtils.info("初始化纽特捷返回{}", i);
        // Any return value other than 1 or 2 disconnects the engine and throws; DecoderFactory
        // catches this and falls back to Zbar.
        switch (i) {
            case 2:
                connected = false;
                break;
            case 1:
                connected = true;
                break;
            default:
                decoder.disconnectFromDecoder();
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public void configureSymbologies(Set<SymbolEnum> symbols) {
        // These limits are set whether or not a symbol set is given.
        decoder.setDecodeSearchLimit(200);
        decoder.setDecodeAttemptLimit(400);
        if (symbols != null) {
            EnumSet<SymbolEnum> allSet = EnumSet.allOf(SymbolEnum.class);

            LogUtils.info("设置码制 {}", symbols);
            //先禁用所有
            for (SymbolEnum s : allSet) {
                decoder.disableSymbology(s.ordinal());
            }
            //再启用设置的码制
            for (SymbolEnum s : symbols) {
                decoder.enableSymbology(s.ordinal());
            }
        } else {
            // With no set given, this list is enabled on top of the engine's current settings,
            // without disabling the others first.
            decoder.enableSymbology(SymbolEnum.EAN8.ordinal());
            decoder.enableSymbology(SymbolEnum.UPCE0.ordinal());
            decoder.enableSymbology(SymbolEnum.UPCE1.ordinal());
            decoder.enableSymbology(SymbolEnum.UPCA.ordinal());
            decoder.enableSymbology(SymbolEnum.EAN13.ordinal());

            decoder.enableSymbology(SymbolEnum.COMPOSITE.ordinal());
            decoder.enableSymbology(SymbolEnum.RSS.ordinal());

            decoder.enableSymbology(SymbolEnum.CODABAR.ordinal());
            decoder.enableSymbology(SymbolEnum.CODE39.ordinal());
            decoder.enableSymbology(SymbolEnum.CODE93.ordinal());
            decoder.enableSymbology(SymbolEnum.CODE128.ordinal());

            decoder.enableSymbology(SymbolEnum.PDF417.ordinal());
            decoder.enableSymbology(SymbolEnum.QR.ordinal());
            decoder.enableSymbology(SymbolEnum.DATAMATRIX.ordinal());
        }
    }

    @Override
    public String decode(byte[] data, int width, int height) {
        // decodeResult is reused across calls; a length above 0 means a barcode was found, and its
        // bytes become a String in the platform default charset.
        decoder.RunDecodeImage(data, decodeResult, width, height);
        if (decodeResult.length > 0) {
            return new String(decodeResult.byteBarcodeData, 0, decodeResult.length);
        }
        return null;
    }

    @Override
    public void release() {
        decoder.disconnectFromDecoder();
    }
}
