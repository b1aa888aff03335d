package com.dorvovan.oaf.api.emv;

/**
 * 二次授权 (IC card write-back) 回调接口.
 */
public interface OnCardWritebackListener {
    /**
     * @param entity result of the second authorisation
     */
    void onEmvICCardWriteback(ICCardWriteResultEntity entity);
}
