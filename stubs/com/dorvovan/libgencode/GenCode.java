/*
 * Stand-in for the closed barcode/QR image library com.dorvovan.libgencode.GenCode. It draws the
 * code with zxing and writes it to the given PNG file, as the printer code expects.
 */
package com.dorvovan.libgencode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class GenCode {

    /** Returns 0 when the PNG was written, -1 otherwise. ecLevel 0..3 is L, M, Q, H. */
    public static int genQrcode(String content, int version, int ecLevel, int margin, String pngPath) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            ErrorCorrectionLevel level = ErrorCorrectionLevel.values()[Math.max(0, Math.min(3, ecLevel))];
            hints.put(EncodeHintType.ERROR_CORRECTION, level);
            hints.put(EncodeHintType.MARGIN, margin);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // the version asked for is the smallest: it grows to the first that holds the text
            int fits = Encoder.encode(content, level, hints).getVersion().getVersionNumber();
            int v = Math.max(fits, Math.max(1, Math.min(40, version)));
            hints.put(EncodeHintType.QR_VERSION, v);
            // modules 8 dots wide: the printer code scales the image to the size asked for, and
            // from modules this wide its filtering and the printer's threshold keep them square
            int side = (17 + 4 * v + 2 * margin) * 8;
            BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, side, side, hints);
            write(m, pngPath);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Writes a width x height barcode image; returns the text to print under it (the content,
     * with the check digit for EAN/UPC) or null on failure.
     */
    public static String genBarcode(String content, int width, int height, int unused, int symbology, String pngPath) {
        try {
            BarcodeFormat format = format(symbology);
            BitMatrix m = new MultiFormatWriter().encode(content, format, Math.max(1, width), Math.max(1, height));
            write(m, pngPath);
            if ((format == BarcodeFormat.EAN_13 || format == BarcodeFormat.EAN_8 || format == BarcodeFormat.UPC_A)
                    && content.length() == checkedLength(format) - 1) {
                return content + checkDigit(content);
            }
            return content;
        } catch (Exception e) {
            return null;
        }
    }

    private static BarcodeFormat format(int symbology) {
        switch (symbology) {
            case 18: return BarcodeFormat.CODABAR;
            case 8: return BarcodeFormat.CODE_39;
            case 25: return BarcodeFormat.CODE_93;
            case 13: return BarcodeFormat.EAN_8;
            case 130: return BarcodeFormat.EAN_13;
            case 89: return BarcodeFormat.ITF;
            case 34: return BarcodeFormat.UPC_A;
            case 37: return BarcodeFormat.UPC_E;
            default: return BarcodeFormat.CODE_128;
        }
    }

    private static int checkedLength(BarcodeFormat f) {
        return f == BarcodeFormat.EAN_13 ? 13 : f == BarcodeFormat.EAN_8 ? 8 : 12;
    }

    private static int checkDigit(String digits) {
        int sum = 0;
        for (int i = digits.length() - 1, w = 3; i >= 0; i--, w = 4 - w) {
            sum += (digits.charAt(i) - '0') * w;
        }
        return (10 - sum % 10) % 10;
    }

    private static void write(BitMatrix m, String pngPath) throws Exception {
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        if (!ImageIO.write(img, "png", new File(pngPath))) {
            throw new IllegalStateException("no PNG writer");
        }
    }
}
