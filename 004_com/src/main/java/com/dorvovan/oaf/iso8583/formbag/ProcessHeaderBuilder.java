package com.dorvovan.oaf.iso8583.formbag;

import android.annotation.SuppressLint;

import com.dorvovan.oaf.iso8583.utils.HexUtils;

import java.nio.charset.Charset;

/**
 * Builds the 11-byte header: packed process code (5 bytes), type code, sub code,
 * flag bits / channel code byte and packed terminal code (3 bytes).
 */
@SuppressLint("NewApi")
public class ProcessHeaderBuilder {

    /**
     * The layout is fixed: bytes 0-4 process code, 5 type code, 6 sub code, 7 flag/channel, 8-10
     * terminal code.
     */
    private byte[] buffer = new byte[11];
    private int offset = 0;
    // 处理码
    private String processCode = "6000030000";
    // 报文类别码
    private byte typeCode = 0x60;
    // 差错标识码
    private byte subCode = 0x31;
    // 扩展标识位
    private byte flagBits = 0x00;
    // 通道标识码
    private byte channelCode = 0x04;
    // 终端流水号
    private String terminalCode = "310028";

    /**
     * 设置处理码
     *
     * @param processCode
     */
    public void setProcessCode(String processCode) {
        this.processCode = processCode;
    }

    /**
     * 设置报文类别码
     *
     * @param typeCode
     */
    public void setTypeCode(byte typeCode) {
        this.typeCode = typeCode;
    }

    /**
     * 设置通道标识码
     *
     * @param channelCode
     */
    public void setChannelCode(byte channelCode) {
        this.channelCode = channelCode;
    }


    public byte[] toBytes() {

        // The offset still advances past the 5 process-code bytes when processCode is null. This
        // keeps every later byte at its fixed position. Those 5 bytes are then left as they are.
        if (processCode != null) {
            byte[] buff = processCode.getBytes(Charset.forName("gbk"));
            byte[] nb = new byte[5];
            HexUtils.packInto(nb, 0, buff, 0, buff.length, true);
            System.arraycopy(nb, 0, buffer, 0, 5);
        }

        offset = 5;
        buffer[offset++] = typeCode;

        buffer[offset++] = subCode;

        // Only the low nibble of each value is kept. The flag goes high and the channel goes low.
        // Example: flag 0x00 and channel 0x04 give 0x04.
        buffer[offset++] = (byte) ((flagBits & 0x0f) << 4 | (channelCode & 0x0f));

        if (terminalCode != null) {
            byte[] hb = terminalCode.getBytes(Charset.forName("gbk"));
            byte[] fb = new byte[3];
            HexUtils.packInto(fb, 0, hb, 0, hb.length, true);
            System.arraycopy(fb, 0, buffer, offset, 3);
        }

        // The returned array is the builder's own buffer field.
        return buffer;
    }
}
