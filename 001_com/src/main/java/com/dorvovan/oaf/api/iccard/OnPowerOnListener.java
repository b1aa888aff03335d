package com.dorvovan.oaf.api.iccard;

/** 
 * 上电复位回调接口.
 */
public interface OnPowerOnListener {
    /**
     *
     * 上电复位成功
     * @param result     上电复位结果
     */
     void onPowerOnSuccess(PowerOnResultEntity result);
    /**
     *上电复位失败
     *
     * @param reason   上电失败原因 {@link com.dorvovan.oaf.api.iccard.PowerOnFailEnum}
     */
     void onPowerOnFail(PowerOnFailEnum reason);

}
