/*
 * Reads two counts from a reply: bytes 0-1 give the online count and bytes 2-3 the offline count,
 * each combined by ByteUtils.byte2int, so at least four bytes are needed.
 */
package com.dorvovan.oaf.other;

import com.dorvovan.common.ByteUtils;

public class ResultRecordCount
{
    private int online;
    private int offline;

    public ResultRecordCount(byte[] data)
    {
        this.online = ByteUtils.byte2int(data[0], data[1]);
        this.offline = ByteUtils.byte2int(data[2], data[3]);
    }

    public int getOnline()
    {
        return online;
    }

    public int getOffline()
    {
        return offline;
    }
}
