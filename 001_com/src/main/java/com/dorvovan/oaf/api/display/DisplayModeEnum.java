package com.dorvovan.oaf.api.display;

/**
 * Display mode of a line: normal or reversed.
 */
public enum DisplayModeEnum {
    POSITIVE_DISPLAY,
    REVERSED_DISPLAY
}
