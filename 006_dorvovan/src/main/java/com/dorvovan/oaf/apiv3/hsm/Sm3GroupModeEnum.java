/*
 * Four modes that can be passed to HSMDevice.sm3Hash alongside the data.
 */
package com.dorvovan.oaf.apiv3.hsm;

public enum Sm3GroupModeEnum {
    SM3_TOTAL,
    SM3_FIRST,
    SM3_MID,
    SM3_LAST
}
