/*
 * An unchangeable bundle that a slot monitor hands to SearchResultCallback: a status code (the
 * monitors shown pass 0), the card found, and the listener to notify.
 */
package com.dorvovan.oaf.apiv3.device.reader;

/**
 * 寻卡结果：状态、卡信息和要通知的监听器
 */
class CardSearchResult
{
    private final int status;
    private final CardInfoEntity cardInfo;
    private final OnCardInfoListener listener;

    CardSearchResult(int status, CardInfoEntity cardInfo, OnCardInfoListener listener)
    {
        this.status = status;
        this.cardInfo = cardInfo;
        this.listener = listener;
    }

    int getStatus()
    {
        return status;
    }

    CardInfoEntity getCardInfo()
    {
        return cardInfo;
    }

    OnCardInfoListener getListener()
    {
        return listener;
    }
}
