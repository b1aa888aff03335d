package com.dorvovan.oaf.api.iccard;

/**
 * Reason of a failed power on, given to OnPowerOnListener.
 */
public enum PowerOnFailEnum {
    PARAMETER_ERROR,
    CARD_TYPE_ERROR,
    OTHER_ERROR
}
