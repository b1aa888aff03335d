/*
 * Holds a single terminal decision value for the second GENERATE AC.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvTerminalDecisionForSecondGAC {
    DECISION_KERNEL
}
