/*
 * Parses a firmware or app update reply laid out as one state byte, two ASCII code characters and
 * 20 content bytes. data must therefore hold at least 23 bytes, or the reads throw.
 */
package com.dorvovan.oaf.device;

import com.dorvovan.common.ByteUtils;

public class ResultUpdateAppFirmware {

    private int respondState;
    private String respondCode;
    private byte[] content;

    private void parse(byte[] data) {
        int index = 0;

        // The state byte is sign-extended, so 0xFF reads as -1.
        respondState = (int) data[index++];
        byte[] temp16 = new byte[2];

        temp16[0] = data[index++];
        temp16[1] = data[index++];
        respondCode = ByteUtils.asciiByteArray2String(temp16);

        byte[] temp20 = new byte[20];
        System.arraycopy(data, index, temp20, 0, 20);
        content = temp20;
    }


    public ResultUpdateAppFirmware(byte[] data) {
        parse(data);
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
