package com.dorvovan.oaf.datahub.util;

import java.util.List;

/**
 * The common byte codecs, plus the one mPOS apiv2 conversion below.
 */
public class ByteUtils extends com.dorvovan.common.ByteUtils {

    /** Each element (a Double, as Gson reads JSON numbers) to (byte) its int value. */
    public static byte[] DoubleList2ByteArray(List<?> list) {
        byte[] out = new byte[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) ((Number) list.get(i)).intValue();
        }
        return out;
    }
}
