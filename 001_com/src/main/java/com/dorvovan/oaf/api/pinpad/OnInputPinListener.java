package com.dorvovan.oaf.api.pinpad;

/**
 * Description: 密码键盘输入密码回调通知接口
 */
public interface OnInputPinListener {
    /**
     * 输入密码成功
     *
     * @param inputPinEntity @see InputPinEntity
     */
    void onInputPinSuccess(InputPinEntity inputPinEntity);

    /**
     * 输入密码失败
     *
     * @param inputPinFailEnum @see InputPinFailEnum
     */
    void onInputPinFail(InputPinFailEnum inputPinFailEnum);
}
