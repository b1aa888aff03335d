package com.dorvovan.oaf.api.iccard;

/**
 * Card slot of the reader.
 */
public enum CardSlotTypeEnum {
    ICC1,
    PSAM1,
    PSAM2,
    PSAM3,
    RF
}
