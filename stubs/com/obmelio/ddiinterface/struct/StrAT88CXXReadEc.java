package com.obmelio.ddiinterface.struct;

/**
 * Stand-in for the terminal driver's data structure StrAT88CXXReadEc: AT88SC153/1608 error-counter read: card type, secret-code index, mode.
 */
public class StrAT88CXXReadEc {
    private int type;
    private byte index;
    private int mode;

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
}
