/*
 * Decodes an update result buffer: byte 0 is the state, bytes 1-2 an ASCII code, and bytes 3-22
 * are copied as a 20-byte content block.
 */
package com.dorvovan.oaf.api.terminal;

import com.dorvovan.common.ByteUtils;

/**
 * @Description
 * 升级应用接口异步回调结果定义方式
 */
public class ResultUpdateAppFirmwareEntity {

    /**
     * 返回状态
     */
    private int respondState;

    /**
     * 返回码
     */
    private String respondCode;

    /**
     * 返回内容
     */
    private byte[] content;

    private void parseBytes(byte[] data) {
        // Null or empty input leaves the state at 0 and the code and content null.
        if(null == data || data.length <= 0) {
            return;
        }
        int index = 0;
        respondState = data[index++];
        respondCode = ByteUtils.asciiByteArray2String(new byte[]{data[index], data[index+1]});
        index += 2;
        // Content is fixed at 20 bytes, so a non-empty buffer needs at least 23.
        byte[] content = new byte[20];
        System.arraycopy(data, index, content, 0, 20);
        this.content = content;
    }

    public ResultUpdateAppFirmwareEntity(byte[] data) {
        parseBytes(data);
    }

    public int getRespondState() {
        return respondState;
    }

    public String getRespondCode() {
        return respondCode;
    }

    public byte[] getContent() {
        return content;
    }
}
