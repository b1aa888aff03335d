package com.dorvovan.oaf.api.iccard;

/**
 * Reason of a failed APDU exchange, given to OnSendApduListener.
 */
public enum SendApduFailEnum {
    PARAMETER_ERROR,
    RESPONSE_CANCEL,
    OTHER_ERROR
}
