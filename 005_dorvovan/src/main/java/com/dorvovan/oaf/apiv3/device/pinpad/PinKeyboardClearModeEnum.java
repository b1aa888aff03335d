/*
 * Sets how the clear key behaves: CLEAR or BACKSPACE.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum PinKeyboardClearModeEnum {
    CLEAR,
    BACKSPACE
}
