/*
 * Lists four work key types: MAC, PIN, TD and encryption keys.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum WorkKeyTypeEnum {
    MACKEY,
    PINKEY,
    TDKEY,
    ENCRYPTIONKEY
}
