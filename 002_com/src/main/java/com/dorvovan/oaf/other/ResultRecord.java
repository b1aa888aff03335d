/*
 * Parses a record reply. Byte 0 is the total, byte 1 the index and bytes 2 and 3 a length read by
 * bcdByteArray2Int, followed by the record bytes. Total and index come from signed bytes, so 0x80
 * reads as -128.
 */
package com.dorvovan.oaf.other;

import com.dorvovan.common.ByteUtils;

public class ResultRecord
{
    private int total;
    private int index;
    private byte[] record;

    public ResultRecord(final byte[] data)
    {
        parseData(data);
    }

    private void parseData(final byte[] data)
    {
        int pos = 0;
        total = data[pos++];
        index = data[pos++];
        int len = ByteUtils.bcdByteArray2Int(data[pos], data[pos + 1]);
        pos += 2;
        // The length is clamped to the bytes actually present, so a 10-byte array claiming 20
        // yields a 6-byte record. Input shorter than four bytes throws before this point.
        len = Math.max(0, Math.min(len, data.length - pos));
        byte[] record = new byte[len];
        System.arraycopy(data, pos, record, 0, len);
        this.record = record;
    }

    public int getTotal()
    {
        return total;
    }

    public byte[] getRecord()
    {
        return record;
    }

    public int getIndex()
    {
        return index;
    }
}
