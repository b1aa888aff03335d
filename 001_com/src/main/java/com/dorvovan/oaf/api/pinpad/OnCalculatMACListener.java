package com.dorvovan.oaf.api.pinpad;

/**
 * MAC计算回调接口.
 */
public interface OnCalculatMACListener {
    /**
     * @param entity the calculated MAC
     */
    void onCalculatMACSuccess(CalculationMacEntity entity);

    /**
     * @param reason why no MAC was calculated
     */
    void onCalculationMacFail(CaclMacFailEnum reason);
}
