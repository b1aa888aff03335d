package com.dorvovan.oaf.api.pinpad;

/**
 * Description: 数据加解密结果
 */
public interface OnEncryptionListener {
    /**
     * 数据加密成功
     */
    void onEncryptByMKey(byte[] encryptData);

    /**
     * 对工作密钥加解密成功
     */
    void onDesByWKey(byte[] encryptData);

    /**
     * 数据加密失败
     *
     * @param encryptionFailEnum @see EncryptionFailEnum
     */
    void onDescryByMkeyFail(EncryptionFailEnum encryptionFailEnum);

    /**
     * 对工作密钥加解密失败
     *
     * @param encryptionFailEnum @see EncryptionFailEnum
     */
    void onDataEncryDescryFail(EncryptionFailEnum encryptionFailEnum);

}
