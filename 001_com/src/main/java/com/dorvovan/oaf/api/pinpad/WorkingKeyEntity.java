package com.dorvovan.oaf.api.pinpad;

/**
 * 工作密钥: a PIN, MAC or track data key encrypted under a master key, with its check value.
 * A master key index of -1 means none (the request's index is used).
 */
public class WorkingKeyEntity {
    private WorkKeyTypeEnum wKeyType;
    private DesAlgorithmModeEnum desAlgMode;
    private byte[] data;
    private byte[] checkValue;
    private int mKeyIndex = -1;

    public WorkingKeyEntity(WorkKeyTypeEnum wKeyType, DesAlgorithmModeEnum desAlgMode, byte[] data, byte[] checkValue) {
        this.wKeyType = wKeyType;
        this.desAlgMode = desAlgMode;
        this.data = data;
        this.checkValue = checkValue;
    }

    public WorkingKeyEntity(WorkKeyTypeEnum wKeyType, DesAlgorithmModeEnum desAlgMode, byte[] data, byte[] checkValue, int mKeyIndex) {
        this(wKeyType, desAlgMode, data, checkValue);
        this.mKeyIndex = mKeyIndex;
    }

    public WorkKeyTypeEnum getwKeyType() {
        return wKeyType;
    }

    public DesAlgorithmModeEnum getDesAlgMode() {
        return desAlgMode;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getCheckValue() {
        return checkValue;
    }

    public int getmKeyIndex() {
        return mKeyIndex;
    }
}
