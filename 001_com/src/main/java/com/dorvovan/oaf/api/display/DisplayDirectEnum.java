package com.dorvovan.oaf.api.display;

/**
 * Alignment of a line on the terminal screen.
 */
public enum DisplayDirectEnum {
    ALIGN_LEFT_DISPLAY,
    ALIGN_CENTER_DISPLAY,
    ALIGN_RIGHT_DISPLAY
}
