/*
 * Adds a record type and record bytes to GetRecord's tag. The constructor accepts any int as the
 * type, not only TYPE_OFFLINE or TYPE_ONLINE, and keeps the array reference that was passed in.
 */
package com.dorvovan.oaf.other;

public class WriteRecord extends GetRecord
{
    private int type;  // 存档类型：01 ? 表示 EMV 脱机记录 02 ? 表示 EMV 联机记录
    public static final int TYPE_OFFLINE = 0x01;
    public static final int TYPE_ONLINE = 0x02;
    private byte[] record;

    public WriteRecord(String  tag, int type, byte[] record)
    {
        super(tag);
        this.type = type;
        this.record = record;
    }

    public int getType()
    {
        return type;
    }

    public byte[] getRecord()
    {
        return record;
    }

}
