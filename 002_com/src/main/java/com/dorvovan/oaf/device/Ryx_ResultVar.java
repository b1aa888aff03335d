/*
 * Holds a raw reply value together with the enum constant naming the instruction it belongs to.
 * The array is stored and returned as given, without copying.
 */
package com.dorvovan.oaf.device;

public class Ryx_ResultVar {
    private byte[] value;
    private INSTRUCTION instruction;


    public Ryx_ResultVar(byte[] value, INSTRUCTION instruction) {
        this.instruction=instruction;
        this.value=value;
    }

    public byte[] getVar() {
        return value;
    }

    public INSTRUCTION getInstruction() {
        return instruction;
    }

    public enum INSTRUCTION {
        GET_PSAMNO,//获取PSAM号
        GETMAC//获取mac
    }
}
