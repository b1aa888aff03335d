package com.obmelio.ddiinterface.sim;

/** Part of the stand-in for the terminal's driver layer: a DESFire card in the field. */
public final class Desfire {

    public static int apdu(RfCard c, byte[] cmd, int cLen, byte[] r, int[] rLen, int max) {
        return -9;
    }
}
