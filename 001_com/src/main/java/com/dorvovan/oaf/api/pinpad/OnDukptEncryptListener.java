package com.dorvovan.oaf.api.pinpad;

/**
 * Description: dukpt加密数据结果
 */
public interface OnDukptEncryptListener {
    /**
     * dukpt数据加密成功
     *
     * @param bytes 加密结果
     */
    void onSuccess(byte[] bytes);

    /**
     * dukpt数据加密失败
     *
     * @param encryptionFailEnum 失败原因
     */
    void onFail(EncryptionFailEnum encryptionFailEnum);
}
