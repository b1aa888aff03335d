/*
 * Alignment of the text that the external pad shows on its display.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public enum LcdAlignEnum {
    LEFT,
    CENTER,
    RIGHT
}
