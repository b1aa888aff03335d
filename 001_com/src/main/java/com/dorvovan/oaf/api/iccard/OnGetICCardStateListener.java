package com.dorvovan.oaf.api.iccard;

/**
 * IC卡状态回调接口.
 */
public interface OnGetICCardStateListener {
    /**
     * @param state card not in position, in position or already powered
     */
    void onIcCardState(CardStateEntity.ICCardStateEnum state);
}
