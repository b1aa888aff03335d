package com.obmelio.ddiinterface.sim;

/** Part of the stand-in for the terminal's driver layer: ISO 15693 and Ultralight C tags. */
public final class Tags {

    public static int ioctl(int cmd, int inLen, byte[] in, int[] outLen, byte[] out) { return -6; }
}
