/*
 * Encodes a tag byte, two length bytes and the data; e.g. a 5-byte text gives an 8-byte array.
 * Only the low 8 bits of the tag are kept.
 */
package com.dorvovan.oaf.key;

import com.dorvovan.common.ByteUtils;

/**
 *  Description parameter encapsulation class of 1-byte Tag and 2-byte length
 */

public class Param1LLVar {
    
    private byte[] text; // data
    private int tag; // Tag

    public Param1LLVar(int tag, byte[] text) {
        this.text = text;
        this.tag = tag;
    }

    public byte[] toBytes() {

        byte[] data = new byte[3 + text.length];
        int index  = 0;
        // Both bytes of the converted length are written, first then second.
        byte[] lenbuff = ByteUtils.int2BCDByteArray(text.length);

        data[index++] = (byte) tag;
        data[index++] = lenbuff[0];
        data[index++] = lenbuff[1];
        System.arraycopy(text, 0, data, index, text.length);
        return  data;
    }
}
