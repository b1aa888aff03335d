/*
 * Display mode of the text shown on the external pad's LCD.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public enum LcdDisplayModeEnum {
    POSITIVE,
    INVERSE
}
