/*
 * Which card field a manual entry carries: card number, expiry date or CVV.
 */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public enum P2PEManualEntryTypeEnum {
    CARD_NUMBER,
    EXPIRE_DATE,
    CVV
}
