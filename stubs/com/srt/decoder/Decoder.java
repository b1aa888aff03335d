/*
 * Stand-in for the closed SRT hardware decoder engine. There is no such engine here:
 * InitDecoderEngine answers 0, so the SDK falls back to ZBar. RunDecodeImage decodes as the ZBar
 * stand-in does (through zxing), with every symbology enabled.
 */
package com.srt.decoder;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

import java.nio.charset.StandardCharsets;

public class Decoder {

    public int InitDecoderEngine(int width, int height) {
        return 0;
    }

    public void disconnectFromDecoder() {
    }

    public void setDecodeSearchLimit(int limit) {
    }

    public void setDecodeAttemptLimit(int limit) {
    }

    public void enableSymbology(int symbology) {
    }

    public void disableSymbology(int symbology) {
    }

    public void RunDecodeImage(byte[] gray, DecodeResult result, int width, int height) {
        ImageScanner scanner = new ImageScanner();
        scanner.setConfig(0, Config.ENABLE, 1);
        Image image = new Image(width, height, "Y800");
        image.setData(gray);
        result.length = 0;
        if (scanner.scanImage(image) > 0) {
            for (Symbol s : scanner.getResults()) {
                result.byteBarcodeData = s.getData().getBytes(StandardCharsets.UTF_8);
                result.length = result.byteBarcodeData.length;
                break;
            }
        }
    }
}
