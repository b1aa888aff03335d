package com.dorvovan.oaf.datahub.util;

/**
 * Frame ids: 1..255 in turn; the device echoes the id in its answer.
 */
public class PidFactory {

    private static int pid = 0;

    public static synchronized byte getPid() {
        pid = pid % 255 + 1;
        return (byte) pid;
    }
}
