/*
 * Builds the monitor for a slot, passing each one only the arguments it uses. RF gets the
 * contactless monitor with the Felica and filter settings, SWIPE gets the stripe monitor with the
 * raw-data flag, and every other slot gets a contact monitor.
 */
package com.dorvovan.oaf.apiv3.device.reader;

/**
 * 按卡槽创建监听器
 */
class SlotMonitorFactory
{
    static SlotMonitor create(SearchResultCallback cb, CardSlotTypeEnum slot, OnCardInfoListener listener,
                              ExternalReader externalReader, boolean supportFelica, byte[] felicaSystemCode,
                              byte[] felicaRequestCode, RfCardTypeEnum readOnlyCardType, boolean magRawData)
    {
        switch (slot)
        {
            case RF:
                return new RfSlotMonitor(cb, listener, externalReader, supportFelica, felicaSystemCode, felicaRequestCode, readOnlyCardType);
            case SWIPE:
                return new MscSlotMonitor(cb, listener, magRawData);
            // Any slot value not listed above, including one added to the enum later, ends up here
            // as a contact slot.
            default:
                return new IccSlotMonitor(cb, slot, listener);
        }
    }
}
