package com.obmelio.ddiinterface.struct;

/**
 * Stand-in for the terminal driver's data structure StrAT88CXX: AT88SC153/1608 memory-card access: card type, address, length, zone.
 */
public class StrAT88CXX {
    private int type;
    private int addr;
    private int le;
    private int zone;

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

    public int getZone() {
        return zone;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }
}
