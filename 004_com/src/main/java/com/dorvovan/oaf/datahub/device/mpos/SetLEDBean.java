/*
 * Keeps red, yellow, blue and green LED values in static fields, so every caller in the process
 * reads and writes one shared set; the class has no instance state.
 */
package com.dorvovan.oaf.datahub.device.mpos;

public class SetLEDBean {
    /**
     * All four values start at 0 until a setter runs.
     */
    private static int red = 0;
    private static int yellow = 0;
    private static int blue = 0;
    private static int green = 0;

    public static int getRed() {
        return red;
    }

    public static void setRed(int red) {
        SetLEDBean.red = red;
    }

    public static int getYellow() {
        return yellow;
    }

    public static void setYellow(int yellow) {
        SetLEDBean.yellow = yellow;
    }

    public static int getBlue() {
        return blue;
    }

    public static void setBlue(int blue) {
        SetLEDBean.blue = blue;
    }

    public static int getGreen() {
        return green;
    }

    public static void setGreen(int green) {
        SetLEDBean.green = green;
    }
}
