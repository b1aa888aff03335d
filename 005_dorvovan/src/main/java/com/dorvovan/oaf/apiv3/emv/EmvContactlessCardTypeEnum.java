/*
 * Physical card, mobile device or not applicable, as returned by getEmvContactlessCardType.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvContactlessCardTypeEnum {
    CARD_TYPE_PHYSICALCARD,
    CARD_TYPE_MOBILE,
    CARD_TYPE_NA
}
