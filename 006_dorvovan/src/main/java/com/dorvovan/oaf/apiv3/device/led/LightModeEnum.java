/*
 * The four light colours a LEDDriver call can switch.
 */
package com.dorvovan.oaf.apiv3.device.led;

public enum LightModeEnum {
    BLUE,
    YELLOW,
    GREEN,
    RED
}
