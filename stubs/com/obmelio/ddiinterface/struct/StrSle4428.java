package com.obmelio.ddiinterface.struct;

/**
 * Stand-in for the terminal driver's data structure StrSle4428: SLE4428 memory-card access: address, length, protection flag.
 */
public class StrSle4428 {
    private int addr;
    private int le;
    private int protect;

    public int getAddr() {
        return addr;
    }

    public void setAddr(int addr) {
        this.addr = addr;
    }

    public int getLe() {
        return le;
    }

    public void setLe(int le) {
        this.le = le;
    }

    public int getProtect() {
        return protect;
    }

    public void setProtect(int protect) {
        this.protect = protect;
    }
}
