/*
 * One card source: poll checks once and may report; stop ends watching.
 */
package com.dorvovan.oaf.apiv3.device.reader;

/**
 * 卡槽监听器：寻卡线程逐个轮询，找到卡时通过回调上报
 */
interface SlotMonitor
{
    void poll();

    void stop();
}
