/*
 * Declares an empty interface with no print methods of its own.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public interface QueuePrinter {
}
