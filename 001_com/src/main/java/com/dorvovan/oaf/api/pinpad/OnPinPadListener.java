package com.dorvovan.oaf.api.pinpad;

/**
 * Description: 密码键盘载入各种密钥回调通知接口
 */
public interface OnPinPadListener {
    /**
     * 载入明文的主密钥
     *
     * @param onLoadKeyResultEnum @see OnLoadKeyResultEnum
     */
    void onLoadMasterKey(OnLoadKeyResultEnum onLoadKeyResultEnum);

    /**
     * 载入加密的主密钥
     *
     * @param onLoadKeyResultEnum @see OnLoadKeyResultEnum
     */
    void onLoadEncryptMKey(OnLoadKeyResultEnum onLoadKeyResultEnum);

    /**
     * 载入工作密钥
     *
     * @param onLoadKeyResultEnum @see OnLoadKeyResultEnum
     */
    void onLoadWorkingKey(OnLoadKeyResultEnum onLoadKeyResultEnum);

}
