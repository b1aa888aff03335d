package com.dorvovan.oaf.api.cardReader;

/**
 * Reason of a failed card search, given to OnCardReaderListener.onSearchFail.
 */
public enum CardReaderFailEnum {
    CANCEL_READ_CARD,
    READ_CARD_TIMEOUT,
    READ_CARD_ERROR,
    OTHER_ERROR
}
