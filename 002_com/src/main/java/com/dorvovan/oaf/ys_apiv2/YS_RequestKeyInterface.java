package com.dorvovan.oaf.ys_apiv2;

import com.dorvovan.oaf.datahub.device.mpos.EncryptionDecrypt;
import com.dorvovan.common.FileBean;
import com.dorvovan.oaf.datahub.device.mpos.WorkingKeys;

/**
 * Key-management requests. The class getYSKey loads by name must implement this interface for its
 * cast to succeed.
 */
public interface YS_RequestKeyInterface {

    void requestPbocSetPublicKey(int outSide, byte[] data);

    void requestPbocSetAID(int outSide, byte[] data);

    void requestDataEncryptionAndDecrypt(int decEnc, int encryptAlgorithm, int workingKeyLen, int workingIndex, byte[] sourceData, byte[] parameters);

    /**
     * The index and length arguments are plain ints. This interface places no range check on them.
     */
    void requestUpdateMasterKey(int masterKeyIndex, int masterKeyLen, byte[] masterKey);

    /**
     * 请求将传输主密钥的明文灌入到密码模块
     * @param key 传输主密钥的密钥分量的16进制的字符串(32个字节)，例如：成分1+成分2此种形式
     */
    void requestUpdateTransMasterKey(String key);

    /**
     * 把加密的主密钥灌到加密芯片的主密钥
     * @param masterKeyIndex 密钥索引
     * @param masterKeyLen 密钥长度:1Byte (0 – 单长度的密钥,1 – 双长度的密钥,2 – 三长度的密钥)
     * @param enAlgorithm 加密算法-1Byte (0 – 3DES,1 –AES)
     * @param enMasterIndex 传输主密钥的索引
     * @param enMDk 传输主密钥加密的加密密钥
     * @param checkValue 校验值(16个字节)
     */
    void requestUpdateEncMasterKey(int masterKeyIndex, int masterKeyLen, int enAlgorithm, int enMasterIndex, byte[] enMDk, byte[] checkValue);

    void requestUpdateWorkingKey(int masterKeyIndex, int workingKeyIndex, WorkingKeys.WorkingKey[] workingKeys);

    void requestCheckMAC(int fixedKey, int mode, int workingKeyIndex, byte[] macData, byte[] iv, byte[] checkValue);

    void requestSetPKCertificate(int type, byte[] pkPCI);

    void requestUpdatePrivateKey(int type, int index, FileBean fileBean);

    /**
     * The input is passed as an EncryptionDecrypt object rather than raw bytes.
     */
    void requestDesByTmsKey(EncryptionDecrypt randomData);
    /**
     * 请求验证设备内部数据密钥和主密钥的合法性
     * @param tmsReqData 请求数据
     * @param mKCV 主密钥校验值
     */
    void requestCheckKey(int tmsReqData, String mKCV);

    void onRequestSetMac(byte[] mac);
}
