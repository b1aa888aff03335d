package com.dorvovan.oaf.apiv2;

import com.dorvovan.oaf.datahub.device.mpos.EncryptionDecrypt;
import com.dorvovan.common.FileBean;
import com.dorvovan.oaf.datahub.device.mpos.WorkingKeys;

/**
 * 密钥相关业务请求器
 */
public interface RequestKeyInterface {
    /**
     * 设置PBOC公钥参数
     *
     * @param index   公钥参数
     * @param setData 公钥数据
     */
    void requestPbocSetPublicKey(int index, byte[] setData);

    /**
     * 设置PBOC AID参数
     *
     * @param index   AID参数
     * @param setData AID数据
     */
    void requestPbocSetAID(int index, byte[] setData);

    /**
     * 读取数据的加解密
     *
     * @param desType 0：加密  1：解密
     * @param desKeyindex 选择工作密钥id
     * @param desEncryeptionType 算法选择  0：ANSI   1：银联
     * @param dataLen data数组的长度
     * @param data 待加解密数据
     * @param dataOutLen 输出数据
     */
    void requestDataEncryptionAndDecrypt(int desType, int desKeyindex, int desEncryeptionType, int dataLen, byte[] data, byte[] dataOutLen);


    /**
     * 加载主密钥
     *
     * @param mainKeyId 密钥id
     * @param type      0:用MAIN KEY加密/明文加载
     * @param dataLen   主密钥数据
     */
    void requestUpdateMasterKey(int mainKeyId, int type, byte[] dataLen);

    /**
     * 工作密钥的更新
     *
     * @param masterkeyId 主密钥id
     * @param len         加载密钥长度
     * @param workingKeys 加载密钥内容
     */
    void requestUpdateWorkingKey(int masterkeyId, int len, WorkingKeys.WorkingKey[] workingKeys);

    /**
     * 校验MAC
     *
     * @param algorithmType   选择工作密钥id
     * @param tdesEncType
     * @param TDesEncrySrcLen
     * @param TDesEncrySrc
     * @param TDesEncryResLen
     * @param TDesEncryRes
     */
    void requestCheckMAC(int algorithmType, int tdesEncType, int TDesEncrySrcLen, byte[] TDesEncrySrc, byte[] TDesEncryResLen, byte[] TDesEncryRes);

    /**
     * 安装Polling C证书
     *
     * @param index          0
     * @param certificate    数据
     */
    void requestSetPKCertificate(int index, byte[] certificate);

    /**
     * 更新私钥
     *
     * @param masterKeyIndex  密钥id
     * @param pRsaMode        RSA_1024或1152
     * @param fileBeanRequest 私钥文件对象
     */
    void requestUpdatePrivateKey(int masterKeyIndex, int pRsaMode, FileBean fileBeanRequest);

    /**
     * 已加密主密钥加解数据
     *
     * @param encryptionDecrypt 加解密参数
     */
    void requestDesByTmsKey(EncryptionDecrypt encryptionDecrypt);
}
