/*
 * The ECB or CBC block cipher mode for the external pad's operations.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public enum ExtPinPadCipherModeEnum {
    ECB,
    CBC
}
