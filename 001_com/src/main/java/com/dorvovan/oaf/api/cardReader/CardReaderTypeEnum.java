package com.dorvovan.oaf.api.cardReader;

/**
 * Kinds of card a search waits for (sent by CardReaderImpl as reader mask 1, 2, 3, 4, 5, 6, 7, 9).
 */
public enum CardReaderTypeEnum {
    WAIT_MAG_CARD,
    WAIT_IC_CARD,
    WAIT_MAG_IC_CARD,
    WAIT_RF_CARD,
    WAIT_MAG_RF_CARD,
    WAIT_IC_RF_CARD,
    WAIT_MAG_IC_RF_CARD,
    WAIT_FALLBACK_CARD
}
