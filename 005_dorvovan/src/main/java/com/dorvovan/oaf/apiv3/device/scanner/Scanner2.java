/*
 * Declares a camera scanner. initScanner takes a ScannerCfgEntity and the set of symbols to
 * decode, and setSurface gives the preview target. start takes an OnScannerListener, and stop is
 * its counterpart. Camera, flash, focus and zoom are switched by separate calls.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import android.util.Size;
import android.view.Surface;
import java.util.Set;

public interface Scanner2 {
    void initScanner(ScannerCfgEntity configJsonStr, Set<SymbolEnum> symbols);

    void setSurface(Surface previewSurface, int previewWidth, int previewHeight);

    Size getBestPreviewSize();

    void start(OnScannerListener onScannerListener);

    void stop();

    void switchCamera(boolean front);

    void flashTrigger(boolean open);

    void focusTrigger(boolean auto);

    void setZoom(float proportion);
}
