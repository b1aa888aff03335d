/*
 * Forwards amount-entry and PIN-entry results posted on EventBus to the peripheral callback on the
 * main thread. Each handler drops the event without notice when no callback is set, so results
 * that arrive before setCallback are lost.
 */
package com.dorvovan.oaf.mpos;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv2.CallBackPeripheralInterface;
import com.dorvovan.oaf.peripheral.ResultInputAmount;
import com.dorvovan.oaf.peripheral.ResultInputPIN;

public class PeripheralEventHandler
{
    private CallBackPeripheralInterface callback;

    public void setCallback(final CallBackPeripheralInterface callback)
    {
        this.callback = callback;
    }

    public void onEventMainThread(final ResultInputAmount resInputAmount)
    {
        LogUtils.info("msg receive-- onEvent MoneyBack");
        if (null == callback)
        {
            return;
        }
        callback.onReceiveAppointInputAmount(resInputAmount);
    }

    public void onEventMainThread(final ResultInputPIN resInputPIN)
    {
        LogUtils.info("msg receive-- onEvent PinBack");
        if (null == callback)
        {
            return;
        }
        callback.onReceiveAppointInputPIN(resInputPIN);
    }
}
