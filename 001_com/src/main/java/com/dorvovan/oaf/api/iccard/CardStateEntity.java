package com.dorvovan.oaf.api.iccard;

/**
 * Holds the states of the IC card slot reported to OnGetICCardStateListener.
 */
public class CardStateEntity {
    public enum ICCardStateEnum {
        CARD_NOT_IN_POSITION,
        CARD_IN_POSITION,
        CARD_ALREADY_POWERED
    }
}
