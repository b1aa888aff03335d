/*
 * Builds one record from a one-byte tag, two length bytes taken from ByteUtils.int2BCDByteArray,
 * and then the data. Null or empty data yields only the tag followed by two zero bytes.
 */
package com.dorvovan.oaf.api.emv;

import com.dorvovan.common.ByteUtils;

public class EmvByteUtil {

    private byte tag;
    private byte[] data;

    public EmvByteUtil(byte tag, byte[] data) {
        this.tag = tag;
        this.data = data;
    }

    public byte[] toBytes() {
        byte[] ret = null;
        if (null != data && data.length > 0) {
            ret = new byte[3 + data.length];
            // Only the first two bytes of the BCD conversion are used as the length field.
            byte[] bcd = ByteUtils.int2BCDByteArray(data.length);
            ret[0] = tag;
            ret[1] = bcd[0];
            ret[2] = bcd[1];
            System.arraycopy(data, 0, ret, 3, data.length);
        } else {
            ret = new byte[3];
            ret[0] = tag;
            ret[1] = 0x00;
            ret[2] = 0x00;
        }
        return ret;
    }
}
