/*
 * Coordinates a card search across several slots from one process-wide instance. Callers push
 * reader settings through the package setters, then startSearch creates one slot monitor per
 * requested slot and starts a single background thread if none is running. That thread polls every
 * monitor in type order until it is cancelled or its timeout passes. A monitor that finds a card
 * reports through the shared callback, which stops the thread and the other monitors and then
 * hands the result to that card's listener; a timeout instead reports -3 to every registered
 * listener. Changes to the thread, monitor list and listener set are made under the class lock.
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

class CardSearchManager {
  /**
   * The single instance, created lazily under the class lock by getInstance.
   */
  private static CardSearchManager instance = null;

  private ExternalReader mExternalReader = null;

  /**
   * Copy-on-write list, so the search thread can copy it without the lock while startSearch adds
   * to it or a stop clears it.
   */
  private List<SlotMonitor> slotMonitors;
  /**
   * Every listener passed to startSearch since the last stop, kept only to deliver the timeout
   * code; the set keeps one copy of a listener given for several slots.
   */
  private HashSet<OnCardInfoListener> listeners;
  /**
   * Null while no search runs; set by startSearch and reset by stopAllMonitors.
   */
  private SearchThread searchThread;
  private SearchCallback searchCallback;
  private MonitorComparator monitorComparator;

  /**
   * 获取CardSearchManager实例
   *
   * @return CardSearchManager
   */
  public static CardSearchManager getInstance() {
    synchronized (CardSearchManager.class) {
      if (instance == null) {
        instance = new CardSearchManager();
      }
    }
    return instance;
  }

  /**
   * constructor
   */
  private CardSearchManager() {
    searchCallback = new SearchCallback();
    this.slotMonitors = new CopyOnWriteArrayList<>();
    this.listeners = new HashSet<>();
    monitorComparator = new MonitorComparator();
  }

  /**
   * Monitors are ordered by type: RF ranks 1, ICC 2, MSC 3, anything else
   * 4.
   */
  static class MonitorComparator implements Comparator<SlotMonitor> {
    @Override
    public int compare(final SlotMonitor o1, final SlotMonitor o2) {
      // compareMonitors ignores its second argument, so this compares rank(o1) with rank(o2) in
      // ascending order; MSC (3) against RF (1) gives a positive result, placing RF first.
      return Integer.compare(compareMonitors(o1, o2), compareMonitors(o2, o1));
    }

    public int compareMonitors(SlotMonitor d1, SlotMonitor d2) {
      if (d1 instanceof RfSlotMonitor) {
        return 1;
      } else if (d1 instanceof IccSlotMonitor) {
        return 2;
      } else if (d1 instanceof MscSlotMonitor) {
        return 3;
      } else {
        return 4;
      }
    }
  }

  /**
   * 开始寻卡
   *
   * @param slots       待寻卡卡槽集合 {@link CardSlotTypeEnum}
   * @param timeoutSecond 寻卡超时时间
   * @param listener    寻卡回调
   */
  public void startSearch(final java.util.HashSet<CardSlotTypeEnum> slots,
      final int timeoutSecond, final OnCardInfoListener listener) {
    synchronized (CardSearchManager.class) {
      // A second startSearch while the thread runs adds its monitors to the running search; its
      // timeout is ignored and the first thread's start time and timeout still apply.
      if (searchThread == null) {
        searchThread = new SearchThread(timeoutSecond);
        searchThread.start();
      } else {
        LogUtils.warn("寻卡线程已开启");
      }

      for (CardSlotTypeEnum cste : slots) {
        listeners.add(listener);
        // Each monitor receives the settings held at creation time, so the setters must be called
        // before startSearch to affect it.
        slotMonitors
            .add(SlotMonitorFactory.create(searchCallback, cste, listener, mExternalReader, magRawData, felicaSystemCode, felicaRequestCode,
                    readOnlyCardType, supportFelica));
      }
    }
  }

  /**
   * Search settings handed to every monitor created by startSearch; DdiCardReader sets them before
   * each search.
   */
  private boolean magRawData;
  private byte[] felicaSystemCode;
  private byte[] felicaRequestCode;
  private RfCardTypeEnum readOnlyCardType;
  private boolean supportFelica;

  void setMagRawData(boolean magRawData) {
    this.magRawData = magRawData;
  }

  void setFelicaSystemCode(byte[] felicaSystemCode) {
    this.felicaSystemCode = felicaSystemCode;
  }

  void setFelicaRequestCode(byte[] felicaRequestCode) {
    this.felicaRequestCode = felicaRequestCode;
  }

  void setReadOnlyCardType(RfCardTypeEnum readOnlyCardType) {
    this.readOnlyCardType = readOnlyCardType;
  }

  void setSupportFelica(boolean supportFelica) {
    this.supportFelica = supportFelica;
  }

  /**
   * 结束寻卡
   */
  public void stopSearch() {
    // Clears the external reader, so a later search uses none unless setExternalReader is called
    // again.
    mExternalReader = null;
    stopAllMonitors(null);
  }

  /**
   * 结束寻卡
   *
   * @param exceptFor 除开不需要结束的寻卡实例
   */
  private void stopAllMonitors(SlotMonitor exceptFor) {
    // Order matters: cancel only raises a flag, so the thread ends after its current poll;
    // monitors must be stopped before the list is cleared, or they could no longer be reached.
    synchronized (CardSearchManager.class) {
      if (searchThread != null) {
        searchThread.cancel();
        searchThread = null;
      }
      stopOtherMonitors(exceptFor);
      listeners.clear();
      slotMonitors.clear();
    }
  }

  void setExternalReader(ExternalReader externalReader) {
    mExternalReader = externalReader;
  }

  /**
   * 停止其他寻卡卡槽
   *
   * @param exceptFor 除开不需要停止的寻卡监视器
   */
  private void stopOtherMonitors(SlotMonitor exceptFor) {
    for (SlotMonitor sm : slotMonitors) {
      // Matching uses equals; a null exceptFor stops every monitor.
      if (exceptFor != null && sm.equals(exceptFor)) {
        continue;
      }
      sm.stop();
    }
  }

  /**
   * 寻卡线程
   */
  private class SearchThread extends Thread {
    private final long startTime;
    private volatile boolean cancelled = false;
    /**
     * Private sorted copy of slotMonitors, polled in RF, ICC, MSC order.
     */
    private List<SlotMonitor> monitors;
    private int timeoutSecond;

    SearchThread(int timeoutSecond) {
      this.timeoutSecond = timeoutSecond;
      startTime = System.currentTimeMillis();
      monitors = new ArrayList<>();
    }

    void cancel() {
      cancelled = true;
    }

    @Override
    public void run() {
      LogUtils.debug("寻卡线程开启");
      while (!cancelled) {
        // Only the sizes are compared, so the copy is rebuilt when another startSearch has added
        // monitors.
        if (monitors.size() != slotMonitors.size()) {
          monitors.clear();
          monitors.addAll(slotMonitors);
          Collections.sort(monitors, monitorComparator);
        }
        for (SlotMonitor sm : monitors) {
          sm.poll();
          // Checked after each poll, so a cancel during a poll ends the loop without polling the
          // remaining monitors.
          if (cancelled) {
            monitors.clear();
            return;
          }
        }
        SystemClock.sleep(10);

        // A timeoutSecond of 0 never times out; with 30 the search ends once more than 30000 ms
        // have passed since the thread was constructed.
        if (timeoutSecond > 0 && (System.currentTimeMillis() - startTime > timeoutSecond * 1000)) {
          monitors.clear();
          onTimeout();
          return;
        }
      }
    }

    private void onTimeout() {
      LogUtils.debug("寻卡超时");
      //定义新的数据结构 以防冲突
      final HashSet<OnCardInfoListener> tmpListeners;
      // Re-checking cancelled under the lock stops a timeout from being reported after a result or
      // stop already ended the search; the listeners are copied because stopSearch clears them,
      // and stopSearch re-enters the same lock.
      synchronized (CardSearchManager.class) {
        if (cancelled) {
          return;
        }
        tmpListeners = new HashSet<>(listeners);
        stopSearch();
      }

      // Listeners are called outside the lock, each with -3 and no card info.
      for (OnCardInfoListener cardInfoListener : tmpListeners) {
        OnCardInfoListener listener = (OnCardInfoListener) OnCardInfoListener.class.cast(cardInfoListener);
        listener.onCardInfo(-3, null);
      }
    }
  }

  /**
   * 寻卡回调
   */
  private class SearchCallback implements SearchResultCallback {
    @Override
    public void onSearchResult(final SlotMonitor foundMonitor, final CardSearchResult cardResult) {
      LogUtils.debug("收到寻卡结果");
      // Stopping the thread and every other monitor before delivering means a search reports only
      // one result; the listener runs while the class lock is held.
      synchronized (CardSearchManager.class) {
        LogUtils.debug("关闭其它卡槽");
        stopAllMonitors(foundMonitor);
        cardResult.getListener().onCardInfo(cardResult.getStatus(), cardResult.getCardInfo());
      }
    }
  }
}
