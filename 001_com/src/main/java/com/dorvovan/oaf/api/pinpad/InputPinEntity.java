package com.dorvovan.oaf.api.pinpad;

import com.dorvovan.common.ByteUtils;

/**
 * @Description: 输入密码结果: reply laid out as result byte, a reserved byte, one BCD length byte,
 * then the encrypted PIN block. Result: 0 ok, 1 cancelled, 2 timeout, -1 bypass, 3 other error,
 * 4 no PIN key.
 */
public class InputPinEntity {

    private int result = 0x03;
    private byte[] pinBlock;

    public InputPinEntity(byte[] data) {
        if (null == data || data.length == 0) {
            return;
        }
        result = data[0];
        if (result != 0x00 || data.length < 3) {
            return;
        }
        int length = ByteUtils.bcdByteArray2Int((byte) 0, data[2]);
        length = Math.min(length, data.length - 3);
        pinBlock = new byte[length];
        System.arraycopy(data, 3, pinBlock, 0, length);
    }

    public int getResult() {
        return result;
    }

    /**
     * 密码密文 (the PIN block encrypted with the PIN key)
     */
    public byte[] getPinBlock() {
        return pinBlock;
    }
}
