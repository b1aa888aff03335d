/*
 * Builds a command frame by putting a one-byte command code in front of the content bytes.
 */
package com.dorvovan.oaf.api.terminal;

/**
 * @Description
 * 终端交易信息构建实体
 */
public class TerminalByteUtil {
    private byte[] content;
    private int commandCode;

    public TerminalByteUtil(int commandCode, byte[] content) {
        this.content = content;
        this.commandCode = commandCode;
    }

    public byte[] toBytes() {
        // The frame is one byte longer than the content; empty content gives a one-byte frame.
        byte[] bodyByteTotal = new byte[1 + content.length];
        int index = 0;
        byte[] commandCodeByte = new byte[1];
        // The cast keeps only the low 8 bits, so a code of 0x1A2 is written as 0xA2.
        commandCodeByte[0]= (byte)commandCode;
        bodyByteTotal[index++] = commandCodeByte[0];
        System.arraycopy(content, 0, bodyByteTotal, index, content.length);
        return bodyByteTotal;
    }
}
