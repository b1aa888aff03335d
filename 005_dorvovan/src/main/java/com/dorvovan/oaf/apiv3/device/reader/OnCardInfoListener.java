/*
 * Requires only onCardInfo; the swipe-incorrect and multiple-card callbacks default to doing
 * nothing.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public interface OnCardInfoListener {
    void onCardInfo(int retCode, CardInfoEntity cardInfo);

    default void onSwipeIncorrect() {
    }

    default void onMultipleCards() {
    }
}
