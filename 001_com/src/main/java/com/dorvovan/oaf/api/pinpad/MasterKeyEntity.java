/*
 * Plain holder: the constructor stores its six arguments as given, and the getters return them
 * unchanged.
 */
package com.dorvovan.oaf.api.pinpad;

/**
 * 加密主密钥: a master key that arrives encrypted under the key at keyIndex, stored at mKeyIndex.
 * checkValue (the key's check value) must not be null.
 */
public class MasterKeyEntity {
    private int mKeyIndex;
    private byte[] data;
    private int keyIndex;
    private DesAlgorithmModeEnum encAlgorithmModeEnum;
    private DesAlgorithmModeEnum desAlgorithmModeEnum;
    private byte[] checkValue;

    /**
     * No argument is checked or copied, so a null checkValue or data array is stored as is.
     */
    public MasterKeyEntity(int mKeyIndex, byte[] data, int keyIndex, DesAlgorithmModeEnum encAlgorithmModeEnum,
                           DesAlgorithmModeEnum desAlgorithmModeEnum, byte[] checkValue) {
        this.mKeyIndex = mKeyIndex;
        this.data = data;
        this.keyIndex = keyIndex;
        this.encAlgorithmModeEnum = encAlgorithmModeEnum;
        this.desAlgorithmModeEnum = desAlgorithmModeEnum;
        this.checkValue = checkValue;
    }

    /**
     * Returns mKeyIndex, the storage index, which is distinct from keyIndex.
     */
    public int getmKeyIndex() {
        return mKeyIndex;
    }

    public byte[] getData() {
        return data;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public DesAlgorithmModeEnum getEncAlgorithmModeEnum() {
        return encAlgorithmModeEnum;
    }

    public DesAlgorithmModeEnum getDesAlgorithmModeEnum() {
        return desAlgorithmModeEnum;
    }

    public byte[] getCheckValue() {
        return checkValue;
    }
}
