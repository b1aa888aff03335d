package com.dorvovan.oaf.api.pinpad;

/**
 * Description: 数据加解密缓存类
 */
public class EncryptionEntity {

    /**
     * Carries the inputs for both key operations. The constructor used decides which
     * PinPadByteUtil encoder the entity suits.
     */
    private DesModeEnum desModeEnum;
    private DesAlgorithmModeEnum desAlgorithmModeEnum; //功能码
    private WorkKeyTypeEnum wKeyType; //工作密钥类别
    private int keyIndex; //主密钥索引
    private byte[] initVector; //初始向量
    private byte[] data; //数据区

    /**
     * 对工作密钥加解密
     *
     * @param desModeEnum          加解密类型
     * @param desAlgorithmModeEnum 功能码
     * @param wKeyType             工作密钥类别
     * @param keyIndex             主密钥的索引
     * @param initVector           初始向量
     * @param data                 数据区
     */
    public EncryptionEntity(DesModeEnum desModeEnum, DesAlgorithmModeEnum desAlgorithmModeEnum, WorkKeyTypeEnum wKeyType, int keyIndex, byte[] initVector, byte[] data) {
        this.desModeEnum = desModeEnum;
        this.desAlgorithmModeEnum = desAlgorithmModeEnum;
        this.wKeyType = wKeyType;
        this.keyIndex = keyIndex;
        this.initVector = initVector;
        this.data = data;
    }

    /**
     * 对明文加解密
     *
     * @param keyIndex             主密钥的索引
     * @param desAlgorithmModeEnum 功能码
     * @param data                 数据区
     */
    public EncryptionEntity(int keyIndex, DesAlgorithmModeEnum desAlgorithmModeEnum, byte[] data) {
        // This form leaves mode, work-key type and initial vector null, so it fits only
        // encryptByMKeyToBytes. desByWKeyToBytes reads all three.
        this.desAlgorithmModeEnum = desAlgorithmModeEnum;
        this.keyIndex = keyIndex;
        this.data = data;
    }

    public DesModeEnum getDesModeEnum() {
        return desModeEnum;
    }

    public DesAlgorithmModeEnum getDesAlgorithmModeEnum() {
        return desAlgorithmModeEnum;
    }

    public WorkKeyTypeEnum getwKeyType() {
        return wKeyType;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public byte[] getInitVector() {
        return initVector;
    }

    public byte[] getData() {
        return data;
    }
}
