package com.dorvovan.oaf.apiv3.hsm;

/**
 * The entity class of the terminal's unique serial number.
 */
public class TusnData {

    /**
     * Terminal type
     */
    String terminalType;

    /**
     * TUSN
     */
    String tusn;

    /**
     * MAC
     */
    byte[] mac;

    public String getTerminalType() {
        return terminalType;
    }

    public String getTusn() {
        return tusn;
    }

    public byte[] getMac() {
        return mac;
    }
}
