/*
 * Receives the finished monitor and its result, called outside the monitor's lock.
 */
package com.dorvovan.oaf.apiv3.device.reader;

/**
 * 卡槽监听器找到卡后的回调
 */
interface SearchResultCallback
{
    void onSearchResult(SlotMonitor finished, CardSearchResult result);
}
