/*
 * A process-wide singleton runs one background polling thread over slot monitors built by
 * SlotMonitorFactory, one for each requested slot. SearchThread polls the monitors repeatedly,
 * sorted as RfSlotMonitor, IccSlotMonitor, MscSlotMonitor and then others, and sleeps 10 ms after
 * each pass. When a monitor reports through the shared CardResultCallback, the other monitors are
 * stopped, both lists are cleared and that result's listener is called. On timeout, every
 * registered listener gets status -3 with null card info. State changes, including lazy creation
 * in getInstance, are synchronized on the CardSearcher class object.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.os.SystemClock;

import com.dorvovan.common.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @Description 寻卡器
 */
class CardSearcher
{
    private static CardSearcher instance;
    /**
     * One callback object is handed to every monitor, so every result goes through
     * stopSearchInternal.
     */
    private CardResultCallback resultCallback;
    private MonitorComparator comparator;
    /**
     * A copy-on-write list lets SearchThread copy it while startSearch adds monitors and stop
     * methods clear it.
     */
    private List<SlotMonitor> monitors;
    /**
     * A set, so a listener registered for several slots gets only one timeout callback.
     */
    private HashSet<OnCardInfoListener> listeners;
    /**
     * Null while no search thread is running; startSearch creates a thread only in that case.
     */
    private SearchThread searchThread;

    //是否搜索felica卡
    private boolean supportFelica;
    //搜索的felica系统编码
    private byte[] felicaSystemCode;
    //搜索的felica寻卡时间槽
    private byte[] felicaRequestCode;
    //是否获取磁条卡原始数据
    private boolean magRawData;
    //只寻某一种射频
    private RfCardTypeEnum readOnlyCardType;

    /**
     * Set by CardReaderImpl before each search, and reset to null by stopSearch.
     */
    private ExternalReader externalReader = null;

    /**
     * @return
     * @Description 获取实例
     */
    public static CardSearcher getInstance()
    {
        synchronized (CardSearcher.class)
        {
            if (instance == null)
            {
                instance = new CardSearcher();
            }
        }

        return instance;
    }

    /**
     * 构造方法
     */
    private CardSearcher()
    {
        this.resultCallback = new CardResultCallback();
        this.monitors = new CopyOnWriteArrayList<>();
        this.listeners = new HashSet<>();
        this.comparator = new MonitorComparator();
    }

    /**
     * 自定义优先级
     */
    static class MonitorComparator implements Comparator
    {
        /**
         * Returns the fixed rank of o1 alone, and o2 is not used: RF is 1, ICC 2, MSC 3, anything
         * else 4.
         */
        public int comparePriority(SlotMonitor o1, SlotMonitor o2)
        {
            // The rank of o1's type: RF 1, ICC 2, MSC 3, anything else 4.
            if (o1 instanceof RfSlotMonitor)
            {
                return 1;
            } else if (o1 instanceof IccSlotMonitor)
            {
                return 2;
            } else if (o1 instanceof MscSlotMonitor)
            {
                return 3;
            } else
            {
                return 4;
            }
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            // The difference of two ranks from 1 to 4 cannot overflow. RF against ICC gives 1 - 2
            // = -1, so RF sorts first.
            return comparePriority(((SlotMonitor) o1), (SlotMonitor) o2) - comparePriority((SlotMonitor) o2, (SlotMonitor) o1);
        }
    }

    /**
     * 开始寻卡
     *
     * @param cardSlotTypeSet
     * @param timeout
     * @param listener
     */
    public void startSearch(HashSet<CardSlotTypeEnum> cardSlotTypeSet, int timeout, OnCardInfoListener listener)
    {
        synchronized (CardSearcher.class)
        {
            // If a thread is already running, its original timeout and start time stay in force,
            // and the new monitors join it.
            if (searchThread == null)
            {
                searchThread = new SearchThread(timeout);
                searchThread.start();
            } else
            {
                LogUtils.warn("寻卡线程已开启");
            }
            // The running thread detects the new monitors when the list size changes.
            for (CardSlotTypeEnum cardSlotType : cardSlotTypeSet)
            {
                this.listeners.add(listener);
                this.monitors.add(SlotMonitorFactory.create(resultCallback, cardSlotType, listener, this.externalReader, supportFelica, felicaSystemCode, felicaRequestCode,readOnlyCardType,magRawData));
            }
        }
    }

    /**
     * 停止寻卡
     */
    public void stopSearch()
    {
        // Runs without a finished monitor, so every monitor is stopped.
        externalReader = null;
        stopSearchInternal(null);
    }

    /**
     * 尽快停止
     *
     * @param finished
     */
    private void stopSearchInternal(SlotMonitor finished)
    {
        synchronized (CardSearcher.class)
        {
            // cancel only sets a flag; the thread ends at its next check.
            if (searchThread != null)
            {
                searchThread.cancel();
                searchThread = null;
            }
            stopOthers(finished);
            listeners.clear();
            monitors.clear();
        }
    }

    /**
     * 停止没找到卡的监听器，指定监听器除外。
     *
     * @param finished
     */
    private void stopOthers(SlotMonitor finished)
    {
        for (SlotMonitor monitor : monitors)
        {
            // The monitor that reported a result is left alone, and every other monitor is
            // stopped.
            if (finished != null && monitor.equals(finished))
            {
            } else
            {
                monitor.stop();
            }
        }
    }

    /**
     * 在该层中继续处理
     */
    private class CardResultCallback implements SearchResultCallback
    {
        @Override
        public void onSearchResult(SlotMonitor finished, CardSearchResult result)
        {
            // The listener is called while the class lock is held. If it starts a new search on
            // the same thread, the lock is reentered; other threads wait until the listener
            // returns.
            LogUtils.debug("收到寻卡结果");

            synchronized (CardSearcher.class)
            {
                LogUtils.debug("关闭其它卡槽");

                stopSearchInternal(finished);
                //返回语义
                result.getListener().onCardInfo(result.getStatus(), result.getCardInfo());
            }
        }
    }

    /**
     * 寻卡线程，超时后回调
     */
    private class SearchThread extends Thread
    {
        /**
         * volatile so that a cancel from another thread is seen by the polling loop.
         */
        private volatile boolean cancelled = false;
        private final long startTime;
        private int timeoutSec;
        /**
         * A private sorted copy, so the shared list is not re-sorted on every pass.
         */
        private List<SlotMonitor> monitors;

        SearchThread(int timeout)
        {
            this.timeoutSec = timeout;
            startTime = System.currentTimeMillis();
            monitors = new ArrayList<>();
        }

        void cancel()
        {
            cancelled = true;
        }

        @Override
        public void run()
        {
            LogUtils.debug("寻卡线程开启");

            while (!cancelled)
            {
                // A size mismatch signals added monitors. For example, a snapshot of 2 against a
                // shared list of 3 is recopied and sorted.
                if (monitors.size() != CardSearcher.this.monitors.size())
                {
                    monitors.clear();
                    monitors.addAll(CardSearcher.this.monitors);
                    Collections.sort(monitors, comparator);
                }

                for (SlotMonitor monitor : monitors)
                {
                    monitor.poll();
                    // Cancellation is checked after each poll. A poll that delivers a result
                    // cancels the thread through the callback, and the remaining monitors are then
                    // skipped.
                    if (cancelled)
                    {
                        monitors.clear();
                        return;
                    }
                }
                SystemClock.sleep(10);
                // A timeoutSec of 0 disables the limit. With 30, the thread stops once more than
                // 30000 ms have passed since the thread was created.
                if (timeoutSec > 0 && (System.currentTimeMillis() - startTime > 1000 * timeoutSec))
                {
                    monitors.clear();
                    onTimeout();
                    return;
                }
            }
        }

        private void onTimeout()
        {
            LogUtils.debug("寻卡超时");

            HashSet listeners;
            synchronized (CardSearcher.class)
            {
                // Listeners are copied under the lock before stopSearch clears them, then called
                // outside the lock with status -3.
                listeners = new HashSet<OnCardInfoListener>(CardSearcher.this.listeners);
                CardSearcher.this.stopSearch();
            }
            for (Object listener : listeners)
            {
                OnCardInfoListener cardInfoCallback = ((OnCardInfoListener) OnCardInfoListener.class.cast(listener));
                cardInfoCallback.onCardInfo(-3, null);
            }
        }
    }

    /**
     * These values are read only when startSearch creates monitors, so monitors that already exist
     * keep the settings they were built with.
     */
    void setSupportFelica(boolean supportFelica)
    {
        this.supportFelica = supportFelica;
    }

    void setFelicaSystemCode(byte[] felicaSystemCode)
    {
        this.felicaSystemCode = felicaSystemCode;
    }

    void setFelicaRequestCode(byte[] felicaRequestCode)
    {
        this.felicaRequestCode = felicaRequestCode;
    }

    void setReadOnlyCardType(RfCardTypeEnum rfCardTypeEnum)
    {
        this.readOnlyCardType = rfCardTypeEnum;
    }

    void setMagRawData(boolean magRawData)
    {
        this.magRawData = magRawData;
    }

    void setExternalReader(ExternalReader externalReader)
    {
        this.externalReader = externalReader;
    }
}
