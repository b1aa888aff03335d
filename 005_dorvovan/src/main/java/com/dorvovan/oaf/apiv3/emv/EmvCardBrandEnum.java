/*
 * Lists nine card brands, passed to the contactless kernel calls of EmvHandler2.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvCardBrandEnum {
    MASTERCARD,
    VISA,
    JCB,
    AMEX,
    DISCOVER,
    UNIONPAY,
    RUPAY,
    PURE,
    MIR
}
