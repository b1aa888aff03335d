/*
 * Decodes one stored-record reply and returns it as JSON through Gson, with the field names as
 * keys.
 */
package com.dorvovan.oaf.datahub.device.mpos;

import com.google.gson.Gson;
import com.dorvovan.oaf.datahub.io.message.JsonConvertible;
import com.dorvovan.oaf.datahub.util.ByteUtils;

/**
 * 读取记录.
 */
public class ResultRecord implements JsonConvertible {
    private int total;
    private int index;
    private byte[] record;

    /**
     * Total is byte 0 and index is byte 1. The record length comes from bytes 2 then 3, since Java
     * evaluates arguments left to right, and the record starts at byte 4.
     */
    private void init(byte[] data) {

        int i = 0;
        total = data[i++];
        index = data[i++];

        int length = ByteUtils.bcdByteArray2Int(data[i++], data[i++]);
        byte[] temp = new byte[length];

        System.arraycopy(data, i, temp, 0, length);
        record = temp;
    }

    @Override
    public String toJson(byte[] data) {
        init(data);
        return new Gson().toJson(this);
    }

    public int getTotal() {
        return total;
    }

    public byte[] getRecord() {
        return record;
    }

    public int getIndex() {
        return index;
    }
}
