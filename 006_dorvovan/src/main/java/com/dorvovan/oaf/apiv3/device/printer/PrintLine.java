/*
 * Holds the settings of one print line, which PrintJob reads when rendering. Type 1 makes an image
 * line drawn from bitmap; any other type is text, drawn either as free text or, when fontEntity is
 * set, in dot-matrix cells. The fields are plain mutable values, and clone makes a field-by-field
 * copy.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;

/**
 * 待打印的一行：文本行（type 0）或图片行（type 1）
 */
class PrintLine implements Cloneable {

    /**
     * PrintJob compares this only with 1, the image case.
     */
    private int type;
    /**
     * PrintJob uses this as the Paint text size in pixels for free text, not as a line width.
     */
    private int width;
    /**
     * 1 means right, 2 means centre, and any other value means left, as applied by PrintJob.align.
     */
    private int align;
    private String text;
    /**
     * Drawn right-aligned on the last wrapped row of the text.
     */
    private String secondText;
    /**
     * Extra pixels added after every char, the last one included.
     */
    private int letterSpacing;
    private boolean underline;
    /**
     * Shifts the content right and shrinks the width available for wrapping.
     */
    private int marginLeft;
    private boolean bold;
    private boolean zoomX;
    private boolean zoomY;
    /**
     * Not used for drawing. The byte is appended after the encoded BMP that is sent to the
     * printer.
     */
    private byte fontType;
    /**
     * When not null, it selects dot-matrix rendering with this font's cell sizes.
     */
    private FontEntity fontEntity;
    /**
     * Read only for type 1 lines; it is drawn at its own size.
     */
    private Bitmap bitmap;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSecondText() {
        return secondText;
    }

    public void setSecondText(String secondText) {
        this.secondText = secondText;
    }

    public int getLetterSpacing() {
        return letterSpacing;
    }

    public void setLetterSpacing(int letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isZoomX() {
        return zoomX;
    }

    public void setZoomX(boolean zoomX) {
        this.zoomX = zoomX;
    }

    public boolean isZoomY() {
        return zoomY;
    }

    public void setZoomY(boolean zoomY) {
        this.zoomY = zoomY;
    }

    public byte getFontType() {
        return fontType;
    }

    public void setFontType(byte fontType) {
        this.fontType = fontType;
    }

    public FontEntity getFontEntity() {
        return fontEntity;
    }

    public void setFontEntity(FontEntity fontEntity) {
        this.fontEntity = fontEntity;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public PrintLine clone() {
        try {
            return (PrintLine) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
