package com.dorvovan.oaf.api.pinpad;

/**
 * Reason of a failed PIN entry.
 */
public enum InputPinFailEnum {
    CANCEL_INPUT,
    INPUT_TIMEOUT,
    ENTER_BYPASS,
    OTHER_ERROR,
    PINKEY_NOT_EXIST
}
