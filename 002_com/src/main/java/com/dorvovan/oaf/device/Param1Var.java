/*
 * Serializes one parameter as its tag, cut to one byte, followed by the value bytes. For example,
 * tag 0x05 with value 01 02 gives 05 01 02.
 */
package com.dorvovan.oaf.device;

public class Param1Var {
    private byte[] value;
    private int tag;


    public Param1Var(int tag, byte[] value) {
        this.value=value;
        this.tag=tag;
    }

    public byte[] toBytes() {
        int initIndex = 0;
        byte[] result = new byte[1+value.length];
        byte[] l1 = new byte[]{(byte) tag};
        result[initIndex++] = l1[0];
        System.arraycopy(value, 0, result, initIndex, value.length);
        return result;
    }
}
