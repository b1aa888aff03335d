/*
 * Record write request: the inherited tag plus a record type (offline 1, online 2) and the record
 * bytes.
 */
package com.dorvovan.oaf.datahub.device.mpos;

/**
 * 写入记录.
 */
public class WriteRecord extends GetRecord {

    public static final int TYPE_OFFLINE = 1;
    public static final int TYPE_ONLINE = 2;
    private int type;
    private byte[] record;

    /**
     * The type is not checked against the constants.
     */
    public WriteRecord(String tag, int type, byte[] record) {
        super(tag);
        this.type = type;
        this.record = record;
    }

    public int getType() {
        return type;
    }

    public byte[] getRecord() {
        return record;
    }
}
