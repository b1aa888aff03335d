/*
 * Decodes a MAC calculation reply into MAC and text byte arrays, once the inherited StateResult
 * check has set state.
 */
package com.dorvovan.oaf.datahub.device.mpos;

import com.dorvovan.oaf.datahub.io.message.StateResult;
import com.dorvovan.oaf.datahub.util.ByteUtils;

public class ResultCalculationMAC extends StateResult {

    private int macLength;
    private byte[] mac;
    private int textLength;
    private byte[] text;

    public ResultCalculationMAC(String[] respondDataList) {
        super(respondDataList);
    }

    @Override
    public void check(byte[] data) {
        super.check(data);
        // On a non-zero state, mac and text stay null.
        if (state != 0) {
            return;
        }

        // Byte 0 is skipped. With a MAC length of 8 in byte 1, the MAC is bytes 2–9, the text
        // length comes from bytes 10–11 and the text starts at byte 12.
        int i = 1;

        macLength = ByteUtils.bcdByteArray2Int((byte) 0x00, data[i++]);
        mac = new byte[macLength];
        System.arraycopy(data, i, mac, 0, macLength);

        i += macLength;

        textLength = ByteUtils
                .bcdByteArray2Int(data[i++], data[i++]);
        text = new byte[textLength];
        System.arraycopy(data, i, text, 0, textLength);
    }

    public byte[] getMac() {
        return mac;
    }

    public byte[] getText() {
        return text;
    }
}
