/*
 * Keeps the first reply byte, sign-extended, as state; null or empty input leaves -1, the same as
 * a 0xFF byte.
 */
package com.dorvovan.oaf.api.common;

public class ResultEntity {
    protected int state = -1;

    public ResultEntity(byte[] data) {
        // data为空
        if (null == data || data.length == 0) {
            return;
        }
        // 返回数据的第一个字节为state
        state = data[0];
    }

    public int getState() {
        return state;
    }
}
