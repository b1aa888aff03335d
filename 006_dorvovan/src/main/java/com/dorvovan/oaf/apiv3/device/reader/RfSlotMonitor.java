/*
 * Watches for a contactless card and reports the first one that passes the optional type filter.
 * With an external reader, a zero result from powerOn counts as a card of unknown type. Otherwise
 * the first poll opens the built-in RF module, sets the Felica codes if Felica is supported, and
 * powers on with a mode derived from the filter. After that, each poll maps the status to a card
 * type. Status 2 calls onMultipleCards once per status change. check and stop are synchronized.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.obmelio.ddiinterface.Ddi;

/**
 * 非接卡槽监听器：内置读卡器按卡片状态判断卡类型，外置读卡器上电成功即有卡
 */
class RfSlotMonitor implements SlotMonitor
{
    private final SearchResultCallback callback;
    private final OnCardInfoListener listener;
    private final ExternalReader externalReader;
    private final boolean supportFelica;
    private final byte[] felicaSystemCode;
    private final byte[] felicaRequestCode;
    /**
     * Filters only when it is TYPE_A_CPU, TYPE_B_CPU or FELICA; any other value, null included,
     * accepts every card.
     */
    private final RfCardTypeEnum readOnlyCardType;
    private volatile boolean stopped;
    private boolean opened;
    /**
     * Starts at -1 so the first status read always counts as a change.
     */
    private int lastStatus = -1;

    RfSlotMonitor(SearchResultCallback callback, OnCardInfoListener listener, ExternalReader externalReader,
                  boolean supportFelica, byte[] felicaSystemCode, byte[] felicaRequestCode, RfCardTypeEnum readOnlyCardType)
    {
        this.callback = callback;
        this.listener = listener;
        this.externalReader = externalReader;
        this.supportFelica = supportFelica;
        this.felicaSystemCode = felicaSystemCode;
        this.felicaRequestCode = felicaRequestCode;
        this.readOnlyCardType = readOnlyCardType;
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
        if (externalReader != null)
        {
            // The external path never opens the built-in module, so for it stop only sets the
            // stopped flag.
            if (externalReader.powerOn(200, new byte[16]) != 0)
            {
                return null;
            }
            return found(null);
        }
        if (!opened)
        {
            Ddi.ddi_rf_open();
            if (supportFelica)
            {
                if (felicaSystemCode != null)
                {
                    Ddi.ddi_rf_iotrl_felica_set_syscode(felicaSystemCode);
                }
                if (felicaRequestCode != null)
                {
                    // Only the first byte of the request code is passed on.
                    Ddi.ddi_rf_iotrl_felica_set_reqcode(felicaRequestCode[0]);
                }
            }
            Ddi.ddi_rf_poweron(getPollMode());
            opened = true;
        }
        int status = Ddi.ddi_rf_get_status();
        // Statuses 1 and below also update lastStatus, so after a card is taken away a new
        // multiple-card state is reported again. For example, the sequence 2, 2, 0, 2 notifies on
        // the first and the fourth poll.
        boolean changed = status != lastStatus;
        lastStatus = status;
        if (status <= 1)
        {
            return null;
        }
        if (status == 2)
        {
            //多张卡，状态变化前只通知一次
            if (changed)
            {
                listener.onMultipleCards();
            }
            return null;
        }
        // The type stays null when the SAK query fails, and the card is still reported unless a
        // filter is set.
        RfCardTypeEnum type = null;
        switch (status)
        {
            case 3:
                type = RfCardTypeEnum.TYPE_A_CPU;
                break;
            case 4:
                type = RfCardTypeEnum.TYPE_B_CPU;
                break;
            case 7:
                type = RfCardTypeEnum.FELICA;
                break;
            // Any status above 2 other than 3, 4 or 7 is resolved by reading the SAK byte and
            // mapping it through CardSlotUtils.
            default:
                byte[] sak = new byte[1];
                if (Ddi.ddi_rf_ioctl_Sak(sak) == 0)
                {
                    type = CardSlotUtils.getRfCardTypeBySak(sak[0]);
                }
                break;
        }
        if ((readOnlyCardType == RfCardTypeEnum.TYPE_A_CPU || readOnlyCardType == RfCardTypeEnum.TYPE_B_CPU
                || readOnlyCardType == RfCardTypeEnum.FELICA) && type != readOnlyCardType)
        {
            // A card that fails the filter is skipped while the field stays on, so polling goes on
            // until a matching card appears.
            return null;
        }
        return found(type);
    }

    private CardInfoEntity found(RfCardTypeEnum type)
    {
        // Marking the monitor stopped reports the card only once. For the built-in reader the
        // field stays on until stop is called.
        stopped = true;
        CardInfoEntity info = new CardInfoEntity();
        info.setCardExistslot(CardSlotTypeEnum.RF);
        info.setRfCardType(type);
        return info;
    }

    /**
     * 与 CardReaderImpl 的轮询模式相同
     */
    private int getPollMode()
    {
        // For example, a TYPE_B_CPU filter gives 0x02. With no filter the mode is 0x04 when Felica
        // is supported and 0x03 otherwise.
        if (readOnlyCardType == RfCardTypeEnum.TYPE_A_CPU)
        {
            return 0x01;
        } else if (readOnlyCardType == RfCardTypeEnum.TYPE_B_CPU)
        {
            return 0x02;
        } else if (readOnlyCardType == RfCardTypeEnum.FELICA)
        {
            return 0x04;
        }
        return supportFelica ? 0x04 : 0x03;
    }

    @Override
    public synchronized void stop()
    {
        stopped = true;
        if (opened)
        {
            // The field is powered off before the module is closed.
            Ddi.ddi_rf_poweroff();
            Ddi.ddi_rf_close();
            opened = false;
        }
    }
}
