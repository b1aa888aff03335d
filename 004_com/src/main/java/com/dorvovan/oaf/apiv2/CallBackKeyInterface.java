package com.dorvovan.oaf.apiv2;

import com.dorvovan.oaf.datahub.io.message.Result1LLVar;

/**
 * 密钥相关业务回调接口
 */
public interface CallBackKeyInterface {
    /**
     * 设置 PBOC AID
     *
     * @param pbocSetAID 设置结果
     */
    void onReceivePbocSetAID(Result1LLVar pbocSetAID);

    /**
     * 设置 PBOC 公钥参数
     *
     * @param pbocSetPublicKey 设置结果
     */
    void onReceivePbocSetPublicKey(Result1LLVar pbocSetPublicKey);


    /**
     * 数据的加解密
     */
    void onReceiveDataEncryptionAndDecrypt(Result1LLVar resultDataEncryptionAndDecrypt);


    // 密钥类：密钥更新
    /**
     * 更新工作密钥
     *
     * @param updateWorkingKey 更新结果
     */
    void onReceiveUpdateWorkingKey(int updateWorkingKey);

    /**
     * 更新主密钥
     *
     * @param updateMasterKey 更新结果
     */
    void onReceiveUpdateMasterKey(int updateMasterKey);

    /**
     * 校验MAC
     *
     * @param checkMAC 校验结果
     */
    void onReceiveCheckMAC(int checkMAC);

    /**
     * 设置C证书<br>
     *
     * @param setPKCertificate 设置结果
     */
    void onReceiveSetPKCertificate(Result1LLVar setPKCertificate);

    /**
     * 更新私钥
     *
     * @param updatePrivateKey 更新结果
     */
    void onReceiveUpdatePrivateKey(int updatePrivateKey);

    /**
     * 加载加密主密钥<br>
     *
     * @param loadEncryptMKey 加载结果
     */
    void onReceiveLoadEncryptMKey(int loadEncryptMKey);


    /**
     * 已加密主密钥加解数据
     *
     * @param data 加解密结果
     */
    void onReceiveDesByTmsKey(byte[] data);

    default void onReceiveCheckKeyResult(com.dorvovan.oaf.key.CheckKeyResult result) {}
}
