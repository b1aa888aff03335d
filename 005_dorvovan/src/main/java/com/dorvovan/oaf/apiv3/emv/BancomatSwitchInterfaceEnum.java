/*
 * Offers three values, returned by EmvHandler2.getBancomatSwitchInterface.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum BancomatSwitchInterfaceEnum {
    ENUM_GPO,
    ENUM_TERMINAL,
    ENUM_UNKNOW
}
