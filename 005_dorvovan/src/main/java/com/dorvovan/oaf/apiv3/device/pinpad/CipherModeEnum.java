/*
 * Lists the three cipher modes that a calculation can be given.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum CipherModeEnum {
    ECB,
    CBC,
    OWF2
}
