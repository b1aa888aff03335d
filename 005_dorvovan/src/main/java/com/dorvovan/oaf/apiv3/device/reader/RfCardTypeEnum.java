/*
 * Lists nine contactless card types, including CPU, FeliCa and Ultralight kinds.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public enum RfCardTypeEnum {
    TYPE_A_CPU,
    TYPE_B_CPU,
    FELICA,
    MEMORY_OTHER,
    ULTRALIGHT,
    S50,
    S70,
    S50_PRO,
    S70_PRO
}
