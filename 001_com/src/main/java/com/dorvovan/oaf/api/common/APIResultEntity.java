/*
 * Parses a device reply into a state byte (taken by ResultEntity), a declared payload length and a
 * copy of the payload, optionally tagged with the instruction that produced it. The constructors
 * set format before calling parseData, so the chosen layout is in place when parsing runs. Format
 * 1 reads one length byte at index 1, with the payload from index 2. Any other value reads two
 * length bytes at indexes 1–2, with the payload from index 3.
 */
package com.dorvovan.oaf.api.common;

import com.dorvovan.common.ByteUtils;

public class APIResultEntity extends ResultEntity {

    private int length;
    private byte[] data;
    private int format = 2;// 1:单字节长度 其他:双字节长度

    public APIResultEntity(byte[] data, int format) {
        super(data);
        this.format = format;
        // 解析数据
        parseData(data);
    }

    public APIResultEntity(byte[] data, int format, InstructionEmum instruction) {
        super(data);
        this.format = format;
        this.instruction = instruction;
        // 解析数据
        parseData(data);
    }

    private InstructionEmum instruction;

    /**
     * The reply must not be null. Too-short input, or a decoded length of 0 or less, leaves data
     * null. A declared length larger than the bytes present is clipped: a 10-byte reply in format
     * 2 declaring 20 gives min(20, 10 - 3) = 7.
     */
    protected void parseData(byte[] data) {
        // 单字节长度格式
        if (format == 1) {
            // 长度是否不小于2个字节
            if (data.length >= 2) {
                // 第1字节为数据长度
                length = ByteUtils.bcdByteArray2Int((byte) 0, data[1]);
                // 是否有长度
                if (length > 0) {
                    // 取最小值
                    length = Math.min(length, data.length - 2);
                    // 数据赋值
                    this.data = new byte[length];
                    // 数据从下标2开始拷贝
                    System.arraycopy(data, 2, this.data, 0, length);
                }
            }
        } else {
            // 双字节长度格式, 长度是否大于2个字节
            if (data.length >= 3) {
                // 1~2字节拼接数据长度
                length = ByteUtils.bcdByteArray2Int(data[1], data[2]);
                // 是否有长度
                if (length > 0) {
                    // 取最小值
                    length = Math.min(length, data.length - 3);
                    // 数据赋值
                    this.data = new byte[length];
                    // 数据从下标3开始拷贝
                    System.arraycopy(data, 3, this.data, 0, length);
                }
            }
        }
    }

    public int getLength() {
        return length;
    }

    public byte[] getData() {
        return data;
    }
    public InstructionEmum getInstruction(){
        return instruction;
    }

    public enum InstructionEmum {
        SET_PUBLIC_KEY,
        SET_AID,
        GET_TERMINAL_ATTRIBUTE,
        UPDATE_MASTER_KEY,
        UPDATE_ENC_MASTER_KEY,
        UPDATE_WORKING_KEY,
        DEVICE_DESBYTMSKEY,
        DATA_ENCRY_AND_DECRYPT,
        DUKPT_KSN_INCREASE,
        DUKPT_CURRENT_KSN,
        DUKPT_ENCRYPT,
    }
}
