package com.obmelio.ddiinterface.struct;

/**
 * Stand-in for the terminal driver's data structure StrIs23sc1604Verify: AT88SC101/102, IS23SC1604 secret-code verify/update: card type, mode, zone, code.
 */
public class StrIs23sc1604Verify {
    private int type;
    private int mode;
    private int zone;
    private byte[] key;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getZone() {
        return zone;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }
}
