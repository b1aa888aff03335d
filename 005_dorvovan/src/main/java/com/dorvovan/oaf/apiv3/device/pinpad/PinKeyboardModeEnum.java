/*
 * Offers three keyboard layouts: random, fixed or accessibility.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum PinKeyboardModeEnum {
    RANDOM,
    FIXED,
    ACCESSIBILITY
}
