package com.dorvovan.oaf.apiv2;

import com.dorvovan.oaf.datahub.device.pin.ResultInputAmount;
import com.dorvovan.oaf.datahub.device.pin.ResultInputPIN;

/**
 * 外设相关业务回调
 *
 */
public interface CallBackPeripheralInterface {
    /**
     * 输入指定的密码
     * @param appointInputPIN 密码输入结果
     */
    void onReceiveAppointInputPIN(ResultInputPIN appointInputPIN);

    /**
     * 带明文金额输入
     * @param appointInputAmount 金额输入结果
     */
    void onReceiveAppointInputAmount(ResultInputAmount appointInputAmount);
}
