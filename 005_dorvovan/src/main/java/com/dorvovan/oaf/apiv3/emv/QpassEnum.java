/*
 * Enumerates six card scheme values, from QPBOC to JCB.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum QpassEnum {
    QPBOC,
    PAYWAVE,
    PAYPASS,
    AMEX,
    DISCOVER,
    JCB
}
