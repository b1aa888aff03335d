/*
 * Parses the reply once, in the constructor. var starts empty, so getVar never returns null, even
 * for null or one-byte input.
 */
package com.dorvovan.oaf.card;

import com.dorvovan.common.ByteUtils;

/**
 * The second-authorisation reply: [len BCD 2][TLV], with no state byte.
 */
public class Result0LLVar {
    private byte[] var = new byte[0];

    public Result0LLVar(byte[] data) {
        if (data != null && data.length >= 2) {
            // The BCD length is capped by the bytes present: 00 05 AA BB yields var AA BB.
            int len = Math.min(ByteUtils.bcdByteArray2Int(data[0], data[1]), data.length - 2);
            var = new byte[Math.max(len, 0)];
            System.arraycopy(data, 2, var, 0, var.length);
        }
    }

    public byte[] getVar() {
        return var;
    }
}
