/*
 * Adds nothing to CodeReader; open returns null and readNumber is empty.
 */
package com.dorvovan.oaf.datahub.device.paymentmedium;

public class Fingerprint extends CodeReader {
}
