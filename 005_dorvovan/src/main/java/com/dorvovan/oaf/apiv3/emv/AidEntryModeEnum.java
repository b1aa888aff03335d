/*
 * Says whether an AID applies to contact entry, contactless entry or both.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum AidEntryModeEnum {
    AID_ENTRY_CONTACT_CONTACTLESS,
    AID_ENTRY_CONTACT,
    AID_ENTRY_CONTACTLESS
}
