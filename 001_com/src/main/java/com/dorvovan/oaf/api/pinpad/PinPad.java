package com.dorvovan.oaf.api.pinpad;

import java.util.List;

/**
 * Description: 密码键盘接口
 */
public interface PinPad {

    /**
     * 载入明文主密钥
     *
     * @param mkIndex           主索引
     * @param mKeyAlgorithmID   算法
     * @param mKeyText          主密钥，明文，无校验值
     * @param onPinPadListener  密码键盘载入各种密钥回调通知接口 @see OnPinPadListener
     */
    void loadMasterKey(int mkIndex, int mKeyAlgorithmID, byte[] mKeyText, OnPinPadListener onPinPadListener);

    /**
     * 载入加密的主密钥
     *
     * @param masterKeyEntity  主密钥实体
     * @param onPinPadListener 密码键盘载入各种密钥回调通知接口 @see OnPinPadListener
     */
    void loadEncMasterKey(MasterKeyEntity masterKeyEntity, OnPinPadListener onPinPadListener);

    /**
     * 载入工作密钥
     *
     * @param mkIndex          主密钥索引
     * @param workingKeyList   工作密钥列表
     * @param onPinPadListener 密码键盘载入各种密钥回调通知接口 @see OnPinPadListener
     */
    void loadWorkingKey(int mkIndex, List<WorkingKeyEntity> workingKeyList, OnPinPadListener onPinPadListener);

    /**
     * 加密数据 (对明文加密)
     *
     * @param keyFunc
     * @param onEncryptionListener 主密钥加密数据结果回调通知接口 @see OnEncryptionListener
     * @callback onEncryptByMKey
     */
    @Deprecated
    void encryptByMKey(EncryptionEntity keyFunc, OnEncryptionListener onEncryptionListener);

    /**
     * 对工作密钥加解密
     *
     * @param encryptionEntity     @see EncryptionEntity
     * @param onEncryptionListener 数据加解密结果 @see OnEncryptionListener
     */
    void desByWKey(EncryptionEntity encryptionEntity, OnEncryptionListener onEncryptionListener);

    /**
     * 计算mac
     *
     * @param mkIndex              主密钥的索引
     * @param macType              mac计算类型
     * @param data                 待计算Mac的数据
     * @param onCalculatMACListener mac计算结果 @see OnCalculatMACListener
     */
    void calculateMAC(int mkIndex, MacTypeEnum macType, byte[] data, OnCalculatMACListener onCalculatMACListener);

    /**
     * 输入密码
     *
     * @param pinPadEntity        密码键盘公共输入参数 @see PinPadEntity
     * @param cardDataByteList    卡片磁道数据或卡号
     * @param keyIndex            密钥索引
     * @param onInputPinListener 密码键盘输入密码回调通知接口
     */
    void inputPin(PinPadEntity pinPadEntity, int keyIndex, String cardDataByteList, final OnInputPinListener onInputPinListener);

    /**
     * 输入金额
     *
     * @param pinPadEntity           密码键盘公共输入参数 @see PinPadEntity
     * @param decimal                金额小数位数 (0-3)
     * @param onInputAmountListener 密码键盘输入金额回调通知接口
     */
    void inputAmount(PinPadEntity pinPadEntity, int decimal, OnInputAmountListener onInputAmountListener);

    /**
     * 输入Text
     *
     * @param pinPadEntity          密码键盘公共输入参数 @see PinPadEntity
     * @param onInputTextListener 密码键盘输入文字回调通知接口
     */
    void inputText(PinPadEntity pinPadEntity, OnInputTextListener onInputTextListener);

    /**
     * dukpt增加序列号
     *
     * @param keyIndex dukpt密钥索引
     */
    void dukptKsnIncrease(int keyIndex);

    /**
     * dukpt 查询序列号
     *
     * @param keyIndex                  dukpt密钥索引
     * @param onDukptCurrentKsnListener 回调通知
     */
    void dukptCurrentKsn(int keyIndex, OnDukptCurrentKsnListener onDukptCurrentKsnListener);

    /**
     * dukpt加密数据
     *
     * @param keyIndex          dukpt的密钥索引
     * @param pedType           dukpt密钥类型
     * @param encryptData       待加密的数据
     * @param algorithmModeEnum dukpt加密算法
     * @param sourceData        源数据
     * @param onDukptEncryptListener dukpt加密数据结果
     */
    void dukptEncrypt(int keyIndex, DukptKeyModeEnum pedType, byte[] encryptData, DukptAlgorithmModeEnum algorithmModeEnum, byte[] sourceData, OnDukptEncryptListener onDukptEncryptListener);

    /**
     * 获取设备21域信息
     */
    void getDeviceTwentyOneInfo(String appSecret, OnGetDeviceKSNListener onGetDeviceKSNListener);

    /**
     * 设备认证
     *
     * @param inData
     */
    void deviceAuth(String inData);
}
