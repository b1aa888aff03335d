package com.dorvovan.oaf.api.cardReader;

/**
 * Description: 刷卡回调接口
 */
public interface OnCardReaderListener {
    /**
     * 刷卡成功回调
     *
     * @param CardInfoEntity    刷卡信息
     * @return 无
     */
    public void onSearchResult(CardInfoEntity CardInfoEntity);

    /**
     * 刷卡失败回调
     *
     * @return 无
     */
    public void onSearchFail(CardReaderFailEnum ErrId);
}
