/*
 * Picks the kernel or the card as the data source for EmvHandler2.getTlv.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvDataSourceEnum {
    FROM_KERNEL,
    FROM_CARD
}
