/*
 * DESFire key types: 128-bit DES/3DES, 192-bit 3DES, or AES.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public enum KeyTypeEnum {
    DES_TDES_128,
    TDES_192,
    AES
}
