package com.obmelio.ddiinterface.struct;

/**
 * Stand-in for the terminal driver's data structure StrIs23sc1604ReadRc: AT88SC101/102, IS23SC1604 error-counter read: card type, mode, zone.
 */
public class StrIs23sc1604ReadRc {
    private int type;
    private int mode;
    private int zone;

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
}
