/*
 * Enumerates three EMV transaction flow kinds; the constants carry no fields or methods.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvTransFlowEnum {
    FULL,
    SIMPLE,
    QPASS
}
