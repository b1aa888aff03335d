/*
 * Stand-in for the closed ZBar library's ImageScanner. It decodes grey (Y800) frames with zxing,
 * limited to the symbologies enabled through setConfig.
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class ImageScanner {
    private final Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
    private boolean all;
    private SymbolSet results = new SymbolSet();

    public void setConfig(int symbol, int config, int value) {
        // Other settings, such as the X_DENSITY and Y_DENSITY scan densities, are ignored here,
        // whereas ZBar applies them.
        if (config != Config.ENABLE) {
            return;
        }
        // Symbol 0 only flips the all flag and leaves any single formats enabled earlier in place,
        // whereas ZBar applies the switch to every symbology.
        if (symbol == 0) {
            all = value != 0;
            return;
        }
        Set<BarcodeFormat> f = formats(symbol);
        if (value != 0) {
            formats.addAll(f);
        } else {
            formats.removeAll(f);
        }
    }

    /** Returns the number of codes found (0 or 1). */
    public int scanImage(Image image) {
        results = new SymbolSet();
        if (image.data == null) {
            return 0;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // When all is off and no single format is enabled, no hint is set and zxing tries every
        // format, so a scanner with everything disabled still decodes here; ZBar would find
        // nothing.
        if (!all && !formats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                    0, 0, image.width, image.height, false);
            Result r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            results.symbols.add(new Symbol(r.getText()));
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    public SymbolSet getResults() {
        return results;
    }

    public void destroy() {
        results = new SymbolSet();
    }

    private static Set<BarcodeFormat> formats(int symbol) {
        switch (symbol) {
            case Symbol.EAN8: return EnumSet.of(BarcodeFormat.EAN_8);
            case Symbol.UPCE: return EnumSet.of(BarcodeFormat.UPC_E);
            case Symbol.UPCA: return EnumSet.of(BarcodeFormat.UPC_A);
            case Symbol.EAN13: case Symbol.ISBN10: case Symbol.ISBN13: return EnumSet.of(BarcodeFormat.EAN_13);
            case Symbol.I25: return EnumSet.of(BarcodeFormat.ITF);
            case Symbol.DATABAR: return EnumSet.of(BarcodeFormat.RSS_14);
            case Symbol.DATABAR_EXP: return EnumSet.of(BarcodeFormat.RSS_EXPANDED);
            case Symbol.CODABAR: return EnumSet.of(BarcodeFormat.CODABAR);
            case Symbol.CODE39: return EnumSet.of(BarcodeFormat.CODE_39);
            case Symbol.CODE93: return EnumSet.of(BarcodeFormat.CODE_93);
            case Symbol.CODE128: return EnumSet.of(BarcodeFormat.CODE_128);
            case Symbol.PDF417: return EnumSet.of(BarcodeFormat.PDF_417);
            case Symbol.QRCODE: return EnumSet.of(BarcodeFormat.QR_CODE);
            default: return EnumSet.noneOf(BarcodeFormat.class);
        }
    }
}
