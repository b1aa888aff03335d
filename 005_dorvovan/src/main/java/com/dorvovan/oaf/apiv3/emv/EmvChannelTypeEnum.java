/*
 * Offers two EMV channel values, FROM_ICC and FROM_PICC, and nothing else.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvChannelTypeEnum {
    FROM_ICC,
    FROM_PICC
}
