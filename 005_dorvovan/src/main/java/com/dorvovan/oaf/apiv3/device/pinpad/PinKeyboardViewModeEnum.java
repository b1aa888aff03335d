/*
 * Offers three view modes: the default mode and two numbered alternatives.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum PinKeyboardViewModeEnum {
    DEFAULT,
    MODE_1,
    MODE_2
}
