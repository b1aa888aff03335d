package com.dorvovan.oaf.apiv3.device.scanner;

import android.os.Bundle;

/**
 * The entity class of the scanner configuration.
 */
public class ScannerCfgEntity {

    /**
     * Whether the front camera is used
     */
    private boolean usedFrontCcd;

    /**
     * Whether to scan continuously
     */
    private boolean bulkMode;

    /**
     * Interval between two scans in bulk mode (ms)
     */
    private int interval;

    /**
     * Whether the camera focuses automatically
     */
    private boolean autoFocus;

    /**
     * Whether the preview is shown
     */
    private boolean needPreview;

    /**
     * Custom settings handed on to the scanner service
     */
    private Bundle customBundle;

    public boolean isUsedFrontCcd() {
        return usedFrontCcd;
    }

    public void setUsedFrontCcd(boolean usedFrontCcd) {
        this.usedFrontCcd = usedFrontCcd;
    }

    public boolean isBulkMode() {
        return bulkMode;
    }

    public void setBulkMode(boolean bulkMode) {
        this.bulkMode = bulkMode;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public boolean isAutoFocus() {
        return autoFocus;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public boolean isNeedPreview() {
        return needPreview;
    }

    public void setNeedPreview(boolean needPreview) {
        this.needPreview = needPreview;
    }

    public Bundle getCustomBundle() {
        return customBundle;
    }

    public void setCustomBundle(Bundle customBundle) {
        this.customBundle = customBundle;
    }
}
