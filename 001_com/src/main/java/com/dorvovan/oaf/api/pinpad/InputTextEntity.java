package com.dorvovan.oaf.api.pinpad;

import com.dorvovan.common.ByteUtils;

/**
 * @Description: 输入文字结果: reply laid out as result byte, one BCD length byte, then the ASCII
 * text. Result: 0 ok, 1 cancelled, 2 timeout.
 */
public class InputTextEntity {

    private int result = 0x03;
    private String text = "";

    public InputTextEntity(byte[] data) {
        if (null == data || data.length == 0) {
            return;
        }
        result = data[0];
        if (result != 0x00 || data.length < 2) {
            return;
        }
        int length = ByteUtils.bcdByteArray2Int((byte) 0, data[1]);
        length = Math.min(length, data.length - 2);
        text = new String(data, 2, length);
    }

    public int getResult() {
        return result;
    }

    public String getText() {
        return text;
    }
}
