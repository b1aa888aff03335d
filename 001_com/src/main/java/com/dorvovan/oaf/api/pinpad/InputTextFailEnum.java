package com.dorvovan.oaf.api.pinpad;

/**
 * Reason of a failed text entry.
 */
public enum InputTextFailEnum {
    CANCEL_INPUT,
    INPUT_TIMEOUT,
    OTHER_ERROR
}
