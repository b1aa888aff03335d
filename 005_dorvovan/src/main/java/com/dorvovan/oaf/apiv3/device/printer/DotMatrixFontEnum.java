/*
 * Lists dot matrix fonts, each with a fixed glyph cell width and height in dots, returned by
 * getWidth and getHeight. Regular and bold variants of the same size carry the same numbers.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public enum DotMatrixFontEnum {
    ASC_SONG_8X16(8, 16),
    ASC_SONG_BOLD_8X16(8, 16),
    ASC_SONG_12X24(12, 24),
    ASC_SONG_BOLD_12X24(12, 24),
    ASC_SONG_16X24(16, 24),
    ASC_SONG_BOLD_16X24(16, 24),
    ASC_SONG_16X32(16, 32),
    ASC_SONG_BOLD_16X32(16, 32),
    ASC_SONG_16X48(16, 48),
    ASC_SONG_BOLD_16X48(16, 48),
    ASC_SONG_24X48(24, 48),
    ASC_SONG_BOLD_24X48(24, 48),
    /**
     * This size exists only in a bold form, at 28 by 48 dots.
     */
    ASC_SONG_BOLD_28X48(28, 48),
    ASC_SONG_BOLD_16X16(16, 16),
    ASC_MYuen_12X24(12, 24),
    ASC_MYuen_16X24(16, 24),
    ASC_MYuen_16X32(16, 32),
    ASC_MYuen_16X48(16, 48),
    ASC_MYuen_BOLD_12X24(12, 24),
    ASC_MYuen_BOLD_16X24(16, 24),
    ASC_MYuen_BOLD_16X32(16, 32),
    ASC_MYuen_BOLD_16X48(16, 48),
    ASC_MYuen_BOLD_20X32(20, 32);

    /**
     * Width in dots. For example, ASC_SONG_12X24 gives 12, the first number in its name.
     */
    private final int width;
    /**
     * Height in dots. ASC_SONG_12X24 gives 24, so both numbers in a name match the stored pair.
     */
    private final int height;

    DotMatrixFontEnum(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
