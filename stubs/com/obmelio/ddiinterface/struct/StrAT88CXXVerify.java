package com.obmelio.ddiinterface.struct;

/**
 * Stand-in for the terminal driver's data structure StrAT88CXXVerify: AT88SC153/1608 secret-code verify/update: card type, index, mode, code.
 */
public class StrAT88CXXVerify {
    private int type;
    private byte index;
    private int mode;
    private byte[] key;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public byte getIndex() {
        return index;
    }

    public void setIndex(byte index) {
        this.index = index;
    }


    public void setMode(int mode) {
        this.mode = mode;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }
}
