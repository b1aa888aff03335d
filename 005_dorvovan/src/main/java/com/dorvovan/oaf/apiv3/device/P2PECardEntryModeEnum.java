/*
 * Lists two card entry modes: manual keying and magnetic swipe.
 */
package com.dorvovan.oaf.apiv3.device;

public enum P2PECardEntryModeEnum {
    MODE_MANUAL,
    MODE_SWIPE
}
