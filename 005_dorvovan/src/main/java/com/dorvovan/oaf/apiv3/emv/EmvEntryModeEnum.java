/*
 * Offers contact and contactless as the two EMV entry modes.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvEntryModeEnum {
    EMV_ENTRY_MODE_CONTACT,
    EMV_ENTRY_MODE_CONTACTLESS
}
