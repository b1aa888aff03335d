/*
 * Decodes one grayscale frame with the zbar library. configureSymbologies builds a fresh
 * ImageScanner and turns on symbologies, either from the given set or, when the set is null, from
 * a debug system property. decode scans one frame with that scanner and returns the first
 * non-empty result text, or null when nothing is found.
 */
package com.dorvovan.oaf.apiv3.device.camerascan;

import android.text.TextUtils;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Utils;
import com.dorvovan.oaf.apiv3.device.scanner.SymbolEnum;

import java.util.Set;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

/**
 * configureSymbologies must run before decode or release, because scanner is created only there.
 */
public class ZbarDecoder implements Decoder2 {

    /**
     * Native zbar scanner, replaced on each configureSymbologies call.
     */
    private ImageScanner scanner;

    @Override
    public void configureSymbologies(Set<SymbolEnum> symbols) {
        scanner = new ImageScanner();
        // A non-zero property value sets the scan density on both axes for all symbologies, since
        // symbol type 0 addresses every symbology in zbar; a value of 0 leaves zbar's defaults.
        int config = Utils.getPropertyInt("debug.Zbar_SannerDensity");
        if (config != 0) {
            scanner.setConfig(0, Config.X_DENSITY, config);
            scanner.setConfig(0, Config.Y_DENSITY, config);
        }
        // With no set, everything is enabled only when the property equals "true"; otherwise all
        // are disabled and then only QR and Code 128 are enabled.
        if (symbols == null) {
            boolean supportAll = "true".equals(Utils.getProperty("debug.SupportAllTypes"));
            LogUtils.info("{}支持全部码制", supportAll ? "" : "不");
            if (supportAll) {
                scanner.setConfig(0, Config.ENABLE, 1);
            } else {
                scanner.setConfig(0, Config.ENABLE, 0);
                scanner.setConfig(Symbol.QRCODE, Config.ENABLE, 1);
                scanner.setConfig(Symbol.CODE128, Config.ENABLE, 1);
            }
        } else {
            // This branch only enables symbologies and never disables any first, unlike the null
            // branch.
            for (SymbolEnum se : symbols) {
                switch (se) {
                    case CODABAR:
                        scanner.setConfig(Symbol.CODABAR, Config.ENABLE, 1);
                        break;
                    case CODE39:
                        scanner.setConfig(Symbol.CODE39, Config.ENABLE, 1);
                        break;
                    case CODE93:
                        scanner.setConfig(Symbol.CODE93, Config.ENABLE, 1);
                        break;
                    case CODE128:
                        scanner.setConfig(Symbol.CODE128, Config.ENABLE, 1);
                        break;
                    case INT25:
                        scanner.setConfig(Symbol.I25, Config.ENABLE, 1);
                        break;
                    case EAN8:
                        scanner.setConfig(Symbol.EAN8, Config.ENABLE, 1);
                        break;
                    case UPCA:
                        scanner.setConfig(Symbol.UPCA, Config.ENABLE, 1);
                        break;
                    // Some entries enable several zbar types: RSS turns on both DataBar kinds, and
                    // EAN13 also turns on ISBN-10 and ISBN-13. UPCE0 and UPCE1 both map to UPCE,
                    // and values without a case, such as DATAMATRIX or COMPOSITE, change nothing.
                    case RSS:
                        scanner.setConfig(Symbol.DATABAR, Config.ENABLE, 1);
                        scanner.setConfig(Symbol.DATABAR_EXP, Config.ENABLE, 1);
                        break;
                    case EAN13:
                        scanner.setConfig(Symbol.EAN13, Config.ENABLE, 1);
                        scanner.setConfig(Symbol.ISBN10, Config.ENABLE, 1);
                        scanner.setConfig(Symbol.ISBN13, Config.ENABLE, 1);
                        break;
                    case UPCE0:
                        scanner.setConfig(Symbol.UPCE, Config.ENABLE, 1);
                        break;
                    case QR:
                        scanner.setConfig(Symbol.QRCODE, Config.ENABLE, 1);
                        break;
                    case UPCE1:
                        scanner.setConfig(Symbol.UPCE, Config.ENABLE, 1);
                        break;
                    case PDF417:
                        scanner.setConfig(Symbol.PDF417, Config.ENABLE, 1);
                        break;
                }
            }

        }
    }

    @Override
    public String decode(byte[] image, int width, int height) {
        // Y800 is 8-bit luminance, one byte per pixel, so the array should hold width times height
        // bytes.
        Image zbarImage = new Image(width, height, "Y800");
        zbarImage.setData(image);
        int result = scanner.scanImage(zbarImage);
        // The image is freed straight after the scan, because the results are read from the
        // scanner rather than from the image.
        zbarImage.destroy();
        // Any non-zero result code leads to reading the results.
        if (result != 0) {
            String resStr = null;
            SymbolSet syms = scanner.getResults();
            // Stops at the first symbol with non-empty text. If no symbol has text, the value
            // returned is that of the last symbol, which is null or empty.
            for (Symbol sym : syms) {
                resStr = sym.getData();
                if (!TextUtils.isEmpty(resStr)) {
                    break;
                }
            }
            return resStr;
        }
        return null;
    }

    @Override
    public void release() {
        // Frees the native scanner. A later decode needs configureSymbologies to run again first.
        scanner.destroy();
    }
}
