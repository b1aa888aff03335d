package com.dorvovan.oaf.api.terminal;

/**
 * Result of setting terminal data.
 */
public enum SetTerminalResultEnum {
    SUCCESS,
    PARAMETER_ERROR,
    FAIL,
    OTHER_ERROR
}
