/*
 * Offers two DPAS versions; DPASTransDataEntity holds one of them.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum DpasVersionEnum {
    DPAS_VERSION_1,
    DPAS_VERSION_2
}
