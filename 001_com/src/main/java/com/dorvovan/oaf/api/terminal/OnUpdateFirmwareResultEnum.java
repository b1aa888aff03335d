package com.dorvovan.oaf.api.terminal;

/**
 * Result of a firmware or core update.
 */
public enum OnUpdateFirmwareResultEnum {
    SUCCESS,
    UPDATE_FAIL
}
