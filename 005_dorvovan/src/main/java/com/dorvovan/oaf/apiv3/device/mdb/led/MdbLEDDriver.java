/*
 * Declares an empty interface with no methods, so it serves only as a type.
 */
package com.dorvovan.oaf.apiv3.device.mdb.led;

public interface MdbLEDDriver {
}
