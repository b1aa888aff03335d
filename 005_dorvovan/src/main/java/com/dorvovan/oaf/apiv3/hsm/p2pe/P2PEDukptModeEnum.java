/*
 * Lists the two AES DUKPT data-key usage modes that P2PE code can select.
 */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public enum P2PEDukptModeEnum {
    AES_USAGE_DATA_ENC_MODE,
    AES_USAGE_DATA_BOTH_MODE
}
