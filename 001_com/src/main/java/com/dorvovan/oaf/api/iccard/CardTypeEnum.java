package com.dorvovan.oaf.api.iccard;

/**
 * Kind of card in a slot.
 */
public enum CardTypeEnum {
    CPU,
    CARD_4428,
    CARD_4442,
    SAM,
    PSAM
}
