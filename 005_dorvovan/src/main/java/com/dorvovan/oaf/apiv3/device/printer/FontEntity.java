package com.dorvovan.oaf.apiv3.device.printer;

/**
 * The entity class of font
 */
public class FontEntity {

    /**
     * Font
     */
    private DotMatrixFontEnum font;

    /**
     * Ascll font
     */
    private DotMatrixFontEnum ascFont;

    /**
     * Is X axis zoomed, that is, twice the width
     */
    private boolean isZoomX;

    /**
     * Whether the y-axis zoom, that is, zoom twice the height
     */
    private boolean isZoomY;

    /**
     * Whether the font is boldface
     */
    private boolean isBold;

    /**
     * Construct a font with Chinese font encoding
     */
    public FontEntity(DotMatrixFontEnum font) {
        // Uses the same font for ASCII text. Zoom and bold keep their Java defaults of false.
        this.font = font;
        this.ascFont = font;
    }

    /**
     * Zoom and bold stay false; only the two fonts are set here.
     */
    public FontEntity(DotMatrixFontEnum font, DotMatrixFontEnum ascFont) {
        this.ascFont = ascFont;
        this.font = font;
    }

    /**
     * Bold is not taken here and stays false unless setBold is called.
     */
    public FontEntity(DotMatrixFontEnum font, DotMatrixFontEnum ascFont, boolean isZoomX, boolean isZoomY) {
        this.ascFont = ascFont;
        this.font = font;
        this.isZoomX = isZoomX;
        this.isZoomY = isZoomY;
    }

    public DotMatrixFontEnum getAscFont() {
        return ascFont;
    }

    public void setAscFont(DotMatrixFontEnum ascFont) {
        this.ascFont = ascFont;
    }

    public DotMatrixFontEnum getFont() {
        return font;
    }

    public void setFont(DotMatrixFontEnum font) {
        this.font = font;
    }

    public boolean isZoomX() {
        return isZoomX;
    }

    public void setZoomX(boolean zoomX) {
        isZoomX = zoomX;
    }

    public boolean isZoomY() {
        return isZoomY;
    }

    public void setZoomY(boolean zoomY) {
        isZoomY = zoomY;
    }

    public boolean isBold() {
        return isBold;
    }

    public void setBold(boolean bold) {
        isBold = bold;
    }

    /**
     * Builder
     */
    public static class Builder {

        /**
         * Ascll font
         */
        private DotMatrixFontEnum ascFont;

        /**
         * Font
         */
        private DotMatrixFontEnum font;

        /**
         * Is X axis zoomed, that is, twice as wide
         */
        private boolean isZoomX;

        /**
         * Whether the y-axis zoom, that is, zoom twice the height
         */
        private boolean isZoomY;

        /**
         * Whether the font is boldface
         */
        private boolean isBold;

        public Builder setAscFont(DotMatrixFontEnum ascFont) {
            this.ascFont = ascFont;
            return this;
        }

        public Builder setFont(DotMatrixFontEnum font) {
            this.font = font;
            return this;
        }

        public Builder setZoomX(boolean zoomX) {
            isZoomX = zoomX;
            return this;
        }

        public Builder setZoomY(boolean zoomY) {
            isZoomY = zoomY;
            return this;
        }

        public Builder setBold(boolean bold) {
            isBold = bold;
            return this;
        }

        /**
         * Generate FontEntity
         *
         * @return {@link FontEntity}
         */
        public FontEntity build() {
            // The one-argument constructor first copies font into ascFont, and then setAscFont
            // overwrites it with the builder's ascFont when one was given. A builder that only
            // had setFont called therefore yields the main font as ascFont, as new
            // FontEntity(font) would give.
            FontEntity fontEntity = new FontEntity(this.font);
            fontEntity.setAscFont(this.ascFont != null ? this.ascFont : this.font);
            fontEntity.setZoomX(this.isZoomX);
            fontEntity.setZoomY(this.isZoomY);
            fontEntity.setBold(this.isBold);
            return fontEntity;
        }
    }
}
