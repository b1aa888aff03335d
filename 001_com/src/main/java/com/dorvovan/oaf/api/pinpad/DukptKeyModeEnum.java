package com.dorvovan.oaf.api.pinpad;

/**
 * Key variant of a DUKPT encryption: request (sent as 0) or response (sent as 1).
 */
public enum DukptKeyModeEnum {
    REQUEST,
    RESPONSE
}
