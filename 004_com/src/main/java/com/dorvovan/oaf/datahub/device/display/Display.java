/*
 * Abstract display device: exec takes one of six instructions plus a string argument and returns
 * the device's reply as a string.
 */
package com.dorvovan.oaf.datahub.device.display;

import com.dorvovan.oaf.datahub.device.VirtualDevice;

public abstract class Display extends VirtualDevice {

    public enum INSTRUCTION {
        CLEAN_SCREEN,
        GET_ATTRIBUTE,
        SHOW_IMAGE,
        SHOW_QRCODE,
        SHOW_SINGLE_LINE,
        SHOW_MULTI_LINE
    }

    public abstract String exec(INSTRUCTION instruction, String arg);
}
