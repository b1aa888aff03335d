/*
 * Which Mifare One sector key, A or B, AuthEntity authenticates with.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public enum M1KeyTypeEnum {
    KEYTYPE_A,
    KEYTYPE_B
}
