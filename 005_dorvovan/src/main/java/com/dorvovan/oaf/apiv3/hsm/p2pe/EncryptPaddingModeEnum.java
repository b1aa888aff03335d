/*
 * Chooses between no padding and padding with a set character byte.
 */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public enum EncryptPaddingModeEnum {
    NO_PADDING,
    PAD_WITH_CHARACTER
}
