/*
 * Reads the online and offline record counts from the first four reply bytes, two bytes each
 * through ByteUtils.byte2int, and returns them as JSON.
 */
package com.dorvovan.oaf.datahub.device.mpos;

import com.google.gson.Gson;
import com.dorvovan.oaf.datahub.io.message.JsonConvertible;
import com.dorvovan.oaf.datahub.util.ByteUtils;

/**
 * 读取数据记录的数量.
 */
public class ResultRecordCount implements JsonConvertible {
    private int online;
    private int offline;

    @Override
    public String toJson(byte[] data) {
        // Fewer than four bytes throws ArrayIndexOutOfBoundsException.
        online = ByteUtils.byte2int(data[0], data[1]);
        offline = ByteUtils.byte2int(data[2], data[3]);
        return new Gson().toJson(this);
    }

    public int getOnline() {
        return online;
    }

    public int getOffline() {
        return offline;
    }
}
