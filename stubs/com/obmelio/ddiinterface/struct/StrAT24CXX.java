package com.obmelio.ddiinterface.struct;

/**
 * Stand-in for the terminal driver's data structure StrAT24CXX: AT24Cxx (I2C EEPROM) memory-card access: card type, address, length.
 */
public class StrAT24CXX {
    private int type;
    private int addr;
    private int le;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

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
}
