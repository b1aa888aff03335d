/*
 * Watches the magnetic stripe reader and reports a swipe once. The first poll opens the reader and
 * clears old data; each poll then reads three 128-byte track buffers. Return code -8 calls
 * onSwipeIncorrect and keeps polling. Codes 0 and 0xF1–0xF7 count as a read, and in the F-codes
 * the low three bits mark tracks with errors. Unless raw data is wanted, card fields come from
 * track 2. After a read the reader is closed and the monitor stays stopped.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.common.ByteUtils;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;

/**
 * 磁条卡监听器：读到刷卡数据后解析磁道
 */
class MscSlotMonitor implements SlotMonitor
{
    private final SearchResultCallback callback;
    private final OnCardInfoListener listener;
    /**
     * When true, only the track strings and error flags are filled, with no parsed card number,
     * expiry, service code or chip flag.
     */
    private final boolean magRawData;
    private volatile boolean stopped;
    private boolean opened;

    MscSlotMonitor(SearchResultCallback callback, OnCardInfoListener listener, boolean magRawData)
    {
        this.callback = callback;
        this.listener = listener;
        this.magRawData = magRawData;
    }

    @Override
    public void poll()
    {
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
            Ddi.ddi_mag_open();
            //清除之前的刷卡数据
            Ddi.ddi_mag_clear();
            opened = true;
        }
        // New zeroed buffers on each poll let the equality test below tell when nothing was
        // written.
        byte[] tk1 = new byte[128];
        byte[] tk2 = new byte[128];
        byte[] tk3 = new byte[128];
        int ret = Ddi.ddi_mag_read(tk1, tk2, tk3);
        // A bad swipe is reported to the listener each time it happens, and polling carries on
        // with the reader still open.
        if (ret == -8)
        {
            listener.onSwipeIncorrect();
            return null;
        }
        if (!(ret == 0 || (ret >= 0xF1 && ret <= 0xF7)))
        {
            return null;
        }
        // Three identical buffers, such as all zeros, are treated as no swipe yet.
        if (Arrays.equals(tk1, tk2) && Arrays.equals(tk2, tk3))
        {
            //未刷卡
            return null;
        }
        CardInfoEntity info = new CardInfoEntity();
        String track1 = ByteUtils.asciiByteArray2String(tk1);
        String track2 = ByteUtils.asciiByteArray2String(tk2);
        String track3 = ByteUtils.asciiByteArray2String(tk3);
        if (track1 != null && !track1.isEmpty())
        {
            info.setTk1(track1);
        }
        if (track2 != null && !track2.isEmpty())
        {
            info.setTk2(track2);
        }
        if (track3 != null && !track3.isEmpty())
        {
            info.setTk3(track3);
        }
        // Each set bit flags one track. For example, 0xF5 has bits 0x01 and 0x04 set, so tracks 1
        // and 3 are marked TRACK_ERROR; 0xF7 marks all three.
        if (ret >= 0xF1)
        {
            if ((ret & 0x01) != 0)
            {
                info.setTk1ErrInfo(TrackErrorEnum.TRACK_ERROR);
            }
            if ((ret & 0x02) != 0)
            {
                info.setTk2ErrInfo(TrackErrorEnum.TRACK_ERROR);
            }
            if ((ret & 0x04) != 0)
            {
                info.setTk3ErrInfo(TrackErrorEnum.TRACK_ERROR);
            }
        }
        if (!magRawData)
        {
            if (info.getTk2() != null)
            {
                info.setCardNo(TrackDataUtils.getAccountNumber(info.getTk2()));
                info.setExpiredDate(TrackDataUtils.getExpiryDate(info.getTk2()));
                info.setServiceCode(TrackDataUtils.getServiceCode(info.getTk2()));
                info.setICC(TrackDataUtils.hasIcChip(info.getTk2()));
            } else
            {
                // Without track 2, only the chip flag is taken, and it comes from track 3.
                info.setICC(TrackDataUtils.hasIcChip(info.getTk3()));
            }
        }
        info.setCardExistslot(CardSlotTypeEnum.SWIPE);
        // The reader is closed here and opened is cleared, so a later stop does not close it a
        // second time.
        stopped = true;
        Ddi.ddi_mag_close();
        opened = false;
        return info;
    }

    @Override
    public synchronized void stop()
    {
        stopped = true;
        if (opened)
        {
            Ddi.ddi_mag_close();
            opened = false;
        }
    }
}
