/*
 * Watches one contact card slot through Ddi. The first poll opens the slot, each poll reads its
 * status, and a status above 1 produces a CardInfoEntity for that slot, marked ICC and reported
 * once through the callback. check and stop are synchronized, so opening, reading and closing the
 * slot never overlap. Once a card is found or stop is called, later polls report nothing.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.obmelio.ddiinterface.Ddi;

/**
 * 接触卡槽监听器：卡槽状态大于1表示有卡
 */
class IccSlotMonitor implements SlotMonitor
{
    private final SearchResultCallback callback;
    private final CardSlotTypeEnum slot;
    private final OnCardInfoListener listener;
    /**
     * The native slot index is worked out once from the slot enum.
     */
    private final int index;
    private volatile boolean stopped;
    private boolean opened;

    IccSlotMonitor(SearchResultCallback callback, CardSlotTypeEnum slot, OnCardInfoListener listener)
    {
        this.callback = callback;
        this.slot = slot;
        this.listener = listener;
        this.index = CardSlotUtils.getSlotIndex(slot);
    }

    @Override
    public void poll()
    {
        // The result is handed on outside the lock: the searcher then stops the other monitors
        // under its own lock, and stopSearch may be stopping this one at the same time.
        CardInfoEntity info = check();
        if (info != null)
        {
            callback.onSearchResult(this, new CardSearchResult(0, info, listener));
        }
    }

    private synchronized CardInfoEntity check()
    {
        if (stopped)
        {
            return null;
        }
        if (!opened)
        {
            Ddi.ddi_iccpsam_open(index);
            opened = true;
        }
        if (Ddi.ddi_iccpsam_get_status(index) > 1)
        {
            // Setting stopped before returning keeps a second poll from reporting the same card.
            // The slot stays open until stop closes it.
            stopped = true;
            CardInfoEntity info = new CardInfoEntity();
            info.setCardExistslot(slot);
            info.setICC(true);
            return info;
        }
        return null;
    }

    @Override
    public synchronized void stop()
    {
        stopped = true;
        if (opened)
        {
            Ddi.ddi_iccpsam_close(index);
            opened = false;
        }
    }
}
