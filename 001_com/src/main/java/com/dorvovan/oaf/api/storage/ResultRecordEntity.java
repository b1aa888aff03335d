/*
 * Decodes a stored-record response into its content: the constructor passes the buffer to
 * parseBytes, which reads a type byte, a subtype byte and a two-byte length from
 * ByteUtils.bcdByteArray2Int, then copies the body; getRecord returns only that body.
 */
package com.dorvovan.oaf.api.storage;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

/**
 * @Description
 * 存储数据读取结果返回定义方式
 */
public class ResultRecordEntity {
    /**
     * 记录数据类型
     */
    private int typeCode;
    /**
     * 记录数据子类型
     */
    private int subCode;
    /**
     * 记录数据返回内容
     */
    private byte[] content;

    private void parseBytes(byte[] responseData) {
        int index = 0;
        typeCode = responseData[index++];
        subCode = responseData[index++];
        int recordLen = ByteUtils.bcdByteArray2Int(responseData[index], responseData[index+1]);
        LogUtils.debug("len:{}", recordLen);
        index += 2;
        // The body starts at byte 4, so a length of 5 copies bytes 4-8 and the buffer must hold 4
        // plus the length; a length of 2 or less gives an empty array, never null.
        if(recordLen > 2) {     // 长度大于2, 有记录内容
            byte[] content = new byte[recordLen];
            System.arraycopy(responseData, index, content, 0, recordLen);
            this.content = content;
        } else {
            this.content = new byte[0];
        }
    }

    public ResultRecordEntity(byte[] responseData) {
        parseBytes(responseData);
    }

    public byte[] getRecord() {
        return content;
    }

}
