package com.obmelio.ddiinterface.struct;

/**
 * Stand-in for the terminal driver's data structure StrIs23sc1604: AT88SC101/102, IS23SC1604 memory-card access: card type, address, length, zone.
 */
public class StrIs23sc1604 {
    private int type;
    private int addr;
    private int le;
    private int zoneId;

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

    public int getZoneId() {
        return zoneId;
    }

    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }
}
