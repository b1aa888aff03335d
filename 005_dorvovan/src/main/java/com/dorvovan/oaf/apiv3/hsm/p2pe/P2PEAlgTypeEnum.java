/*
 * Enumerates the five cipher and key size choices for P2PE encryption.
 */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public enum P2PEAlgTypeEnum {
    TYPE_2TDEA,
    TYPE_3TDEA,
    TYPE_AES128,
    TYPE_AES192,
    TYPE_AES256
}
