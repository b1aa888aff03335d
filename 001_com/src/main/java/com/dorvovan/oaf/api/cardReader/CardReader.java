package com.dorvovan.oaf.api.cardReader;

/**
 * 刷卡模块: card search on the reader. Results come back through the listener.
 */
public interface CardReader {
    /**
     * 开始刷卡
     *
     * @param cardReaderEntity     kinds of card, timeout and track algorithm
     * @param onCardReaderListener gets the card or the reason of the failure
     */
    void startSearch(CardReaderEntity cardReaderEntity, OnCardReaderListener onCardReaderListener);

    /**
     * 停止刷卡
     */
    void stopSearch();
}
