package com.dorvovan.oaf.apiv3.device.printer;

/**
 * The line option entity class
 */
public class LineOptionEntity {

    /**
     * Is there an underline to print
     */
    private boolean isUnderline;

    /**
     * Left margin
     */
    private int marginLeft;

    /**
     * The X axis is enlarged
     */
    private boolean isZoomX;

    /**
     * The Y axis is enlarged
     */
    private boolean isZoomY;

    /**
     * Whether the print is bold
     */
    private boolean isBold;

    public boolean isUnderline() {
        return isUnderline;
    }

    public void setUnderline(boolean underline) {
        isUnderline = underline;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    /**
     * Any int is stored as given. Nothing here rejects a negative or oversized margin.
     */
    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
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
         * Is there an underline to print
         */
        private boolean isUnderline;

        /**
         * Left margin
         */
        private int marginLeft;

        /**
         * The X axis is enlarged
         */
        private boolean isZoomX;

        /**
         * The Y axis is enlarged
         */
        private boolean isZoomY;

        /**
         * Whether the print is bold
         */
        private boolean isBold;

        public Builder setUnderline(boolean underline) {
            isUnderline = underline;
            return this;
        }

        /**
         * Not range-checked; the value reaches the entity unchanged at build().
         */
        public Builder setMarginLeft(int marginLeft) {
            this.marginLeft = marginLeft;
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
         * Generate LineOptionEntity
         *
         * @return {@link LineOptionEntity}
         */
        public LineOptionEntity build() {
            // Builder fields that were never set carry their defaults into the entity: false for
            // every flag and 0 for marginLeft. Each build() call creates a new entity, so one
            // builder can produce several entities with equal values.
            LineOptionEntity lineOptionEntity = new LineOptionEntity();
            lineOptionEntity.setUnderline(this.isUnderline);
            lineOptionEntity.setMarginLeft(this.marginLeft);
            lineOptionEntity.setZoomX(this.isZoomX);
            lineOptionEntity.setZoomY(this.isZoomY);
            lineOptionEntity.setBold(this.isBold);
            return lineOptionEntity;
        }
    }
}
