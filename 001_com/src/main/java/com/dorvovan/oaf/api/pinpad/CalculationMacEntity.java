/*
 * Parses the pin pad reply to a MAC calculation. After the superclass reads the state, a
 * successful reply is read from offset 1 as a one-byte length, that many MAC bytes, then a
 * two-byte trailer code.
 */
package com.dorvovan.oaf.api.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.api.common.ResultEntity;

/**
 * Description: mac计算结果
 */
public class CalculationMacEntity extends ResultEntity {

    private int macDataLength;

    private byte[] macData;

    private int trailerCode;

    public CalculationMacEntity(byte[] data) {
        super(data);
        int index = 1;
        // A nonzero state returns early, so macData stays null and getMacData returns null.
        if (getState() != 0) {
            LogUtils.info("----pos计算mac值错误--》 getState():{}", getState());
            return;
        } else {
            LogUtils.info("----pos计算mac值成功--》 getState():{}", getState());
        }
        // Offsets follow the length: for a length of 8, the MAC is bytes 2 to 9 and the trailer is
        // bytes 10 and 11.
        macDataLength = ByteUtils.bcdByteArray2Int((byte) 0, data[index++]);
        macData = new byte[macDataLength];
        System.arraycopy(data, index, macData, 0, macData.length);
        index += macDataLength;
        byte high = data[index++];
        byte low = data[index++];
        trailerCode = ByteUtils.bcdByteArray2Int(high, low);
    }

    public byte[] getMacData() {
        return macData;
    }

}
