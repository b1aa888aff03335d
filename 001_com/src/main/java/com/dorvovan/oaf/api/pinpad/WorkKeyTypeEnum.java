package com.dorvovan.oaf.api.pinpad;

/**
 * Kind of working key: PIN key, MAC key or track data key.
 */
public enum WorkKeyTypeEnum {
    PINKEY,
    MACKEY,
    TDKEY
}
