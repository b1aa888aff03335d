/*
 * Offers three key modes, all, first and last, with no value beyond the ordinal.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum DesKeyModeEnum {
    KEY_ALL,
    KEY_FIRST,
    KEY_LAST
}
