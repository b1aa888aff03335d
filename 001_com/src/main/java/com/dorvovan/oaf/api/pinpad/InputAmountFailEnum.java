package com.dorvovan.oaf.api.pinpad;

/**
 * Reason of a failed amount entry.
 */
public enum InputAmountFailEnum {
    CANCEL_INPUT,
    INPUT_TIMEOUT,
    OTHER_ERROR
}
