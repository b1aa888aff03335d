/*
 * Key algorithms that the external pad's key loading and calculations accept.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public enum ExtPinPadKeyAlgTypeEnum {
    DES,
    SM4,
    AES
}
