package com.dorvovan.oaf.api.emv;

/**
 * Kind of EMV transaction.
 */
public enum TradeTypeEnum {
    CONSUME,
    CHECK_BALANCE,
    PRE_AUTH,
    EC_CONSUME,
    EC_LOG,
    EC_CHECK_BALANCE
}
