package com.dorvovan.oaf.apiv2;

/**
 * 外设相关业务请求器
 */
public interface RequestPeripheralInterface {
    /**
     * 启动PINPAD输入密码，结果通过{@link CallBackPeripheralInterface#onReceiveAppointInputPIN}返回
     */
    void requestAppointInputPIN(int encryptionMode, int workKeyType, int pinBlockFormat, int pinLength, int timeout, String startDisp);

    /**
     * 启动PINPAD输入密码，结果通过{@link CallBackPeripheralInterface#onReceiveAppointInputPIN}返回
     */
    void requestAppointInputPIN(int encryptionMode, int workKeyType, int pinBlockFormat, int pinLength, int timeout, byte[] startDisp);

    /**
     * 启动PINPAD输入金额，结果通过{@link CallBackPeripheralInterface#onReceiveAppointInputAmount}返回
     */
    void requestAppointInputAmount(int amountType, int timeout, int maxNum, int type, int rule);
}
