/*
 * Enumerates the four EMV mode values a caller can choose from.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvModeEnum {
    UNDEF,
    EMV,
    MSD,
    LEGACY
}
