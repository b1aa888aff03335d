/*
 * Declares an empty interface; no display methods are defined here.
 */
package com.dorvovan.oaf.apiv3.device.lcd;

public interface ExtendLcd {
}
