/*
 * Switches the light named by a LightModeEnum value on or off.
 */
package com.dorvovan.oaf.apiv3.device.led;

public interface LEDDriver {
    void setLed(LightModeEnum mode, boolean state);
}
