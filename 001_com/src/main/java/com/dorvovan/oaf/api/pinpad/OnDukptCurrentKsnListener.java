package com.dorvovan.oaf.api.pinpad;

/**
 * Description: 查询当前 KSN 结果
 */
public interface OnDukptCurrentKsnListener {
    /**
     * 获取当前KSN成功
     *
     * @param bytes ksn
     */
    void onSuccess(byte[] bytes);

    /**
     * 获取当前KSN失败
     *
     * @param encryptionFailEnum 失败原因
     */
    void onFail(EncryptionFailEnum encryptionFailEnum);
}
